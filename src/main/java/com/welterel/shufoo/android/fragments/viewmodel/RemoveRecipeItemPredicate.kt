/*
 * A function object that is true for a recipe item whose deleteCheck flag is set, meaning it is
 * marked for removal.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter

// 削除チェックされたレシピかを判定する処理
internal object RemoveRecipeItemPredicate: (BookmarkMemoRecyclerAdapter.RecipeItem) -> Boolean {
    override fun invoke(it: BookmarkMemoRecyclerAdapter.RecipeItem): Boolean {
        return it.deleteCheck
    }
}
