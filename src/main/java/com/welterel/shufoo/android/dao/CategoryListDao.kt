package com.welterel.shufoo.android.dao

import com.welterel.shufoo.android.VoidListener

/**
 * Keeps a selection of category IDs that changes freely and a separate fixed selection that only
 * fixSelect updates.
 */
interface CategoryListDao {
    fun init()

    /**
     * May return null, so callers must handle that as well as an empty list.
     */
    fun getSelectIds(): List<String>?

    fun getFixedSelectIds(): List<String>?

    fun select(categoryIds: List<String>)

    fun select(categoryId: String)

    fun unSelect(categoryId: String)

    fun selectAll()

    fun unSelectAll()

    fun fixSelect()

    /**
     * 通知登録
     *
     * @param tag リスナー登録名
     * @param listener 通知受け取りリスナー
     */
    fun registerOnNotFixedCategoryChangedListener(tag: String, listener: VoidListener)

    /**
     * 通知削除
     *
     * @param tag リスナー登録名
     */
    fun removeOnNotFixedCategoryChangedListener(tag: String)

    /**
     * 選択変更通知
     */
    fun notifyNotFixedCategoryChanged()

    /**
     * 確定済み変更通知登録
     *
     * @param tag リスナー登録名
     * @param listener 通知受け取りリスナー
     */
    fun registerOnCategoryFixedListener(tag: String, listener: VoidListener)

    /**
     * 確定済み変更通知削除
     *
     * @param tag リスナー登録名
     */
    fun removeOnCategoryFixedListener(tag: String)

}
