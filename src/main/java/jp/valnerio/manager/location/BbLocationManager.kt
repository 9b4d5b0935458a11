/*
 * Keeps one process-wide instance that registers fused location updates, using the priority and
 * intervals from the SDK config, and has them delivered as broadcasts to
 * LocationUpdatesBroadcastReceiver through a PendingIntent. Each fix handed to onUpdateLocation is
 * saved as the user's last location, may trigger a beacon-list refresh or a geofence status
 * update, is passed to the delegate when agreement allows, and may then be written as a location
 * log. Log writes are throttled by a timestamp kept in the default SharedPreferences through
 * LongPreference. Because isRunning blocks a second start, a reconfiguration must call
 * stopRequestLocation before startRequestLocation, as restartRequestLocationIfNeeds does.
 */
package jp.valnerio.manager.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location

import androidx.preference.PreferenceManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.LocationPermission
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.logic.preference.LongPreference
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.geofence.BbGeofenceManager
import jp.valnerio.receiver.LocationUpdatesBroadcastReceiver
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.LogUtil
import jp.valnerio.utils.PermissionUtil

/**
 * 位置情報を取得し必要に応じて位置情報ログを登録する
 */
class BbLocationManager private constructor(private val context: Context) {
    /**
     * Within this class it is set only after the permission check passes and cleared only by
     * stopRequestLocation, so a repeated start is a no-op until a stop.
     */
    internal var isRunning: Boolean = false

    /**
     * The request currently registered; null before any start and after a stop, which makes
     * restartRequestLocationIfNeeds do nothing.
     */
    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient = initializeFusedLocationClient()

    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Epoch millis of the last location log write, with a default of 0. With that default the
     * elapsed time is very large, so the first eligible fix passes the interval check.
     */
    private var lastLogRegisterTimeMillis by LongPreference(
        pref, PREF_KEY_LOCATION_LAST_LOG_REGISTER_TIME_MILLS, 0
    )
    private val bbManager: BbManager = BbManager.getInstance(context)

