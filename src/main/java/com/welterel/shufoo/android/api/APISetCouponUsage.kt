/*
 * Posts coupon usage as a multipart form to the coupon API and returns the parsed
 * SetCouponUsageMapper. generateBody builds that form from a content id, a shop id and an optional
 * pntAuth using a private fluent builder. Callers build the body first, then pass it to call.
 */
package com.welterel.shufoo.android.api

import android.text.TextUtils
import com.welterel.shufoo.android.api.mapper.SetCouponUsageMapper
import okhttp3.MultipartBody

class APISetCouponUsage : APICouponBase() {
    fun call(postBody: MultipartBody, onResponse: ((error: Exception?, mapper: SetCouponUsageMapper?) -> Unit)?) {
        val url = "https://www.flyer-service.example/t/flyerapp/otoku/coupon/api/set_coupon_usage.php"
        callPOSTJson(url, SetCouponUsageMapper::class.java, postBody) { response, error ->
            if (error != null) {
                onResponse?.invoke(error, null)
                return@callPOSTJson
            }
            onResponse?.invoke(null, response as SetCouponUsageMapper)
        }
    }

    private class MultipartBodyBuilder {
        /**
         * Fields stay null until set; each setter returns this for chaining.
         */
        private var metaContentId: String? = null
        private var shopId: String? = null
        private var pntAuth: String? = null

        fun metaContentId(metaContentId: String): MultipartBodyBuilder {
            this.metaContentId = metaContentId
            return this
        }

        fun shopId(shopId: String): MultipartBodyBuilder {
            this.shopId = shopId
            return this
        }

        fun pntAuth(pntAuth: String?): MultipartBodyBuilder {
            this.pntAuth = pntAuth
            return this
        }

        /**
         * Empty or null values are left out; for example, ids 12 and 34 with a null pntAuth give
         * two form parts.
         */
        fun build(): MultipartBody {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            this.addForm(builder, "meta_content_id", metaContentId)
            this.addForm(builder, "shop_id", shopId)
            this.addForm(builder, "pntauth", pntAuth)
            return builder.build()
        }

        /**
         * TextUtils.isEmpty covers both null and empty, so the !! below cannot meet null.
         */
        private fun addForm(builder: MultipartBody.Builder, key: String, value: String?) {
            if (TextUtils.isEmpty(value)) {
                return
            }
            builder.addFormDataPart(key, value!!)
        }
    }

    companion object {
        /**
         * metaContentId and shopId are non-null here, but an empty string still drops its part.
         */
        fun generateBody(metaContentId: String, shopId: String, pntAuth: String?): MultipartBody {
            return MultipartBodyBuilder()
                    .metaContentId(metaContentId)
                    .shopId(shopId)
                    .pntAuth(pntAuth)
                    .build()
        }
    }
}
