/*
 * Requests an encrypted form of a member id over GET and hands the raw response body back, wrapped
 * in an EncryptMemberIdMapper, to the optional callback.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.EncryptMemberIdMapper
import com.welterel.shufoo.android.util.Logger

class APIEncryptMemberId : APIBase3() {
    fun call(memberId: String, onResponse: ((error: Exception?, mapper: EncryptMemberIdMapper?) -> Unit)?) {
        // A blank id returns without calling onResponse, so the caller gets no callback at all.
        if (memberId.isBlank()) {
            Logger.debug("memberId is blank")
            return
        }
        val url = String.format(
                "https://www.flyer-service.example/t/flyerapp/tpoint/encryptMemberId.php?memberId=%s",
                memberId)
        callGETBody(url) { response, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callGETBody
            }
            val mapper = EncryptMemberIdMapper()
            mapper.memberId = response
            onResponse?.invoke(null, mapper)
        }
    }
}
