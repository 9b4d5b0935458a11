/*
 * A function object that tells whether a saved pickup bookmark is absent from one shop's API
 * pickups, matching on contentId.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark

// DBのデータに対応するおいしいものピックアップがAPIのデータにないかを判定する処理
internal object RemovePickupsPredicate: (ShopContentsMapper, ContentBookmark.ContentBookmarkDbData) -> Boolean {
    /**
     * A null pickups list gives true, as an empty list does, so a shop with no pickup data marks
     * every saved pickup as missing.
     */
    override fun invoke(mapper: ShopContentsMapper, content: ContentBookmark.ContentBookmarkDbData) : Boolean {
        // おいしいものピックアップ
        val pickupContent = mapper.pickups?.find { apiContent -> content.contentId == apiContent.contentId }

        // api側においしいものピックアップがなければtrue
        return pickupContent == null
    }
}
