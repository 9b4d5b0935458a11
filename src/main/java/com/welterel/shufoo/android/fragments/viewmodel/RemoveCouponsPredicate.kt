/*
 * A function object that tells whether a saved coupon bookmark is absent from one shop's API
 * coupons, matching on contentId.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark

// DBのデータに対応するクーポンがAPIのデータにないかを判定する処理
internal object RemoveCouponsPredicate: (ShopContentsMapper, ContentBookmark.ContentBookmarkDbData) -> Boolean {
    /**
     * A null coupons list gives true, as an empty list does, so a shop with no coupon data marks
     * every saved coupon as missing.
     */
    override fun invoke(mapper: ShopContentsMapper, content: ContentBookmark.ContentBookmarkDbData) : Boolean {
        // クーポンのコンテンツ
        val couponContent = mapper.coupons?.find { apiContent -> content.contentId == apiContent.contentId }

        // api側にクーポンのコンテンツがなければtrue
        return couponContent == null
    }
}
