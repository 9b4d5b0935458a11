/*
 * Sets the fragment's channel to a settings-change label, then calls goSetMyArea on the hosting
 * activity. A null fragment does nothing.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment

/**
 * マイエリア設定画面へ遷移する
 */
class SetMyArea(val fragment: ShufooBaseWebFragment?) : SchemeRunner {

    override fun run() {
        fragment?.let {
            // The activity must be a BaseFragmentActivity, or the cast throws.
            it.mChannel = "設定変更"
            ((it.getActivity()) as BaseFragmentActivity).goSetMyArea()
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
