/*
 * Reports coupon detail views to analytics. Each method fills a table of events and props, sends
 * it through Common.trackOverridesCustom, and returns a products string to the caller. A shared
 * helper adds a position variable to both the table and the string.
 */
package com.welterel.shufoo.android.util

import com.welterel.shufoo.android.Common
import java.util.Hashtable

class TDLogger {
    companion object {
        /**
         * クーポン詳細表示
         */
        @JvmStatic
        fun openCouponDetail(shopId: String, metaId: String, metaPosition: String?, source: String?, isFavoriteShopAdded: Boolean): String {
            debug("openCouponDetail favorite shop? $isFavoriteShopAdded")
            val data = Hashtable<String, Any>()

            // Example: an added favourite gives "event93,event94,event95", and otherwise the
            // result is "event93,event94,event96".
            var events = "event93,event94"
            events += if (isFavoriteShopAdded) {
                ",event95"
            } else {
                ",event96"
            }
            data["events"] = events
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            // The helper runs while this string is built, so its entries are already in data
            // before tracking. Example: metaId "7", metaPosition "2", source "09" and shopId "S1"
            // give ";c7;;;event93=1|event94=1;eVar49=2|eVar75=S1".
            val products = ";c$metaId;;;event93=1|event94=1;" + setupAndCreateEVar48Or49ForOpenCouponDetail(data, metaPosition, source) + "eVar75=" + shopId
            Common.trackOverridesCustom("お気に入りクーポン詳細", "クーポン", data)
            return products
        }

        /**
         * 使用済みクーポン詳細表示
         */
        @JvmStatic
        fun openUsedCouponDetail(shopId: String, metaId: String, metaPosition: String?, source: String?): String {
            debug("openUsedCouponDetail")
            val data = Hashtable<String, Any>()
            data["events"] = "event93,event94"
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            val products = ";c$metaId;;;event93=1|event94=1;" + setupAndCreateEVar48Or49ForOpenCouponDetail(data, metaPosition, source) + "eVar75=" + shopId
            Common.trackOverridesCustom("お気に入りクーポン詳細", "クーポン", data)
            return products
        }

        private fun setupAndCreateEVar48Or49ForOpenCouponDetail(data: Hashtable<String, Any>, metaPosition: String?, source: String?): String {
            // With no position nothing is added, so the products string goes straight from the
            // events to eVar75.
            if (metaPosition == null) return ""

            // Source "09" uses the 49 pair, and any other source, null included, uses the 48 pair.
            return if (source == "09") {
                data["prop49"] = metaPosition
                data["eVar49"] = metaPosition
                "eVar49=$metaPosition|"
            } else {
                data["prop48"] = metaPosition
                data["eVar48"] = metaPosition
                "eVar48=$metaPosition|"
            }
        }

        private fun debug(message: String) {
            Logger.debug("AALogger: $message")
        }
    }
}
