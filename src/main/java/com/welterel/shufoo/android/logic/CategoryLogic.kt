/*
 * Keeps two category selections in the DAO taken from DaoManager: a pending one that the user
 * edits and a fixed one that fix() commits. setCategory toggles one category in the pending set,
 * keeps the all-categories entry consistent with the rest, and then notifies pending-change
 * listeners. isCategoryChanging compares the two sets, and syncSelectingToFixed throws pending
 * edits away by copying the fixed set back. When the DAO is null, every call does nothing or
 * yields false or an empty list. Listeners are stored under a tag, and the same tag removes them.
 */
package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.VoidListener
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.CategoryListDao
import com.welterel.shufoo.android.dao.DaoManager

/**
 * カテゴリ関連操作
 */
class CategoryLogic {
    /**
     * Read once when the instance is created, so a DAO that DaoManager gains later is not seen
     * here.
     */
    private val dao = DaoManager.categoryListDao

    /**
     * 選択操作の確定と未確定の差分があるかどうか
     * @return boolean
     */
    val isCategoryChanging: Boolean
        // fixedSelect != selectingSelect
        get() {
            val fixedSelectIds = dao?.getFixedSelectIds()
            if (fixedSelectIds != null) {
                val selectIds = dao!!.getSelectIds()!!
                // With equal sizes, the loop only has to find a pending ID that is absent from the
                // fixed set; e.g. fixed [a,b] and pending [a,c] returns true at c.
                if (selectIds.size != fixedSelectIds.size) {
                    return true
                }

                for (selectId in selectIds) {
                    if (!fixedSelectIds.contains(selectId)) {
                        return true
                    }
                }
            }
            // Also reached when there are no fixed IDs, so a null fixed set counts as unchanged.
            return false
        }

    /**
     * 未確定のカテゴリ選択状態を確定済みのカテゴリ選択状態に戻す
     */
    fun syncSelectingToFixed() {
        dao?.apply {
            // Clearing first drops pending IDs that are not in the fixed set instead of merging
            // them.
            unSelectAll()
            getFixedSelectIds()?.let { select(it) }
        }
    }

    /**
     * 選択したカテゴリを確定する
     */
    fun fix() {
        dao?.fixSelect()
    }

    /**
     * カテゴリを選択状態にするかカテゴリ選択状態を解除する。
     * 同時に他のカテゴリ選択状態を調整する
     * @param categoryId
     */
    fun setCategory(categoryId: String) {
        dao?.apply { doSetCategory(this, categoryId) }
    }

    /**
     * 確定済みのカテゴリ一覧を取得する
     * @return List
     */
    val fixedSelectCategoryList: List<String>
        get() {
            return dao?.getFixedSelectIds() ?: emptyList()
        }

    /**
     * 選択しているカテゴリ一覧を取得する
     * @return List
     */
    val selectCategoryList: List<String>
        get() {
            return dao?.getSelectIds() ?: emptyList()
        }

    /**
     * 未確定のカテゴリ選択状態を全てクリアする
     */
    fun clearSelecting() {
        dao?.init()
    }

    /**
     * カテゴリ確定リスナを登録する
     * @param listener
     */
    fun registerOnCategoryFixed(tag: String, listener: VoidListener) {
        dao?.registerOnCategoryFixedListener(tag, listener)
    }

    fun removeOnCategoryFixed(tag: String) {
        dao?.removeOnCategoryFixedListener(tag)
    }

    /**
     * カテゴリ選択状態の操作による未確定リスナを登録する
     * @param listener
     */
    fun registerOnNotFixedCategoryChanged(tag: String, listener: VoidListener) {
        dao?.registerOnNotFixedCategoryChangedListener(tag, listener)
    }

    fun removeOnNotFixedCategoryChanged(tag: String) {
        dao?.removeOnNotFixedCategoryChangedListener(tag)
    }

    /**
     * カテゴリ未確定選択を処理する
     * @param dao
     * @param categoryId
     */
    private fun doSetCategory(dao: CategoryListDao, categoryId: String) {
        // Choosing a category that is already pending deselects it. The all entry clears
        // everything, and removing any single category also removes the all entry.
        if (dao.getSelectIds()!!.contains(categoryId)) {
            if (categoryId == Constants.ALL_CATEGORY[0][0]) { //全て選択時は全選択解除
                dao.unSelectAll()
            } else if (dao.getSelectIds()!!.contains(Constants.ALL_CATEGORY[0][0])) { //全て選択中なら全て選択を解除
                dao.unSelect(Constants.ALL_CATEGORY[0][0])
            }
            dao.unSelect(categoryId) //選択カテゴリを除去
            dao.notifyNotFixedCategoryChanged()
            return
        }

        if (categoryId == Constants.ALL_CATEGORY[0][0]) { //全て選択時は全選択
            dao.selectAll()
        } else if (dao.getSelectIds()!!.size == Constants.ALL_CATEGORY.size - 2) { //全部選択されたら全て選択
            dao.select(Constants.ALL_CATEGORY[0][0]) //全て選択
            dao.select(categoryId) //選択カテゴリを設定
        } else {
            dao.select(categoryId) //選択カテゴリを設定
        }
        // Runs on every pending change except the deselect path, which notifies and returns above.
        dao.notifyNotFixedCategoryChanged()
    }
}
