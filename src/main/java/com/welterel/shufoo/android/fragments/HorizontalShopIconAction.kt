/*
 * Callable action that redraws the fragment's map shop icons with the mShopList.find result for
 * the captured shop, used from the horizontal list.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.entities.SearchShop

internal class HorizontalShopIconAction(
    private val fragment: ShopSearchFragment,
    private val shop: SearchShop
) : () -> Unit {
    override fun invoke() {
        fragment.mMap.addShopIcon(
            fragment.mShopList.find(shop)
        )
    }
}
