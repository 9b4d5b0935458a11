/*
 * Manages beacon monitoring and schedules its background work through WorkManager. The start and
 * stop methods drive three scanning components together, and two flags connect them to the rest of
 * the class: monitoringRequested keeps a start request pending until authorization and terms allow
 * it, and bleScanning records that scanning is running. runInfrequentTask is a throttled entry
 * point that either requests API key authorization or restarts active scanning and resends pending
 * work. The enqueue methods share one pattern: build a request tagged with Constants.WORK_TAG,
 * enqueue it, then post a follow-up task to the main looper. The periodic variants keep the
 * request id in a field so the next call can cancel the old request first.
 */
package app.beacon2

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import app.beacon.AppUtils
import app.beacon.SharedConfig
import app.beacon3.BeaconManager
import app.common.CommonUtils
import app.geo.dao.BeaconDao
import app.geo.input.BeaconDataKey
import app.geo.model.LocalContentsLog
import app.storage.BeaconDbProvider

import scanner.BeaconScanner

import com.welterel.shufoo.android.MyApplication

import geofence.GeofenceManager

import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

import jp.valnerio.worker.api.apikey.ApiKeyWorker
import jp.valnerio.worker.api.beacon.BeaconWorker
import jp.valnerio.worker.api.contentsendlimit.ContentSendLimitWorker
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker
import jp.valnerio.worker.api.log.SendLogWorker
import jp.valnerio.worker.api.userstatus.UserStatusWorker

import notification.PopupNotificationManager

import fcm.FcmDataKey

import config.Constants

import mapper.BeaconGroupMapper

import logging.Logger2

import json.JsonMapper

import types.BbErrorCode
import types.LogCategory

/**
 * ビーコン監視の開始・停止、及びビーコンに係るWorkの登録を行うクラスです。
 */
class BbManager(val context: Context) {
    companion object {

        /**
         * Shared slot for a manager instance, kept in the companion so it outlives any single
         * caller.
         */
        var instance: BbManager? = null
        val sharedConfig: SharedConfig = SharedConfig(11)
        fun logMessage(message: String) {
        }
    }
    var application: MyApplication? = null

    /**
     * Gates both runInfrequentTask and startMonitoring2; while false, neither starts scanning.
     */
    var apiKeyAuthorized = false
    /**
     * Set only by a successful startMonitoring2 and cleared by stopMonitoring2; runInfrequentTask
     * restarts the scanners only while it is true.
     */
    var bleScanning = false
    /**
     * A pending start request. It is set at the top of startMonitoring2 and cleared once scanning
     * really starts, so a start blocked by missing authorization or terms is retried later by
     * runInfrequentTask or sendNotificationToApp2.
     */
    var monitoringRequested = false
    var beaconScanner: BeaconScanner? = null
    var beaconMonitor: GeofenceManager? = null
    var bleMonitor: BeaconManager? = null

    /**
     * Copied from the SDK config each time the periodic user status work is rescheduled.
     */
    var userStatusIntervalSec = 0
    var userStatusTimestamp: Long = 0

    /**
     * Ids of the periodic requests from the last scheduling call, used to cancel that request
     * before a new one is enqueued.
     */
    var userStatusWorkId: UUID? = null
    var sendLogWorkId: UUID? = null
    var beaconWorkId: UUID? = null

    /**
     * Epoch milliseconds of the last non-skipped runInfrequentTask; zero means the first call
     * always runs.
     */
    var lastInfrequentTaskTime: Long = 0

    /**
     * Interval of the current periodic beacon request. enqueueScheduledMonitoringBeaconsIfNeeds2
     * compares it with the new value to avoid re-registering.
     */
    var beaconIntervalSec: Long =
        Constants.DEFAULT_BEACON_INTERVAL_SEC.toLong()
    /**
     * Last token passed to enqueueRegisterFcmToken2; runInfrequentTask resends it while scanning
     * if it is not empty.
     */
    var fcmToken = ""

