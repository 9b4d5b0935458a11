/*
 * The response lambda reads endAPITPoint when the XML answer arrives, not when sendPostRequest is
 * called. A listener set before the response comes back therefore replaces the earlier one, even
 * for a request already in flight.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.TPointBalanceMapper
import okhttp3.FormBody

/**
 * The T-point balance of the linked account: POSTs tlsc, answered by
 * <ccc_balance><point_result/><point/><tlsc/></ccc_balance> ("00" = success).
 */
class APITPointBalance : APIBase3() {

    /**
     * While this is null, responses are dropped without notice.
     */
    private var endAPITPoint: ((error: Exception?, mapper: TPointBalanceMapper?) -> Unit)? = null

    fun setEndAPITPoint(listener: ((error: Exception?, mapper: TPointBalanceMapper?) -> Unit)?) {
        endAPITPoint = listener
    }

    fun sendPostRequest(tlsc: String) {
        val body = FormBody.Builder().add("tlsc", tlsc).build()
        callPOSTXml(URL, TPointBalanceMapper::class.java, body) { response, error ->
            endAPITPoint?.invoke(error, response as TPointBalanceMapper?)
        }
    }

    companion object {
        const val URL = "https://points.example/t/app/tpoint/balance.php"
    }
}
