/*
 * Backs a screen that sorts and deletes favorite shops. Logged-in users get the list from the
 * server; everyone else gets it from the local FavoriteTable. Loading, deleting and reordering
 * each choose their path through MyPageLogic.isLogin() and report back through the nullable
 * callbacks, with onListChanged fired once mItems has changed. A drag must begin with
 * holdSortingViewHolder, which records the start position, before updateSort moves the item in
 * mItems and saves the new order, moving it back if the server rejects it.
 */
package com.welterel.shufoo.android.fragments

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.api.APIFavoriteShopList
import com.welterel.shufoo.android.api.APIFavoriteShopOrder
import com.welterel.shufoo.android.api.APIShops
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.viewparts.adapter.FavoriteShopSortEditRecyclerAdapter

class FavoriteShopsSortViewModel(private val mMyPageLogic: MyPageLogic) {

    /**
     * Returns a copy of the list but not of its Item objects, so callers cannot add or remove rows
     * yet share each row's fields.
     */
    val items: List<FavoriteShopSortEditRecyclerAdapter.Item> get() = mItems.toList()

    val hasAnyCheck get() = items.any { it.deleteCheck }

    private val mItems: MutableList<FavoriteShopSortEditRecyclerAdapter.Item> = mutableListOf()
    private var mSortingViewHolder: RecyclerView.ViewHolder? = null
    /**
     * Row position captured when the drag began; updateSort compares it with the row's current
     * position to find the move.
     */
    private var mSortStartViewHolderPos: Int? = null

    var onListChanged: (() -> Unit)? = null
    var onStartLoad: (() -> Unit)? = null
    var onEndLoad: (() -> Unit)? = null
    var onErrorLoadShops: ((Exception) -> Unit)? = null

    private var db: SQLiteDatabase? = null
    private var mCursor: Cursor? = null

    /**
     * Passing null clears both the held row and its start position.
     */
    fun holdSortingViewHolder(viewHolder: RecyclerView.ViewHolder?) {
        mSortingViewHolder = viewHolder
        mSortStartViewHolderPos = viewHolder?.bindingAdapterPosition
    }

    fun loadFavShops(context: Context) {
        if (mMyPageLogic.isLogin()) {
            fetchServerFavShops(context)
        } else {
            getNoLoginFavShops()
        }
    }

    fun deleteAllChecked(context: Context) {

        // Only ticked rows are collected; with none ticked nothing is deleted and no callback
        // fires.
        val deleteShopIds = items.filter { it.deleteCheck }.map { it.shopId }

        if (deleteShopIds.isEmpty()) return

        if (mMyPageLogic.isLogin()) {
            deleteFavorites(context, deleteShopIds)
        } else {
            deleteFavoritesNonLogin(context, deleteShopIds)
        }
    }

    /**
     * Does nothing unless holdSortingViewHolder was called with a row, and clears that drag state
     * when it finishes.
     */
    fun updateSort(context: Context, onFailure: (fromPos:Int,toPos:Int) -> Unit) {
        val holder = mSortingViewHolder ?: return

        val toPos = holder.bindingAdapterPosition

        // On failure the item is moved from toPos back to its start position, and both positions
        // go to onFailure so the adapter can undo the visible move.
        val onEnd = fun(success: Boolean) {
            if (!success) {
                mItems.add(mSortStartViewHolderPos!!, mItems.removeAt(toPos))
                onFailure(mSortStartViewHolderPos!!, toPos)
            }

            mSortingViewHolder = null
            mSortStartViewHolderPos = null
        }

        // A drop at the starting position needs no save.
        if (mSortStartViewHolderPos == toPos) {
            onEnd(true)
            return
        }

        // Example: rows A,B,C dragged from 0 to 2 become B,C,A.
        mSortStartViewHolderPos?.also {
            mItems.add(toPos, mItems.removeAt(it))
        }

        if (mMyPageLogic.isLogin()) {

            // The server receives the moved shop and the shop now directly below it, or null at
            // the bottom; A dragged into position 1 of A,B,C sends A and C.
            val shopId = mItems[toPos].shopId

            val prevShopId: String? =
                if (toPos == mItems.size - 1) {
                    null
                } else {
                    mItems[toPos + 1].shopId
                }

            val pntAuthAPI = mMyPageLogic.makePntAuthForAPI()
            val progress = Common.showUnCancelableProgressDialog(
                context,
                null,
                "設定中です",
                null
            )

            APIFavoriteShopOrder { error, success ->
                Common.dismissProgressDialog(progress)
                // Any error, or a reply without success, counts as failure and triggers the
                // rollback.
                val showError = !(error == null && success)
                if (showError) {
                    Common.showErrorNoTitle(
                        context,
                        "設定できませんでした",
                        false
                    )
                }
                onEnd(!showError)
            }.start(
                pntAuthAPI,
                shopId,
                prevShopId
            )

        } else {
            // Local favorites are ordered by descending index, so the top item gets the largest value
            var index = mItems.size

            // Every row is rewritten, not just the moved one; three rows get "3", "2", "1" from
            // top to bottom.
            for (i in 0 until mItems.size) {
                mItems[i].index = index.toString()
                val values = ContentValues()
                values.put("index_", mItems[i].index)
                Favorite.update(context,
                    values,
                    "_id = ?",
                    arrayOf(mItems[i].androidId)
                )
                index--
            }

            onEnd(true)
        }

    }
    /**
     * On a callback without error, the list is reloaded from the table instead of being trimmed in
     * memory; exceptions are ignored and the list stays as it was.
     */
    private fun deleteFavoritesNonLogin(context: Context, deleteShopIds: List<String>) {
        try {
            val favorite = Favorite(
                Favorite.FavoriteHolder { error: Exception?, _: Boolean ->
                    error ?: run {
                        getNoLoginFavShops()
                    }
                },
                "お気に入り店舗の管理"
            )
            favorite.deleteMultiNoConfirm(context, ArrayList<String>(deleteShopIds))
        } catch (e: Exception) {
        }

    }

