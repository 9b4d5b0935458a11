package jp.valnerio

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.IBbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.BeaconEndpoints
import stubserver.StubServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Records what the SDK tells the app, as ShufooApp receives it. */
class RecordingDelegate : IBbManager {
    val notifications = ArrayList<ResultStatusCode>()
    val found = ArrayList<Found>()
    val locations = ArrayList<Location>()

    data class Found(val id: Long, val groups: List<GroupInfo>, val userGroups: List<UserGroupInfo>, val contents: List<ContentInfo>)

    override fun notification(resultStatusCode: ResultStatusCode, message: String) { notifications.add(resultStatusCode) }
    override fun didBeaconFound(beaconId: Long, rssi: Int, groups: List<GroupInfo>, userGroups: List<UserGroupInfo>, contents: List<ContentInfo>, extraInfo: Map<String, String>) {
        found.add(Found(beaconId, groups, userGroups, contents))
    }
    override fun didBeaconExit(beaconId: Long, groups: List<GroupInfo>, userGroups: List<UserGroupInfo>, contents: List<ContentInfo>) {}
    override fun didUpdateLocations(location: Location) { locations.add(location) }
}

/**
 * The SDK as the Application class starts it, against the stand-in server: a fresh process state
 * for each test (the SDK's singletons and WorkManager), work run one at a time, a validated
 * network, location permission, Bluetooth LE on.
 */
object SdkTest {
    /** A key the stand-in server issues; the app's own key stays a placeholder it refuses. */
    const val KEY = "test-api-key"

    fun app(): Application {
        org.robolectric.shadows.ShadowLog.stream = System.out
        StubServer.start()
        BeaconEndpoints.issueKey(KEY)
        val app = RuntimeEnvironment.getApplication()
        // a process has one WorkManager: the one that the app's start (ShufooApp.onCreate) or an earlier
        // test set up ends first, else its start-up and work, late on a slow machine, act on this test's
        // work (on the same database its start-up sets a running work back to queued)
        if (WorkManager.isInitialized()) end(WorkManagerImpl.getInstance()!!)
        for (name in listOf("manager.BbManager", "manager.beacon.BbBeaconManager", "manager.geofence.BbGeofenceManager",
                "manager.location.BbLocationManager", "manager.notification.BbNotificationManager", "manager.database.SQLiteManager",
                "manager.database.BbDbHelper", "dao.BbSettingsDao", "dao.SdkConfigDao", "dao.UserStatusDao", "dao.CachedBeaconDao",
                "dao.HolidayDao", "dao.GeoDao", "dao.LogDao")) {
            val field = Class.forName("jp.valnerio.$name").getDeclaredField("instance")
            field.isAccessible = true
            field.set(null, null)
        }
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // work runs on WorkManager's task thread, one at a time
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(app.packageName).build())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return app
    }

    /** Cancels the WorkManager's work once its start-up is done, lets its worker threads end, then closes its database. */
    private fun end(wm: WorkManagerImpl) {
        wm.cancelAllWork().result.get(20, TimeUnit.SECONDS)
        (wm.configuration.executor as? ExecutorService)?.let {
            it.shutdown()
            await("the earlier workers ended") { it.isTerminated }
        }
        wm.workDatabase.close()
    }

    /** ShufooApp's start with the issued key, waiting until the key is authorized and the beacon list is in. */
    fun start(agree: Boolean): Pair<BbManager, RecordingDelegate> {
        val manager = BbManager.getInstance(app())
        val delegate = RecordingDelegate()
        manager.delegate = delegate
        if (agree) jp.valnerio.dao.BbSettingsDao.getInstance().setBbSettings(agreementTimestamp = System.currentTimeMillis())
        manager.initialize(KEY)
        await("key authorized") { ResultStatusCode.BB_APIKEY_AUTHORIZED in delegate.notifications }
        await("beacon list") { jp.valnerio.dao.GeoDao.getInstance().getBeacon(1) != null }
        // the one-time beacon list request after authorization has ended (a later one would be kept out)
        await("beacon list request ended") {
            WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("jp.valnerio.worker.api.beacon.BeaconWorker").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }
        }
        return manager to delegate
    }

    /** One iBeacon advertisement of the data set's UUID, as the BLE scan PendingIntent delivers it. */
    fun scanIntent(major: Int, minor: Int): android.content.Intent {
        val uuid = BeaconEndpoints.UUID.replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val adv = byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + uuid +
                byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), 0xC5.toByte())
        val record = android.bluetooth.le.ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, adv) as android.bluetooth.le.ScanRecord
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        return android.content.Intent("jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES")
            .putParcelableArrayListExtra(android.bluetooth.le.BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                arrayListOf(android.bluetooth.le.ScanResult(device, record, -60, 0L)))
    }

    /** Runs the main looper until cond holds (work results arrive through LiveData). */
    fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${StubServer.requests()}; work: ${WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("jp.valnerio.worker").get().map { it.state.name + it.tags }}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The log bodies the stand-in server received for this device. */
    fun sentLogs(): List<com.fasterxml.jackson.databind.JsonNode> {
        val device = jp.valnerio.dao.BbSettingsDao.getInstance().getBbSettings().userId.toString()
        return synchronized(BeaconEndpoints.LOGS) { BeaconEndpoints.LOGS.filter { it.path("userdevice_id").asText() == device } }
    }
}
