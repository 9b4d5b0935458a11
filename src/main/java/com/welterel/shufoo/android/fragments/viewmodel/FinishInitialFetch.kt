/*
 * Ends the initial fetch with no bookmarked item and passes false to every registered listener.
 */
package com.welterel.shufoo.android.fragments.viewmodel

internal fun MemoViewModel.finishInitialFetch() {

    mHasBookmarkAnyItem = false
    mInitialFetchEnded = true
    mOnInitialFetchEnds.forEach { onInitialFetchEnd ->
        onInitialFetchEnd(false)
    }
}
