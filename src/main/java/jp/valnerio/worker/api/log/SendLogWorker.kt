/*
 * Runs one upload of locally stored content, beacon and location logs to the log server. It
 * releases a stale lock, checks the API key, authorization and user id, then queries each log
 * table up to a shared row budget. It builds one JSON body from device state and the three log
 * arrays and posts it. Only after a reply with status "OK" are the sent rows deleted. Every return
 * after the lock is taken first sets the status preference back to STOP, so the next run can
 * proceed.
 */
package jp.valnerio.worker.api.log

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.local.LocalBeaconLog
import jp.valnerio.entities.local.LocalContentsLog
import jp.valnerio.entities.local.LocalLocationLog
import jp.valnerio.enumurate.Authorized
import jp.valnerio.enumurate.WorkManagerStatus
import jp.valnerio.logic.preference.LongPreference
import jp.valnerio.logic.preference.StringPreference
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.PermissionUtil
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects pending content, beacon and location logs, posts them in one JSON request,
 * and deletes only the rows that were sent. A status flag in shared preferences acts as a
 * cross-run lock, so that two runs never build and send overlapping batches.
 */
internal class SendLogWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    // region keys
    private val statusPreference: StringPreference
    /**
     * Holds the wall-clock time in milliseconds when the lock was last taken; it is read only to
     * judge whether a RUNNING flag has gone stale.
     */
    private val lockStartTimePreference: LongPreference
    // endregion

    private val startTimeInSeconds: Long

    /**
     * This block must stay above the delegated properties below, because Kotlin runs initializers
     * in order and the delegates need both preference objects already built.
     */
    init {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        statusPreference = StringPreference(pref, "key.bb.workmanager.sendlog.status", "")
        lockStartTimePreference = LongPreference(pref, "key.bb.workmanager.sendlog.lockStartTimeInMillis")
        SQLiteManager.init(context)
        // Cut-off for the log queries, in seconds, taken when the worker is built, so rows written
        // during this run are left for a later one.
        startTimeInSeconds = System.currentTimeMillis() / 1000
    }

    private var runningSendLogWorker: String by statusPreference
    private var lockStartTimeInMillis: Long by lockStartTimePreference

    override fun doWork(): Result {
        // A busy run still returns success, so WorkManager does not retry it; this run's work is
        // simply skipped.
        if (runningSendLogWorker == WorkManagerStatus.RUNNING.status) {
            Log.i("SendLogWorker", "既に起動中のため中断")
            // After 180000 ms, which is three minutes, the flag is cleared but this run still
            // sends nothing. Only the next run takes the lock and uploads.
            if (System.currentTimeMillis() - lockStartTimeInMillis > 180000L) {
                Log.i("SendLogWorker", "長時間ロックされているため解除")
                runningSendLogWorker = WorkManagerStatus.STOP.status
            }
            return Result.success()
        }
        runningSendLogWorker = WorkManagerStatus.RUNNING.status
        lockStartTimeInMillis = System.currentTimeMillis()

        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val userSettings = BbSettingsDao.getInstance().getBbSettings()
        val sdkConfigData = SdkConfigDao.getInstance().getSdkConfig()
        val userDeviceId = userSettings.userId
        // Each of the three checks below releases the lock before it returns a failure, since no
        // later step would release it.
        if (userSettings.apiKey.isEmpty()) {
            runningSendLogWorker = WorkManagerStatus.STOP.status
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not found API Key."))
        }
        if (userStatus.apikey_authorized != Authorized.AUTHORIZED.status) {
            runningSendLogWorker = WorkManagerStatus.STOP.status
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not authrised."))
        }
        if (userDeviceId == 0L) {
            runningSendLogWorker = WorkManagerStatus.STOP.status
            return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "Not found userId."))
        }

        // One budget shared by all log types, spent in order: contents, beacons, locations. Each
        // table is read newest first, so the rows over budget, and so deleted, are the oldest ones.
        var remaining = if (sdkConfigData.maxNumberOfLogs > 0) sdkConfigData.maxNumberOfLogs else MAX_LOGS_DEFAULT
        val logDao = LogDao.getInstance()
        // Example: a budget of 100 with 30 content rows leaves 70. If 70 beacon rows come back,
        // the location query is given 0.
        val contentLogs = logDao.getContentsLogs(startTimeInSeconds, remaining)
        remaining -= contentLogs.size
        val beaconLogs = logDao.getBeaconLogs(startTimeInSeconds, remaining)
        remaining -= beaconLogs.size
        val locationLogs = logDao.getLocationLogs(startTimeInSeconds, remaining)

        val logCount = beaconLogs.size + contentLogs.size + locationLogs.size
        // 送るデータが存在せず、かつ、前回送信から一定時間以内、かつ、地域情報の変更がない場合終了
        if (logCount <= 0 && (System.currentTimeMillis() - userStatus.last_send_logs_time) <= Define.ATBMS_BEACONLOG_SEND_INTERVAL && !userStatus.changed_extra) {
            runningSendLogWorker = WorkManagerStatus.STOP.status
        } else {
            // 最終更新日時を更新
            UserStatusDao.getInstance().setUserStatus(lastSendLogTime = System.currentTimeMillis())

            // The last-send time has already been saved before this request is built, so a failed
            // post still restarts the send interval.
            val sendingJson = JSONObject().apply {
                put("key", userSettings.apiKey)
                put("device_time", System.currentTimeMillis())
                put("userdevice_id", userDeviceId)
                put("adid", LibraryUtil.getAdId(context))
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("os", "Android" + Build.VERSION.RELEASE)
                put("language", context.resources.configuration.locales[0].language)
                put("country", context.resources.configuration.locales[0].country)
                put("sdk", Define.ATBMS_VERSION)
                // Sent as 1 only for a positive agreement timestamp; 0 or a negative value gives
                // 0.
                put("terms_agreed", if (userSettings.agreementTimeStamp > 0) 1 else 0)
                put("location_enabled", PermissionUtil.getLocationPermission(applicationContext).permission)
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                // A device with no Bluetooth adapter reports 0, the same as an adapter that is
                // switched off.
                put(
                    "bluetooth_enabled",
                    if (defaultAdapter == null) 0 else if (defaultAdapter.isEnabled) 1 else 0
                )
                put(
                    "notification_enabled",
                    LibraryUtil.getNotificationAuthorizationStatus(
                        context,
                        BbNotificationManager.getInstance(context).channelId
                    )
                )
                put("beacons", LibraryUtil.createBeaconLogJsonArray(beaconLogs))
                put("contents", LibraryUtil.createContentsLogJsonArray(contentLogs))
                put("locations", LibraryUtil.createLocationLogJsonArray(locationLogs))
                // Always sent as an empty array.
                put("useragents", JSONArray())
                put("extra1", userSettings.extra1)
                put("extra2", userSettings.extra2)
            }
            val responseJson = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_SEND_BEACONLOG, sendingJson.toString())
            // A null response fails the run with no deletion, so all queried rows stay and are
            // read again next time.
            if (responseJson == null) {
                logSendErrorCount(userStatus.sendlog_error_count)
                return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to "response.body is null."))
            }
            // Any status other than "OK", including a missing one, counts as an error, and the
            // server's message becomes the failure reason.
            if (LibraryUtil.getJsonString(responseJson, "status") != "OK") {
                logSendErrorCount(userStatus.sendlog_error_count)
                return Result.failure(workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to LibraryUtil.getJsonString(responseJson, "message")))
            }
            deleteSentLogs(beaconLogs, contentLogs, locationLogs)
        }
        return Result.success()
    }

    /**
     * The count passed in is the one read at the start of this run. For example, 2 is stored as 3,
     * then the lock is released.
     */
    private fun logSendErrorCount(serviceLogFailCount: Int) {
        val errorCount = serviceLogFailCount + 1
        UserStatusDao.getInstance().setUserStatus(sendlogErrorCount = errorCount)
        runningSendLogWorker = WorkManagerStatus.STOP.status
    }

    /**
     * Deletes by _id only the rows that were put in the request. Rows newer than the cut-off, and
     * rows added since the query, stay.
     */
    private fun deleteSentLogs(
        beaconLogs: List<LocalBeaconLog>,
        contentLogs: List<LocalContentsLog>,
        locationLogs: List<LocalLocationLog>
    ) {
        // An exception from the delete is only logged. The rows then stay and can be sent again,
        // while the counters below are still reset.
        try {
            LogDao.getInstance().deleteLogs(beaconLogs.map { it.id }, contentLogs.map { it.id }, locationLogs.map { it.id })
        } catch (e: Exception) {
            Log.d("SQLiteManager", "executeTransaction exception: $e")
        }
        // Reached only after a response with status "OK"; the failure count and the changed
        // extra flag are reset, then the lock is released.
        UserStatusDao.getInstance().setUserStatus(sendlogErrorCount = 0, changedExtra = false)
        runningSendLogWorker = WorkManagerStatus.STOP.status
    }

    /**
     * Fallback budget, used when the configured maximum is zero or negative.
     */
    private companion object {
        const val MAX_LOGS_DEFAULT = 100
    }
}
