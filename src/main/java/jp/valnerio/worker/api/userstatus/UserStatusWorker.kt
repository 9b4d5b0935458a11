/*
 * Fetches the user's status and SDK settings from the server as a WorkManager job, guarded by the
 * stored API key and its authorization flag. doWork reads BbSettings and the stored user status,
 * then posts the key. It parses the JSON "data" object into a ResponseData. When the status is
 * "ok", it saves that data through SdkConfigDao and records the user status with the current time.
 * Every other path returns failure with a reason string under UserStatusOutputKeys.FAILURE_REASON.
 * The SQLite layer is initialised in the constructor, before any DAO is used.
 */
package jp.valnerio.worker.api.userstatus

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.Authorized
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil

class UserStatusWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters)
{

    init {
        SQLiteManager.init(context)
    }

    override fun doWork(): Result {
        // Both reads happen before any check. The checks then run in order: API key present,
        // stored authorization, then the server request. Each failed check returns its own reason.
        val bbsettings = BbSettingsDao.getInstance().getBbSettings()
        val storedUserStatus = UserStatusDao.getInstance().getUserStatus()

        //if there is a api key
        if (bbsettings.apiKey.isNotEmpty()) {

            // Only an authorized API key may query the server.
            if (storedUserStatus.apikey_authorized != Authorized.AUTHORIZED.status) {
                // Status check by a user_status value
                return Result.failure(
                    workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to ("Not authrised."))
                )
            }

            // send a request to a server
            val param = "key=" + bbsettings.apiKey
            // The key is sent as the body "key=<apiKey>". If the call yields null, the try block
            // is skipped, _body stays null and the job fails with "response.body is null.".
            val response = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_USER_STATUS, param)
            var status = ""
            var message = ""
            var _body: ResponseData? = null
            try {
                if (response != null){
                    // org.json's getJSONObject throws when "data" is absent or is not an object.
                    // The catch below then leaves _body null, and status and message stay empty
                    // because they are read after this line.
                    val data = response.getJSONObject("data")
                    status = LibraryUtil.getJsonString(response, "status")
                    message = LibraryUtil.getJsonString(response, "message")
                    val userStatus = LibraryUtil.getJsonInt(data, "user_status")
                    val enableSecurityMode = LibraryUtil.getJsonInt(data, "enable_security_mode")
                    val enableDetectSharedBeacon = LibraryUtil.getJsonInt(data, "enable_detect_shared_beacon")
                    val scanInterval = LibraryUtil.getJsonInt(data, "scan_interval")
                    val scanDuration = LibraryUtil.getJsonInt(data, "scan_duration")
                    val agreementNotRequired = LibraryUtil.getJsonInt(data, "agreement_not_required")

                    val correctImm = LibraryUtil.getJsonDouble(data, "correct_imm")
                    val correctNear = LibraryUtil.getJsonDouble(data, "correct_near")

                    val locationLogInterval = LibraryUtil.getJsonInt(data, "locationlog_interval")
                    val disableBehaviorLog = LibraryUtil.getJsonInt(data, "disable_behavior_log")
                    val disableRealtimeSendLogs = LibraryUtil.getJsonInt(data, "disable_realtime_sendlogs")
                    val scanByDistanceInterval = LibraryUtil.getJsonLong(data, "scan_by_distance_interval")
                    val getStatusInterval = LibraryUtil.getJsonInt(data, "get_status_interval")

                    val geofenceInterval = LibraryUtil.getJsonInt(data, "geofence_interval")
                    val geofenceDuration =  LibraryUtil.getJsonInt(data, "geofence_duration")

                    val maxNumberOfLogs = LibraryUtil.getJsonInt(data, "max_number_of_logs")
                    val disableLocationOnExitLog = LibraryUtil.getJsonInt(data, "disable_location_on_exitlog")

                    val bleScanMode = LibraryUtil.getJsonInt(data, "android_ble_scan_mode")
                    val locationPriority = LibraryUtil.getJsonInt(data, "android_location_priority")
                    val locationIntervalMillis = LibraryUtil.getJsonLong(data, "android_location_interval_millis")
                    val locationFastestIntervalMillis = LibraryUtil.getJsonLong(data, "android_location_fastest_interval_millis")
                    val sendLogsInterval = LibraryUtil.getJsonLong(data, "send_logs_interval")
                    val updateBeaconsInterval = LibraryUtil.getJsonLong(data, "update_beacons_interval")
                    val disableUnlistedBeaconInquiries = LibraryUtil.getJsonInt(data, "disable_unlisted_beacon_inquiries")
                    val conditionalContentRequestInterval = LibraryUtil.getJsonLong(data, "conditional_content_request_interval")
                    val conditionalContentLocationValidPeriod = LibraryUtil.getJsonInt(data, "conditional_content_location_valid_period")

                    // Arguments are positional, so their order must match ResponseData's
                    // constructor. The literal 0 and 0.0 slots are filled with constants, not with
                    // values from the response.
                    _body = ResponseData(
                        userStatus, enableSecurityMode, enableDetectSharedBeacon, scanInterval, scanDuration,
                        agreementNotRequired, correctImm, correctNear, locationLogInterval, disableBehaviorLog,
                        0, 0, 0, 0, 0,
                        disableRealtimeSendLogs, scanByDistanceInterval, getStatusInterval, geofenceInterval, geofenceDuration,
                        0, 0.0,
                        maxNumberOfLogs, disableLocationOnExitLog, bleScanMode, locationPriority, locationIntervalMillis,
                        locationFastestIntervalMillis, sendLogsInterval, updateBeaconsInterval, disableUnlistedBeaconInquiries,
                        conditionalContentRequestInterval, conditionalContentLocationValidPeriod
                    )
                }
            } catch (e: Exception) {
                // A parse error is only printed here; the null check on body below turns it into a
                // failure result.
                e.printStackTrace()
            }

            // Copied into a val so the null check narrows it to ResponseData for the rest of the
            // method.
            val body = _body

            // bodyがnullの場合 処理を終了する
            if (body == null) {
                return Result.failure(
                    workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to ("response.body is null."))
                )
            }

            // Only the exact string "ok" applies the settings. Any other status fails, with the
            // server's message as the reason.
            if (status == "ok") {
                //data reflect to config data.
                try {
                    // Stores the parsed response as SDK configuration.
                    SdkConfigDao.getInstance().saveSdkConfigFromUserStatus(body)
                } catch (e: Exception) {
                    // The exception is only logged, so a failed save neither stops the user-status
                    // update below nor turns the result into failure.
                    Log.d("SQLiteManager", "executeTransaction exception: " + e)
                }

                // Runs even when the SQL write failed, because those errors are only logged.
                UserStatusDao.getInstance().setUserStatus(
                    status = body.userStatus,
                    lastCheckUserStatusTime = System.currentTimeMillis(),
                )

            } else {
                // bodyが異常値の場合 処理を終了する
                return Result.failure(
                    workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to message)
                )
            }
        } else {
            // Reached when BbSettings holds an empty API key; no request is sent.
            return Result.failure(
                workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to ("Not found API Key."))
            )
        }

        // Reached only through the "ok" branch, even if saving the SDK config threw.
        return Result.success()
    }


}
