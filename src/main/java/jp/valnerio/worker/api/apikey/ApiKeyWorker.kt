/*
 * Fetches SDK settings from the server as a WorkManager job. doWork reads the stored API key and
 * user id, gathers device, locale and permission state, and posts them as form parameters. A reply
 * with status "ok" is saved as SdkConfig, marks the user as authorized and stores any new positive
 * user device id. A missing key, no reply, a parse error or any other status ends in failure, with
 * a reason under ApiKeyOutputKeys.FAILURE_REASON.
 */
package jp.valnerio.worker.api.apikey

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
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
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.PermissionUtil
import org.json.JSONObject
import java.net.URLEncoder

/**
 *
 * SDK 設定情報の取得
 */
class ApiKeyWorker(private val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    init {
        // Sets the context before doWork uses any DAO backed by SQLiteManager.
        SQLiteManager.init(context)
    }

    override fun doWork(): Result {
        val userDeviceId: Long
        val newDevice: Int
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val apikey = bbSettings.apiKey
        userDeviceId = bbSettings.userId
        // A stored user id of 0 is sent as newdevice=1 with user_device_id=0, and any other id
        // gives newdevice=0.
        newDevice = if (userDeviceId == 0L) {
            1
        } else {
            0
        }
        // Any positive agreement timestamp counts as agreed and is sent as 1.
        val termsAgreed = if (bbSettings.agreementTimeStamp > 0) 1 else 0
        val advertising_id = LibraryUtil.getAdId(this.context)
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val os = "Android" + Build.VERSION.RELEASE
        // Only the first configured locale is used, and its country is an empty string when that
        // locale has none.
        val language = context.resources.configuration.locales[0].language
        val country: String? = context.resources.configuration.locales[0].country
        val locationPermission =
            PermissionUtil.getLocationPermission(this.context).permission
        // A device with no Bluetooth adapter reports bluetooth_enabled=0, the same as one where
        // Bluetooth is switched off.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var bluetooth_enabled = 0
        if (bluetoothAdapter != null) {
            bluetooth_enabled = if (bluetoothAdapter.isEnabled) 1 else 0
        }
        val notification_enabled = LibraryUtil.getNotificationAuthorizationStatus(
            context,
            BbNotificationManager.getInstance(context).channelId
        )
        // The device values above are gathered first, but without a key no request is sent and the
        // worker fails at once.
        if (apikey.isEmpty()) {
            return Result.failure(workDataOf(
                ApiKeyOutputKeys.FAILURE_REASON.key to "Not found API Key."
            ))
        }

        val param = StringBuilder().append("key=").append(apikey)
            .append("&newdevice=").append(newDevice)
            .append("&adid=").append(advertising_id)
            .append("&manufacturer=").append(manufacturer)
            .append("&model=").append(URLEncoder.encode(model, "UTF-8"))
            .append("&os=").append(os)
            .append("&language=").append(language)
            .append("&country=").append(country)
            .append("&sdk=1.7.48&terms_agreed=").append(termsAgreed)
            .append("&location_enabled=").append(locationPermission)
            .append("&bluetooth_enabled=").append(bluetooth_enabled)
            .append("&notification_enabled=").append(notification_enabled)
            .append("&user_device_id=").append(userDeviceId).toString()
        // If postParameter returns null, response stays null and the worker fails with
        // "response.body is null.".
        val json = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_AUTH_APIKEY, param)
        var status = ""
        var message = ""
        var response: ResponseData? = null
        try {
            if (json != null) {
                // getJSONObject throws when "data" is missing or is not an object, and the catch
                // below turns that into a null response, the same failure as having no reply.
                val data = json.getJSONObject("data")
                status = LibraryUtil.getJsonString(json, "status")
                message = LibraryUtil.getJsonString(json, "message")
                // The arguments are positional, so each value must match its place in
                // ResponseData's parameter list, and the literal zeros fill parameters that this
                // reply does not supply.
                response = ResponseData(
                        LibraryUtil.getJsonLong(data, "userdevice_id"),  //デバイスID
                        LibraryUtil.getJsonInt(data, "enable_security_mode"),
                        LibraryUtil.getJsonInt(data, "enable_detect_shared_beacon"),
                        LibraryUtil.getJsonInt(data, "scan_interval"),
                        LibraryUtil.getJsonInt(data, "scan_duration"),
                        LibraryUtil.getJsonInt(data, "agreement_not_required"),
                        LibraryUtil.getJsonDouble(data, "correct_imm"),
                        LibraryUtil.getJsonDouble(data, "correct_near"),
                        LibraryUtil.getJsonInt(data, "locationlog_interval"),
                        0, 0, 0, 0,
                        LibraryUtil.getJsonInt(data, "disable_behavior_log"),
                        0,
                        LibraryUtil.getJsonInt(data, "disable_realtime_sendlogs"),
                        LibraryUtil.getJsonLong(data, "scan_by_distance_interval"),
                        LibraryUtil.getJsonInt(data, "get_status_interval"),
                        LibraryUtil.getJsonInt(data, "geofence_interval"),
                        LibraryUtil.getJsonInt(data, "geofence_duration"),
                        0, 0.0,
                        LibraryUtil.getJsonInt(data, "max_number_of_logs"),
                        LibraryUtil.getJsonInt(data, "disable_location_on_exitlog"),
                        LibraryUtil.getJsonInt(data, "android_ble_scan_mode"),
                        LibraryUtil.getJsonInt(data, "android_location_priority"),
                        LibraryUtil.getJsonLong(data, "android_location_interval_millis"),
                        LibraryUtil.getJsonLong(data, "android_location_fastest_interval_millis"),
                        LibraryUtil.getJsonLong(data, "send_logs_interval"),
                        LibraryUtil.getJsonLong(data, "update_beacons_interval"),
                        LibraryUtil.getJsonInt(data, "disable_unlisted_beacon_inquiries"),
                        LibraryUtil.getJsonLong(data, "conditional_content_request_interval"),
                        LibraryUtil.getJsonInt(data, "conditional_content_location_valid_period")
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response = null
        }

        val result: Result
        if (response == null) {
            result = Result.failure(workDataOf(
                ApiKeyOutputKeys.FAILURE_REASON.key to "response.body is null."
            ))
        } else {
            // status and message are read only after "data" has parsed, so a reply without "data"
            // never reaches this check.
            when (status) {
                "ok" -> {
                    // SdkConfig テーブルをトランザクション内で更新する
                    try {
                        // A failed save is only logged, and the user is still marked authorized
                        // and the work still succeeds.
                        SdkConfigDao.getInstance().saveSdkConfigFromApiKey(response)
                    } catch (e: Exception) {
                        Log.d("SQLiteManager", "executeTransaction exception: " + e)
                    }
                    UserStatusDao.getInstance()
                        .setUserStatus(authorized = Authorized.AUTHORIZED)
                    // An absent or non-positive userdevice_id keeps the stored id, so a device
                    // still at 0 sends newdevice=1 again on the next run.
                    val newUserDeviceId = response.userDeviceId ?: 0L
                    if (newUserDeviceId > 0) {
                        BbSettingsDao.getInstance().setBbSettings(userId = newUserDeviceId)
                        Log.d(
                            "BbManagedService",
                            "userdevice_id: " + newUserDeviceId
                        )
                    }
                    result = Result.success()
                }

                else -> {
                    // Any status other than "ok", including an empty one, fails with the server's
                    // message as the reason.
                    result = Result.failure(workDataOf(
                        ApiKeyOutputKeys.FAILURE_REASON.key to message
                    ))
                }
            }
        }
        return result
    }
}
