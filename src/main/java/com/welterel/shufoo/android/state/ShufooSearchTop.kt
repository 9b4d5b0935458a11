/*
 * Scheme runner that opens the search screen through the given activity's goSearch.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.BaseFragmentActivity

/**
 * 独自スキーム
 * 検索画面を起動
 *
 */
class ShufooSearchTop(private val mActivity: BaseFragmentActivity): SchemeRunner {
    override fun run() {
        mActivity.goSearch()
    }

    override fun isEnd(): Boolean {
        return true
    }
}
