/*
 * A function object that is true for a pickup item whose deleteCheck flag is set, meaning it is
 * marked for removal.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter

// 削除チェックされたおいしいものピックアップかを判定する処理
internal object RemovePickupItemPredicate: (BookmarkMemoRecyclerAdapter.PickupItem) -> Boolean {
    override fun invoke(it: BookmarkMemoRecyclerAdapter.PickupItem): Boolean {
        return it.deleteCheck
    }
}
