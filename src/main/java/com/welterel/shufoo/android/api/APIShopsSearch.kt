package com.welterel.shufoo.android.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.welterel.shufoo.android.api.mapper.ShopsSearchMapper
import com.welterel.shufoo.android.api.mapper.ShopsSearchRequestMapper
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Shop search by shop IDs, company, keywords or position: POSTs the request mapper as JSON,
 * answered by a list of ShopsSearchMapper, nearest first when a position is given.
 */
class APIShopsSearch : APIBase3() {

    fun call(request: ShopsSearchRequestMapper, onResponse: ((error: Exception?, shops: List<ShopsSearchMapper>?) -> Unit)?) {
        val mapper = ObjectMapper()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapper.writeValueAsString(request))
        val type = mapper.typeFactory.constructCollectionType(List::class.java, ShopsSearchMapper::class.java)
        callPOSTJsonList("https://www.flyer-service.example/t/flyerapp/api/shops_search.php", type, body) { list, error ->
            @Suppress("UNCHECKED_CAST")
            onResponse?.invoke(error, if (error == null) list as List<ShopsSearchMapper>? else null)
        }
    }
}
