package com.welterel.shufoo.android.api

import android.net.Uri
import com.welterel.shufoo.android.api.mapper.SetTermsMapper
import okhttp3.FormBody

/**
 * Records that the user agreed to the terms shown: POSTs suid, member_id, os and the version of
 * each term type (service, privacy, point) that the terms page's URL carries.
 */
class APISetTerms : APIBase3() {

    class Parameter(val suid: String, val memberId: String?, val versions: Map<String, String>) {
        companion object {
            private val TYPES = listOf("service", "privacy", "point")

            /** The parameters for the terms page at url, agreed by suid / memberId. */
            fun fromUrl(url: String, suid: String, memberId: String?): Parameter {
                return Parameter(suid, memberId, getTermsVersion(Uri.parse(url)))
            }

            /** type -> version of each term type that the page's query names, e.g. ?service=3&privacy=2. */
            fun getTermsVersion(uri: Uri): Map<String, String> {
                val map = LinkedHashMap<String, String>()
                for (type in TYPES) {
                    uri.getQueryParameter(type)?.let { map[type] = it }
                }
                return map
            }
        }
    }

    fun call(param: Parameter, onResponse: ((error: Exception?, mapper: SetTermsMapper?) -> Unit)?) {
        val body = FormBody.Builder()
                .add("suid", param.suid)
                .add("member_id", param.memberId ?: "")
                .add("os", "android")
        param.versions.forEach { (type, version) -> body.add(type, version) }
        val url = "https://www.flyer-service.example/t/flyerapp/terms/setTerms.php"
        callPOSTJson(url, SetTermsMapper::class.java, body.build()) { response, error ->
            onResponse?.invoke(error, response as SetTermsMapper?)
        }
    }
}
