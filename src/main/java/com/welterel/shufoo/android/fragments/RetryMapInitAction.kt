/*
 * Callable action asking the fragment's map to run retryInit again.
 */
package com.welterel.shufoo.android.fragments

internal class RetryMapInitAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        fragment.mMap.retryInit()
    }
}
