/*
 * Loads the user's favourite shops into one list. When MyPageLogic reports a login it takes the
 * list from the server; otherwise it reads the local FavoriteTable and fills in shop names with
 * APIShops. Callers set the callbacks and then call loadFavShops. onStartLoad and onEndLoad
 * bracket each network call, and onListChanged fires once the list is final. On failure
 * onErrorLoadShops fires instead and onListChanged does not. shops is a read-only view of the same
 * list that each load clears and refills.
 */
package com.welterel.shufoo.android.logic

import android.content.Context
import android.database.Cursor

import com.welterel.shufoo.android.api.APIFavoriteShopList
import com.welterel.shufoo.android.api.APIShops
import com.welterel.shufoo.android.api.mapper.ShopsMapper
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite

/*
お気に入り店舗の取得
   ログイン状態:APIから取得
   非ログイン状態:ローカルDBから取得し、店舗名をAPIで補完する。
*/
class FavoriteShopFetchLogic(private val mContext: Context) {
    /**
     * Kept so the previous cursor can be closed on the next local load. The latest cursor is
     * closed once its rows are copied.
     */
    private var mCursor: Cursor? = null
    var onStartLoad: (() -> Unit)? = null
    var onEndLoad: (() -> Unit)? = null
    var onErrorLoadShops: ((e: Exception) -> Unit)? = null
    var onListChanged: (() -> Unit)? = null
    private val mItems = ArrayList<FavoriteShop>()
    /**
     * This is the same ArrayList as mItems, not a copy, so callers see it cleared and refilled
     * while a load is in progress.
     */
    val shops: List<FavoriteShop> = mItems

    private val mMyPageLogic = MyPageLogic(mContext)

    fun loadFavShops() {
        if (mMyPageLogic.isLogin()) {
            fetchServerFavShops()
        } else {
            getNoLoginFavShops()
        }
    }

    private fun getNoLoginFavShops() {
        mItems.clear()
        val cursor = getFavoriteCursor()
        // No readable database, or an empty table, ends with an empty list and no network call.
        if (cursor == null || cursor.getCount() == 0) {
            cursor?.close()
            mCursor = null
            onListChanged?.invoke()
            return
        }


        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position, so they depend on the column order of Favorite.ALL
                // in the query.
                val id = cursor.getString(0) // ANDROID_ID
                val shopId = cursor.getString(1) // SHOP_ID
                val index = cursor.getString(4) // INDEX

                // The name starts empty and is filled from the shop API; entries still unnamed
                // afterwards are dropped.
                mItems.add(FavoriteShop(id, shopId, "", index))

            } while (cursor.moveToNext())
        }
        cursor.close()
        mCursor = null

        //店舗名取得
        if (mItems.isNotEmpty()) {
            //ぐるぐるの開始
            onStartLoad?.invoke()
            val shopApi = APIShops()
            val shopIds = mItems.map { it.shopId }

            shopApi.call(shopIds) { e: Exception?, result_shops: List<ShopsMapper>? ->
                //ぐるぐる終了
                onEndLoad?.invoke()

                if (e != null) {
                    onErrorLoadShops?.invoke(e)
                } else {

                    // 検索結果の反映処理
                    result_shops?.let { it ->
                        it.forEach { ts ->
                            mItems.firstOrNull { copy -> copy.shopId == ts.shopId }?.let { ci -> ci.shopName = ts.shopName }
                        }
                    }

                    // 店舗名が帰ってきてないデータは削除
                    mItems.removeIf { n -> n.shopName.isEmpty() }
                    onListChanged?.invoke()
                }

            }
        } else {
            onListChanged?.invoke()
        }

    }

    private fun fetchServerFavShops() {
        onStartLoad?.invoke()

        val api = APIFavoriteShopList(mContext) { sender, e ->
            onEndLoad?.invoke()
            e?.also {
                onErrorLoadShops?.invoke(e)
                return@APIFavoriteShopList
            }

            // The list is replaced only on success; after an error the previous contents stay.
            mItems.clear()
            // Server entries carry an empty androidId and index, because those exist only for
            // local rows.
            mItems.addAll(sender.shopList.map { bean ->
                FavoriteShop("", bean.shopId, bean.shopName, "")
            })

            onListChanged?.invoke()
        }

        api.start("shop")
    }

    //お気に入りテーブルを読み込んでカーソルを返す
    private fun getFavoriteCursor(): Cursor? {
        // Any earlier cursor is closed before the new query replaces it. mCursor becomes null when
        // no database is available.
        if (mCursor != null) mCursor?.close()

        val db = ShufooDBAccessor.getReadableDatabase()

        // Rows come back with the highest index_ first, and the list keeps that order.
        mCursor = db?.query(
            "FavoriteTable",
            Favorite.ALL,
            null,
            null,
            null,
            null,
            "index_ DESC")
        return mCursor
    }

    /**
     * shopName is a var so the name lookup can fill it in place after the row is created.
     */
    data class FavoriteShop(val androidId: String,
                            val shopId: String,
                            var shopName: String,
                            val index: String)

}
