package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.TGetNewArrivalCouponMapper
import com.welterel.shufoo.android.api.mapper.TMobileBCDTokenMapper
import com.welterel.shufoo.android.api.mapper.TPointBalanceMapper
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Member 900003's linked T-point account: tlsc, balance, new coupons, mobile card, unlink (kept by the server: no other test uses 900003). */
@RunWith(RobolectricTestRunner::class)
class TPointApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    private fun balance(tlsc: String) = answer<TPointBalanceMapper> { done ->
        APITPointBalance().apply { setEndAPITPoint { _, m -> done(m!!) } }.sendPostRequest(tlsc)
    }

    @Test
    fun linkedAccountGivesBalanceAndCouponsUntilUnlinked() {
        val tlsc = URLDecoder.decode(answer<String> { done -> APIGetTlsc().call("900003") { e, m -> assertNull(e); done(m!!.tlsc) } }, "UTF-8")
        assertEquals("560", balance(tlsc).point)

        val coupons = answer<TGetNewArrivalCouponMapper> { done -> APITGetNewArrivalCoupon().call(context, tlsc) { _, m -> done(m!!) } }
        assertEquals(2, coupons.couponCount)
        APITGetNewArrivalCoupon.saveLastTime(context, APIServerTime.formatServerTime(java.util.Date()))
        assertEquals(0, answer<TGetNewArrivalCouponMapper> { done -> APITGetNewArrivalCoupon().call(context, tlsc) { _, m -> done(m!!) } }.couponCount)

        val card = answer<TMobileBCDTokenMapper> { done -> APIGetMobileTBCDToken().start(tlsc) { _, m -> done(m!!) } }
        assertEquals("00", card.header.status)
        assertNotNull(card.body.row.data.firstOrNull { it.name == "bcd_token" })

        assertNull(answer<Exception?> { done -> APITConnectCancel().call("900003") { done(it) } })
        assertEquals("22", balance(tlsc).pointResult)
        assertNotNull(answer<Exception?> { done -> APITConnectCancel().call("900003") { done(it) } })
    }
}
