/*
 * Shows a chosen search shop on the map. It reveals the list button, selects the shop in both the
 * list and the horizontal strip, redraws icons for the filtered shops, and then moves the camera.
 */
package com.welterel.shufoo.android.fragments

import android.view.View
import com.welterel.shufoo.android.entities.SearchShop

internal class ShowSearchShopOnMapAction(
    private val fragment: ShopSearchFragment,
    private val shop: SearchShop
) : () -> Unit {
    override fun invoke() {
        fragment.mShowListButton.visibility = View.VISIBLE // リスト表示ボタンを表示する
        fragment.mShopList.selectShop(shop)          // 選択店舗を設定
        fragment.selectHorizontalShop(shop)          // 横リストの選択店舗を設定
        fragment.mMap.addShopIcon(
            fragment.mShopList.filtered
        ) // フィルタリング結果を表示する
        // The camera moves last, only after the filtered icons have been redrawn.
        fragment.mMap.animateCamera(shop.latitude, shop.longitude)
    }
}
