/*
 * Callable action that captures a position, shop id and two callbacks, then forwards them
 * unchanged to the fragment's four-argument searchOnCenter.
 */
package com.welterel.shufoo.android.fragments

import com.mapbox.mapboxsdk.geometry.LatLng

internal class SearchOnCenterCallbackAction(
    private val fragment: ShopSearchFragment,
    private val latLng: LatLng?,
    private val shopId: String?,
    private val onEnd: () -> Unit,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // latLng and shopId may be null and are passed through as they are.
        fragment.searchOnCenter(latLng, shopId, onEnd, onSuccess)
    }
}
