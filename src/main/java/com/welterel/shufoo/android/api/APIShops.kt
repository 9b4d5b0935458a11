package com.welterel.shufoo.android.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper
import com.welterel.shufoo.android.api.mapper.ShopsRequestMapper
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Names and icons of the given shops: POST {"shop_ids":[…]}, answered by a list of ShopsMapper.
 * Shops the server does not know are left out of the list.
 */
class APIShops : APIBase3() {

    fun call(shopIds: List<String>, onResponse: ((error: Exception?, shops: List<ShopsMapper>?) -> Unit)?) {
        val request = ShopsRequestMapper()
        request.addShopIds(shopIds)
        val mapper = ObjectMapper()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapper.writeValueAsString(request))
        val type = mapper.typeFactory.constructCollectionType(List::class.java, ShopsMapper::class.java)
        callPOSTJsonList("https://www.flyer-service.example/t/flyerapp/api/shops.php", type, body) { list, error ->
            @Suppress("UNCHECKED_CAST")
            onResponse?.invoke(error, if (error == null) list as List<ShopsMapper>? else null)
        }
    }
}
