/*
 * Keeps two sets of category IDs: a working selection that the select and unSelect calls edit
 * freely, and a confirmed copy that fixSelect takes from it. getFixedSelectIds reflects edits only
 * after fixSelect runs, and fixSelect then calls every listener registered for confirmation.
 * notifyNotFixedCategoryChanged calls the second listener map and changes neither set. Listeners
 * are keyed by tag, and init clears both sets but leaves all listeners registered.
 */
package com.welterel.shufoo.android.dao.impl

import com.welterel.shufoo.android.VoidListener
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.CategoryListDao
import com.welterel.shufoo.android.util.Logger

class CategoryListDaoImpl : CategoryListDao {
    /** 選択IDリスト */
    private val mSelectCategoryIds = mutableSetOf<String>()

    /** 確定時に選択IDリスト */
    private val mFixedSelectCategoryIds = mutableSetOf<String>()

    private val mListenerMap = mutableMapOf<String, VoidListener>()
    private val mNotFixedListenerMap = mutableMapOf<String, VoidListener>()

    /**
     * Copies the working set into the confirmed set first, so each listener reads the new
     * confirmed IDs. Edits made after this call stay out of getFixedSelectIds until fixSelect runs
     * again.
     */
    override fun fixSelect() {
        mFixedSelectCategoryIds.apply {
            clear()
            addAll(mSelectCategoryIds)
        }
        // map is used only to call each listener's on(); the resulting list is discarded.
        mListenerMap.values.map { it.on() }
    }

    override fun init() {
        mSelectCategoryIds.clear()
        mFixedSelectCategoryIds.clear()
    }

    /**
     * Returns a new list in insertion order, because mutableSetOf is a LinkedHashSet, so callers
     * cannot change the set through it.
     */
    override fun getSelectIds(): List<String> {
        return mSelectCategoryIds.toList()
    }

    override fun getFixedSelectIds(): List<String> {
        return mFixedSelectCategoryIds.toList()
    }

    override fun unSelectAll() {
        mSelectCategoryIds.clear()
    }

    override fun unSelect(categoryId: String) {
        mSelectCategoryIds.remove(categoryId)
    }

    override fun select(categoryId: String) {
        // The set already ignores duplicates, so this check only skips an add that would change
        // nothing.
        if (mSelectCategoryIds.contains(categoryId)) return
        mSelectCategoryIds.add(categoryId)
    }

    override fun select(categoryIds: List<String>) {
        // Returns early when every ID is already present, and also for an empty list; otherwise
        // addAll adds only the missing IDs.
        if (mSelectCategoryIds.containsAll(categoryIds)) return
        mSelectCategoryIds.addAll(categoryIds)
    }

    /**
     * Adds the first element of every row of Constants.ALL_CATEGORY. IDs already selected stay as
     * they are, and nothing is removed.
     */
    override fun selectAll() {
        val size = Constants.ALL_CATEGORY.size
        for (i in 0 until size) {
            if (!mSelectCategoryIds.contains(Constants.ALL_CATEGORY[i][0])) {
                mSelectCategoryIds.add(Constants.ALL_CATEGORY[i][0])
            }
        }
    }

    override fun notifyNotFixedCategoryChanged() {
        mNotFixedListenerMap.values.map { it.on() }
    }


    /**
     * A tag that is already registered is logged and ignored, so the first listener stays; remove
     * the tag before registering a replacement.
     */
    override fun registerOnCategoryFixedListener(tag: String, listener: VoidListener) {
        if (mListenerMap.containsKey(tag)) {
            Logger.debug("CategoryListDaoImpl already contains $tag Listener")
            return
        }
        mListenerMap[tag] = listener
    }

    /**
     * An unknown tag does nothing and is not logged.
     */
    override fun removeOnCategoryFixedListener(tag: String) {
        if (mListenerMap.containsKey(tag)) {
            mListenerMap.remove(tag)
            Logger.debug("CategoryListDaoImpl removed $tag Listener")
        }
    }

    override fun registerOnNotFixedCategoryChangedListener(tag: String, listener: VoidListener) {
        if (mNotFixedListenerMap.containsKey(tag)) {
            Logger.debug("CategoryListDaoImpl already contains $tag ")
            return
        }
        this.mNotFixedListenerMap[tag] = listener
    }

    override fun removeOnNotFixedCategoryChangedListener(tag: String) {
        if (mNotFixedListenerMap.containsKey(tag)) {
            mNotFixedListenerMap.remove(tag)
            Logger.debug("CategoryListDaoImpl removed $tag OnNotFixedCategoryChangedListener")
        }
    }
}
