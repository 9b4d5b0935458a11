package jp.valnerio.receiver

import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.LogDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconHitTest {

    @Test
    fun aKnownBeaconIsMatchedToItsGroupsAndContentsAndLogged() {
        val (manager, delegate) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), SdkTest.scanIntent(1, 2))

        // the hit comes first, the conditional answers after it
        val hit = delegate.found.first()
        assertEquals(1L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        assertEquals(listOf(20L), hit.userGroups.map { it.id })
        assertEquals(setOf(100L, 101L), hit.contents.map { it.id }.toSet())
        // the enter log goes to the server at once and leaves the database
        Launch.waitFor { SdkTest.sentLogs().any { log -> log.path("beacons").any { it.path("beacon_id").asLong() == 1L } } }
        Launch.waitFor { LogDao.getInstance().getBeaconLogs(Long.MAX_VALUE, 100).isEmpty() }
    }

    @Test
    fun aWildcardBeaconIsAskedForAndThenMatched() {
        val (manager, delegate) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), SdkTest.scanIntent(9, 77))

        Launch.waitFor { delegate.found.any { it.id > 9000 } }
        assertEquals(listOf(10L), delegate.found.first { it.id > 9000 }.groups.map { it.id })
    }
}
