/*
 * Fetches terms data for an optional suid and member id through callGETAPI, logging the mapped
 * fields in debug builds before passing on the error and result.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.GetTermsMapper
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.util.Logger

class APIGetTerms : APIBase3() {
    fun call(suid: String = "", memberId: String = "", onResponse: ((error: Exception?, mapper: GetTermsMapper?) -> Unit)?) {
        val url = String.format(
                "https://www.flyer-service.example/t/flyerapp/terms/getTerms.php?suid=%s&member_id=%s&os=android",
                suid,
                memberId)
        callGETAPI(url, GetTermsMapper::class.java) { mapped, error ->
            val result = mapped as? GetTermsMapper

            if (Constants.isDebug && result != null) {
                Logger.debug("APIGetTerms result: ${result.result}")
                Logger.debug("APIGetTerms path: ${result.path}")
                Logger.debug("APIGetTerms terms: ${result.terms}")
            }

            // The error is forwarded without clearing the result, so both may be non-null.
            onResponse?.invoke(error, result)
        }
    }

    companion object {
        const val NG = "ng"
    }
}
