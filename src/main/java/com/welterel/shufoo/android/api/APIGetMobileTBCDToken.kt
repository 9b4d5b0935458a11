/*
 * Fetches a token for a tlsc value through callXml, which parses the XML reply into a
 * TMobileBCDTokenMapper passed to the callback.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.TMobileBCDTokenMapper
import java.net.MalformedURLException

class APIGetMobileTBCDToken : APIBase3() {

    fun start(tlsc: String, onResponse: (error: Exception?, mapper: TMobileBCDTokenMapper?) -> Unit) {
        val path = String.format(
                "https://www.flyer-service.example/t/flyerapp/tpoint/getCccBcdToken.php?tlsc=%s",
                tlsc)
        try {
            callXml(path, TMobileBCDTokenMapper::class.java) { mapped, error ->
                if (error != null || mapped == null) {
                    onResponse.invoke(error, null)
                    return@callXml
                }
                // A mapped object of another type triggers no callback.
                if (mapped is TMobileBCDTokenMapper) {
                    onResponse.invoke(error, mapped)
                }
            }
        } catch (e: MalformedURLException) {
            // an invalid URL sends no request
        }
    }

}
