/*
 * Callable action that starts the fragment's current-location fetch only when built with
 * shouldGetLocation true, and otherwise does nothing.
 */
package com.welterel.shufoo.android.fragments

internal class LocationPermissionOkAction(
    private val shouldGetLocation: Boolean,
    private val fragment: ShopSearchFragment
) : () -> Unit {
    override fun invoke() {
        if (shouldGetLocation) {
            fragment.doGetCurrentLocation()
        }
    }
}
