/*
 * A function object that is true for a flyer item whose deleteCheck flag is set, meaning it is
 * marked for removal.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter

// 削除チェックされたチラシかを判定する処理
internal object RemoveChirashiItemPredicate: (BookmarkMemoRecyclerAdapter.ChirashiItem) -> Boolean {
    override fun invoke(it: BookmarkMemoRecyclerAdapter.ChirashiItem): Boolean {
        return it.deleteCheck
    }
}
