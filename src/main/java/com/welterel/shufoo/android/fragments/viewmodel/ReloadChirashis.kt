/*
 * Replaces the view model's clip list outright, then rebuilds its flyer list by joining saved DB
 * rows to API data on shopId, and signals completion last.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.ContentBookmark
import com.welterel.shufoo.android.viewparts.adapter.ClipMemoRecyclerAdapter

internal suspend fun reloadChirashis(
        viewModel: MemoViewModel,
        newClips: List<ClipMemoRecyclerAdapter.Item>,
        dbChirashis: List<ContentBookmark.ContentBookmarkDbData>,
        onReloadEnd: () -> Unit,
        allChirashis: List<ShopContentsMapper>,
    ) {

    // クリップを入れ替える
    viewModel.clips.clear()
    viewModel.clips.addAll(newClips)
    // チラシを入れ替える
    viewModel.chirashis.clear()
    // DB order is kept, and the first API entry with a matching shopId wins. Rows with no match,
    // or where toChirashiItemOrNull returns null, are dropped, so the list can shrink.
    viewModel.chirashis.addAll(dbChirashis.mapNotNull { dbData ->
        // shopIdが一致するAPIデータから対応するチラシを取得する
        allChirashis.firstOrNull { chirashi ->
            chirashi.shopId == dbData.shopId
        } ?.let { chirashi ->
            viewModel.toChirashiItemOrNull(chirashi, dbData)
        }
    })

    // Runs only after both lists have been replaced.
    onReloadEnd()
}
