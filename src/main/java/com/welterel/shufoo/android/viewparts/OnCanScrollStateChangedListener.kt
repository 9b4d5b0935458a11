/*
 * Callback that reports a Boolean whenever a scroll-ability state changes.
 */
package com.welterel.shufoo.android.viewparts

interface OnCanScrollStateChangedListener {
    fun onCanScrollStateChanged(state: Boolean)
}
