/*
 * Shows the follow-up dialog after content has been added to the memo list, chosen by the
 * ContentBookmarkAddResult. Recipe content ("recipe_nhk") gets a confirmation dialog at once.
 * Other content first registers the shop as a favorite through FavoriteLogic under a
 * non-cancelable progress dialog, then shows the confirmation. The caller's onGoMemo runs when the
 * positive button is tapped, and onFavoriteRegisterSuccess runs only when registration reports
 * Success.
 */
package com.welterel.shufoo.android.extension

import android.app.Activity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.logic.ContentBookmarkAddResult
import com.welterel.shufoo.android.logic.FavoriteLogic
import com.welterel.shufoo.android.util.Logger

/**
 * メモ追加結果アラート共通
 */
fun Activity.handleAddBookmarkResult(
    contentCategory: String,
    shopId: String,
    result: ContentBookmarkAddResult,
    onFavoriteRegisterSuccess: (String) -> Unit,
    onGoMemo: () -> Unit
) {
    // Results other than Success, Duplicate and MaxOver fall to the empty else branch and show no
    // dialog.
    when (result) {
        ContentBookmarkAddResult.Success -> {
            when (contentCategory) {
                // レシピの場合
                "recipe_nhk" -> {
                    Common.showConfirmDialog(
                        this,
                        getString(R.string.bookmark_memo_add_title),
                        getString(R.string.bookmark_memo_add_message_recipe),
                        getString(R.string.bookmark_memo_to_bookmark),
                        getString(R.string.button_name_close),
                        { _, _ ->
                            onGoMemo()
                        },
                        null
                    )
                }
                else -> {
                    val progressDialog = Common.showUnCancelableProgressDialog(this, null, "設定中です", null)
                    // The progress dialog is dismissed and the confirmation is shown inside this
                    // callback, so both happen only after registration finishes, whether it
                    // succeeded or failed.
                    FavoriteLogic.addFavoriteOnBookmark(this, shopId) { result, e ->
                        Common.dismissProgressDialog(progressDialog)
                        Logger.debug("$result ${e?.message}")
                        // Here result is the callback's AddFavoriteResult, which shadows the outer
                        // ContentBookmarkAddResult parameter.
                        if (result == FavoriteLogic.AddFavoriteResult.Success) {
                            // Hands back the same shopId that was passed to this function.
                            onFavoriteRegisterSuccess(shopId)
                        }
                        Common.showConfirmDialog(
                            this,
                            getString(R.string.bookmark_memo_add_title),
                            getString(R.string.bookmark_memo_add_message),
                            getString(R.string.bookmark_memo_to_bookmark),
                            getString(R.string.button_name_close),
                            { _, _ ->
                                onGoMemo()
                            },
                            null
                        )
                    }
                }
            }
        }
        // A duplicate shows a close-only dialog with no callback.
        ContentBookmarkAddResult.Duplicate -> {
            Common.showCloseLabelDialog(this, getString(R.string.bookmark_memo_duplicate_title), getString(R.string.bookmark_memo_duplicate_message))
        }
        // When the limit is exceeded, the positive button also calls onGoMemo.
        ContentBookmarkAddResult.MaxOver -> {
            Common.showConfirmDialog(
                this,
                getString(R.string.bookmark_memo_max_over_title),
                getString(R.string.bookmark_memo_max_over_message),
                getString(R.string.bookmark_memo_to_bookmark_delete),
                getString(R.string.button_name_close),
                { _, _ ->
                    onGoMemo()
                },
                null
            )
        }
        else -> {}
    }
}
