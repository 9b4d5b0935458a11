package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.MapperBase

/**
 * Unlinks the member's T-point account on the server ({"title","message"}; any status other than
 * 200/201 is an error).
 */
class APITConnectCancel : APIBase3() {

    fun call(memberId: String, onResponse: ((error: Exception?) -> Unit)?) {
        val url = String.format("https://www.flyer-service.example/t/flyerapp/tpoint/connectCancel.php?memberId=%s", memberId)
        callGETAPI(url, MapperBase::class.java) { _, error ->
            onResponse?.invoke(error)
        }
    }
}
