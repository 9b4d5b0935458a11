package com.welterel.shufoo.android.start

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.messaging.RemoteMessage
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.dao.PopinfoDao
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.manager.BbManager
import jp.valnerio.receiver.BleScanBroadcastReceiver
import jp.valnerio.receiver.LocationUpdatesBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What reaches the running app from outside: a push message, a beacon content, a geofence enter. */
@RunWith(RobolectricTestRunner::class)
class PushAndSdkJobsTest {

    private lateinit var app: Context

    @Before
    fun setUp() {
        app = Launch.app()
        Launch.setMyArea(35.6895, 139.6917)
    }

    @After
    fun tearDown() = Launch.geofencingAtRest()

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

    /**
     * The beacon SDK as ShufooApp starts it: once the terms are agreed it monitors (its key authorized), a
     * location fix fetches the beacon list there, a beacon hit is notified, and tapping its "Welcome"
     * content opens the shop the content links to. The conditional contents whose condition holds there
     * are notified too; the one held at Yokohama is not.
     */
    @Test
    fun aBeaconHitIsNotifiedAndOpensTheShopOfItsContent() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PopinfoDao.setUsingPopinfo(app, true)
        // the phone's Bluetooth is on and its network validated (WorkManager waits for it before the SDK's key is sent)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        Launch.next(Launch.splash(""))
        Launch.waitFor { BbManager.getInstance(app).isMonitoring() }
        LocationUpdatesBroadcastReceiver().onReceive(app, SdkTest.fix(35.6813, 139.7672))
        Launch.waitFor { GeoDao.getInstance().getBeacon(1) != null }
        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        val next = Launch.next(Launch.splash(tapped("Welcome")))
        assertEquals(4, next.getIntExtra("Activity", 0))
        assertEquals("1001", next.getStringExtra("shopid"))
        // the beacon group's conditional content (it opens its shop) and the nationwide group's, asked after it
        assertEquals("1002", Launch.next(Launch.splash(tapped("Station coupon"))).getStringExtra("shopid"))
        tapped("Tokyo coupon")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Yokohama coupon" })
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

    /** The intent of the latest notification (of that title, when given), as a tap on it sends it. */
    private fun tapped(title: String? = null): Intent {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = { shadowOf(manager).allNotifications.lastOrNull { title == null || it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title } }
        Launch.waitFor { shown() != null }
        val intent = shadowOf(shown()!!.contentIntent).savedIntent
        assertTrue(intent.component!!.className.endsWith("LaunchActivity"))
        return intent
    }
}