    private fun deleteFavorites(context: Context, deleteShopIds: List<String>) {
        try {
            val favorite = Favorite(
                Favorite.FavoriteListener2 { error, success ->
                    if (error == null && success) {
                        // Logged-in deletion trims the rows in memory only after the server
                        // reports success.
                        mItems.removeAll { deleteShopIds.contains(it.shopId) }
                        onListChanged?.invoke()
                    }
                }
            )
            favorite.deleteMulti2NoConfirm(context, ArrayList<String>(deleteShopIds))
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds mItems from the local table, newest index first, then asks APIShops for current
     * names to replace the stored ones before notifying.
     */
    private fun getNoLoginFavShops() {

        mItems.clear()

        val cursor = getFavoriteCursor()

        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            onListChanged?.invoke()

        } else {
            if (cursor.moveToFirst()) {
                do {
                    // Reading by position depends on the column order of Favorite.ALL; column 3 is
                    // not read.
                    val androidId = cursor.getString(0)
                    val shopId = cursor.getString(1)
                    val shopName = cursor.getString(2)
                    val index = cursor.getString(4)
                    val item = FavoriteShopSortEditRecyclerAdapter.Item(
                        androidId = androidId,
                        shopId = shopId,
                        shopName = shopName,
                        index = index,
                        visibleDeleteCheck = false,
                        deleteCheck = false
                    )
                    mItems.add(item)
                } while (cursor.moveToNext())
            }
            cursor.close()

            if (mItems.isNotEmpty()) {
                onStartLoad?.invoke()
                val shops = APIShops()
                shops.call(mItems.map { it.shopId }) { error, infoList ->
                    onEndLoad?.invoke()
                    if (error != null) {
                        onErrorLoadShops?.invoke(error)
                        return@call
                    }
                    infoList?.forEach {
                        // Shops that infoList leaves out keep the name stored in the table.
                        mItems.find { item -> item.shopId == it.shopId }?.apply {
                            shopName = it.shopName
                        }
                    }
                    onListChanged?.invoke()
                }

            } else {
                onListChanged?.invoke()
            }

        }

    }

    /**
     * Server rows have no local id or index, so both are left empty; the local sort path is the
     * only one that uses them.
     */
    private fun fetchServerFavShops(context: Context) {
        onStartLoad?.invoke()

        val appId = "shop"

        APIFavoriteShopList(context) { response, error ->
            onEndLoad?.invoke()

            if (error != null) {
                onErrorLoadShops?.invoke(error)
                return@APIFavoriteShopList
            }

            // The list is cleared only after a reply without error, so a failed load keeps the
            // previous rows.
            mItems.clear()
            val items = response.shopList.map {
                FavoriteShopSortEditRecyclerAdapter.Item(
                    androidId = "",
                    shopId = it.shopId,
                    shopName = it.shopName,
                    index = "",
                    visibleDeleteCheck = false,
                    deleteCheck = false
                )
            }
            mItems.addAll(items)
            onListChanged?.invoke()

        }.start(appId)
    }

    private fun getFavoriteCursor(): Cursor? {
        // The previous cursor is closed before being replaced; the caller closes the latest one
        // once it has been read.
        mCursor?.close()
        // The database handle is kept in a field, and this query feeds getNoLoginFavShops.
        db = ShufooDBAccessor.getReadableDatabase()
        mCursor = db?.query(
            "FavoriteTable",
            Favorite.ALL,
            null,
            null,
            null,
            null,
            "index_ DESC"
        )
        return mCursor
    }

}
