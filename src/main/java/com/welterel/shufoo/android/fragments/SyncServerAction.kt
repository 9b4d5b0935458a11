/*
 * Callable action that runs the fragment's syncServer, passing onUpdateEnd along unchanged.
 */
package com.welterel.shufoo.android.fragments

internal class SyncServerAction(
    private val fragment: ShopSearchFragment,
    private val onUpdateEnd: () -> Unit
) : () -> Unit {
    override fun invoke() {
        fragment.syncServer(onUpdateEnd)
    }
}
