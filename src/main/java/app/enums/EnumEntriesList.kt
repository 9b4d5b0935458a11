/*
 * Presents a fixed array of enum constants as a read-only, serializable list, with membership and
 * index lookups that check only the slot at each constant's ordinal instead of scanning. The
 * file-level suppression is what lets get call the stdlib's internal index check.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

class EnumEntriesList<T : Enum<T>>(
    val entries: Array<T>,
) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        // Throws IndexOutOfBoundsException for any index outside 0 until size before the array is
        // touched.
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    // An element is present only if the entry at its ordinal is that very constant.
    override fun contains(element: T): Boolean {
        // A constant whose ordinal is past the end gives null from getOrNull, so the result is
        // false instead of an exception.
        val ordinal = element.ordinal
        return entries.getOrNull(ordinal) === element
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Returns the same as indexOf, since only the slot at the element's ordinal is ever checked.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
