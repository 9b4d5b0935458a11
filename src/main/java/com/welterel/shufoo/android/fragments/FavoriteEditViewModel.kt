/*
 * Drives a screen for editing favorite shops: it can first add one shop, then loads the list,
 * tracks delete checks and deletes the checked shops, reporting to the UI only through the
 * callback properties. initialLoad starts the flow, running addFavShop before loadShops when a
 * shop id was given. loadShops reads the server list when logged in, or the local FavoriteTable
 * otherwise, with names refreshed by APIShops. Every loader rebuilds the shared mItems and ends
 * with onListChanged or onErrorLoadShops, while onStartLoad and onEndLoad bracket each network
 * call.
 */
package com.welterel.shufoo.android.fragments

import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.APIFavoriteShopList
import com.welterel.shufoo.android.api.APIShop
import com.welterel.shufoo.android.api.APIShops
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.viewparts.adapter.FavoriteShopSortEditRecyclerAdapter

/**
 * When mAddShopId is non-null, that shop is added to favorites before the first list load.
 */
class FavoriteEditViewModel(
    private val mContext: Context,
    private val mAddShopId: String?
) {
    // 読み込み関係のイベント
    var onStartLoad: (() -> Unit)? = null
    /**
     * Fires as soon as a network call returns, before its error or result is handled, so each
     * onStartLoad is paired with one onEndLoad.
     */
    var onEndLoad: (() -> Unit)? = null
    var onErrorLoadShops: ((Exception) -> Unit)? = null
    var onListChanged: (() -> Unit)? = null
    var onCheckChanged: (() -> Unit)? = null

    // 依存/状態
    private val mMyPageLogic = MyPageLogic(mContext)
    /**
     * The one backing list; loaders clear or edit it in place, and the public items property only
     * hands out a copy of it.
     */
    private val mItems = mutableListOf<FavoriteShopSortEditRecyclerAdapter.Item>()

    // 公開プロパティ
    val items: List<FavoriteShopSortEditRecyclerAdapter.Item> get() = mItems.toList()
    /**
     * Built from a fresh copy on each read, so it reflects flag changes from changeCheck or
     * clearAllCheck immediately.
     */
    val hasAnyCheck: Boolean get() = items.any { it.deleteCheck }

    // ローカルDB（非ログイン時の お気に入り取得で使用）
    private var db: SQLiteDatabase? = null
    /**
     * Holds the last query so that getFavoriteCursor can close it before opening a new one.
     */
    private var mCursor: Cursor? = null

    /** 外部から一回呼べば、必要に応じて追加→一覧ロードまでやる */
    fun initialLoad() {
        // Copied to a local so the null check smart-casts; loadShops is passed as onAdded, so the
        // list loads only when the add flow calls it back.
        val addId = mAddShopId
        if (addId != null) {
            addFavShop(addId) { loadShops() }
        } else {
            loadShops()
        }
    }

    /** ログイン状態に応じて一覧を取得 */
    private fun loadShops() {
        if (mMyPageLogic.isLogin()) {
            fetchServerFavShops(mContext)
        } else {
            getLocalFavShops()
        }
    }

    /**
     * Finds the item with the same shopId in the current list and sets its flag to the opposite of
     * the passed item's flag. Because toList copies only the list, this changes the item held in
     * mItems. For example, a passed item with deleteCheck false makes the target true. With no
     * match, only onCheckChanged fires. Returns this for chaining.
     */
    fun changeCheck(item: FavoriteShopSortEditRecyclerAdapter.Item): FavoriteEditViewModel {
        val target = items.firstOrNull { it.shopId == item.shopId }
        if (target != null) target.deleteCheck = !item.deleteCheck

        onCheckChanged?.invoke()
        return this
    }
    fun clearAllCheck(): FavoriteEditViewModel {
        for (it in items) it.deleteCheck = false
        onCheckChanged?.invoke()
        return this
    }

    /** チェック済みを一括削除（ログイン/非ログインで分岐） */
    fun deleteAllChecked(context: Context) {
        // With nothing checked it returns early, and no callback fires.
        val deleteIds = items.filter { it.deleteCheck }.map { it.shopId }
        if (deleteIds.isEmpty()) return

        if (mMyPageLogic.isLogin()) {
            deleteFavorites(context, deleteIds)
        } else {
            deleteFavoritesNonLogin(context, deleteIds)
        }
    }
    // ------------------------------------------------------------
    // 内部: 一覧読み込み
    // ------------------------------------------------------------

    /** お気に入り店舗取得（非ログイン）.ローカルDBの店舗をマスタAPIで引いて補完 */
    private fun getLocalFavShops() {
        // 取得したお気に入り一覧
        mItems.clear()

        // お気に入り一覧を取得
        val cursor = getFavoriteCursor() ?: run {
            // A null cursor means no database was opened; the list is published as empty.
            onListChanged?.invoke()
            return
        }

        // レコード数が0、つまりお気に入り未登録
        if (cursor.count == 0) {
            cursor.close()
            onListChanged?.invoke()
            return
        }
        // お気に入りを一覧に保持
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position in the Favorite.ALL projection: 0 favorite id, 1
                // shop id, 2 shop name, 4 category id; column 3 is not read here.
                val favoriteId = cursor.getString(0)
                val shopId = cursor.getString(1)
                val shopName = cursor.getString(2)
                val categoryId = cursor.getString(4)
                // New rows start with deleteCheck false.
                val item = FavoriteShopSortEditRecyclerAdapter.Item(
                        favoriteId,
                        shopId,
                        shopName,
                        categoryId,
                        false,
                    true)
                mItems.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // 店舗のマスタを更新する
        if(mItems.isNotEmpty()) {

            // Stored names may be out of date, so all stored ids are sent to APIShops, and the
            // list is published only after it answers.
            onStartLoad?.invoke()
            val api = APIShops()
            val shopIdList = mItems.map { it.shopId }
            api.call(shopIdList) { error, shopList ->

                // 非表示
                onEndLoad?.invoke()
                if (error != null) {
                    // On error the list is not published, although mItems already holds the local
                    // rows.
                    onErrorLoadShops?.invoke(error); return@call
                }

                // マスタ更新
                if (shopList != null) {
                    for (mapper in shopList) {
                        // Matched by shopId; shops missing from the response keep their stored
                        // name.
                        val item = mItems.firstOrNull{it.shopId == mapper.shopId}
                        item?.shopName = mapper.shopName
                    }
                }

                onListChanged?.invoke()

            }
        }
        // お気に入りが0件の場合でもリスト更新（APIを発行しない）
        else{
            onListChanged?.invoke()
        }
    }

    /** お気に入り店舗一覧（ログイン時）：API の list をそのまま一覧化 */
    private fun fetchServerFavShops(context: Context) {

        onStartLoad?.invoke()
        APIFavoriteShopList(context) { json, error ->

            // 非表示
            onEndLoad?.invoke()
            // On error mItems keeps its previous contents; otherwise the server list replaces it,
            // with empty favorite and category ids.
            if (error != null) { onErrorLoadShops?.invoke(error); return@APIFavoriteShopList }
                mItems.clear()
            // サーバの一覧に登録
                for (mapper in json.shopList) {
                    val shopId = mapper.shopId
                    val shop = mapper.shopName
                    val item = FavoriteShopSortEditRecyclerAdapter.Item("", shopId, shop, "", false,true)
                    mItems.add(item)
                }
                onListChanged?.invoke()
        }.start("shop")
    }

    /** お気に入り取得（非ログイン） */
    private fun getFavoriteCursor(): Cursor? {

        // 前回のカーソルを閉じる
        mCursor?.close()

        // Rows come newest first by index_ descending.
        db = ShufooDBAccessor.getReadableDatabase()
        mCursor = db?.let {
            it.query(
                "FavoriteTable",
                Favorite.ALL,
                null,
                null,
                null,
                null,
                "index_ DESC"
            )

        }
        return mCursor
    }


    private fun addFavShop(shopId: String, onAdded: () -> Unit) {

        onStartLoad?.invoke()
        // The fetched shop is checked for a name, a duplicate and the limit before saving; each
        // rejection shows a dialog whose button calls onAdded.
        val apiShop = APIShop(mContext, { result, error ->

            onEndLoad?.invoke()
            if (error != null || result == null) {
                // One button continues with onAdded, and the other retries recursively with the
                // same shopId and onAdded.
                Common.showRetry(
                    mContext,
                    { _, _ -> onAdded() },
                    { _, _ -> addFavShop(shopId, onAdded) })
                return@APIShop
            }

            // 取得エラー
            if (TextUtils.isEmpty(result.shopName_)) {
                // An empty name counts as not found; loading continues right after the error is
                // shown.
                Common.showErrorNoTitle(mContext, mContext.getString(R.string.error_data_not_found), false)
                onAdded()
                return@APIShop
            }

            // 既にお気に入りに登録されている
            if(!Favorite.canInsert(result.shopId_)) {
                showAddFavError("すでに追加されています。",onAdded)
                return@APIShop
            }

            // 登録上限数
            if (99 < Favorite.count()) {
                // The check only blocks when the count is above 99: with 99 stored the insert goes
                // ahead and makes 100, while with 100 stored it is refused.
                showAddFavError("お気に入り登録上限の100件に達しました。\nこの店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。", onAdded)
                return@APIShop
            }

            // 保存
            val shopId = result.shopId_
            val shopName = result.shopName_
            val categoryId = result.categoryId_
            // onAdded reaches Favorite as its completion callback, so the list load resumes when
            // that callback fires.
            saveFavorite(shopId, shopName, categoryId, onAdded)

        }, shopId, 6)

        apiShop.start()
    }


    /** お気に入り追加エラーのダイアログを表示 */
    private fun showAddFavError(message: String, onAddEnd: () -> Unit) {
        AlertDialog.Builder(mContext)
            .setMessage(message)
            .setPositiveButton("はい") { _, _ -> onAddEnd() }
            .create().show()
    }

    private fun saveFavorite(shopId: String, shopName: String, categoryId: String, onAddEnd: () -> Unit) {

        try {
            val favorite = Favorite({ _, _ -> onAddEnd() }, "お気に入り店舗の管理")
            favorite.shopId_ = shopId
            favorite.shopName_ = shopName
            favorite.categoryId_ = categoryId
            favorite.insert(mContext)
        } catch (e: Exception) {
            e.stackTrace
        }
    }
    /** お気に入り削除（ログイン） */
    private fun deleteFavorites(context: Context, deleteShopIds: List<String>) {
        try {
            // On success (no error and a true flag), the deleted ids are removed from mItems
            // locally instead of reloading from the server.
            val favorite = Favorite(
                { error, b ->
                    if (error == null && b) {
                        // 削除対象のお気に入りをリストからも削除
                        mItems.removeAll { deleteShopIds.contains(it.shopId) }
                        onListChanged?.invoke()
                    }
                })
            favorite.deleteMulti2NoConfirm(context, ArrayList(deleteShopIds))
        } catch (e: Exception) {
        }
    }

    /** お気に入り削除（非ログイン） */
    private fun deleteFavoritesNonLogin(context: Context, deleteShopIds: List<String>) {
        try {
            val favorite = Favorite({ error, _ ->
                // リスト再取得
                if (error == null) {
                    // Reloads the whole list from the local database, which also calls APIShops
                    // again.
                    getLocalFavShops()
                }
            }, "お気に入り店舗の管理")

            favorite.deleteMultiNoConfirm(context, ArrayList(deleteShopIds))
        } catch (e: Exception) {
        }
    }
}
