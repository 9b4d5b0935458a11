/*
 * A function object that is true for a coupon item whose deleteCheck flag is set, meaning it is
 * marked for removal.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter

// 削除チェックされたクーポンかを判定する処理
internal object RemoveCouponItemPredicate: (BookmarkMemoRecyclerAdapter.CouponItem) -> Boolean {
    override fun invoke(it: BookmarkMemoRecyclerAdapter.CouponItem): Boolean {
        return it.deleteCheck
    }
}
