/*
 * Callable action that redraws shop icons on the fragment's map, passing whatever mShopList.find
 * returns for the given shop.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.entities.SearchShop

internal class FavoriteShopIconAction(
    private val fragment: ShopSearchFragment,
    private val shop: SearchShop
) : () -> Unit {
    override fun invoke() {
        fragment.mMap.addShopIcon(fragment.mShopList.find(shop))
    }
}
