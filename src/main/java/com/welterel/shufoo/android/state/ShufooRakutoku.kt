/*
 * Adds the rakutoku fragment through the manager of the wrapped fragment `f` when run as a scheme
 * step.
 */
package com.welterel.shufoo.android.state

import android.support.v4.app.Fragment

import com.welterel.shufoo.android.helper.TransitionHelper

class ShufooRakutoku(private val f: Fragment) : SchemeRunner {

    override fun run() {
        TransitionHelper.addRakutokuFragment(f.fragmentManager)
    }

    /**
     * Always true, whether or not `run` has been called yet.
     */
    override fun isEnd() = true
}
