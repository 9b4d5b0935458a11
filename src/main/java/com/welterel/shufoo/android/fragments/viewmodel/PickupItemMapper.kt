/*
 * Builds a PickupItem from a stored pickup bookmark by finding its content in a shop's contents
 * response and adding the shop's id, name and icon.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkDbData
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter.PickupItem

object PickupItemMapper {
    operator fun invoke(mapper: ShopContentsMapper, item: ContentBookmarkDbData): PickupItem? {
        // The first pickup with an equal contentId is used, and if no pickup matches, null is
        // returned.
        val pickup = mapper.pickups.firstOrNull { it.contentId == item.contentId } ?: return null

        // Missing excluding-tax, including-tax and limited-info texts become empty strings.
        return PickupItem(
            item.androidId,
            pickup.contentId!!,
            mapper.shopId,
            mapper.shopName,
            mapper.shopIcon,
            pickup.thumbnail,
            pickup.title,
            pickup.excludingTax ?: "",
            pickup.includingTax ?: "",
            pickup.limitedInfo ?: ""
        )
    }
}
