/*
 * Requests a tlsc value for a member id as a plain response body, URL-encodes it as UTF-8 and
 * returns it in a GetTlscMapper through the optional callback.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.GetTlscMapper
import com.welterel.shufoo.android.util.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class APIGetTlsc : APIBase3() {
    fun call(memberId: String, onResponse: ((error: Exception?, mapper: GetTlscMapper?) -> Unit)?) {
        // A blank id returns early and never invokes onResponse.
        if (memberId.isBlank()) {
            Logger.debug("memberId is blank")
            return
        }
        val url = String.format("https://www.flyer-service.example/t/flyerapp/tpoint/getTlsc.php?memberId=%s", memberId)
        callGETBody(url) { response, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callGETBody
            }
            val mapper = GetTlscMapper()
            try {
                // URLEncoder turns characters such as + into %2B and spaces into +.
                mapper.tlsc = URLEncoder.encode(response, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                onResponse?.invoke(e, null)
                return@callGETBody
            }
            onResponse?.invoke(null, mapper)
        }
    }
}
