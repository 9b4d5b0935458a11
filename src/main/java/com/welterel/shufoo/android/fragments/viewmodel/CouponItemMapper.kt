/*
 * Builds a CouponItem from a stored coupon bookmark by finding its content in a shop's contents
 * response and adding the shop's id, name and icon.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkDbData
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter.CouponItem

object CouponItemMapper {
    operator fun invoke(mapper: ShopContentsMapper, item: ContentBookmarkDbData): CouponItem? {
        // The first coupon with an equal contentId is used, and if no coupon matches, null is
        // returned.
        val coupon = mapper.coupons.firstOrNull { it.contentId == item.contentId } ?: return null

        return CouponItem(
            item.androidId,
            coupon.contentId!!,
            mapper.shopId,
            mapper.shopName,
            mapper.shopIcon,
            coupon.thumbnail,
            coupon.title,
            coupon.validityTime ?: ""
        )
    }
}
