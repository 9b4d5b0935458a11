/*
 * One search result: a title and an optional shop, which is null by default.
 */
package com.welterel.shufoo.android.entities

import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper

data class SearchResultData(
    val title: String,
    val shopInfo: ShopListByAreaRangeMapper.Shop? = null
)
