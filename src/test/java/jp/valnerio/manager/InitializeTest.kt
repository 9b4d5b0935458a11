package jp.valnerio.manager

import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.ResultStatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    @Test
    fun initializeAuthorizesTheKeyFetchesTheConfigAndTheBeaconList() {
        val (manager, _) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        assertTrue(BbSettingsDao.getInstance().getBbSettings().userId!! > 0)
        assertEquals(900, SdkConfigDao.getInstance().getSdkConfig().getStatusInterval)
        // the user status poll ran and stored the server's user status
        Launch.waitFor { UserStatusDao.getInstance().getUserStatus().last_check_user_status_time > 0 }
        assertTrue(Launch.requested("/bbsdkapi/v1/get_status"))
        // the beacon with its group, user group and their contents
        val beacon = GeoDao.getInstance().getBeacon(1)!!
        val group = beacon.groups.single()
        assertEquals(10L, group.id)
        assertEquals(listOf(100L), group.contents.map { it.id })
        assertEquals(listOf(101L), group.userGroups.single().contents.map { it.id })
        assertEquals(1, group.userGroups.single().contents.single().sendSettings.size)
        assertEquals(listOf(5L), GeoDao.getInstance().getAllGeofence().map { it.id })
    }

    @Test
    fun thePollPicksUpTheIntervalTheServerChangedAfterItRuns() {
        SdkTest.start()
        // enqueued with the stored 600 s, the server's config says 900 s: after its run the poll is
        // enqueued again with it, and the new periodic work runs at once
        Launch.waitFor { Launch.requests().count { it.contains("/bbsdkapi/v1/get_status") } >= 2 }
    }

    @Test
    fun aKeyTheServerDoesNotKnowIsRefusedAndNothingStarts() {
        val manager = BbManager.getInstance(SdkTest.app())
        val delegate = jp.valnerio.RecordingDelegate()
        manager.delegate = delegate
        manager.initialize("unknown-key")
        Launch.waitFor { ResultStatusCode.BB_ERROR_WORKER in delegate.notifications }

        manager.startMonitoring()
        assertFalse(manager.isMonitoring())
        assertFalse(ResultStatusCode.BB_APIKEY_AUTHORIZED in delegate.notifications)
    }
}
