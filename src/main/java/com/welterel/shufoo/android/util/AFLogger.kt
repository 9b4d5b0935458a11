/*
 * Sends fixed-name in-app events to the AppsFlyer SDK through companion functions that Java can
 * call as statics because of @JvmStatic. Each function first writes a debug line and then calls
 * logEvent on the shared AppsFlyerLib instance, passing the application context. Only sendChirashi
 * attaches a value map, carrying the id under af_content_id; the others pass null values. No state
 * is kept between calls, so they may be called in any order.
 */
package com.welterel.shufoo.android.util

import android.app.Application
import com.appsflyer.AppsFlyerLib
import java.util.HashMap

class AFLogger {

    companion object {
        @JvmStatic
        fun sendChirashi(app: Application?, chirashiId: String?) {
            debug("sendChirashi chirashi_id = $chirashiId")
            // The map is typed Any? so that a null chirashiId is still stored under its key rather
            // than rejected.
            val eventValues = HashMap<String, Any?>()
            eventValues["af_content_id"] = chirashiId
            val eventName = "af_content_view"
            // When app is null the safe call yields a null context, and that null is passed on to
            // logEvent unchanged.
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, eventValues)
        }

        @JvmStatic
        fun sendShufooPointUserRegistration(app: Application?) {
            debug("sendShufooPointUserRegistration")
            val eventName = "af_content_registration"
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, null)
        }

        @JvmStatic
        fun sendAddFavoriteOnCoupon(app: Application?) {
            debug("sendAddFavoriteOnCoupon")
            val eventName = "af_content_favorite"
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, null)
        }

        @JvmStatic
        fun sendUseCoupon(app: Application?) {
            debug("sendUseCoupon")
            val eventName = "af_coupon_favorite"
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, null)
        }

        @JvmStatic
        fun sendCompleteReceipt(app: Application?) {
            debug("sendCompleteReceipt")
            val eventName = "af_content_complete_receipt"
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, null)
        }

        @JvmStatic
        fun sendCompletePointPresent(app: Application?) {
            debug("sendCompletePointPresent")
            val eventName = "af_content_complete_point_present"
            AppsFlyerLib.getInstance().logEvent(app?.applicationContext, eventName, null)
        }

        /**
         * Puts the "AFLogger: " prefix on every message before it reaches Logger.debug.
         */
        private fun debug(message: String) {
            Logger.debug("AFLogger: $message")
        }
    }
}
