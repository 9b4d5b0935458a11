package jp.valnerio.receiver

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.UserStatusDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeofenceHitTest {

    private fun fix(lat: Double, lng: Double): Intent {
        val location = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis() }
        return Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location)))
    }

    @Test
    fun stayingInsideAGeofenceEntersItWithItsContents() {
        val (manager, delegate) = SdkTest.start(agree = true)
        manager.startMonitoring()
        val receiver = LocationUpdatesBroadcastReceiver()
        // the first fix only fetches the beacon list for this position
        receiver.onReceive(RuntimeEnvironment.getApplication(), fix(35.6813, 139.7672))
        SdkTest.await("beacon list for the position") { UserStatusDao.getInstance().getUserStatus().beacon_update_lat == 35.6813 }
        // inside the geofence since longer than the enter time
        GeoDao.getInstance().updateGeofenceStatus(5, firstEnterTime = System.currentTimeMillis() - 60_000)
        receiver.onReceive(RuntimeEnvironment.getApplication(), fix(35.6813, 139.7672))

        assertEquals(listOf(35.6813, 35.6813), delegate.locations.map { it.latitude })
        val hit = delegate.found.single()
        assertEquals(5L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        assertEquals(true, GeoDao.getInstance().getGeofence(5)!!.notifiedEnter)
    }
}
