/*
 * Fetches a fixed landing page JSON document via callGETAPI and routes the mapped result through
 * callback, which sorts the outcome before the optional listener sees it.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.MapperBase
import com.welterel.shufoo.android.api.mapper.OpenLandingPageMapper

class APIOpenLandingPage : APIBase3() {

    fun call(onResponse: ((error: Exception?, mapper: OpenLandingPageMapper?) -> Unit)?) {
        val path = "https://www.flyer-service.example/contents/appli_landingpage/landingpage.json"
        callGETAPI(path, OpenLandingPageMapper::class.java) { mapped, error ->
            callback(mapped, error, onResponse)
        }
    }

    private fun callback(mapped: MapperBase?, error: Exception?, onResponse: ((error: Exception?, mapper: OpenLandingPageMapper?) -> Unit)?) {
        if (error != null || mapped == null) {
            onResponse?.invoke(error, null)
            return
        }
        // A successful reply of another mapper type yields an empty OpenLandingPageMapper with no
        // error, rather than null.
        if (mapped !is OpenLandingPageMapper) {
            onResponse?.invoke(null, OpenLandingPageMapper())
            return
        }
        onResponse?.invoke(error, mapped)
    }

}
