/*
 * Tracks the initial loads of a web screen and forwards fetch results to one Listener. Three
 * completion flags each call onInitialFetchsEnd through their setters once all three are true. The
 * fetch methods never set these flags, so callers must set them. Results and errors from
 * FavoriteLogic and TSiteManager arrive at the listener, and each error is tagged with a Where
 * value. initOtokuStatus resets the flags and the coupon count.
 */
package com.welterel.shufoo.android.logic

import android.content.Context

import com.welterel.shufoo.android.helper.SchemeParser
import com.welterel.shufoo.android.util.TSiteManager

class OtokuWebLogic {

    /**
     * スキームを開いたところからWebViewが始まったかどうか
     */
    var isSchemeOpen = false

    /**
     * 初期取得系の処理がすべて終わったかを判定するためのフラグ
     */
    var endFirstFetchTSiteCouponNewArrival = false
        set(value) {
            // The check runs on every assignment. Once all three flags are true, setting any of
            // them again, even to true, fires onInitialFetchsEnd again.
            field = value
            if (isInitialFetchsEnd) listener?.onInitialFetchsEnd()
        }
    var endFirstFetchFavoriteShop = false
        set(value) {
            field = value
            if (isInitialFetchsEnd) listener?.onInitialFetchsEnd()
        }
    var endFirstFetchTlsc = false
        set(value) {
            field = value
            if (isInitialFetchsEnd) listener?.onInitialFetchsEnd()
        }

    /**
     * スキームから受け取ったFavの店舗情報
     */
    private var mShufooShopFav: SchemeParser.ShufooShopFav? = null

    /**
     * Tポイントクーポンの件数
     */
    var couponCount: Int = 0

    /**
     * エラーの発生箇所
     */
    enum class Where {
        FetchFavoriteShops,
        FetchTlsc,
        // TSiteManager.Companion.callCouponNewArrival
        FetchTSiteCouponNewArrival,
        EndAddFavorite,
        EndApiShop
    }

    /**
     * 初期化する（各種フラグをfalseにする。mShufooShopFavをnullにする。）
     */
    fun initOtokuStatus() {
        // A false assignment cannot fire the listener, because the combined check is then false.
        endFirstFetchTSiteCouponNewArrival = false
        endFirstFetchFavoriteShop = false
        endFirstFetchTlsc = false
        couponCount = 0
        mShufooShopFav = null
    }

    /**
     * お気に入り店舗を取得（ログイン時にはサーバー通信）
     */
    fun fetchFavoriteShops(context: Context?) {

        // contextがnullのときは何もせず終了
        context ?: return

        // A non-null errorCode is reported and ends the callback. A null shops list with no error
        // is also reported.
        FavoriteLogic.fetchFavListLocalOrServer(context) { errorCode, shops ->
            errorCode?.let {
                listener?.onError(errorCode, Where.FetchFavoriteShops)
                return@fetchFavListLocalOrServer
            }
            if (shops != null) {
                listener?.onFetchFavoriteShops(shops)
            } else {
                // errorCode is null on this branch, so onError has to accept a null exception.
                listener?.onError(errorCode, Where.FetchFavoriteShops)
            }
        }
    }

    /**
     * TLSCを取得
     */
    fun fetchTlsc(memberId: String) {
        TSiteManager.callGetTlsc(memberId) { errorCode, tlsc ->
            if (errorCode != null) {
                listener?.onError(errorCode, Where.FetchTlsc)
                return@callGetTlsc
            }
            // tlsc may be null even on success and is passed through unchanged.
            listener?.onFetchTlsc(tlsc)
        }
    }

    /**
     * クーポン枚数取得
     */
    fun fetchTSiteCouponNewArrival(context: Context?, tlsc: String) {
        // contextがnullのときは何もせず終了
        context ?: return
        TSiteManager.callCouponNewArrival(context, tlsc) { errorCode, result ->
            if (errorCode != null) {
                listener?.onError(errorCode, Where.FetchTSiteCouponNewArrival)
                return@callCouponNewArrival
            }
            // The count is stored before the listener is told, so the listener can also read
            // couponCount.
            couponCount = result
            listener?.onFetchTSiteCouponNewArrival(couponCount)
        }
    }

    /**
     * 初期取得系の処理がすべて終わったかどうか
     */
    private val isInitialFetchsEnd
        get() = endFirstFetchFavoriteShop && endFirstFetchTlsc && endFirstFetchTSiteCouponNewArrival

    ///////////////////////////////////////////////////////////////////////////
    // Listener
    ///////////////////////////////////////////////////////////////////////////

    interface Listener {
        fun onInitialFetchsEnd()
        fun onError(errorCode: Exception?, where: Where)
        fun onFetchFavoriteShops(favoriteShops: List<String>)
        fun onFetchTlsc(tlsc: String?)
        fun onFetchTSiteCouponNewArrival(couponCount: Int)
    }

    /**
     * While no listener is set, results and completion notices are dropped, not queued.
     */
    var listener: Listener? = null

}
