/*
 * Callable action that reapplies the fragment's current mFavShops to mShopList through
 * updateFavorite.
 */
package com.welterel.shufoo.android.fragments

/**
 * お気に入り店舗情報を再適用するアクション。
 */
internal class RefreshFavoriteShopsAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        fragment.mShopList.updateFavorite(fragment.mFavShops)
    }
}
