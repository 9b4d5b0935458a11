package jp.valnerio.worker.api.userstatus

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.beacon.AppUtils
import app.geo.dao.BeaconDao
import app.geo.model.LocalSdkConfigData
import app.storage.BeaconDbProvider
import com.google.android.gms.internal.measurement.E1_2
import constants.Constants
import network.HttpClient
import status.ApiResponse
import status.SdkConfig
import status.UserStatusKeys

/**
 * Fetches the SDK configuration from the user-status endpoint, then writes it into the stored
 * SdkConfig row and updates the local user status.
 */
class UserStatusWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters)
{

    init {
        BeaconDbProvider.appContext = context
    }

    /**
     * Fails without sending a request when no API key is stored or the stored user status is not
     * 1. Every failure puts its reason under FAILURE_REASON.
     */
    override fun doWork(): Result {
        val bbsettings = BeaconDao.stateLock.instance.getBbSettings()
        val appConfig = BeaconDao.queryBuilder.instance.getUserStatus()
        var body: ApiResponse? = null

        //if there is a api key
        if (bbsettings.apiKey.isNotEmpty()) {

            // Only status 1 may query the server. Within this worker, only a successful "ok" reply
            // rewrites this value, so a reply other than 1 makes later runs stop here.
            if (appConfig.userStatus != 1) {
                // Status check by a user_status value
                return Result.failure(
                    workDataOf(UserStatusKeys.FAILURE_REASON.key to ("Not authrised."))
                )
            }

            // send a request to a server
            val api_key = "key=" + bbsettings.apiKey
            // A null response skips parsing and leaves _body null, so the run ends as the
            // "response.body is null." failure.
            val response = HttpClient.get(Constants.USER_STATUS_URL, api_key)
            var _body: ApiResponse? = null
            try {
                if (response != null){
                    // getJSONObject throws when "data" is absent or not an object. The catch below
                    // swallows that, so this case also ends as the null-body failure.
                    val data = response.getJSONObject("data")
                    val status = AppUtils.optString("status", response)
                    val message = AppUtils.optString("message", response)
                    val userStatus = AppUtils.optInt("user_status", data)
                    val enableSecurityMode = AppUtils.optInt("enable_security_mode", data)
                    val enableDetectSharedBeacon = AppUtils.optInt("enable_detect_shared_beacon", data)
                    val scanInterval = AppUtils.optInt("scan_interval", data)
                    val scanDuration = AppUtils.optInt("scan_duration", data)
                    val agreementNotRequired = AppUtils.optInt("agreement_not_required", data)

                    val correctImm = AppUtils.optDouble("correct_imm", data)
                    val correctNear = AppUtils.optDouble("correct_near", data)

                    val locationLogInterval = AppUtils.optInt("locationlog_interval", data)
                    val disableBehaviorLog = AppUtils.optInt("disable_behavior_log", data)
                    val disableRealtimeSendLogs = AppUtils.optInt("disable_realtime_sendlogs", data)
                    val scanByDistanceInterval = AppUtils.optLong("scan_by_distance_interval", data)
                    val getStatusInterval = AppUtils.optInt("get_status_interval", data)

                    val geofenceInterval = AppUtils.optInt("geofence_interval", data)
                    val geofenceDuration =  AppUtils.optInt("geofence_duration", data)

                    val maxNumberOfLogs = AppUtils.optInt("max_number_of_logs", data)
                    val disableLocationOnExitLog = AppUtils.optInt("disable_location_on_exitlog", data)

                    val bleScanMode = AppUtils.optInt("android_ble_scan_mode", data)
                    val locationPriority = AppUtils.optInt("android_location_priority", data)
                    val locationIntervalMillis = AppUtils.optLong("android_location_interval_millis", data)
                    val locationFastestIntervalMillis = AppUtils.optLong("android_location_fastest_interval_millis", data)
                    val sendLogsInterval = AppUtils.optLong("send_logs_interval", data)
                    val updateBeaconsInterval = AppUtils.optLong("update_beacons_interval", data)
                    val disableUnlistedBeaconInquiries = AppUtils.optInt("disable_unlisted_beacon_inquiries", data)
                    val conditionalContentRequestInterval = AppUtils.optLong("conditional_content_request_interval",data)
                    val conditionalContentLocationValidPeriod = AppUtils.optInt("conditional_content_location_valid_period", data)
                    // The key string is the lookup name in data and must stay exactly as written.
                    val degug_flag = AppUtils.optInt("degug_flag" , data)
                    val locationMinUpdateDistanceMeters = AppUtils.optDouble("android_location_min_update_distance_meters" , data)
                    val recordUseragentFlg = AppUtils.optInt("record_useragent_flg",data)

                    _body = ApiResponse(status = status,message = message, data = SdkConfig(
                        userStatus = userStatus,
                        enableSecurityMode = enableSecurityMode,
                        enableDetectSharedBeacon = enableDetectSharedBeacon,
                        scanInterval = scanInterval,
                        scanDuration = scanDuration,
                        agreementNotRequired = agreementNotRequired,
                        correctImm = correctImm,
                        correctNear = correctNear,
                        locationLogInterval = locationLogInterval,
                        disableBehaviorLog = disableBehaviorLog,
                        disableRealtimeSendlogs = disableRealtimeSendLogs,
                        scanByDistanceInterval = scanByDistanceInterval,
                        statusInterval = getStatusInterval,
                        geofenceInterval = geofenceInterval,
                        geofenceDuration = geofenceDuration,
                        maxNumberOfLogs =maxNumberOfLogs,
                        disableLocationOnExitLog = disableLocationOnExitLog,
                        bleScanMode = bleScanMode,
                        locationPriority = locationPriority,
                        locationIntervalMillis =locationIntervalMillis,
                        locationFastestIntervalMillis = locationFastestIntervalMillis,
                        sendLogsInterval = sendLogsInterval,
                        updateBeaconsInterval = updateBeaconsInterval,
                        disableUnlistedBeaconInquiries = disableUnlistedBeaconInquiries,
                        conditionalContentRequestInterval = conditionalContentRequestInterval,
                        conditionalContentLocationValidPeriod = conditionalContentLocationValidPeriod,
                        degugFlag = degug_flag,
                        locationMinUpdateDistanceMeters = locationMinUpdateDistanceMeters,
                        recordUseragentFlg = recordUseragentFlg
                    ))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            body = _body

            // bodyがnullの場合 処理を終了する
            if (body == null) {
                return Result.failure(
                    workDataOf(UserStatusKeys.FAILURE_REASON.key to ("response.body is null."))
                )
            }

            // Any status other than "ok" returns a failure carrying the server's message and
            // writes nothing.
            if (body.status == "ok") {
                //data reflect to config data.
                val data = body.data
                val debugMsg = "onPostExecute data:" + data

                val sdkConfigDao = BeaconDao.resultMapper.instance
                // Load the cache first so the update below has a config object and its id to work
                // with.
                if ((sdkConfigDao.cache as LocalSdkConfigData?) == null) {
                    sdkConfigDao.loadCache()
                }
                val dbProvider = sdkConfigDao.dbProvider
                // Holding the provider's lock serialises this transaction with other code that
                // locks the same object.
                synchronized(dbProvider.lock) {
                    var database: SQLiteDatabase? = null
                    try {
                        database = BeaconDbProvider.getOpenHelper(dbProvider).writableDatabase
                        database?.beginTransaction()
                        val config = sdkConfigDao.cache as LocalSdkConfigData?
                        config?.enableDetectSharedBeacon = data.enableDetectSharedBeacon == 1
                        config?.enableSecurityMode = data.enableSecurityMode == 1
                        config?.agreementNotRequired = data.agreementNotRequired == 1
                        config?.disableBehaviorLog = data.disableBehaviorLog == 1
                        config?.scanInterval = data.scanInterval
                        config?.scanDuration = data.scanDuration
                        config?.correctImm = data.correctImm
                        config?.correctNear = data.correctNear
                        config?.scanByDistanceInterval = data.scanByDistanceInterval
                        config?.disableRealtimeSendlogs = data.disableRealtimeSendlogs == 1
                        // non-positive intervals fall back to defaults
                        config?.locationLogInterval = if (data.locationLogInterval <= 0) 300 else data.locationLogInterval
                        config?.statusInterval = if (data.statusInterval <= 0) 600 else data.statusInterval
                        config?.geofenceInterval = if (data.geofenceInterval <= 0) 5 else data.geofenceInterval
                        config?.geofenceDuration = if (data.geofenceDuration > 0) data.geofenceDuration else 300
                        // Unlike the intervals above, these values are stored as received,
                        // including 0 or negative numbers.
                        config?.maxNumberOfLogs = data.maxNumberOfLogs
                        config?.disableLocationOnExitLog = data.disableLocationOnExitLog == 1
                        config?.bleScanMode = data.bleScanMode
                        config?.locationPriority = data.locationPriority
                        config?.locationIntervalMillis = data.locationIntervalMillis
                        config?.locationFastestIntervalMillis = data.locationFastestIntervalMillis
                        config?.sendLogsInterval = data.sendLogsInterval
                        config?.updateBeaconsInterval = data.updateBeaconsInterval
                        config?.disableUnlistedBeaconInquiries = data.disableUnlistedBeaconInquiries == 1
                        // Same fallback as above: 0L or -5L becomes 300L, while 120L stays 120L.
                        config?.conditionalContentRequestInterval =
                            if (data.conditionalContentRequestInterval <= 0L) 300L else data.conditionalContentRequestInterval
                        config?.conditionalContentLocationValidPeriod = data.conditionalContentLocationValidPeriod
                        config?.degugFlag = data.degugFlag
                        config?.locationMinUpdateDistanceMeters = data.locationMinUpdateDistanceMeters
                        config?.recordUseragentFlg = data.recordUseragentFlg
                        // If config is null, every assignment above is skipped and this !! throws.
                        // The catch only logs it, and the transaction rolls back.
                        val whereArgs = arrayOf(config!!.id.toString())
                        database!!.update(
                            "SdkConfig",
                            E1_2.q((sdkConfigDao.cache as LocalSdkConfigData?)!!),
                            "_id = ?",
                            whereArgs
                        )
                        // Without this mark, the endTransaction call in finally rolls the update
                        // back.
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Log.d("SQLiteManager", "executeTransaction exception: " + e)
                    } finally {
                        database?.endTransaction()
                    }
                    database?.close()
                }

                // Runs outside the lock and even when the SQL write failed, because those errors
                // are only logged. The next run's status check reads this value.
                BeaconDao.queryBuilder.instance.update(
                    appConfig = data.userStatus,
                    appConfigUpdateTime = System.currentTimeMillis(),
                )

            } else {
                // bodyが異常値の場合 処理を終了する
                return Result.failure(
                    workDataOf(UserStatusKeys.FAILURE_REASON.key to body.message)
                )
            }
        } else {
            // An empty API key fails immediately, before any status check or request.
            return Result.failure(
                workDataOf(UserStatusKeys.FAILURE_REASON.key to ("Not found API Key."))
            )
        }

        // Success is returned even if the config row was not updated.
        return Result.success()
    }


}
