/*
 * Holds one favorite shop's id, logo URL and a name that defaults to empty.
 */
package com.welterel.shufoo.android.viewparts.viewdata

data class FavoriteShopTabData(
    val shopId: String,
    val logoUrl: String,
    val shopName: String = ""
)
