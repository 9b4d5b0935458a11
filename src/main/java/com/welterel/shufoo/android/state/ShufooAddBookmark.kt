/*
 * Parses bookmark data from the scheme URL and stores it through ContentBookmarkLogic. It then
 * passes the outcome to handleAddBookmarkResult, along with the success callback and a lambda that
 * opens the memo screen.
 */
package com.welterel.shufoo.android.state

import android.webkit.WebView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.extension.handleAddBookmarkResult
import com.welterel.shufoo.android.fragments.MemoFragment
import com.welterel.shufoo.android.helper.SchemeParser
import com.welterel.shufoo.android.logic.ContentBookmarkAddResult
import com.welterel.shufoo.android.logic.ContentBookmarkLogic

/**
 * ブックマークを追加する
 */
class ShufooAddBookmark(
        private val mActivity: BaseFragmentActivity,
        private val mWebView: WebView,
        private val mUrl: String,
        /** 登録成功時のコールバック */
        private val mOnFavoriteRegisterSuccess: (String) -> Unit
) : SchemeRunner {

    override fun run() {
        // If the URL can't be parsed, the run ends with no bookmark and no change to the UI.
        val param = SchemeParser.shufooAddBookmark(mUrl) ?: return
        val results = ContentBookmarkLogic.add(param.content, param.contentId, param.shopId, param.title, param.thumb)
        // The page's own script toggles its bookmark button only when the add returned Success.
        if (results === ContentBookmarkAddResult.Success) {
            mWebView.evaluateJavascript("javascript:toggleBookmarkButton()", null)
        }

        mActivity.handleAddBookmarkResult(param.content, param.shopId, results, mOnFavoriteRegisterSuccess) {
            mActivity.also {
                // The memo tab to start on is chosen from the parsed bookmark data.
                it.goMemoPopped(MemoFragment.InitialTabPosition.from(param))
            }
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
