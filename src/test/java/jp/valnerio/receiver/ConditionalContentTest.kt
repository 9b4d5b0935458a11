package jp.valnerio.receiver

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.UserStatusDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConditionalContentTest {

    @Test
    fun aScanAsksTheServerAboutTheConditionalContentsOfTheBeaconAndKeepsTheAnswer() {
        val (manager, _) = SdkTest.start(agree = true)
        manager.startMonitoring()
        val app = RuntimeEnvironment.getApplication()
        val location = Location("fused").apply { latitude = 35.6813; longitude = 139.7672; accuracy = 10f; time = System.currentTimeMillis() }
        LocationUpdatesBroadcastReceiver().onReceive(app, Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
        SdkTest.await("beacon list for the position") { UserStatusDao.getInstance().getUserStatus().beacon_update_lat == 35.6813 }

        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        // content 102 is the beacon group's conditional content; the device is near the station
        SdkTest.await("condition kept") { GeoDao.getInstance().getContent(102)!!.conditionalContentExpires > System.currentTimeMillis() / 1000 }
        // the group's ordinary contents are not asked about
        assertEquals(0L, GeoDao.getInstance().getContent(100)!!.conditionalContentExpires)
        assertTrue(GeoDao.getInstance().getBeacon(1)!!.groups.single().contents.none { it.id == 102L })
    }
}
