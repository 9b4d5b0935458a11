/*
 * Handles the end of the initial memo fetch for a MemoViewModel: it flags the fetch as ended,
 * returns if the model is detached, and passes bookmarks and mappers to fetchInitialItemsInternal
 * when all five mapper lists arrived. With MetaMemo entries present, coupon and pickup bookmarks
 * are first migrated on an IO coroutine, and the internal fetch then runs on the main dispatcher.
 * If any list is null, the registered initial-fetch-ended callbacks run instead.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper
import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkDbData
import com.welterel.shufoo.android.entities.MetaMemo
import com.welterel.shufoo.android.logic.ContentBookmarkLogic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FetchInitialItemsFetchLambda(
    private val model: MemoViewModel,
    private val metaMemos: List<MetaMemo>,
    private val freewordShopIds: List<String>,
    private val chirashis: List<ContentBookmarkDbData>,
    private val coupons: List<ContentBookmarkDbData>,
    private val pickups: List<ContentBookmarkDbData>,
    private val recipes: List<ContentBookmarkDbData>,
    private val clipMemos: ArrayList<MetaMemo>
) {
    operator fun invoke(
        shopsMapper: List<ShopsMapper>?,
        chirashiMapper: List<ShopContentsMapper>?,
        clipMapper: List<ShopContentsMapper>?,
        couponMapper: List<ShopContentsMapper>?,
        pickupMapper: List<ShopContentsMapper>?
    ) {
        // メモ取得の通信完了
        model.mInitialFetchEnded = true

        // detach済みなら通知処理は不要
        if (model.mDetached) {
            return
        }

        if (shopsMapper != null && chirashiMapper != null && clipMapper != null && couponMapper != null && pickupMapper != null) {
            // Stored on the model right away, even when migration delays the internal fetch.
            model.mClipChirashiMapper = clipMapper
            model.mBookmarkChirashiMapper = chirashiMapper

            // このタイミングで移行処理が必要な場合は実行する
            if (metaMemos.isNotEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    // MetaMemos are passed reversed, so the last entry of the list is handed over
                    // first.
                    ContentBookmarkLogic.migrateFromMeta(metaMemos.reversed(), couponMapper, pickupMapper)
                    // Coupon and pickup bookmarks are re-read after migration and replace the
                    // coupons and pickups given to the constructor, so migrated entries are
                    // included.
                    val cs = ContentBookmarkLogic.selectWhereContentCategory("coupon")
                    val ps = ContentBookmarkLogic.selectWhereContentCategory("pickup")
                    // Switches back to the main dispatcher before the model is updated.
                    CoroutineScope(Dispatchers.Main).launch {
                        model.fetchInitialItemsInternal(
                            freewordShopIds,
                            chirashis,
                            cs,
                            ps,
                            recipes,
                            clipMemos,
                            shopsMapper,
                            chirashiMapper,
                            clipMapper,
                            couponMapper,
                            pickupMapper
                        )
                    }
                }
            } else {
                model.fetchInitialItemsInternal(
                    freewordShopIds,
                    chirashis,
                    coupons,
                    pickups,
                    recipes,
                    clipMemos,
                    shopsMapper,
                    chirashiMapper,
                    clipMapper,
                    couponMapper,
                    pickupMapper
                )
            }
        } else {
            // Each registered callback receives true, and this is the only place in this class
            // that calls them.
            model.mOnInitialFetchEnds.forEach { it(true) }
        }
    }

}
