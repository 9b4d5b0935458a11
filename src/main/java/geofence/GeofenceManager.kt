/*
 * Registers the stored geofences with a geofencing client and turns their enter and exit events
 * into notices and log rows. startScan removes earlier registrations, builds one Geofence for each
 * stored entry and adds them in a single request tied to a broadcast PendingIntent; stopScan
 * removes them again. Both remove and add go through createPendingIntent, so they refer to the
 * same registration. onEnter and onExit, called with the request id string that startScan built,
 * update the fence's flags in GeoDao, queue notices when the use agreement holds, and write a
 * group log row.
 */
package geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.beacon.AppUtils
import app.beacon2.BbManager
import app.beacon3.BeaconManager
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import app.popup.model.PermissionChecker
import notification.PopupNotificationManager
import location.AddGeofencesCallback
import location.Geofence
import location.GeofencingClient
import geofencing.GeofencingRequest
import types.BbErrorCode
import types.BeaconCategory
import types.BeaconEvent
import types.LocationPermission
import api.ClientOptions
import api.ClientSettings
import calls.CallBuilder
import callbacks.ApiCallback
import checks.ArgChecks
import tasks.ExecutorHolder
import jp.valnerio.receiver.GeofencingBroadcastReceiver

class GeofenceManager @JvmOverloads constructor(private val context: Context) {
    private val prefs: BbManager = BbManager.sharedConfig.getManager(context)
    private val eventFilter: PopupNotificationManager = PopupNotificationManager.cache.getNotificationManager(context)
    private val geofencingClient: GeofencingClient =
        GeofencingClient(context, GeofencingClient.API, ClientOptions.NO_OPTIONS, ClientSettings.DEFAULT)

    /**
     * Set true once startScan passes its permission and enable checks, and set false by stopScan.
     */
    private var scanning = false

