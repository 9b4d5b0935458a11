/*
 * Callable action that delegates straight to the fragment's getCurrentLocation.
 */
package com.welterel.shufoo.android.fragments

/**
 * 現在地取得開始アクション。
 */
internal class RequestCurrentLocationAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        fragment.getCurrentLocation()
    }
}
