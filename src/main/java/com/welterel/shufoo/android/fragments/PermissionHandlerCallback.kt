/*
 * Callback that receives a LocationPermissionHandler, optionally starts a location fetch, then
 * keeps the handler on the fragment as mSecondReqLocationPermissionHandler.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.permissions.LocationPermissionHandler

internal class PermissionHandlerCallback(
    private val shouldGetLocation: Boolean,
    private val fragment: ShopSearchFragment
) : (LocationPermissionHandler<ShopSearchFragment>) -> Unit {
    override fun invoke(handler: LocationPermissionHandler<ShopSearchFragment>) {
        if (shouldGetLocation) {
            fragment.doGetCurrentLocation()
        }
        // Stored whether or not shouldGetLocation was true, and only after any location fetch has
        // started.
        fragment.mSecondReqLocationPermissionHandler = handler
    }
}
