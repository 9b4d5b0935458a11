package jp.valnerio.receiver

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeofenceHitTest {

    @Test
    fun stayingInsideAGeofenceEntersItWithItsContents() {
        val (manager, delegate) = SdkTest.start(agree = true)
        manager.startMonitoring()
        // the first fix inside the geofence was taken longer ago than the enter time
        GeoDao.getInstance().updateGeofenceStatus(5, firstEnterTime = System.currentTimeMillis() - 60_000)

        val location = Location("fused").apply { latitude = 35.6813; longitude = 139.7672; accuracy = 10f; time = System.currentTimeMillis() }
        val intent = Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location)))
        LocationUpdatesBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent)

        assertEquals(listOf(35.6813), delegate.locations.map { it.latitude })
        val hit = delegate.found.single()
        assertEquals(5L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        assertEquals(true, GeoDao.getInstance().getGeofence(5)!!.notifiedEnter)
    }
}