    init {
        val sharedPreferences: SharedPreferences =
            BeaconGroupMapper.getPreferences(context)

        // Gives the database provider its context at construction, before any DAO call in this
        // class opens the database.
        BeaconDbProvider.appContext = context
        Log.d("LocalLogUtil", "LocalLogUtil.initialize")
        val external = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        // If external storage is unavailable, CommonUtils.defaultValue is left as it was.
        if (external != null) {
            CommonUtils.defaultValue = external.absolutePath
            Log.d("LocalLogUtil", "path: [" + CommonUtils.defaultValue + "]")
        } else {
            Log.d("LocalLogUtil", "external == null")
        }

        logMessage("BbManager.init model:" + AppUtils.deviceModel + " os:" + Build.VERSION.RELEASE)
    }

    /**
     * z1 is passed through unchanged to the posted ApiKeyEnqueueTask; runInfrequentTask passes the
     * BLE support result.
     */
    fun enqueueApiKeyWorker2(z1: Boolean) {
        val workManager: WorkManager = WorkManager.getInstance(context)
        val f: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(ApiKeyWorker::class.java).addTag(
                Constants.WORK_TAG
            )
        // The request waits for a connected network; every other constraint is explicitly turned
        // off.
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(
                NetworkType.CONNECTED
            )
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresStorageNotLow(false)
            .build()
        val build: OneTimeWorkRequest = f.setConstraints(constraints).build()
        // With KEEP, if work under this unique name is still pending or running, this new request
        // is dropped and the existing one stays.
        workManager
            .enqueueUniqueWork(
                "jp.valnerio.worker.api.apikey.ApiKeyWorker",
                ExistingWorkPolicy.KEEP,
                build
            )
        Handler(Looper.getMainLooper()).post(
            ApiKeyEnqueueTask(
                0,
                workManager,
                build,
                this,
                z1
            )
        )
    }

    /**
     * No constraints are set, so this request can run without a network connection; KEEP again
     * ignores a duplicate while one is pending.
     */
    fun enqueueContentSendLimit2() {
        val workManager = WorkManager.getInstance(
            context
        )
        val build = OneTimeWorkRequest.Builder(ContentSendLimitWorker::class.java)
            .addTag(
                Constants.WORK_TAG
            )
            .build()
        workManager
            .enqueueUniqueWork(
                "jp.valnerio.worker.api.ContentSendLimitWorker",
                ExistingWorkPolicy.KEEP,
                build
            )
        Handler(Looper.getMainLooper()).post(
            EnqueueTask(
                workManager,
                build,
                this,
                1
            )
        )
    }

    fun enqueueRegisterFcmToken2(p: String) {
        // Stored before enqueuing so runInfrequentTask can resend the same token later.
        fcmToken = p
        val workManager: WorkManager = WorkManager.getInstance(context)
        // The worker starts no sooner than 5 seconds after enqueuing, and only once a network is
        // connected.
        val initialDelay = 5L
        val f: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(DeviceTokenWorker::class.java).setInitialDelay(
                initialDelay,
                TimeUnit.SECONDS
            ).addTag(Constants.WORK_TAG)
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(
                NetworkType.CONNECTED
            )
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresStorageNotLow(false)
            .build()
        val f2: OneTimeWorkRequest.Builder = f.setConstraints(constraints)
        // The token goes to the worker as input data under the FcmDataKey.TOKEN key.
        val pairs = arrayOf(
            Pair(FcmDataKey.TOKEN.key, p)
        )
        val a3 = Data.Builder()
        for (pair in pairs) {
            a3.put(pair.first, pair.second)
        }
        val inputData: Data = a3.build()

        val build: OneTimeWorkRequest = f2.setInputData(inputData).build()
        workManager
            .enqueueUniqueWork(
                "jp.valnerio.worker.api.apikey.DeviceTokenWorker",
                ExistingWorkPolicy.KEEP,
                build
            )
        Handler(Looper.getMainLooper()).post(
            EnqueueTask(
                workManager,
                build,
                this,
                0
            )
        )
    }

