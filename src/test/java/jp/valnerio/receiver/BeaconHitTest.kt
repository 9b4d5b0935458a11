/*
 * Drives the beacon side of monitoring. After SdkTest.start and a first fix, scans are delivered
 * straight to BleScanBroadcastReceiver, and results are read from the recording delegate, LogDao
 * and StubServer's logs. The tests cover a known beacon matched to its groups and contents, a
 * beacon outside the list that has to be asked about, the scan restarting after Bluetooth goes off
 * and back on, and cached unknown beacons that expire together each getting an exit log. The last
 * test writes cache rows straight into the SDK database and calls the cache cleanup itself.
 */
package jp.valnerio.receiver

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.CachedBeaconDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.local.LocalCachedBeacon
import jp.valnerio.entities.sqlite.CachedBeaconTable
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.manager.beacon.BbBeaconManager
import jp.valnerio.manager.database.SQLiteManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BeaconEndpoints

@RunWith(RobolectricTestRunner::class)
class BeaconHitTest {

    @Test
    fun aKnownBeaconIsMatchedToItsGroupsAndContentsAndLogged() {
        val (manager, delegate) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        // Major 1, minor 2 under the data set's UUID is the advertisement that must match beacon
        // 1.
        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), SdkTest.scanIntent(1, 2))

        // the hit comes first, the conditional answers after it
        val hit = delegate.found.first()
        assertEquals(1L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        assertEquals(listOf(20L), hit.userGroups.map { it.id })
        // The comparison uses a set, so the group's content 100 and the user group's content 101
        // may come in any order.
        assertEquals(setOf(100L, 101L), hit.contents.map { it.id }.toSet())
        // the enter log goes to the server at once and leaves the database
        Launch.waitFor { SdkTest.sentLogs().any { log -> log.path("beacons").any { it.path("beacon_id").asLong() == 1L } } }
        // An empty beacon log table shows that the enter log was removed after it was sent.
        Launch.waitFor { LogDao.getInstance().getBeaconLogs(Long.MAX_VALUE, 100).isEmpty() }
    }

    @Test
    fun aWildcardBeaconIsAskedForAndThenMatched() {
        val (manager, delegate) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        // Major 9, minor 77 is not in the beacon list, so matching it needs a server request, and
        // the test waits for that.
        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), SdkTest.scanIntent(9, 77))

        // The beacon id the server returns for this advertisement is above 9000, so it cannot be
        // confused with listed beacon 1.
        Launch.waitFor { delegate.found.any { it.id > 9000 } }
        assertEquals(listOf(10L), delegate.found.first { it.id > 9000 }.groups.map { it.id })
    }

    @Test
    fun theScanStartsAgainWhenBluetoothIsSwitchedBackOn() {
        val (manager, _) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // This is the start time from monitorAt, which the restart must exceed.
        val started = UserStatusDao.getInstance().getUserStatus().last_scan_start_time

        // Without the pause, the restart could fall in the same millisecond and the > check below
        // would fail.
        Thread.sleep(5) // the start time is in milliseconds
        // The adapter state is set before each broadcast, so the receiver sees Bluetooth off and
        // then on, matching what the intents say.
        shadowOf(adapter).setEnabled(false)
        BluetoothBroadcastReceiver().onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(adapter).setEnabled(true)
        BluetoothBroadcastReceiver().onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))

        // A start time later than before the toggle shows the scan was started again.
        assertTrue(UserStatusDao.getInstance().getUserStatus().last_scan_start_time > started)
    }

    @Test
    fun unknownBeaconsThatExpireTogetherEachGetTheirOwnExit() {
        SdkTest.start()
        // three unknown beacons cached with beacon id 0, the first two unseen for two minutes
        val db = SQLiteManager.getInstance().open().writableDatabase
        for (minor in 1..3) {
            // Minors 1 and 2 were last seen 120 000 ms ago and minor 3 just now, so only the first
            // two are due to expire.
            val lastDetected = System.currentTimeMillis() - if (minor < 3) 120_000L else 0L
            db.insert(CachedBeaconTable.TABLE_NAME, null, CachedBeaconTable.getContentValues(LocalCachedBeacon(
                uuid = BeaconEndpoints.UUID, major = 9, minor = minor, address = "00:11:22:33:44:55", lastDetected = lastDetected)))
        }

        // The cleanup is called directly, and the logs are read right after it, so it has to
        // finish before returning.
        BbBeaconManager.getInstance(RuntimeEnvironment.getApplication()).deleteBeaconCacheIfNeeds()

        val exits = LogDao.getInstance().getBeaconLogs(Long.MAX_VALUE, 100).filter { it.eventKind == BeaconEvent.EXIT.flag }
        // Sorting makes the check independent of log order; a single exit for all three rows with
        // id 0 would fail it.
        assertEquals(listOf(1, 2), exits.map { it.minor }.sorted())
        // Only minor 3, seen just now, stays in the cache.
        assertEquals(listOf(3), CachedBeaconDao.getInstance().getAllCachedBeacon().map { it.minor })
    }
}
