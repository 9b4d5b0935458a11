/*
 * Fetches coupon usage for a meta content id, suid and shop id via callGETAPI, mapping the reply
 * into a GetCouponUsageMapper.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.GetCouponUsageMapper

class APIGetCouponUsage : APICouponBase() {
    fun call(metaContentId: String, suId: String?, shopId: String?, onResponse: ((error: Exception?, mapper: GetCouponUsageMapper?) -> Unit)?) {
        // String.format writes a null suId or shopId as the text null in the query.
        val url = String.format("https://www.flyer-service.example/t/flyerapp/otoku/coupon/api/get_coupon_usage.php?meta_content_id=%s&suid=%s&shop_id=%s", metaContentId, suId, shopId)
        callGETAPI(url, GetCouponUsageMapper::class.java) { mapped, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callGETAPI
            }
            onResponse?.invoke(null, mapped as GetCouponUsageMapper?)
        }
    }
}
