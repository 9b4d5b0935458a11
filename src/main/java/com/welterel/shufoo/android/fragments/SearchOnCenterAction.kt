/*
 * Callable action that triggers the fragment's no-argument searchOnCenter.
 */
package com.welterel.shufoo.android.fragments

internal class SearchOnCenterAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        fragment.searchOnCenter()
    }
}
