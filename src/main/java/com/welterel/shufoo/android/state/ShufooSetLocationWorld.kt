/*
 * Scheme runner that calls location() on the fragment's hosting activity; the cast requires that
 * activity to be a BaseFragmentActivity.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment

class ShufooSetLocationWorld(private val fragment: ShufooBaseWebFragment): SchemeRunner {
    override fun run() {
        (fragment.activity as BaseFragmentActivity).location()
    }

    override fun isEnd(): Boolean {
        return true
    }
}
