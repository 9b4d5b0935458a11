package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.SetCouponUsageMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Coupon 4003 at shop 1003 may be used once in all. */
@RunWith(RobolectricTestRunner::class)
class CouponApiTest {

    private fun use(suid: String) = answer<SetCouponUsageMapper> { done ->
        APISetCouponUsage().call(APISetCouponUsage.generateBody("4003", "1003", suid + "_none_0_Android_92")) { _, m -> done(m!!) }
    }

    @Test
    fun usageIsKeptAndTheLimitHolds() {
        assertFalse(answer<Boolean> { done -> APIGetCouponLimit().call("4003", "1003") { _, m -> done(m!!.data.upperLimitReached) } })
        assertEquals("ok", use("suidcoupon").status)
        assertTrue(answer<Boolean> { done -> APIGetCouponUsage().call("4003", "suidcoupon", "1003") { _, m -> done(m!!.data.usageExists) } })
        assertFalse(answer<Boolean> { done -> APIGetCouponUsage().call("4003", "suidother", "1003") { _, m -> done(m!!.data.usageExists) } })
        assertTrue(answer<Boolean> { done -> APIGetCouponLimit().call("4003", "1003") { _, m -> done(m!!.data.upperLimitReached) } })
        assertEquals("ng", use("suidother").status)
    }
}
