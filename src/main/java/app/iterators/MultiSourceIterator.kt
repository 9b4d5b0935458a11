/*
 * Wraps four kinds of source in one read-only iterator, and the constructor used fixes the mode.
 * The meaning of position depends on the mode. For ReversedList it counts down the items left. For
 * arrays and lists it is the next index. For SkippingIterable it is the number of leading elements
 * still to discard, and they are dropped lazily on the first hasNext or next call. remove always
 * throws.
 */
package app.iterators

import app.markers.ExtendedIterator
import app.sequences.SkippingIterable

class MultiSourceIterator : MutableIterator<Any>,ExtendedIterator {
    @JvmField
    val src:Any
    @Suppress("CanBePrimaryConstructorProperty")
    @JvmField
    val mode:Int
    @JvmField
    var position: Int = 0

    constructor(l:ReversedList) {
        src = l
        mode = 0
        position = l.length()
    }

    constructor(l:Array<Any?>) {
        src = l
        mode = 1
    }

    constructor(l:AbstractList<*>) {
        src = l
        mode=2
    }
    
    constructor(l:SkippingIterable) {
        src = l.source.iterator()
        mode=3
        // The source iterator is taken now, and the skipping is deferred until the first read.
        position=l.skipCount
    }

    override fun hasNext(): Boolean = when(mode) {
        0 -> position > 0
        1 -> position < (src as Array<Any>).size
        2 -> position < (src as AbstractList<*>).size
        else -> {
            val iterator = src as MutableIterator<Any>
            // Drops the pending skipped elements first: with skipCount 2 over a, b, c, this
            // returns c next. If the source runs out while skipping, hasNext turns false.
            while(position > 0 && iterator.hasNext()) {
                iterator.next()
                position--
            }
            iterator.hasNext()
        }
    }

    override fun next(): Any = when(mode) {
        0 -> {
            val ref = src as ReversedList
            // The post-decrement reads with the old value, so length 3 reads items 0, 1, 2 as
            // position goes 3, 2, 1.
            ref.itemAt(ref.length() - position--)
        }
        1 -> {
            try {
                @Suppress("UNCHECKED_CAST")
                (src as Array<Any>)[position++]
            }
            catch(ae: ArrayIndexOutOfBoundsException) {
                // Undoes the increment so a failed next leaves position unchanged.
                position--
                throw NoSuchElementException(ae.message)
            }
        }
        2 -> {
            // Checks bounds first so an exhausted list gives NoSuchElementException rather than an
            // index error.
            if(!this.hasNext()) {
                throw java.util.NoSuchElementException()
            }
            val ref = src as AbstractList<*>
            ref[position++]
        }
        else -> {
            val iterator = src as MutableIterator<Any>
            while(position > 0 && iterator.hasNext()) {
                iterator.next()
                position--
            }
            iterator.next()
        }
    }

    /**
     * Operation is not supported for read-only collection
     */
    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
