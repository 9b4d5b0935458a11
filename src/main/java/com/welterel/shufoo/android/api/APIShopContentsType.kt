package com.welterel.shufoo.android.api

/**
 * The kind of shop contents APIShopContents asks for; path names the API
 * (shop_contents_<path>.php) and the list field of the answer.
 */
enum class APIShopContentsType(val path: String) {
    Chirashis("chirashis"),
    Coupons("coupons"),
    Pickups("pickups"),
}