    /**
     * 位置情報更新の開始
     */
    internal fun startRequestLocation() {
        LogUtil.d("BbLocationManager", "startRequestLocation() start")
        if (this.isRunning) {
            LogUtil.d("BbLocationManager", "startRequestLocation() already requested.")
            LogUtil.d("BbLocationManager", "startRequestLocation() end")
            return
        }

        val locationPermission = PermissionUtil.getLocationPermission(context)
        // Only LocationPermission.NOT aborts, after notifying the app; any other permission level
        // goes on to register updates.
        if(locationPermission == LocationPermission.NOT) {
            LogUtil.d(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
            bbManager.sendNotificationToApp(ResultStatusCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")
            return
        }

        this.isRunning = true
        val request = initializeLocationRequest()
        locationRequest = request
        // Fixes are not returned here; they arrive as broadcasts to the receiver named in the
        // PendingIntent.
        fusedLocationClient.requestLocationUpdates(request, getLocationUpdatesPendingIntent())
        // The same status field is stamped on both start and stop, so it marks the last change to
        // the request, not only its start.
        UserStatusDao.getInstance().setUserStatus(lastLocationRequestTime = System.currentTimeMillis())
        LogUtil.d("BbLocationManager", "startRequestLocation() end")
    }

    /**
     * 位置情報更新の停止
     */
    internal fun stopRequestLocation() {
        LogUtil.d("BbLocationManager", "stopRequestLocation() start")
        // The PendingIntent is rebuilt with the same receiver, action and request code, so it
        // matches the one registered at start.
        fusedLocationClient.removeLocationUpdates(getLocationUpdatesPendingIntent())
        this.isRunning = false
        locationRequest = null
        UserStatusDao.getInstance().setUserStatus(lastLocationRequestTime = System.currentTimeMillis())
        LogUtil.d("BbLocationManager", "stopRequestLocation() end")
    }

    /**
     * 位置情報更新の再開（必要な場合のみ）
     */
    internal fun restartRequestLocationIfNeeds() {
        LogUtil.d("BbLocationManager", "restartRequestLocation() start")
        if (locationRequest != null) {
            val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            // Any difference in priority, interval or fastest interval re-registers the request,
            // so config changes take effect without other callers stopping updates.
            if (locationRequest!!.priority != sdkConfig.locationPriority
                    || locationRequest!!.interval != sdkConfig.locationIntervalMillis
                    || locationRequest!!.fastestInterval != sdkConfig.locationFastestIntervalMillis) {
                // The stop must come first: it clears isRunning, without which
                // startRequestLocation would return early.
                stopRequestLocation()
                startRequestLocation()
            }
        }
        LogUtil.d("BbLocationManager", "restartRequestLocation() end")
    }

    /**
     * 位置情報更新時の呼び出しメソッド
     * @param location 位置情報
     */
    internal fun onUpdateLocation(location: Location) {
        LogUtil.d("BbLocationManager", "onUpdateLocation() start")
        val status = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        // LastLocation更新
        UserStatusDao.getInstance().setUserStatus(location = location)

        // ビーコン情報更新
        if (status.beacon_update_lat == -1.0 && status.beacon_update_lon == -1.0) {
            if (sdkConfig.updateBeaconsInterval == 0L) {
                LogUtil.d("LUBroadcastReceiver", "正しい位置情報をキーにしたターゲットビーコンリスト取得がまだなのでbbManager.enqueueMonitoringBeacon実行")
                bbManager.enqueueMonitoringBeacon(0, 1)
            }
        } else {
            BbGeofenceManager.getInstance(context).updateGeofenceStatusIfNeed(
                    location.latitude,
                    location.longitude,
                    location.accuracy
            )
            // Elapsed time is measured in milliseconds. For example, if the list was updated 30000
            // ms ago and scan_by_distance_interval is 60000, the distance check is skipped for
            // this fix.
            if (sdkConfig.updateBeaconsInterval == 0L && System.currentTimeMillis() - status.last_beacon_list_update_time > sdkConfig.scan_by_distance_interval) {
                val distance = LibraryUtil.getDistance(status.beacon_update_lat, status.beacon_update_lon, location.latitude, location.longitude)
                LogUtil.d("BbLocationManager", "distance:" + distance + " threshold:" + status.location_distance_threshold)
                // The list is queued only when the move exceeds the threshold and no update is
                // already in progress, so one move does not enqueue twice.
                if (distance > status.location_distance_threshold && !status.updating_beaconlist) {
                    LogUtil.d("BbLocationManager", "移動したのでビーコンリスト更新")
                    bbManager.enqueueMonitoringBeacon(0, 1)
                }
            }
        }

        // 位置情報コールバック送信
        if (bbSettings.agreementTimeStamp > 0 || sdkConfig.isAgreementNotRequired) {
            bbManager.delegate?.didUpdateLocations(location)
        }

        // 位置情報ログ登録
        registerLocationLogsIfNeeds()
        LogUtil.d("BbLocationManager", "onUpdateLocation() end")
    }

    private fun registerLocationLogsIfNeeds() {
        LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() start")

        val status = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()

        // Uses the same agreement gate as the delegate callback, so no log is written before
        // consent unless the config waives it.
        if (BbSettingsDao.getInstance().getBbSettings().agreementTimeStamp <= 0 && !sdkConfig.isAgreementNotRequired) {
            LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() end")
            return
        }
        if (sdkConfig.disableBehaviorLog) {
            LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() end")
            return
        }
        // The interval is in seconds, and integer division floors. For example, 119900 ms elapsed
        // gives 119, which is under an interval of 120, so the method returns.
        if ((System.currentTimeMillis() - lastLogRegisterTimeMillis) / 1000 < sdkConfig.locationLogInterval) {
            LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() end")
            return
        }
        // -1.0 in either coordinate means no location has been stored yet.
        if (status.last_lat == -1.0 || status.last_lon == -1.0) {
            LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() end")
            return
        }
        // Both the fix time and the registration time are passed in seconds.
        LogDao.getInstance().registerLocationLogs(
            status.last_lat,
            status.last_lon,
            status.last_alt,
            status.last_accuracy,
            status.last_verticalAccuracy,
            status.location_time / 1000,
            System.currentTimeMillis() / 1000,
            ""
        )
        // The throttle timestamp advances only after a log has been registered; skipped fixes
        // leave it unchanged.
        lastLogRegisterTimeMillis = System.currentTimeMillis()

        LogUtil.d("BbLocationManager", "registerLocationLogsIfNeeds() end")
    }

    private fun initializeFusedLocationClient(): FusedLocationProviderClient {
        return LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * These are the same three fields that restartRequestLocationIfNeeds compares against the
     * config.
     */
    private fun initializeLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        locationRequest.priority = sdkConfig.locationPriority
        locationRequest.interval = sdkConfig.locationIntervalMillis
        locationRequest.fastestInterval = sdkConfig.locationFastestIntervalMillis
        return locationRequest
    }

    private fun getLocationUpdatesPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = "jp.valnerio.receiver.LocationUpdatesBroadcastReceiver.action.PROCESS_UPDATES"
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every
        // call. FLAG_MUTABLE lets the location provider fill the location result into the
        // broadcast intent.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    companion object {
        private const val TAG = "BbLocationManager"
        private const val PREF_KEY_LOCATION_LAST_LOG_REGISTER_TIME_MILLS =
            "key.bb.manager.location.lastLogRegisterTimeMillis"

        @Volatile
        private var instance: BbLocationManager? = null

        /**
         * インスタンス取得メソッド
         * @param context コンテキスト
         * @return インスタンス
         */
        fun getInstance(context: Context): BbLocationManager {
            // Double-checked locking on the @Volatile field creates at most one instance. The
            // context of the first caller is kept, and later contexts are ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BbLocationManager(context)
                    }
                }
            }
            return instance!!
        }
    }
}
