/*
 * Wraps a favorite-shop fetcher and links shopping memos to a shop. loadFavShops hands the
 * caller's callbacks to the fetcher, then starts loading. connectShop links and unlinks memos
 * through T_ShoppingMemoImpl and records the shop as selected when either change succeeds.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import android.content.Context

import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.logic.FavoriteShopFetchLogic

class FreewordMemoShopSelectListViewModel(context: Context) {

    private val mFavoriteShopFetchLogic = FavoriteShopFetchLogic(context)

    /**
     * お気に入り店舗リスト.
     */
    val shops = mFavoriteShopFetchLogic.shops

    /**
     * 取得を開始する前に通知されます.
     */
    var onStartLoad: (() -> Unit)? = null

    /**
     * 取得が完了したら通知されます.
     */
    var onEndLoad: (() -> Unit)? = null

    /**
     * お気に入り店舗リストに変化があったときに通知されます.
     */
    var onListChanged: (() -> Unit)? = null

    /**
     * 店舗一覧の取得に失敗したときに通知されます.
     */
    var onErrorLoadShops: ((Exception?) -> Unit)? = null
    /**
     * Set only by connectShop and never cleared in this class.
     */
    var selectedShop: String? = null

    /**
     * The callbacks are copied when this is called, so assign them first. Later changes apply from
     * the next load.
     */
    fun loadFavShops() {
        mFavoriteShopFetchLogic.onStartLoad = onStartLoad
        mFavoriteShopFetchLogic.onEndLoad = onEndLoad
        mFavoriteShopFetchLogic.onListChanged = onListChanged
        mFavoriteShopFetchLogic.onErrorLoadShops = onErrorLoadShops

        mFavoriteShopFetchLogic.loadFavShops()
    }

    fun connectShop(context: Context, connectMemoIds: List<String>,
                    disconnectMemoIds: List<String>, shopId: String, shopName: String) {
        val sm = T_ShoppingMemoImpl()

        // An empty list skips the call and counts as false. For example, with no memos to connect
        // and one memo unlinked successfully, selectedShop is set but the sort shop is not saved.
        val connected = connectMemoIds.isNotEmpty() && sm.connectShop(connectMemoIds, shopId, shopName)
        val disconnected = disconnectMemoIds.isNotEmpty() && sm.disconnectShop(shopId, disconnectMemoIds)

        // The sort shop is remembered only when memos were newly connected
        if(connected) {
            sm.saveConnectedSortShopId(context, shopId)
        }

        if(connected || disconnected) {
            selectedShop = shopId
        }
    }
}
