package com.welterel.shufoo.android.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Geofence hit -> kokochira data -> latest message -> push and open logs. */
@RunWith(RobolectricTestRunner::class)
class KokochiraApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun geoPointLeadsToTheShopsMessageAndItsLogs() {
        val geo = answer<GeoKokochiraDataBean?> { done -> ApiGetGeoKokochiraData().getGeoKokochiraData(context, { done(it) }, "5001") }
        assertEquals("6001", geo!!.kokoId)
        assertEquals("1", geo.waitTime)
        assertNull(answer<GeoKokochiraDataBean?> { done -> ApiGetGeoKokochiraData().getGeoKokochiraData(context, { done(it) }, "5999") })

        val latest = answer<LatestKokochiraDataBean?> { done ->
            ApiLatestKokochiraData().getLatestKokochiraData(context, { _, bean -> done(bean) }, geo.kokoId, "5001")
        }
        assertEquals("Green Mart Shinjuku", latest!!.shopName)
        assertEquals("Today's deals at Green Mart Shinjuku", latest.pushBody)

        ApiSetKokochiraPushLog().deliverKokochiraPushLog(context, latest)
        awaitRequest("/api/smartphone/setKokochiraPushLog.php?suid=")
        ApiSetKokochiraOpenLog().deliverKokochiraOpenLog(context, latest)
        assertEquals(true, awaitRequest("/api/smartphone/setKokochiraOpenLog.php?").contains("kokoId=6001"))
    }
}
