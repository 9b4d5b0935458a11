package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkDbData

object RemoveChirashisPredicate {
    // true when the content is no longer among the shop's chirashis
    operator fun invoke(mapper: ShopContentsMapper, content: ContentBookmarkDbData): Boolean {
        // A null chirashis list also yields true, so the content counts as gone.
        return mapper.chirashis?.any { it.contentId == content.contentId } != true
    }
}