    /**
     * i becomes the FORCE_UPDATE input value; the detected beacon id is always sent as 0.
     */
    fun enqueueMonitoringBeacon2(i: Int) {
        val workManager: WorkManager = WorkManager.getInstance(context)
        val f: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(BeaconWorker::class.java).addTag(
                Constants.WORK_TAG
            )
        val pairs = arrayOf(
            Pair(
                BeaconDataKey.DETECTED_BEACON_ID.key,
                0
            ),
            Pair(
                BeaconDataKey.FORCE_UPDATE.key,
                i
            )
        )
        val a3 = Data.Builder()
        for (pair in pairs) {
            a3.put(pair.first, pair.second)
        }
        val inputData: Data = a3.build()
        val f2: OneTimeWorkRequest.Builder = f.setInputData(inputData)
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(
                NetworkType.CONNECTED
            )
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresStorageNotLow(false)
            .build()
        val build: OneTimeWorkRequest = f2.setConstraints(constraints).build()
        // KEEP means a second call while a BeaconWorker run is still queued leaves the first
        // request and its FORCE_UPDATE value in place.
        workManager
            .enqueueUniqueWork(
                "jp.valnerio.worker.api.beacon.BeaconWorker",
                ExistingWorkPolicy.KEEP,
                build
            )
        Handler(Looper.getMainLooper()).post(
            EnqueueTask(
                workManager,
                build,
                this,
                2
            )
        )
    }

    fun enqueueScheduledMonitoringBeaconsIfNeeds2() {
        val workManager: WorkManager = WorkManager.getInstance(context)
        // The configured interval is in minutes and is converted to seconds, for example 30
        // minutes becomes 1800 seconds.
        var i: Long =
            (BeaconDao.resultMapper.getDao().getSdkConfig().updateBeaconsInterval * 60).toLong()
        // A zero config value falls back to the preferences int, used as seconds without
        // conversion. If that is also 0, the default interval applies.
        if (i == 0L) {
            i = context.getSharedPreferences(
                Constants.FILE_NAME,
                Context.MODE_PRIVATE
            )
                .getInt(Constants.KEY, 0).toLong()
        }
        val i2: Long = if (i == 0L) {
            Constants.DEFAULT_BEACON_INTERVAL_SEC.toLong()
        } else {
            i
        }
        // 実行間隔が変わらない場合は登録し直さない
        val n: UUID? = beaconWorkId
        // Only skips when a request id is held and the interval is unchanged; the first call, with
        // no id, always schedules.
        if (n != null) {
            if (beaconIntervalSec == i2) {
                return
            }
        }
        beaconIntervalSec = i2
        val p: UUID? = beaconWorkId
        // The periodic request is enqueued with plain enqueue, not as unique work, so cancelling
        // by the saved id is what stops two periodic beacon requests from running side by side.
        if (p != null) {
            workManager.cancelWorkById(p)
        }

        val f: PeriodicWorkRequest.Builder =
            PeriodicWorkRequest.Builder(BeaconWorker::class.java, beaconIntervalSec, TimeUnit.SECONDS).addTag(
                Constants.WORK_TAG
            )
        val pairs = arrayOf(
            Pair(
                BeaconDataKey.DETECTED_BEACON_ID.key,
                0
            ), Pair(
                BeaconDataKey.FORCE_UPDATE.key,
                1
            )
        )
        val a3 = Data.Builder()
        for (pair in pairs) {
            a3.put(pair.first, pair.second)
        }
        val inputData: Data = a3.build()
        val f2: PeriodicWorkRequest.Builder = f.setInputData(inputData)
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(
                NetworkType.CONNECTED
            )
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresStorageNotLow(false)
            .build()
        val build: PeriodicWorkRequest = f2.setConstraints(constraints).build()
        workManager.enqueue(build)
        Handler(Looper.getMainLooper()).post(
            ScheduledEnqueueTask(
                workManager,
                build,
                this,
                1
            )
        )
        // Saved after enqueuing; the next call uses it for the unchanged-interval check and for
        // cancelling.
        beaconWorkId = build.id as UUID
    }

