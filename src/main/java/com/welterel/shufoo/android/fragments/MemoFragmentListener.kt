/*
 * Callbacks a memo fragment uses to reach its host: delete-mode button state, tab checks,
 * navigation, a tutorial and MemoFragmentObserver registration.
 */
package com.welterel.shufoo.android.fragments

import android.graphics.Rect

interface MemoFragmentListener {
    fun requestDeleteModeStartButtonVisibility(position: Int, visibility: Int)
    fun goHomeChirashi()

    fun setDeleteButtonEnabled(canDelete: Boolean)

    fun isSelectedTabPosition(position: Int): Boolean

    fun listen(observer: MemoFragmentObserver)
    fun unListen(observer: MemoFragmentObserver)

    fun showFreewordMemoTutorial(initialShopRect: Rect)
}
