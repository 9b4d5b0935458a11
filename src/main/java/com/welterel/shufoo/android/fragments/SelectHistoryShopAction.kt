/*
 * Runs once a search-history shop is chosen: prepares the next filter, then selects that shop
 * unless the filtered list came out empty.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.entities.ShopSearchHistoryData

/**
 * 検索履歴店舗選択後のアクション。
 */
internal class SelectHistoryShopAction(
    private val fragment: ShopSearchFragment,
    private val item: ShopSearchHistoryData
) : () -> Unit {
    override fun invoke() {
        fragment.setupSearchOnNextFilter()
        // Stops when filtering leaves no shops, so hideShopListAndSelectShop never runs against an
        // empty result.
        if (fragment.mShopList.filtered.isEmpty()) return
        fragment.hideShopListAndSelectShop(item.shopId)
    }
}