    fun enqueueScheduledSendLogs2() {
        val workManager = WorkManager.getInstance(
            context
        )
        // Unlike the beacon schedule, there is no unchanged-interval check here, so every call
        // cancels and replaces the periodic log request.
        val p = sendLogWorkId
        if (p != null) {
            workManager.cancelWorkById(p)
        }

        // Minutes are converted to milliseconds, for example 5 becomes 5 * 60 * 1000 = 300000 ms;
        // 0 falls back to the default.
        val i = (BeaconDao.resultMapper.getDao().getSdkConfig().sendLogsInterval * 60 * 1000).toLong()
        val sendLogIntervalMillis: Long =
            if (i == 0L) {
                Constants.DEFAULT_SEND_LOG_INTERVAL_MILLIS.toLong()
            } else {
                i
            }

        // This periodic request has no constraints, so it is not held back waiting for a network.
        val f = PeriodicWorkRequest.Builder(
            SendLogWorker::class.java, sendLogIntervalMillis, TimeUnit.MILLISECONDS
        ).addTag(Constants.WORK_TAG)
        val build = f.build()
        workManager.enqueue(
            build
        )
        Handler(Looper.getMainLooper()).post(
            SendLogEnqueueTask(
                workManager,
                build,
                0
            )
        )
        sendLogWorkId = build.id
    }

    fun enqueueScheduledUserStatus2() {
        val workManager: WorkManager = WorkManager.getInstance(context)
        val p: UUID? = userStatusWorkId
        if (p != null) {
            workManager.cancelWorkById(p)
        }
        val config = BeaconDao.resultMapper.getDao().getSdkConfig()
        // statusInterval is used directly as seconds; WorkManager raises values below its periodic
        // minimum, 0 included.
        userStatusIntervalSec = config.statusInterval
        val i: Int = userStatusIntervalSec
        userStatusTimestamp = config.sendLogsInterval.toLong()
        val f: PeriodicWorkRequest.Builder =
            PeriodicWorkRequest.Builder(UserStatusWorker::class.java, i.toLong(), TimeUnit.SECONDS).addTag(
                Constants.WORK_TAG
            )
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(
                NetworkType.CONNECTED
            )
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresStorageNotLow(false)
            .build()
        val build: PeriodicWorkRequest = f.setConstraints(constraints).build()
        // REPLACE cancels any existing work under this unique name, so both the id cancel above
        // and the unique name remove the old request.
        workManager
            .enqueueUniquePeriodicWork(
                "jp.valnerio.worker.api.apikey.UserStatusWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                build
            )

        Handler(Looper.getMainLooper()).post(
            ScheduledEnqueueTask(
                workManager,
                build,
                this,
                0
            )
        )
        userStatusWorkId = build.id as UUID
    }

    fun enqueueSendLogs2() {
        val workManager: WorkManager = WorkManager.getInstance(context)
        val build: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(SendLogWorker::class.java).addTag(
                Constants.WORK_TAG
            ).build()

        // APPEND_OR_REPLACE chains this run after any unfinished SendLogWorker under the same
        // name, so log sends run one after another. If the earlier work failed or was cancelled,
        // this request replaces it instead of inheriting that state.
        workManager
            .enqueueUniqueWork(
                "jp.valnerio.worker.api.log.SendLogWorker",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                build
            )
        Handler(Looper.getMainLooper()).post(
            SendLogsEnqueueTask(
                workManager,
                build,
                0
            )
        )
    }

    /**
     * z forces the task to run regardless of the interval. Otherwise, if the last run was at T,
     * any call before T + INFREQUENT_TASK_INTERVAL_MILLIS does nothing.
     */
    fun runInfrequentTask(z: Boolean) {
        val context = context
        val currentTimeMillis = System.currentTimeMillis()
        // 強制実行でなければ、前回の実行から一定時間経過するまで何もしない
        if (z || currentTimeMillis - lastInfrequentTaskTime >= Constants.INFREQUENT_TASK_INTERVAL_MILLIS) {
            // The timestamp is updated before any check, so a run that only enqueues the API key
            // worker still starts a new interval.
            lastInfrequentTaskTime = currentTimeMillis
            // Until authorization is done, nothing else runs; the rest waits for a later call
            // after apiKeyAuthorized becomes true.
            if (!apiKeyAuthorized) {
                enqueueApiKeyWorker2(isBleSupported())
                return
            }
            if(BeaconDao.queryBuilder.getDao().getAppConfig().beaconListRequired){
                enqueueSendLogs2()
            }
            // While scanning, each component is stopped and started again, and the token is resent
            // when one is known. Both paths return, so a pending monitoringRequested is only acted
            // on when scanning is off.
            if (bleScanning) {
                BeaconManager.boundedCounter.get(context).stop()
                BeaconManager.boundedCounter.get(context).start()
                beaconMonitor?.stopScan3()
                beaconMonitor?.startScan3()
                beaconScanner?.start()
                if (fcmToken.isNotEmpty()) {
                    enqueueRegisterFcmToken2(fcmToken)
                    return
                }
                return
            }
            if (monitoringRequested) {
                startMonitoring2()
            }
        }
    }

