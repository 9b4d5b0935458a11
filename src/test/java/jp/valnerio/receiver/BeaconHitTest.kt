package jp.valnerio.receiver

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.UserStatusDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    @Test
    fun theScanStartsAgainWhenBluetoothIsSwitchedBackOn() {
        val (manager, _) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val started = UserStatusDao.getInstance().getUserStatus().last_scan_start_time

        Thread.sleep(5) // the start time is in milliseconds
        shadowOf(adapter).setEnabled(false)
        BluetoothBroadcastReceiver().onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(adapter).setEnabled(true)
        BluetoothBroadcastReceiver().onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))

        assertTrue(UserStatusDao.getInstance().getUserStatus().last_scan_start_time > started)
    }
}
