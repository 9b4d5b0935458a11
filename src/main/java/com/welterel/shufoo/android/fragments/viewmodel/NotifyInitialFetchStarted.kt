/*
 * Fires the optional start callback; nothing happens when it is unset.
 */
package com.welterel.shufoo.android.fragments.viewmodel

internal fun MemoViewModel.notifyInitialFetchStarted() {

    onInitialFetchApiStarted?.invoke()
}
