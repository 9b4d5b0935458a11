/*
 * Opens the URL through the fragment's openBrowser, does nothing when the fragment is null, and
 * always reports isEnd as true.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment

/**
 * Facebook の URL をブラウザで開く
 */
class FaceBookUrl(
    private val fragment: ShufooBaseWebFragment?,
    private val url: String,
) : SchemeRunner {
    override fun run() {
        fragment?.openBrowser(url)
    }

    override fun isEnd(): Boolean {
        return true
    }
}
