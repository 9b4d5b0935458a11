/*
 * Callbacks a host implements to receive the memo sheet's bookmark and clip taps.
 */
package com.welterel.shufoo.android.fragments

interface ViewerMemoListDialogFragmentListener {
    fun onViewerMemoListClickClip()
    fun onViewerMemoListClickBookmark()
}
