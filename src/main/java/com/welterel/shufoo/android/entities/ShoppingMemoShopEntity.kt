/*
 * Pairs a shop ID with its shop name for the shopping memo.
 */
package com.welterel.shufoo.android.entities

data class ShoppingMemoShopEntity(
    val shopId: String,
    val shopName: String
)
