package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.start.Launch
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
import org.robolectric.util.ReflectionHelpers
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class KokochiraTest {

    /**
     * Entering geo point 5001 (as GeofencingEventReceiver reports it): its notice data, the wait,
     * the latest notice, the lottery, then the notification, the delivery row and the push log; a tap on
     * the notification logs the open.
     */
    @Test
    fun geoPointEnterEndsInANotificationARowAndALog() {
        val app = LogicTest.app()
        GeofencingLogic.initTempData()
        GeofencingHelper.getGeofencingLogic().execute("5001")

        // the stand-in's point 5001 waits one minute: once its timer is set, the timer's task runs now, as when the wait ends
        Launch.waitFor { GeofencingHelper.getGeofencingLogic().checkGeoPointStay("5001") }
        val timers = ReflectionHelpers.getStaticField<Map<String, GeofencingTimerTask>>(GeofencingLogic::class.java, "sTimerMap")
        ReflectionHelpers.getField<TimerTask>(timers["5001"], "mTimerTask").run()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Launch.waitFor { shadowOf(manager).getNotification(MyFirebaseMessagingService.ID_KOKOCHIRA) != null }
        assertEquals(1, T_KokochiraDeliveryInfoImpl().count(app, "6001"))
        Launch.waitFor { Launch.requested("setKokochiraPushLog.php") }

        // the notification tapped starts LaunchActivity, which logs the open
        Launch.splash(shadowOf(shadowOf(manager).getNotification(MyFirebaseMessagingService.ID_KOKOCHIRA).contentIntent).savedIntent)
        Launch.waitFor { Launch.requests().any { it.startsWith("GET www.shufoo.net/api/smartphone/setKokochiraOpenLog.php?suid=") && it.endsWith("&kokoId=6001") } }
    }
}
