/*
 * Fetches from the server the list of beacons to monitor and stores the settings, holidays and
 * beacon data it returns. doWork guards against overlapping runs with a RUNNING/STOP flag and a
 * lock start time, both kept in default SharedPreferences. It then checks the API key,
 * authorization and device registration, and skips the request when beacons are already stored
 * unless a force update is asked for. Otherwise it posts the last known position and scan range,
 * and parseResponse turns the JSON reply into preference and database writes and picks success,
 * failure or retry. Every return path sets the flag back to STOP except the one that finds a fresh
 * lock.
 */
package jp.valnerio.worker.api.beacon

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.HolidayDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.sqlite.TargetBeaconInfoTable
import jp.valnerio.enumurate.Authorized
import jp.valnerio.enumurate.WorkManagerStatus
import jp.valnerio.logic.preference.LongPreference
import jp.valnerio.logic.preference.StringPreference
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.PrefUtil
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

internal class BeaconWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {

    private val appContext = context

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Shared by all worker instances through preferences; only the exact RUNNING string blocks a
     * run, so the default empty string lets the first run proceed.
     */
    private var runningMonitoringBeaconsWorker: String by StringPreference(
        preferences,
        "key.bb.workmanager.monitoringbeacons.status",
        ""
    )
    /**
     * Read by the stale-lock check in doWork and written only when a run takes the lock.
     */
    private var lockStartTimeInMillis: Long by LongPreference(
        preferences,
        "key.bb.workmanager.monitoringbeacons.lockStartTimeInMillis"
    )


    init {
        // Must run before doWork, which uses SQLiteManager.getInstance to count stored beacons.
        SQLiteManager.init(context)
    }


    private fun stopStatus() {
        runningMonitoringBeaconsWorker = WorkManagerStatus.STOP.status
    }

