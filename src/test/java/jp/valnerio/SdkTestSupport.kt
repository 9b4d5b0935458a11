package jp.valnerio

import com.welterel.shufoo.android.start.Launch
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
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.IBbManager
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.receiver.LocationUpdatesBroadcastReceiver
import com.google.android.gms.location.LocationResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPausedMessageQueue
import stubserver.BeaconEndpoints
import stubserver.StubServer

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
    /** The key as ShufooApp passes it to BbManager.initialize; the stand-in's config for it needs no SDK consent. */
    const val KEY = "YOUR_VALNERIO_API_KEY"
    /** The stand-in's other key, whose config asks for the SDK's own consent. */
    const val CONSENT_KEY = "consent-required-key"

    fun app(): Application {
        org.robolectric.shadows.ShadowLog.stream = System.out
        StubServer.start()
        Launch.requests()
        val app = RuntimeEnvironment.getApplication()
        // a process has one WorkManager: the one that the app's start (ShufooApp.onCreate) or an earlier
        // test set up ends first, else its start-up and work, late on a slow machine, act on this test's
        // work (on the same database its start-up sets a running work back to queued)
        com.welterel.shufoo.android.start.FreshProcess.end()
        // and what that start posted to the main thread, still waiting there, went with it (it would reach the
        // ended WorkManager, whose threads no longer take work)
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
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

    /** ShufooApp's start with the key, waiting until the key is authorized and the beacon list request after it has ended. */
    fun start(key: String = KEY): Pair<BbManager, RecordingDelegate> {
        val manager = BbManager.getInstance(app())
        val delegate = RecordingDelegate()
        manager.delegate = delegate
        manager.initialize(key)
        Launch.waitFor { ResultStatusCode.BB_APIKEY_AUTHORIZED in delegate.notifications }
        // the one-time beacon list request after authorization has ended (a later one would be kept out)
        Launch.waitFor { beaconListRequestEnded() }
        return manager to delegate
    }

    private fun beaconListRequestEnded() = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork("jp.valnerio.worker.api.beacon.BeaconWorker").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }

    /**
     * Monitoring started, then a location fix as the fused location PendingIntent delivers it: the first
     * fix fetches the beacon list for that position (before it, the device had none to ask with).
     */
    fun monitorAt(manager: BbManager, lat: Double, lng: Double) {
        manager.startMonitoring()
        LocationUpdatesBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), fix(lat, lng))
        Launch.waitFor { UserStatusDao.getInstance().getUserStatus().beacon_update_lat == lat && beaconListRequestEnded() }
    }

    fun fix(lat: Double, lng: Double): android.content.Intent {
        val location = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis() }
        return android.content.Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location)))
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

    /** The log bodies the stand-in server received for this device. */
    fun sentLogs(): List<com.fasterxml.jackson.databind.JsonNode> {
        val device = jp.valnerio.dao.BbSettingsDao.getInstance().getBbSettings().userId.toString()
        return synchronized(BeaconEndpoints.LOGS) { BeaconEndpoints.LOGS.filter { it.path("userdevice_id").asText() == device } }
    }
}
