/*
 * Drives OtokuWebLogic for a logged-in app through its listener. The coupon fetch starts from
 * inside onFetchTlsc, so waiting on the coupon count also covers the tlsc fetch. The tlsc is then
 * checked in TLoginStatus, used for TSiteManager.callTPoint, and set as a cookie through
 * CookieHelper.
 */
package com.welterel.shufoo.android.util

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.logic.LogicTest
import com.welterel.shufoo.android.logic.OtokuWebLogic
import com.welterel.shufoo.android.logic.TLoginStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TPointLoginTest {

    /** A linked member's tlsc is fetched and kept, then its new coupons and its balance are read and handed to the pages. */
    @Test
    fun linkedMemberGetsTlscCouponsAndBalance() {
        val app = LogicTest.app()
        LogicTest.login(app)
        val logic = OtokuWebLogic()
        var tlsc: String? = null
        // -1 means no answer yet, so a count of 0 from the server still ends the wait below.
        var coupons = -1
        logic.listener = object : OtokuWebLogic.Listener {
            override fun onInitialFetchsEnd() {}
            // Any error fails the test at once and names the fetch that failed.
            override fun onError(errorCode: Exception?, where: OtokuWebLogic.Where) = throw AssertionError("$where: $errorCode")
            override fun onFetchFavoriteShops(favoriteShops: List<String>) {}
            override fun onFetchTlsc(tlsc_: String?) {
                tlsc = tlsc_
                // as OtokuWebFragment does
                TLoginStatus.instance.succeeded(tlsc_!!, app)
                logic.fetchTSiteCouponNewArrival(app, tlsc_)
            }
            override fun onFetchTSiteCouponNewArrival(couponCount: Int) { coupons = couponCount }
        }

        logic.fetchTlsc("900001")
        Launch.waitFor { coupons >= 0 }
        assertTrue(TLoginStatus.getInstance().hasDone(app))
        assertEquals(tlsc, TLoginStatus.getInstance().getTlsc(app))

        var point: String? = null
        TSiteManager.callTPoint(tlsc!!) { p, _ -> point = p }
        Launch.waitFor { point != null }
        // The balance comes back with grouping separators, so 1234 becomes "1,234" under a comma
        // locale; the expected string is built with the same format.
        assertEquals(String.format("%1\$,3d", 1234), point)

        CookieHelper.setTlsc(tlsc)
        // Each cookie is trimmed before the comparison, so spaces around an entry don't matter.
        assertTrue(CookieHelper.getCookies().any { it.trim() == "tlsc=$tlsc" })
    }
}
