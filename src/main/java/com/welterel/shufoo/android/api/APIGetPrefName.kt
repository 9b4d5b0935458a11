/*
 * Requests getPrefName for a latitude and longitude via callGETAPI. The doubles go through %s as
 * Double.toString text, so 35.6 appears as 35.6.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.MyareaPrefMapper

class APIGetPrefName : APIBase3() {
    fun call(lat: Double, lon: Double, onResponse: ((error: Exception?, mapper: MyareaPrefMapper?) -> Unit)?) {
        val url = String.format("https://www.flyer-service.example/t/prepane/getPrefName.php?wlat=%s&wlon=%s", lat, lon)
        callGETAPI(url, MyareaPrefMapper::class.java) { response, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callGETAPI
            }
            onResponse?.invoke(null, response as MyareaPrefMapper?)
        }
    }
}
