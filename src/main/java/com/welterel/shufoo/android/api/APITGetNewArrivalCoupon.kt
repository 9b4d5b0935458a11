/*
 * call reads the last check time that saveLastTime stored in the default SharedPreferences and
 * sends it with tlsc as GET query parameters, so both depend on KEY_LAST_TIME. Saving a new time
 * is left to the caller.
 */
package com.welterel.shufoo.android.api

import android.content.Context
import androidx.preference.PreferenceManager
import com.welterel.shufoo.android.api.mapper.TGetNewArrivalCouponMapper
import java.net.URLEncoder

/**
 * Counts the T-point coupons that arrived since the last check (the server time saved by
 * saveLastTime): {"status_code","coupon_count"}.
 */
class APITGetNewArrivalCoupon : APIBase3() {

    fun call(context: Context, tlsc: String, onResponse: ((error: Exception?, mapper: TGetNewArrivalCouponMapper?) -> Unit)?) {
        // With no saved time, the missing default and a null value both become an empty string.
        val lastTime = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LAST_TIME, "") ?: ""
        // Only last_time is URL-encoded; tlsc goes into the query unchanged.
        val url = String.format("https://www.flyer-service.example/t/flyerapp/tpoint/getNewArrivalCoupon.php?tlsc=%s&last_time=%s",
                tlsc, URLEncoder.encode(lastTime, "UTF-8"))
        callGETAPI(url, TGetNewArrivalCouponMapper::class.java) { response, error ->
            onResponse?.invoke(error, response as TGetNewArrivalCouponMapper?)
        }
    }

    companion object {
        private const val KEY_LAST_TIME = "key_tpoint_new_arrival_coupon_last_time_"

        @JvmStatic
        fun saveLastTime(context: Context, time: String) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next call sees the new time.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LAST_TIME, time).apply()
        }
    }
}
