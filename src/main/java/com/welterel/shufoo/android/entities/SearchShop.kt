/*
 * Models a shop for the shop search map and builds it from a ShopsSearchMapper. fromMapper is the
 * entry point: it turns the mapper's content lists into has-flags, a new-content flag and at most
 * three preview images, and marks the shop as favourite when its id is in the given list. The
 * computed properties derive pin and category icons from the mutable isSelecting and isFavorite
 * flags, so changing those flags changes the icons on the next read.
 */
package com.welterel.shufoo.android.entities

import android.text.TextUtils

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.mapper.ShopsSearchMapper
import com.welterel.shufoo.android.viewparts.ShopSearchMap

/**
 * Because this is a data class, the var flags isFavorite and isSelecting take part in equals and
 * hashCode, so changing them changes equality.
 */
data class SearchShop constructor(
    val id: String,
    val categoryId: Int,
    val logoUrl: String,
    var isFavorite: Boolean,
    var isSelecting : Boolean,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val zipcode: String?,
    val address1: String?,
    val address2: String?,
    val address3: String?,
    val images:  List<ItemImage>,
    val hasChirash : Boolean,
    val hasCoupon : Boolean,
    val hasPickup : Boolean,
    val hasTimeline: Boolean,
    val hasEvent : Boolean,
    val hasNew : Boolean) {

    /**
     * hasNew is not part of this check, so a shop counts as having content only through one of the
     * five content flags.
     */
    val hasAnyContent: Boolean
        get() = hasChirash || hasCoupon || hasPickup || hasTimeline || hasEvent

    /**
     * コンテンツはあるけど画像は取れなかった店舗
     */
    val hasAnyContentButNoImage: Boolean
        get() = hasAnyContent && images.isEmpty()

    @Suppress("unused")
    val hasNotLogo: Boolean
        get() = !hasLogo
    /**
     * fromMapper turns a null logo_path into an empty string, so this is false both for a missing
     * logo and for an empty path.
     */
    val hasLogo: Boolean
        get() = logoUrl.isNotEmpty()

    /**
     * Selection wins over favourite: a shop that is both selected and favourite gets pina.
     */
    val pinImageResId : Int
        get() = if(isSelecting) R.drawable.pina else if(isFavorite) R.drawable.pinf else R.drawable.pin

    /**
     * Index 0 of the category's resource list is the plain icon; this is null when the category id
     * has no entry in the map.
     */
    val categoryIconResId : Int?
        get() = ShopSearchMap.SHOP_SEARCH_CATEGORY_ID_RES_MAP[categoryId]?.get(0)

    /**
     * Uses index 2 for selected, 3 for favourite and 1 otherwise, with the same precedence as
     * pinImageResId.
     */
    val categoryIconResIdWithStatus : Int?
        get(){
            val res = ShopSearchMap.SHOP_SEARCH_CATEGORY_ID_RES_MAP[categoryId] ?: return null
            return when {
                isSelecting -> res[2]
                isFavorite  -> res[3]
                else        -> res[1]
            }
        }

    /**
     * Parts are joined with no separator, and null or empty parts are skipped, e.g. address1="A",
     * address2=null, address3="C" gives "AC".
     */
    val connectedAddress: String
        get() {
            var address = ""
            if (!TextUtils.isEmpty(address1)) address += address1
            if (!TextUtils.isEmpty(address2)) address += address2
            if (!TextUtils.isEmpty(address3)) address += address3
            return address
        }

    companion object {
        /**
         * A content ticker equal to this value marks the shop as having new content.
         */
        const val IS_NEW_CONTENT_OF_TICKER = 1
        fun fromMapper(mapper : ShopsSearchMapper, favShops : List<String>) : SearchShop {
            val shopId          = mapper.publisher_id.toString()
            // Event contents are left out, so their tickers never set hasNew.
            val tickers         = listOf(
                    mapper.chirashi_contents.map    { it.ticker },
                    mapper.coupon_contents.map      { it.ticker },
                    mapper.pickup_contents.map      { it.ticker },
                    mapper.timeline_contents.map    { it.ticker }
                ).flatten()
            return SearchShop(
                    id              = shopId,
                    categoryId      = mapper.category_id,
                    logoUrl         = mapper.logo_path ?: "",
                    isFavorite      = favShops.contains(shopId),
                    isSelecting     = false,
                    name            = mapper.name,
                    latitude        = mapper.latitude,
                    longitude       = mapper.longitude,
                    zipcode         = mapper.zipcode,
                    address1        = mapper.address1,
                    address2        = mapper.address2,
                    address3        = mapper.address3,
                    images          = toImages(mapper),
                    hasChirash      = mapper.chirashi_contents.isNotEmpty(),
                    hasCoupon       = mapper.coupon_contents.isNotEmpty(),
                    hasPickup       = mapper.pickup_contents.isNotEmpty(),
                    hasTimeline     = mapper.timeline_contents.isNotEmpty(),
                    hasEvent        = mapper.event_contents.isNotEmpty(),
                    hasNew          = tickers.contains(IS_NEW_CONTENT_OF_TICKER)
                    )
        }

        /**
         * Images are collected in the order chirashi, timeline, coupon, pickup, event, and only
         * the first three are kept. For example, 2 chirashi images and 4 timeline images give both
         * chirashi images plus the first timeline image. Event images carry ticker 0 instead of
         * the content's ticker.
         */
        private fun toImages(mapper: ShopsSearchMapper): List<ItemImage> {
            return mutableListOf<ItemImage>().also {
                mapper.chirashi_contents.forEach { c ->
                    it.addAll(c.images.map { ItemImage(it.thumbnail, c.ticker) })
                }
                mapper.timeline_contents.forEach { c ->
                    it.addAll(c.images.map { ItemImage(it.timeline, c.ticker) })
                }
                mapper.coupon_contents.forEach { c ->
                    it.addAll(c.images.map { ItemImage(it.coupon, c.ticker) })
                }
                mapper.pickup_contents.forEach { c ->
                    it.addAll(c.images.map { ItemImage(it.pickup, c.ticker) })
                }
                mapper.event_contents.forEach { c ->
                    it.addAll(c.images.map { ItemImage(it.event, 0) })
                }
            }.let { it.subList(0, Math.min(it.size, 3)) }
        }
    }
}
