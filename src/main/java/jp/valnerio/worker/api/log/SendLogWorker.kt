package jp.valnerio.worker.api.log

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import api.ApiResponse
import api.WorkDataKeys
import config.Constants
import dao.AppConfigDao
import app.geo.dao.BeaconDao
import dao.SdkConfigDao
import dao.UserSettingsDao
import app.storage.BeaconDbProvider
import delegate.LongPreference
import enums.BeaconCategory
import enums.WorkStatus
import http.HttpClient
import app.geo.model.LocalBeaconLog
import app.geo.model.LocalContentsLog
import app.geo.model.LocalLocationLog
import app.geo.model.LocalUserAgentLog
import notification.PopupNotificationManager
import org.json.JSONArray
import org.json.JSONObject
import app.popup.model.PermissionChecker
import preference.StringPreference
import app.beacon.AppUtils

/**
 * Collects pending user-agent, content, beacon and location logs, posts them in one JSON request,
 * and deletes only the rows that were sent. A status flag in shared preferences acts as a
 * cross-run lock, so that two runs never build and send overlapping batches.
 */
internal class SendLogWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    // region keys
    private val statusPreference: StringPreference
    private val lockStartTimePreference: LongPreference
    // endregion

    private val startTimeInSeconds: Long

    /**
     * Cut-off for the log queries, in seconds to match the stored time columns. Rows written after
     * the worker was created wait for a later run.
     */
    init {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        statusPreference = StringPreference(pref, "key.bb.workmanager.sendlog.status", "")
        lockStartTimePreference = LongPreference(pref, "key.bb.workmanager.sendlog.lockStartTimeInMillis")
        // Set here so the DAOs used in doWork can reach the database.
        BeaconDbProvider.appContext = context
        startTimeInSeconds = System.currentTimeMillis() / 1000
    }

    private var runningSendLogWorker: String by statusPreference
    private var lockStartTimeInMillis: Long by lockStartTimePreference

    override fun doWork(): Result {
        // Another run holds the lock. This run returns success without sending, so WorkManager
        // records it as done.
        if (runningSendLogWorker == WorkStatus.RUNNING.status) {
            Log.i("SendLogWorker", "既に起動中のため中断")
            // A lock older than 180000 ms (3 min) is treated as stale and reset to STOP. This run
            // still exits, and the next run can proceed.
            if (System.currentTimeMillis() - lockStartTimeInMillis > 180000L) {
                Log.i("SendLogWorker", "長時間ロックされているため解除")
                runningSendLogWorker = WorkStatus.STOP.status
            }
            return Result.success()
        }
        // Every return path below has to write STOP again, or later runs skip until the 3-minute
        // timeout.
        runningSendLogWorker = WorkStatus.RUNNING.status
        lockStartTimeInMillis = System.currentTimeMillis()

        val appConfig = AppConfigDao.getInstance().getAppConfig()
        val userSettings = UserSettingsDao.getInstance().getUserSettings()
        val sdkConfigData = SdkConfigDao.getInstance().getSdkConfigData()
        // Result.failure is final for this work request, so WorkManager does not retry it.
        if (userSettings.apiKey.isEmpty()) {
            runningSendLogWorker = WorkStatus.STOP.status
            return Result.failure(workDataOf(WorkDataKeys.FAILURE_REASON.status to "Not found API Key."))
        }
        if (appConfig.serviceAuthorized != 1) {
            runningSendLogWorker = WorkStatus.STOP.status
            return Result.failure(workDataOf(WorkDataKeys.FAILURE_REASON.status to "Not authrised."))
        }
        if (userSettings.userDeviceId == 0L) {
            runningSendLogWorker = WorkStatus.STOP.status
            return Result.failure(workDataOf(WorkDataKeys.FAILURE_REASON.status to "Not found userId."))
        }

        // One budget shared by all log types, spent in order: user agent, contents, beacons,
        // locations. Example: limit 100, 1 user agent, 120 content rows leaves 99 content rows
        // sent and 21 deleted. Every beacon and location row up to the cut-off is then deleted
        // unsent.
        var remaining = sdkConfigData.maxLogs100

        val userAgentDao = BeaconDao.getInstance()
        val useragentLogs = arrayListOf<LocalUserAgentLog>().apply {
            if (remaining > 0 && userAgentDao.userAgent != "") {
                // The stored user agent is cleared as soon as it is taken, so a later run does not
                // pick it up again. deleteSentLogs therefore has nothing to remove for it.
                add(LocalUserAgentLog().apply { userAgent = userAgentDao.userAgent })
                userAgentDao.userAgent = ""
            }
        }
        remaining -= useragentLogs.size

        val contentLogs = ArrayList<LocalContentsLog>()
        val contentsDao = BeaconDao.getInstance()
        synchronized(contentsDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = contentsDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                // Newest first, so the rows over budget, and so deleted, are the oldest ones.
                val cursor = database!!.rawQuery(
                    "SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC",
                    arrayOf(startTimeInSeconds.toString())
                )
                var count = 0
                while (cursor.moveToNext()) {
                    val log = BeaconDao.toContentsLog(cursor)
                    if (count < remaining) {
                        contentLogs.add(log)
                    } else {
                        // logs beyond the limit are deleted
                        database.delete("ContentsLog", "_id = ?", arrayOf(log.logId.toString()))
                    }
                    count++
                }
                cursor.close()
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                // Runs whether or not the query succeeded; close follows while the lock is still
                // held.
                database?.endTransaction()
            }
            database?.close()
        }
        // Subtracts only the rows kept, so the next table gets what is left.
        remaining -= contentLogs.size

        val beaconLogs = ArrayList<LocalBeaconLog>()
        val beaconsDao = BeaconDao.getInstance()
        synchronized(beaconsDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = beaconsDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                val cursor = database!!.rawQuery(
                    "SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC",
                    arrayOf(startTimeInSeconds.toString())
                )
                var count = 0
                while (cursor.moveToNext()) {
                    val log = BeaconDao.toBeaconLog(cursor)
                    if (count < remaining) {
                        beaconLogs.add(log)
                    } else {
                        // logs beyond the limit are deleted
                        database.delete("BeaconLog", "_id = ?", arrayOf(log.id.toString()))
                    }
                    count++
                }
                cursor.close()
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }
        remaining -= beaconLogs.size

        val eventLocations = ArrayList<LocalLocationLog>()
        val locationsDao = BeaconDao.getInstance()
        synchronized(locationsDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = locationsDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                val cursor = database!!.rawQuery(
                    "SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC",
                    arrayOf(startTimeInSeconds.toString())
                )
                var count = 0
                while (cursor.moveToNext()) {
                    val log = BeaconDao.toLocationLog(cursor)
                    if (count < remaining) {
                        eventLocations.add(log)
                    } else {
                        // logs beyond the limit are deleted
                        database.delete("LocationLog", "_id = ?", arrayOf(log.logId.toString()))
                    }
                    count++
                }
                cursor.close()
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }

        // useragent logs
        val arrayUseragents = JSONArray()
        useragentLogs.forEach {
            val param = JSONObject()
            param.put("useragent", it.userAgent)
            arrayUseragents.put(param)
        }
        // contents logs
        val arrayContents = JSONArray()
        contentLogs.forEach {
            val param = JSONObject()
            // Contents and beacon entries always send an empty "debug"; only locations carry a
            // stored value.
            param.put("log_category", it.logCategory)
                .put("beacon_id", it.beaconId)
                .put("timezone", it.timezone)
                .put("debug", "")
                .put("date", it.date)
                .put("content_id", it.contentId)
                .put("group_id", it.groupId)
                .put("usergroup_id", it.usergroupId)
                .put("lat", it.lat)
                .put("lng", it.lng)
                .put("alt", it.alt)
                .put("acch", it.acch)
                .put("acca", it.acca)
                .put("lag", it.lag)
                .put("battery_level", it.batteryLevel.toFloat())
            arrayContents.put(param)
        }
        // beacon logs
        val arrayBeacons = JSONArray()
        beaconLogs.forEach {
            val param = JSONObject()
            param.put("event", it.event)
                .put("date", it.date)
                .put("lat", it.lat)
                .put("lng", it.lng)
                .put("timezone", it.timezone)
                .put("acch", it.acch)
                .put("acca", it.acca)
                .put("alt", it.alt)
                .put("lag", it.lag)
                .put("debug", "")
                .put("rssi", it.rssi)
                .put("group_ids", it.groupIds)
                .put("wildcard_beacon_id", it.wildcardBeaconId)
                .put("detected_distance", it.detectedDistance.toFloat())
                .put("address", it.address)
            // Target beacons are sent by beacon_id with their notified flag; every other category
            // is sent by uuid/major/minor instead.
            if (it.category == BeaconCategory.TARGET_BEACON.status) {
                param.put("beacon_id", it.beaconId)
                    .put("notified", it.notified)
            } else {
                param.put("uuid", it.uuid)
                    .put("major", it.major)
                    .put("minor", it.minor)
            }
            arrayBeacons.put(param)
        }
        // event locations
        val arrayLocations = JSONArray()
        eventLocations.forEach {
            val param = JSONObject()
            param.put("event", it.event)
                .put("lat", it.lat)
                .put("lng", it.lng)
                .put("alt", it.alt)
                .put("acch", it.acch.toFloat())
                .put("acca", it.acca.toFloat())
                .put("date", it.date)
                .put("local_time", it.localTime)
                .put("timezone", it.timezone)
                .put("debug", it.debug)
            arrayLocations.put(param)
        }
        // Total of the table rows; the user-agent entry is added separately to decide whether
        // anything is sent.
        val contentSize = beaconLogs.size + contentLogs.size + eventLocations.size
        val contentsLogSize = contentSize + useragentLogs.size
        // 送るデータが存在せず、かつ、前回送信から一定時間以内、かつ、強制有効化がtrueではない場合終了
        if (contentsLogSize <= 0 && (System.currentTimeMillis() - appConfig.lastUpdatedTimeInMillis) <= Constants.SEND_LOG_INTERVAL && !appConfig.forceUpdate) {
            runningSendLogWorker = WorkStatus.STOP.status
        } else {
            // 最終更新日時を更新
            AppConfigDao.getInstance().updateAppConfig(lastUpdatedTimeInMillis = System.currentTimeMillis())

            val sendingJson = JSONObject().apply {
                put("key", userSettings.apiKey)
                put("device_time", System.currentTimeMillis())
                put("userdevice_id", userSettings.userDeviceId)
                put("adid", AppUtils.getAdvertisingId(context))
                put("manufacturer", Build.MANUFACTURER)
                put("model", AppUtils.getDeviceModel())
                put("os", "Android" + Build.VERSION.RELEASE)
                put("language", context.getResources().getConfiguration().getLocales().get(0).getLanguage())
                put("country", context.getResources().getConfiguration().getLocales().get(0).getCountry())
                put("sdk", "1.7.48")
                // Normalised to 0/1 whatever positive value is stored.
                put("terms_agreed", if (userSettings.termsAgreed > 0) 1 else 0)
                put("location_enabled", PermissionChecker.getInstance(applicationContext).locationEnable)
                // getDefaultAdapter returns null on a device without Bluetooth, reported as 0.
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                put(
                    "bluetooth_enabled",
                    if (defaultAdapter == null) 0 else if (defaultAdapter.isEnabled) 1 else 0
                )
                put(
                    "notification_enabled",
                    AppUtils.getChannelStatus(
                        context,
                        PopupNotificationManager.getInstance(context).getChannelId()
                    )
                )
                put("beacons", arrayBeacons)
                put("contents", arrayContents)
                put("locations", arrayLocations)
                put("useragents", arrayUseragents)
                put("extra1", userSettings.extra1)
                put("extra2", userSettings.extra2)
            }
            val responseJson = HttpClient.post(Constants.SEND_LOG_URL, sendingJson.toString())
            // A missing body and a body that cannot be parsed are both treated as no response.
            val response: ApiResponse? = if (responseJson != null) {
                try {
                    ApiResponse(
                        AppUtils.getJsonString("status", responseJson),
                        AppUtils.getJsonString("message", responseJson)
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            // On failure nothing is deleted, so the kept rows are tried again by a later run.
            if (response == null) {
                logSendErrorCount(appConfig.serviceLogFailCount)
                return Result.failure(workDataOf(WorkDataKeys.FAILURE_REASON.status to "response.body is null."))
            }
            if (response.status != "OK") {
                logSendErrorCount(appConfig.serviceLogFailCount)
                return Result.failure(workDataOf(WorkDataKeys.FAILURE_REASON.status to response.message))
            }
            deleteSentLogs(beaconLogs, contentLogs, eventLocations)
        }
        return Result.success()
    }

    /**
     * Adds one to the count read at the start of this run, not to a value re-read from storage.
     */
    private fun logSendErrorCount(serviceLogFailCount: Int) {
        val errorCount = serviceLogFailCount + 1
        AppConfigDao.getInstance().updateAppConfig(serviceLogFailCount = errorCount)
        runningSendLogWorker = WorkStatus.STOP.status
    }

    /**
     * Deletes by _id only the rows that were put in the request. Rows newer than the cut-off, and
     * rows added since the query, stay. Each table is its own transaction, so one table failing
     * does not undo the others.
     */
    private fun deleteSentLogs(
        beaconLogs: ArrayList<LocalBeaconLog>,
        contentLogs: ArrayList<LocalContentsLog>,
        eventLocations: ArrayList<LocalLocationLog>
    ) {
        val beaconDao = BeaconDao.getInstance()
        synchronized(beaconDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = beaconDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                for (log in beaconLogs) {
                    database!!.delete("BeaconLog", "_id = ?", arrayOf(log.id.toString()))
                }
                database?.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }
        synchronized(beaconDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = beaconDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                for (log in contentLogs) {
                    database!!.delete("ContentsLog", "_id = ?", arrayOf(log.logId.toString()))
                }
                database?.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }
        synchronized(beaconDao.dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = beaconDao.dbProvider.helper.writableDatabase
                database?.beginTransaction()
                for (log in eventLocations) {
                    database!!.delete("LocationLog", "_id = ?", arrayOf(log.logId.toString()))
                }
                database?.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }
        // Reached only after a response with status "OK"; the failure count and unsent flag are
        // reset, then the lock is released.
        AppConfigDao.getInstance().updateAppConfig(serviceLogFailCount = 0, haveUnsent = false)
        runningSendLogWorker = WorkStatus.STOP.status
    }


}
