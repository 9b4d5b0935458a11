package jp.valnerio.manager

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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    @Test
    fun initializeAuthorizesTheKeyFetchesTheConfigAndTheBeaconList() {
        SdkTest.start(agree = false)

        assertTrue(BbSettingsDao.getInstance().getBbSettings().userId!! > 0)
        assertEquals(900, SdkConfigDao.getInstance().getSdkConfig().getStatusInterval)
        // the user status poll ran and stored the server's user status
        SdkTest.await("user status") { UserStatusDao.getInstance().getUserStatus().last_check_user_status_time > 0 }
        assertTrue(StubServer.requests().any { it.contains("/bbsdkapi/v1/get_status") })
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
    fun thePlaceholderKeyIsRefusedAndNothingStarts() {
        val manager = BbManager.getInstance(SdkTest.app())
        val delegate = jp.valnerio.RecordingDelegate()
        manager.delegate = delegate
        manager.initialize("YOUR_VALNERIO_API_KEY")
        SdkTest.await("refusal") { ResultStatusCode.BB_ERROR_WORKER in delegate.notifications }

        manager.startMonitoring()
        assertFalse(manager.isMonitoring())
        assertFalse(ResultStatusCode.BB_APIKEY_AUTHORIZED in delegate.notifications)
    }
}