    override fun doWork(): Result {
        if (runningMonitoringBeaconsWorker == WorkManagerStatus.RUNNING.status) {
            Log.i("BeaconWorker", "既に起動中のため中断")
            // 180000 ms is three minutes; e.g. a lock taken at time T and seen at T+200000 is
            // cleared, but this run still returns success without fetching, so the fetch waits for
            // the next run.
            if (System.currentTimeMillis() - lockStartTimeInMillis > 180000L) {
                // RUNNING状態のまま3分以上経過している場合はロック解除
                Log.i("BeaconWorker", "長時間ロックされているため解除")
                stopStatus()
            }
            return Result.success()
        }

        // 実行中にしてロック開始時刻を記録する
        runningMonitoringBeaconsWorker = WorkManagerStatus.RUNNING.status
        // Recorded right after setting RUNNING so a crashed run can be unlocked by the stale check
        // above.
        lockStartTimeInMillis = System.currentTimeMillis()

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val userDeviceId = bbSettings.userId
        // Missing input keys default to 0, so the request sends detect=0 when no beacon was given.
        val detectedBeaconId =
            inputData.getInt(BeaconInputKeys.DETECTED_BEACON_ID.key,0)
        val force_update =
            inputData.getInt(BeaconInputKeys.FORCE_UPDATE.key,0)

        //APIkeyが取れてるか
        if (bbSettings.apiKey.isEmpty()) {
            stopStatus()
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not found API Key."))
        }

        //認証チェック
        if (userStatus.apikey_authorized != Authorized.AUTHORIZED.status) {
            //認証されていない
            stopStatus()
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not authrised."))
        }

        //ユーザー登録チェック
        if (userDeviceId == 0L) {
            stopStatus()
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not register device."))
        }

        // Any nonzero FORCE_UPDATE value skips the stored-beacon check and always requests the
        // list.
        if( force_update == 0 ){
            // ビーコンリスト更新コマンドが送信されていない場合
            val targetBeaconCount = SQLiteManager.getInstance().execute { db ->
                db.query(TargetBeaconInfoTable.TABLE_NAME, null, null, null, null, null, null).use { it.count }
            }
            // An empty table falls through to the request; one or more stored rows end the run
            // with success and no network call.
            if( targetBeaconCount > 0 ){
                stopStatus()
                return Result.success()
            }
        }

        // The update time and the position the list is asked for are written before the request,
        // so they advance even when the request fails.
        UserStatusDao.getInstance().setUserStatus(
            lastBeaconListUpdateTime = System.currentTimeMillis(),
            beaconUpdateLatitude = userStatus.last_lat,
            beaconUpdateLongitude = userStatus.last_lon
        )

        // This value may have been overwritten by a previous reply's "range" field in
        // parseResponse.
        val scan_range = PrefUtil.getInt(appContext, Define.PREF_FILE_BB_LOCATION, Define.PREF_KEY_RANGE_ID)
        val param = "key=${bbSettings.apiKey}&userdevice_id=${userDeviceId}&lat=${userStatus.last_lat}&lng=${userStatus.last_lon}&range=${scan_range}" +
                "&detect=${detectedBeaconId}"

        // APIキーはログに出さない
        Log.i("BeaconWorker", "param: ${param.replaceFirst("key=${bbSettings.apiKey}", "key=****")}")
        // The result may be null; parseResponse reports that as a failure.
        val body = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_GET_MONITORING_BEACON_LIST, param)
        stopStatus()
        return parseResponse(body)
    }

    /**
     * A null object or a missing "data" field ends as the "response.body is null." failure.
     */
    fun parseResponse(jsonObject: JSONObject?): Result {
        // optJSONObject yields null both when "data" is absent and when it is not an object.
        val config = jsonObject?.optJSONObject("data")
        if (config == null) {
            stopStatus()
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "response.body is null."))
        }

        // Checked after "data", so a reply with an error status but no data is reported as
        // "response.body is null." rather than with its message.
        if (LibraryUtil.getJsonString(jsonObject, "status") != "OK") {
            stopStatus()
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to LibraryUtil.getJsonString(jsonObject, "message")))
        }

        if (LibraryUtil.getJsonInt(config, "debug_flag") == 1) {
            // デバッグ時は取得したビーコンリストを保存する
            val userStatus = UserStatusDao.getInstance().getUserStatus()
            // Uses the default locale and time zone for the saved timestamp.
            val sdf: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val beaconListJson = "${sdf.format(Date())}\n" +
                    "${userStatus.last_lat},${userStatus.last_lon}\n" +
                    "$config"
            PrefUtil.setString(appContext, Define.PREF_FILE_BB_TEST, Define.PREF_KEY_BEACONLIST_JSON, beaconListJson)
        }

        val nextInterval = LibraryUtil.getJsonInt(config, "next_interval")
        // A value of 0, or an absent field read as 0, keeps the previously stored interval.
        if (nextInterval > 0) {
            PrefUtil.setInt(appContext, Define.PREF_FILE_BB_LOCATION, Define.PREF_KEY_UPDATE_INTERVAL, nextInterval)
        }
        // Defaulting to -1 lets a server range of 0 be stored while an absent field changes
        // nothing.
        val range = LibraryUtil.getJsonInt(config, "range", -1)
        if (range >= 0) {
            PrefUtil.setInt(appContext, Define.PREF_FILE_BB_LOCATION, Define.PREF_KEY_RANGE_ID, range)
        }

        // Any exception from these database writes turns the run into a retry rather than a
        // failure, after releasing the lock.
        try {
            UserStatusDao.getInstance().setUserStatus(
                locationDistanceThreshold = LibraryUtil.getJsonDouble(config, "location_distance_threshold"),
                maskBeaconId = LibraryUtil.getJsonInt(config, "mask_beacon_id"),
                maskRssi = LibraryUtil.getJsonInt(config, "mask_rssi"),
                locationDigits = LibraryUtil.getJsonInt(config, "location_digits"),
                attributeParams = LibraryUtil.getJsonString(config, "attribute_params")
            )

            // 祝日を全削除して登録し直す
            val holidays = config.optJSONArray("holidays")
            // Each array element is read with optString, so non-string entries become their string
            // form; a missing array is passed on as null.
            HolidayDao.getInstance().updateHoliday(
                if (holidays == null) null else MutableList(holidays.length()) { holidays.optString(it) })

            // グループ・ユーザグループ・コンテンツ・ビーコン・ジオフェンスを保存する
            GeoDao.getInstance().saveMonitoringBeacons(config)
        } catch (e: Exception) {
            Log.d("SQLiteManager", "executeTransaction exception: $e")
            stopStatus()
            return Result.retry()
        }

        // Success is returned only when every database step above has completed.
        stopStatus()
        return Result.success()
    }
}
