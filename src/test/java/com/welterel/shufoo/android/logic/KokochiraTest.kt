package com.welterel.shufoo.android.logic

import android.app.NotificationManager
import android.content.Context
import com.welterel.shufoo.android.dao.impl.T_KokochiraDeliveryInfoImpl
import com.welterel.shufoo.android.helper.GeofencingHelper
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KokochiraTest {

    /**
     * Entering geo point 5001 (as GeofencingEventReceiver reports it): its notice data, the wait,
     * the latest notice, the lottery, then the notification, the delivery row and the push log.
     */
    @Test
    fun geoPointEnterEndsInANotificationARowAndALog() {
        val app = LogicTest.app()
        // the stand-in's point 5001 waits one minute; the test does not
        val points = Class.forName("stubserver.AppEndpoints").getDeclaredField("KOKOCHIRA").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") (points.get(null) as Array<Array<String>>)[0][3] = "0"

        GeofencingLogic.initTempData()
        GeofencingHelper.getGeofencingLogic().execute("5001")

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        LogicTest.await("notification") { shadowOf(manager).getNotification(MyFirebaseMessagingService.ID_KOKOCHIRA) != null }
        assertEquals(1, T_KokochiraDeliveryInfoImpl().count(app, "6001"))
        LogicTest.await("push log") { LogicTest.requested("setKokochiraPushLog.php") }
    }
}
