package jp.valnerio.worker.api.apikey

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import auth.AuthorizationStatus
import com.google.android.gms.internal.measurement.E1_2
import config.Constants
import app.geo.dao.BeaconDao
import endpoint.ApiEndpoints
import endpoint.AppInfo
import entity.ApiResponse
import beacon.data.BeaconResponseData
import beacon.data.FailureReason
import http.HttpClient
import app.popup.model.PermissionChecker
import notification.PopupNotificationManager
import app.storage.BeaconDbProvider
import app.beacon.AppUtils

/**
 *
 * SDK 設定情報の取得
 */
class ApiKeyWorker(private val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    init {
        // Sets the context before doWork uses any DAO backed by BeaconDbProvider.
        BeaconDbProvider.appContext = context
    }

    override fun doWork(): Result {
        val userDeviceId: Long
        val newDevice: Int
        val bbSettings = BeaconDao.bbSettingsCompanion.getBbSettingsDao().loadBbSettings()
        val apikey = bbSettings.apiKey
        userDeviceId = bbSettings.userId
        // A stored userId of 0 means no device id has been issued yet, so the request reports
        // newdevice=1.
        newDevice = if (userDeviceId == 0L) {
            1
        } else {
            0
        }
        // Any positive agreement timestamp counts as agreed.
        val termsAgreed = if (bbSettings.agreementTimeStamp > 0) 1 else 0
        val appname = AppInfo.APP_NAME
        val advertising_id = AppUtils.getAdvertisingId(this.context)
        val model = AppUtils.getDeviceModel()
        val manufacturer = Build.MANUFACTURER
        val os = "Android" + Build.VERSION.RELEASE
        val language = context.resources.configuration.locales[0].language
        val country: String? = context.resources.configuration.locales[0].country
        val sdk = Constants.SDK_TAG
        val locationPermission =
            PermissionChecker.forContext(this.context).locationPermission
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var bluetooth_enabled = 0
        if (bluetoothAdapter != null) {
            bluetooth_enabled = if (bluetoothAdapter.isEnabled) 1 else 0
        }
        val notification_enabled = AppUtils.getChannelStatus(
            this@ApiKeyWorker.context,
            PopupNotificationManager.getCache(this@ApiKeyWorker.context)
                .channelId2
        )
        // Missing API key fails the work with a reason before any network call.
        if (apikey.isEmpty()) {
            val dataBuilder: Data = workDataOf(
                FailureReason.FAILURE_REASON.key to "Not found API Key."
            )
            return Result.failure(dataBuilder)
        }

        val param = StringBuilder().append("key=").append(apikey)
            .append("&newdevice=").append(newDevice)
            .append("&adid=").append(advertising_id)
            .append("&manufacturer=").append(manufacturer)
            .append("&model=").append(model)
            .append("&os=").append(os)
            .append("&language=").append(language)
            .append("&country=").append(country)
            .append("&sdk=1.7.48&terms_agreed=").append(termsAgreed)
            .append("&location_enabled=").append(locationPermission)
            .append("&bluetooth_enabled=").append(bluetooth_enabled)
            .append("&notification_enabled=").append(notification_enabled)
            .append("&user_device_id=").append(userDeviceId).toString()
        val apiPath = ApiEndpoints.API_KEY_ENDPOINT
        // A null result, or a missing "data" object (getJSONObject throws), both end as the
        // "response.body is null." failure.
        val json = HttpClient.post(Constants.API_KEY_URL, param)
        var response: ApiResponse? = null
        try {
            if (json != null) {
                val data = json.getJSONObject("data")
                response = ApiResponse(
                    AppUtils.optString("status", json),
                    AppUtils.optString("message", json),
                    data = BeaconResponseData(
                        AppUtils.optLong("userdevice_id", data),  //デバイスID
                        AppUtils.optInt("enable_security_mode", data),
                        AppUtils.optInt("enable_detect_shared_beacon", data),
                        AppUtils.optInt("scan_interval", data),
                        AppUtils.optInt("scan_duration", data),
                        AppUtils.optInt("agreement_not_required", data),
                        AppUtils.optDouble("correct_imm", data),
                        AppUtils.optDouble("correct_near", data),
                        AppUtils.optInt("locationlog_interval", data),
                        AppUtils.optInt("disable_behavior_log", data),
                        AppUtils.optInt("disable_realtime_sendlogs", data),
                        AppUtils.optLong("scan_by_distance_interval", data),
                        AppUtils.optInt("get_status_interval", data),
                        AppUtils.optInt("geofence_interval", data),
                        AppUtils.optInt("geofence_duration", data),
                        AppUtils.optInt("max_number_of_logs", data),
                        AppUtils.optInt("disable_location_on_exitlog", data),
                        AppUtils.optInt("android_ble_scan_mode", data),
                        AppUtils.optInt("android_location_priority", data),
                        AppUtils.optLong("android_location_interval_millis", data),
                        AppUtils.optLong("android_location_fastest_interval_millis", data),
                        AppUtils.optLong("send_logs_interval", data),
                        AppUtils.optLong("update_beacons_interval", data),
                        AppUtils.optInt("disable_unlisted_beacon_inquiries", data),
                        AppUtils.optLong("conditional_content_request_interval", data),
                        AppUtils.optInt("conditional_content_location_valid_period", data),
                        AppUtils.optInt("debug_flag", data),
                        AppUtils.optDouble("android_location_min_update_distance_meters", data),
                        AppUtils.optInt("record_useragent_flg", data)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response = null
        }

        val result: Result
        if (response == null) {
            val dataBuilder: Data = workDataOf(
                FailureReason.FAILURE_REASON.key to "response.body is null."
            )
            result = Result.failure(dataBuilder)
        } else {
            // Any status other than "ok" fails the work, carrying the server's message as the
            // reason.
            when (response.status) {
                "ok" -> {
                    val data1 = response.data
                    val log1 =
                        "onPostExecute data:" + data1
                    val sdkConfigDao = BeaconDao.sdkConfigCompanion.getSdkConfigDao()
                    // Loads the cached config if absent. If it is still null, db!! below throws
                    // and the transaction ends without success, rolling back.
                    if (sdkConfigDao.localSdkConfigData == null) {
                        sdkConfigDao.loadLocalSdkConfigData()
                    }
                    val dbProvider = sdkConfigDao.dbProvider
                    // SdkConfig テーブルをトランザクション内で更新する
                    synchronized(dbProvider.lock) {
                        var database: SQLiteDatabase? = null
                        try {
                            database = BeaconDbProvider.openHelper(dbProvider).writableDatabase
                            database?.beginTransaction()

                            val db = sdkConfigDao.localSdkConfigData
                            db?.isSecurityMode = (data1.enableSecurityMode == 1)
                            db?.isDetectSharedBeacon =
                                (data1.enableDetectSharedBeacon == 1)
                            db?.isAgreementNotRequired =
                                (data1.agreementNotRequired == 1)
                            db?.disableBehaviorLog =
                                (data1.disableBehaviorLog == 1)
                            db?.scanInterval = (data1.scanInterval)
                            db?.scanDuration = (data1.scanDuration)
                            db?.correctImm = (data1.correctImm)
                            db?.correctNear = (data1.correctNear)
                            db?.scanByDistanceInterval = (data1.scanByDistanceInterval)
                            db?.disableRealtimeSendlogs =
                                (data1.disableRealtimeSendLogs == 1)
                            // Zero or negative server values fall back to defaults: 300 here, 600
                            // for status, 5 and 300 for geofence, 300L for conditional content.
                            db?.locationLogInterval =
                                if (data1.locationLogInterval <= 0) 300 else data1.locationLogInterval
                            db?.statusInterval =
                                if (data1.statusInterval <= 0) 600 else data1.statusInterval
                            db?.geofenceInterval =
                                if (data1.geoFenceInterval <= 0) 5 else data1.geoFenceInterval
                            db?.geofenceDuration =
                                if (data1.geoFenceDuration <= 0) 300 else data1.geoFenceDuration
                            db?.maxNumberOfLogs = (data1.maxNumberOfLogs)
                            db?.disableLocationOnExitLog =
                                (data1.disableLocationOnExitLog == 1)
                            db?.bleScanMode = (data1.bleScanMode)
                            db?.locationPriority = (data1.locationPriority)
                            db?.locationIntervalMillis =
                                (data1.locationIntervalMillis)
                            db?.locationFastestIntervalMillis =
                                (data1.locationFastestIntervalMillis)
                            db?.sendLogsInterval = (data1.sendLogsInterval)
                            db?.updateBeaconsInterval =
                                (data1.updateBeaconsInterval)
                            db?.disableUnlistedBeaconInquiries =
                                (data1.disableUnlistedBeaconInquiries == 1)
                            db?.conditionalContentRequestInterval =
                                if (data1.conditionalContentRequestInterval <= 0) 300L else data1.conditionalContentRequestInterval
                            db?.conditionalContentLocationValidPeriod =
                                (data1.conditionalContentLocationValidPeriod)
                            db?.enableDebugMode = (data1.debugFlag)
                            db?.locationMinUpdateDistanceMeters =
                                (data1.locationMinUpdateDistanceMeters)
                            db?.recordUseragentFlg = (data1.recordUseragentFlg)
                            val whereArgs = arrayOf<String>(
                                db!!.configId.toString()
                            )
                            // The values written come from the in-memory config just modified, and
                            // the row is matched by its configId.
                            val count =
                                database!!.update(
                                    "SdkConfig",
                                    E1_2.q(sdkConfigDao.localSdkConfigData!!),
                                    "_id = ?",
                                    whereArgs
                                )

                            val log =
                                "Update count:" + count
                            // Reached only if the update did not throw. Otherwise endTransaction
                            // rolls back.
                            database.setTransactionSuccessful()
                        } catch (e: Exception) {
                            // The exception is logged and swallowed. The worker still marks the
                            // user AUTHORIZED and returns success.
                            Log.d("SQLiteManager", "executeTransaction exception: " + e)
                        } finally {
                            database?.endTransaction()
                        }
                        // Closed after endTransaction, still inside the lock.
                        database?.close()
                    }
                    BeaconDao.userStatusCompanion.getUserStatusDao()
                        .updateUserStatus(status = AuthorizationStatus.AUTHORIZED)
                    // The device id is stored only when positive, so the next run sends
                    // newdevice=0.
                    if (data1.userDeviceId > 0) {
                        val menuVM = BeaconDao.bbSettingsCompanion.getBbSettingsDao()
                        menuVM.updateDeviceId(data1.userDeviceId)
                        Log.d(
                            "BbManagedService",
                            "userdevice_id: " + data1.userDeviceId
                        )
                    }
                    result = Result.success()
                }

                else -> {
                    // json is non-null here, because a non-null response is only built from a
                    // parsed json.
                    val log =
                        json.toString()
                    val dataBuilder: Data = workDataOf(
                        FailureReason
                            .FAILURE_REASON.key to response.message
                    )
                    result = Result.failure(dataBuilder)
                }
            }
        }
        return result
    }
}
