package com.welterel.shufoo.android.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopContentsRequestMapper
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * The current flyers, coupons or pickups of the given shops: POST {"shop_ids":[…]}, answered by
 * one ShopContentsMapper per known shop with the list of that type filled.
 */
class APIShopContents : APIBase3() {

    fun call(type: APIShopContentsType, shopIds: List<String>,
             onResponse: ((mappers: List<ShopContentsMapper>?, error: Exception?) -> Unit)?) {
        val request = ShopContentsRequestMapper()
        request.addShopIds(shopIds)
        val mapper = ObjectMapper()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapper.writeValueAsString(request))
        val collection = mapper.typeFactory.constructCollectionType(List::class.java, ShopContentsMapper::class.java)
        val url = "https://www.flyer-service.example/t/flyerapp/api/shop_contents_${type.path}.php"
        callPOSTJsonList(url, collection, body) { list, error ->
            @Suppress("UNCHECKED_CAST")
            onResponse?.invoke(if (error == null) list as List<ShopContentsMapper>? else null, error)
        }
    }
}