    fun isBleSupported(): Boolean {
        // Returns whether the device reports the Bluetooth LE system feature; startMonitoring2
        // refuses to start without it.
        if (!context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
            )
        ) {
            return false
        } else {
            return true
        }
    }

    /**
     * l, l2, l3 and l4 are matched against contents_id, beacon_id, group_id and usergroup_id of
     * the ContentsLog table. The row also records the category, detection time in epoch seconds,
     * the stored location fields, seconds since the config start time, and battery level.
     */
    fun registerContentLog2(
        l: Long,
        logCategory: LogCategory,
        l2: Long,
        l3: Long,
        l4: Long
    ) {
        val p_ = BeaconDao.queryBuilder.getDao().getAppConfig()
        // Seconds elapsed since the app config start time, for example 90000 ms elapsed gives 90.
        val l5 = (System.currentTimeMillis() - p_.startTimeMillis) / 1000
        val beaconDao = BeaconDao.converter.getDao()
        val l6 = System.currentTimeMillis() / 1000
        val d1 = p_.latitude
        val d2 = p_.longitude
        val d3 = p_.altitude
        val f1 = p_.accuracyHorizontal
        val f2 = p_.accuracyVertical
        val a2 = context
        val batteryLevel = AppUtils.getBatteryLevel(a2)
        // 直近1分以内に同じ条件のログがあるかを確認する
        val calendar = Calendar.getInstance()
        calendar.add(12, -1)
        // The cutoff is in epoch seconds, the same unit as detected_time; if now is 1000000 s,
        // rows detected at 999940 s or later count as recent.
        val l7 = calendar.timeInMillis / 1000
        val countLocalContentsLogByFilter2 = beaconDao.run {
            // Reads and writes to the log table are done under the helper's syncLock, so the count
            // and the insert below each hold the lock, but not as one step.
            synchronized(dbHelper.syncLock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = BeaconDbProvider.getDatabase(dbHelper).readableDatabase
                    database = db
                    val query = db.query(
                        "ContentsLog",
                        null,
                        "contents_id = ? AND beacon_id = ? AND group_id = ? AND usergroup_id = ? AND log_category = ? AND detected_time >= ?",
                        arrayOf(l.toString(), l2.toString(), l3.toString(), l4.toString(), logCategory.code.toString(), l7.toString()),
                        null, null, null
                    )
                    val count = query.count
                    query.close()
                    count
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "execute exception: $e")
                    // A failed count returns 0, so the insert below still happens.
                    0
                } finally {
                    database?.close()
                }
            }
        }
        // Only inserts when no matching log exists in the last minute; a duplicate within that
        // window is dropped silently.
        if (countLocalContentsLogByFilter2 <= 0) {
            beaconDao.run {
                synchronized(dbHelper.syncLock) {
                    var database: SQLiteDatabase? = null
                    try {
                        val db = BeaconDbProvider.getDatabase(dbHelper).writableDatabase
                        database = db
                        db.beginTransaction()
                        val category = logCategory.code
                        val id = TimeZone.getDefault().id
                        // insertOrThrow raises on failure; the exception is logged and swallowed.
                        // setTransactionSuccessful is then skipped, so endTransaction rolls the
                        // insert back.
                        db.insertOrThrow(
                            "ContentsLog",
                            null,
                            JsonMapper.toContentValues(LocalContentsLog(0L, category, l, l2, l3, l4, l6, id, d1, d2, d3, f1, f2, l5, batteryLevel))
                        )
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Log.d("SQLiteManager", "executeTransaction exception: $e")
                    } finally {
                        database?.endTransaction()
                    }
                    // Closed after endTransaction in finally, so the transaction is always ended
                    // before the database is closed.
                    database?.close()
                }
            }
        }
        // For push logs, the current time in epoch seconds is stored as an int under a key
        // formatted from the content id; this happens even when the log row itself was skipped as
        // a duplicate.
        if (logCategory == LogCategory.PUSH) {
            val editor = PopupNotificationManager.cache.getChannelId2(a2).preferences.edit();
            val s = String
                .format(PopupNotificationManager.popupKeyFormat, l)
            editor.putInt(s, (System.currentTimeMillis() / 1000).toInt())
            editor.apply()
        }
        // Logs are sent right away unless realtime sending is disabled, and this is also done when
        // no new row was inserted.
        if (!BeaconDao.resultMapper.getDao().getSdkConfig().disableRealtimeSendlogs) {
            enqueueSendLogs2()
        }
    }

    /**
     * Apart from logging, this only retries a pending start request, and only for the terms-agreed
     * and API-key-authorized codes, since those are the conditions startMonitoring2 waits on.
     */
    fun sendNotificationToApp2(resultStatusCode: BbErrorCode, message: String) {
        if (application != null) {
            Log.d("MyApplication", "notification: ${resultStatusCode} ${message}")
        }
        if (monitoringRequested) {
            if (BbErrorCode.BB_TERMS_AGREED == resultStatusCode || BbErrorCode.BB_APIKEY_AUTHORIZED == resultStatusCode) {
                startMonitoring2()
            }
        }
    }

    fun setExtraInfo2(extra1: String, extra2: String) {
        val c1 = BeaconDao.stateLock
        val a_ = c1.getConfigHolder().getSettings()
        // Only when at least one value differs are the settings and user status updated and a log
        // send enqueued, so repeated calls with the same values do no work.
        if (a_.extra1 != extra1 || a_.extra2 != extra2) {
            BeaconDao.updateBbSettings(c1.getConfigHolder(), null, null, extra1, extra2, 39)
            BeaconDao.updateUserStatus(BeaconDao.queryBuilder.getDao(),null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true, null, 3670015)
            enqueueSendLogs2()
        }
    }

    fun startMonitoring2() {
        Logger2.info("BbManager", "startMonitoring() start")
        // Set before the checks, so each early return below leaves the request pending for
        // runInfrequentTask or sendNotificationToApp2 to retry.
        monitoringRequested = true
        if (!apiKeyAuthorized) {
            Logger2.info("BbManager", "startMonitoring() Not Authrized.")
            Logger2.info("BbManager", "startMonitoring() end")
            return
        }
        if (!isBleSupported()) {
            Logger2.info("BbManager", "startMonitoring() Not Support OS.")
            Logger2.info("BbManager", "startMonitoring() end")
            return
        }
        val l_ = BeaconDao.resultMapper.getDao().getSdkConfig()
        val holder = BeaconDao.stateLock.getConfigHolder()

        // Blocks when no agreement timestamp has been recorded, unless the SDK config says
        // agreement is not required.
        if (holder.getSettings().agreementTimeStamp == 0L && !l_.isAgreementNotRequired) {
            Logger2.info("BbManager", "startMonitoring() Not agree to the terms.")
            Logger2.info("BbManager", "startMonitoring() end")
            return
        }
        // All three scanning components must be set; if one is missing, nothing starts and the
        // request stays pending.
        if (beaconScanner == null || beaconMonitor == null || bleMonitor == null) {
            Log.w(
                "BbManager",
                "startMonitoring() Not Initialized BbManager. Please execute BbManager.initialize()."
            )
            Logger2.info("BbManager", "startMonitoring() end")
            return
        }
        bleScanning = true

        beaconScanner?.start()
        beaconMonitor?.startScan3()
        bleMonitor?.startScan2()
        // Cleared only after every component has been started, so a successful start is not
        // repeated by later retries.
        monitoringRequested = false

        Logger2.info("BbManager", "startMonitoring() end")
    }

    fun stopMonitoring2() {
        // Clearing both flags stops runInfrequentTask from restarting the scanners and stops any
        // pending start from being retried.
        monitoringRequested = false
        bleScanning = false
        beaconScanner?.stop()
        beaconMonitor?.stopScan3()
        bleMonitor?.stopScan2();
    }
}
