/*
 * Checks what a second fix does inside geofence 5 once its first entry has been moved a minute
 * back. The geofence must be reported to the delegate with group 10, and its stored state must
 * mark the enter as notified.
 */
package jp.valnerio.receiver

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
        val (manager, delegate) = SdkTest.start()
        // the first fix only fetches the beacon list for this position
        SdkTest.monitorAt(manager, 35.6813, 139.7672)
        // inside the geofence since longer than the enter time
        GeoDao.getInstance().updateGeofenceStatus(5, firstEnterTime = System.currentTimeMillis() - 60_000)
        LocationUpdatesBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), SdkTest.fix(35.6813, 139.7672))

        // Both fixes, the one inside monitorAt and this one, reach didUpdateLocations.
        assertEquals(listOf(35.6813, 35.6813), delegate.locations.map { it.latitude })
        // single() fails if the fix reports more than one hit, for example a repeated enter.
        val hit = delegate.found.single()
        assertEquals(5L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        // The stored geofence records that its enter was notified.
        assertEquals(true, GeoDao.getInstance().getGeofence(5)!!.notifiedEnter)
    }
}
