/*
 * Scheme runner that shows a terms page: it parses the scheme parameters with SchemeParser and,
 * when a path is found, adds a terms fragment for that path into the base fragment root container.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.helper.SchemeParser
import com.welterel.shufoo.android.helper.TransitionHelper

/**
 * 規約を見るためのスキーム
 *
 */
class ShufooTerms(private val fragment: ShufooBaseWebFragment, private val params: List<String>) : SchemeRunner {

    companion object {
        const val SCHEME = "shufooterms"
    }

    override fun run() {
        val map = SchemeParser.shufooterms(params)
        val path = map?.path
        // A null parse result or a missing path leaves the screen unchanged.
        if (path != null) {
            TransitionHelper.addTermsFragment(fragment.fragmentManager, R.id.baseFragmentRoot, path)
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
