package com.welterel.shufoo.android.viewparts.adapter

import androidx.annotation.DrawableRes

/**
 * クリックイベントとして飛ばすデータクラス
 */
data class ShopSearchSearchResultItem<T>(
    @DrawableRes val iconResId: Int,
    val title: String,
    val subTitle: String = "",
    val item: T?
)
