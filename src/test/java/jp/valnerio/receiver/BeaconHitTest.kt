package jp.valnerio.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import jp.valnerio.SdkTest
import jp.valnerio.dao.LogDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.BeaconEndpoints

@RunWith(RobolectricTestRunner::class)
class BeaconHitTest {

    /** One iBeacon advertisement of the data set's UUID, as the scan PendingIntent delivers it. */
    private fun scanIntent(major: Int, minor: Int): Intent {
        val uuid = BeaconEndpoints.UUID.replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val adv = byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + uuid +
                byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), 0xC5.toByte())
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, adv) as ScanRecord
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        return Intent("jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES")
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(ScanResult(device, record, -60, 0L)))
    }

    @Test
    fun aKnownBeaconIsMatchedToItsGroupsAndContentsAndLogged() {
        val (manager, delegate) = SdkTest.start(agree = true)
        manager.startMonitoring()

        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), scanIntent(1, 2))

        val hit = delegate.found.single()
        assertEquals(1L, hit.id)
        assertEquals(listOf(10L), hit.groups.map { it.id })
        assertEquals(listOf(20L), hit.userGroups.map { it.id })
        assertEquals(setOf(100L, 101L), hit.contents.map { it.id }.toSet())
        // the enter log goes to the server at once and leaves the database
        SdkTest.await("beacon log sent") { SdkTest.sentLogs().any { log -> log.path("beacons").any { it.path("beacon_id").asLong() == 1L } } }
        SdkTest.await("sent logs deleted") { LogDao.getInstance().getBeaconLogs(Long.MAX_VALUE, 100).isEmpty() }
    }

    @Test
    fun aWildcardBeaconIsAskedForAndThenMatched() {
        val (manager, delegate) = SdkTest.start(agree = true)
        manager.startMonitoring()

        BleScanBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), scanIntent(9, 77))

        SdkTest.await("wildcard beacon found") { delegate.found.isNotEmpty() }
        assertTrue(delegate.found.single().id > 9000)
        assertEquals(listOf(10L), delegate.found.single().groups.map { it.id })
    }
}
