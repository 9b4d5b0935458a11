package jp.valnerio.receiver

import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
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
        val (manager, _) = SdkTest.start()
        val app = RuntimeEnvironment.getApplication()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        // content 102 is the beacon group's conditional content; the device is near the station; 103 the
        // nationwide group's, in Tokyo
        Launch.waitFor { GeoDao.getInstance().getContent(102)!!.conditionalContentExpires > System.currentTimeMillis() / 1000 }
        Launch.waitFor { GeoDao.getInstance().getContent(103)!!.conditionalContentExpires > System.currentTimeMillis() / 1000 }
        // the group's ordinary contents are not asked about
        assertEquals(0L, GeoDao.getInstance().getContent(100)!!.conditionalContentExpires)
        assertTrue(GeoDao.getInstance().getBeacon(1)!!.groups.single().contents.none { it.id == 102L })
    }
}
