package com.welterel.shufoo.android.start

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.firebase.messaging.RemoteMessage
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.ShufooApp
import com.welterel.shufoo.android.dao.PopinfoDao
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import jp.valnerio.entities.coordination.ContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What reaches the running app from outside: a push message, a beacon content, a geofence enter. */
@RunWith(RobolectricTestRunner::class)
class PushAndSdkJobsTest {

    private lateinit var app: Context

    @Before
    fun setUp() {
        app = Launch.app()
        Launch.setMyArea(35.6895, 139.6917)
    }

    /** A timeline push becomes a notification; tapping it starts the app on the home page. */
    @Test
    fun aPushMessageOpensTheAppOnHome() {
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "favorite_timeline").addData("message", "New flyer at Green Mart")
                .addData("shopid", "1001").addData("pushid", "77").build()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)

        val next = Launch.next(Launch.splash(tapped()))
        assertEquals(BaseFragmentActivity::class.java.name, next.component!!.className)
        assertEquals(19, next.getIntExtra("Activity", 0))
        assertEquals("1001", next.getStringExtra("shopid"))
    }

    /** A beacon content that the SDK hands to the app is notified; tapping it opens the shop the content links to. */
    @Test
    fun aBeaconContentIsNotifiedAndOpensItsShop() {
        PopinfoDao.setUsingPopinfo(app, true)
        val content = ContentInfo(id = 101, url = "shufooshopinfo://1001", title = "Green Mart", message = "Today's deals")
        (app as ShufooApp).didBeaconFound(1L, -60, emptyList(), emptyList(), listOf(content), emptyMap())

        val next = Launch.next(Launch.splash(tapped()))
        assertEquals(4, next.getIntExtra("Activity", 0))
        assertEquals("1001", next.getStringExtra("shopid"))
    }

    /** With location notices on, the launch starts geofencing: an enter at a geo point asks the server for its notice. */
    @Test
    fun aGeofenceEnterAfterTheLaunchAsksForTheNotice() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PopinfoDao.setUsingPopinfo(app, true)
        Launch.next(Launch.splash(""))

        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = 35.6897
        here.longitude = 139.7005
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        Launch.waitFor { Launch.requested("getGeoKokochiraData.php?geoPointId=5001") }
    }

    /** The intent of the latest notification, as a tap on it sends it. */
    private fun tapped(): Intent {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Launch.waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        val intent = shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
        assertTrue(intent.component!!.className.endsWith("LaunchActivity"))
        return intent
    }
}
