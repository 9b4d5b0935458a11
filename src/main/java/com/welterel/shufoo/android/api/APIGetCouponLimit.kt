/*
 * Fetches the coupon limit for a meta content id and shop id via callGETAPI, which maps the reply
 * into a GetCouponLimitMapper; errors reach the callback with a null mapper.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.GetCouponLimitMapper

class APIGetCouponLimit : APICouponBase() {
    fun call(metaContentId: String, shopId: String, onResponse: ((error: Exception?, mapper: GetCouponLimitMapper?) -> Unit)?) {
        val url = String.format("https://www.flyer-service.example/t/flyerapp/otoku/coupon/api/get_coupon_limit.php?meta_content_id=%s&shop_id=%s", metaContentId, shopId)
        callGETAPI(url, GetCouponLimitMapper::class.java) { response, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callGETAPI
            }
            // A null mapped value passes through as null.
            onResponse?.invoke(null, response as GetCouponLimitMapper?)
        }
    }
}