    /**
     * Every call uses request code 0 and the same action and receiver, so with FLAG_UPDATE_CURRENT
     * each call resolves to one shared PendingIntent, which lets a removal find what an add
     * registered. FLAG_MUTABLE lets the system add the event details to the delivered intent.
     */
    fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, GeofencingBroadcastReceiver::class.java).apply {
            action = "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES"
        }
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * requestId must be a decimal long, as produced by geofenceId.toString() in startScan; any
     * other string makes toLong throw NumberFormatException.
     */
    fun onEnter(requestId: String) {
        val geofenceId = requestId.toLong()
        // 有効な状態チェック
        val userStatus = BeaconDao.queryBuilder.getInstance().getUserStatus()
        val config = BeaconDao.configHolder.getDao().getConfig()
        val agreement = BeaconDao.agreementHolder.getStore().getAgreement()

        // Returns before any state changes when GeoDao already reports an ENTER event for this
        // fence.
        if (GeoDao.helperD.getInstance().hasGeofenceEvent(geofenceId, BeaconEvent.ENTER)) {
            return
        }

        // Measured from the startScanTime that startScan stores; for example, a start at 1,000,000
        // ms and now 1,065,500 ms gives 65 seconds, since the integer division drops the
        // remainder.
        val durationInSec = (System.currentTimeMillis() - userStatus.startScanTime) / 1000L

        // The flags are written before the lookup, so they change even if the info lookup then
        // returns null and nothing is logged.
        GeoDao.helperD.getInstance().updateD(geofenceId, didEnter = true, didExit = false)
        val geofenceInfo = GeoDao.helperD.getInstance().getGeofenceInfo(geofenceId)
        if (geofenceInfo == null) {
            return
        }

        // ユース同意チェック
        val nowInSec = System.currentTimeMillis() / 1000
        // Needs at least one group, plus either a positive agreement timestamp or a config that
        // waives agreement; with an empty group list no notice is queued and the log flag is 0.
        val useAgreed = geofenceInfo.groups.isNotEmpty() &&
                (agreement.agreementTimeStamp > 0L || config.isAgreementNotRequired)

        if (useAgreed) {
            val beaconEvent = BeaconEvent.ENTER
            val noticeList = eventFilter.collectNotices(geofenceInfo.groups, beaconEvent)
            val userGroups = geofenceInfo.groups.flatMap { it.userGroups }
            BeaconManager.boundedCounter.getBeaconManager(context).enqueueContentSendLimitAndPushNotify2(
                0,
                geofenceInfo.geofenceId,
                noticeList, userGroups, geofenceInfo.groups,
                mapOf(), beaconEvent = beaconEvent
            )
        }

        // The fifth argument is 1 only when notices were agreed and prefs has shared preferences,
        // otherwise 0.
        BeaconDao.converter.getDao().insertGroupLog2(
            BeaconCategory.TARGET_BEACON,
            BeaconEvent.ENTER,
            nowInSec,
            geofenceId,
            if (useAgreed && prefs.sharedPreferences != null) 1 else 0,
            userStatus.latitude,
            userStatus.longitude,
            userStatus.altitude,
            userStatus.accuracy,
            userStatus.speed,
            durationInSec,
            AppUtils.joinGeofenceIds(
                geofenceInfo
            )
        )

        // Runs after the log row is written and handles the queue, including any notice just
        // enqueued above.
        BeaconManager.boundedCounter.getBeaconManager(context).processQueue()
    }

    /**
     * Follows the same order as onEnter, except that duration and location can be zeroed by config
     * and processQueue is not called here.
     */
    fun onExit(requestId: String) {
        val geofenceId = requestId.toLong()
        // 有効な状態チェック
        val userStatus = BeaconDao.queryBuilder.getInstance().getUserStatus()
        val config = BeaconDao.configHolder.getDao().getConfig()
        val agreement = BeaconDao.agreementHolder.getStore().getAgreement()

        if (GeoDao.helperD.getInstance().hasGeofenceEvent(geofenceId, BeaconEvent.EXIT)) {
            return
        }

        GeoDao.helperD.getInstance().updateD(geofenceId, didEnter = false, didExit = true)
        val geofenceInfo = GeoDao.helperD.getInstance().getGeofenceInfo(geofenceId)
        if (geofenceInfo == null) {
            return
        }

        // ユース同意チェック
        val nowInSec = System.currentTimeMillis() / 1000
        val useAgreed = geofenceInfo.groups.isNotEmpty() &&
                (agreement.agreementTimeStamp > 0L || config.isAgreementNotRequired)

        val beaconEvent = BeaconEvent.EXIT

        if (useAgreed) {
            val noticeList = eventFilter.collectNotices(geofenceInfo.groups, beaconEvent)
            val userGroups = geofenceInfo.groups.flatMap { it.userGroups }
            BeaconManager.boundedCounter.getBeaconManager(context).enqueueContentSendLimitAndPushNotify2(
                0,
                geofenceInfo.geofenceId,
                noticeList, userGroups, geofenceInfo.groups,
                mapOf(), beaconEvent = beaconEvent
            )
        }

        // When disableLocationOnExitLog is set, the duration is 0 as well as the location fields
        // below.
        val durationInSec = if (config.disableLocationOnExitLog) {
            0L
        } else {
            (System.currentTimeMillis() - userStatus.startScanTime) / 1000L
        }

        // 退出ログでは設定により位置情報を 0 にする
        BeaconDao.converter.getDao().insertGroupLog2(
            BeaconCategory.TARGET_BEACON,
            BeaconEvent.EXIT,
            nowInSec,
            geofenceId,
            if (useAgreed && prefs.sharedPreferences != null) 1 else 0,
            if (config.disableLocationOnExitLog) 0.0 else userStatus.latitude,
            if (config.disableLocationOnExitLog) 0.0 else userStatus.longitude,
            if (config.disableLocationOnExitLog) 0.0 else userStatus.altitude,
            if (config.disableLocationOnExitLog)  0F else userStatus.accuracy,
            if (config.disableLocationOnExitLog)  0F else userStatus.speed,
            durationInSec,
            AppUtils.joinGeofenceIds(
                geofenceInfo
            )
        )
    }

    /**
     * Requires location permission and an enabled scan setting; once both hold, it clears earlier
     * registrations, then re-adds every stored fence.
     */
    @SuppressLint("MissingPermission")
    fun startScan() {
        // Reports the denial through prefs and leaves scanning and all registrations unchanged.
        if (PermissionChecker.checkLocationPermission(context) == LocationPermission.NOT) {
            prefs.notifyError(BbErrorCode.BB_ERROR_PERMISSION_DENIED,
                "Permission denied (ACCESS_FINE_LOCATION)")
            return
        }

        // A disabled scan returns without any error report.
        if (!prefs.isEnableScan) {
            return
        }
        scanning = true

        // 登録済みのジオフェンスを解除する
        val removeIntent = createPendingIntent()
        // Removal by the shared PendingIntent clears what an earlier startScan added; the returned
        // task is not observed.
        val removeCall = CallBuilder.create()
        removeCall.callback = ApiCallback(12, removeIntent)
        removeCall.methodKey = 2425
        geofencingClient.execute(1, removeCall.build())

        val geofenceList = ArrayList<Geofence>()
        // Each argument check throws on a bad entry, which aborts the whole scan after the removal
        // has already run and scanning is true. For example, latitude 90.0 passes, -90.5 fails,
        // and radius 0 fails.
        for (geofenceInfo in GeoDao.helperD.getInstance().getAll()) {
            val geofenceRequestId = geofenceInfo.geofenceId.toString()
            ArgChecks.checkNotNull(geofenceRequestId, "Request ID can't be set to null")
            val latitude = geofenceInfo.latitude
            val longitude = geofenceInfo.longitude
            val radius = geofenceInfo.radius.toFloat()
            ArgChecks.checkArgument("Invalid latitude: $latitude", !(latitude < -90.0) && latitude <= 90.0)
            ArgChecks.checkArgument("Invalid longitude: $longitude", !(longitude < -180.0) && longitude <= 180.0)
            ArgChecks.checkArgument("Invalid radius: $radius", radius > 0.0F)
            val geofence = Geofence(geofenceRequestId, 7, 1.toShort(), latitude, longitude, radius, -1L, 0, 5)
            geofenceList.add(geofence)
        }
        // With no stored fences nothing is added and startScanTime keeps its old value.
        if (geofenceList.isNotEmpty()) {
            val geofences = ArrayList<Geofence>()
            for (geofence in geofenceList) {
                ArgChecks.checkArgument("Geofence must be created using Geofence.Builder.", geofence is Geofence)
                geofences.add(geofence)
            }
            ArgChecks.checkArgument("No geofence has been added to this request.", geofences.isNotEmpty())
            val geofencingRequest = GeofencingRequest(1, null, ArrayList(geofences))

            // ジオフェンスを登録する
            val addIntent = createPendingIntent()
            val addCall = CallBuilder.create()
            addCall.callback = AddGeofencesCallback(geofencingRequest, addIntent)
            addCall.methodKey = 2424
            val pendingTask = geofencingClient.execute(1, addCall.build())
            // A separate GeofenceAddListener is attached for failure and for success; the success
            // one runs on ExecutorHolder.executor.
            pendingTask.addFailureListener(GeofenceAddListener(this))
            pendingTask.addSuccessListener(ExecutorHolder.executor, GeofenceAddListener(this))
            // Stored right after the add is submitted, not when it succeeds; onEnter and onExit
            // measure durations from this time.
            BeaconDao.queryBuilder.getInstance().updateUserStatus(
                startScanTime = System.currentTimeMillis()
            )
        }
    }

    /**
     * Unlike startScan there is no permission or enable check; the removal always runs, then
     * scanning is cleared.
     */
    fun stopScan() {
        // 登録済みのジオフェンスを解除する
        val removeIntent = createPendingIntent()
        val removeCall = CallBuilder.create()
        removeCall.callback = ApiCallback(12, removeIntent)
        removeCall.methodKey = 2425
        geofencingClient.execute(1, removeCall.build())
        scanning = false
    }

    companion object {
        /**
         * Not assigned anywhere in this class.
         */
        var sharedInstance: GeofenceManager? = null
    }
}
