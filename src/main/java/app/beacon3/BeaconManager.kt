/*
 * Turns Bluetooth LE advertisement data into beacon ENTER and EXIT handling. Raw scan results are
 * parsed into uuid, major, minor and power, then matched against TargetBeaconInfo rows in SQLite.
 * The CachedBeacon table records which beacons are currently present: a new row means ENTER, an
 * expired row means EXIT. Content for a beacon is not delivered right away. It is queued as a
 * payload, a ContentSendLimitWorker run is enqueued, and when that run finishes
 * handleWaitingBeaconContentInfos drops over-limit contents, hands the rest to the application
 * callback and empties the queue. Scanning uses a PendingIntent-driven LE scan on O and later, and
 * a started service before O.
 */
package app.beacon3

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.beacon.AppUtils
import app.beacon2.BbManager
import app.beacon2.WorkEnqueueCallbackRunnable
import app.conditional.ConditionalKey
import app.config.Constants
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import app.geo.model.BeaconContent
import app.geo.model.LocalBeaconGroup
import jp.valnerio.entities.local.LocalCachedBeacon
import app.geo.model.LocalTargetBeaconInfo
import app.logging.Logger2
import app.popup.model.ContentInfo
import app.popup.model.PermissionChecker
import app.storage.toContentValues
import app.types.BbErrorCode
import app.types.BeaconCategory
import app.types.BeaconEvent
import app.types.LocationPermission
import app.wildcard.BeaconAttributeKey
import jp.valnerio.receiver.BleScanBroadcastReceiver
import jp.valnerio.service.BleScanService
import jp.valnerio.worker.api.conditionalcontent.ConditionalContentWorker
import jp.valnerio.worker.api.contentsendlimit.ContentSendLimitWorker
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker
import notification.PopupNotificationManager
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps throttle timestamps, scan state and the pending-payload queue per instance, so a fresh
 * instance starts with empty throttles and an empty queue.
 */
internal class BeaconManager(private val context: Context) {

    /**
     * Source of the application callback, the scan enable flag, OS support, error reporting and
     * log-send enqueuing used throughout this class.
     */
    private val beaconSettings = BbManager.sharedConfig.getInstance(context)
    /**
     * Builds the ContentInfo lists for a target beacon and event, for ENTER and EXIT alike.
     */
    private val contentRepository = PopupNotificationManager.cache.getInstance(context)
    /**
     * The throttle timestamps start at 0, so the first call of each IfNeeds method always runs:
     * now minus 0 exceeds any interval.
     */
    private var lastDeleteCacheMillis = 0L
    private var lastDeleteWildcardMillis = 0L
    private var lastCheckConditionalMillis = 0L
    /**
     * Holds the scan mode last read from SDK config in startScan.
     */
    var scanMode = 0
    /**
     * On O and later this is set only after the LE scanner accepted the start call; before O it is
     * set before the service is started.
     */
    var isScanning = false

    companion object {
        var instance: BeaconManager? = null

        /**
         * Builds one entry per comma-separated key. latitude, longitude and altitude come from the
         * beacon's own fields, and every other key is read from attributesJson, or set to "" when
         * absent. For example, "latitude,floor" with attributesJson {"floor":"3"} gives {latitude:
         * the latitude as text, floor: "3"}. Keys are not trimmed, so "latitude, floor" looks up "
         * floor". The JSON is parsed before the loop, so malformed attributesJson makes the catch
         * return an empty map.
         */
        fun createBeaconAttributesHashMap(beaconConfig: LocalTargetBeaconInfo, attributeParams: String): HashMap<String, String> {
            val attributes: HashMap<String, String> = HashMap()
            val attributeKeys = attributeParams.split(',')
            val log: String = "getBeaconAttributes attributeParams:$attributeParams attributesJson:" + beaconConfig.attributesJson
            try {
                val json: JSONObject?
                if (!beaconConfig.attributesJson.isNullOrEmpty()) {
                    json = JSONObject(beaconConfig.attributesJson!!)
                } else {
                    json = null
                }
                for (key in attributeKeys) {
                    val value = if (key == "latitude") {
                        attributes[key] = beaconConfig.latitude.toString()
                        "  put latitude:${attributes[key]}"
                    } else if (key == "longitude") {
                        attributes[key] = beaconConfig.longitude.toString()
                        "  put longitude:${attributes[key]}"
                    } else if (key == "altitude") {
                        attributes["altitude"] = beaconConfig.altitude.toString()
                        "  put altitude:${attributes[key]}"
                    } else {
                        // getString turns a non-string JSON value such as a number into its text
                        // form.
                        attributes[key] = if (json != null && json.has(key)) json.getString(key) else ""
                        "  put $key:${attributes[key]}"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return attributes
        }

        /**
         * The filter matches manufacturer data under company id 76, the same id onBeaconsFound
         * reads. Its mask is zero after the first two bytes, so the uuid, major, minor and power
         * bytes do not affect matching.
         */
        fun createScanFilters(): List<ScanFilter> {
            val manufacturerData = byteArrayOf(2, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            return listOf(
                ScanFilter.Builder().setManufacturerData(76, manufacturerData, byteArrayOf(1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).build()
            )
        }

        /**
         * A null scanMode leaves the builder's default mode. On O and later, the 1000 ms report
         * delay batches results, so the receiver gets lists roughly once a second rather than
         * single results.
         */
        fun createScanSettings(scanMode: Int?): ScanSettings {
            val builder = ScanSettings.Builder()
            scanMode?.let { builder.setScanMode(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setReportDelay(1000L)
            }
            return builder.build()
        }
    }
    /**
     * Guards waitingBeaconContentInfos. Producers add under it in
     * enqueueContentSendLimitAndPushNotify, and handleWaitingBeaconContentInfos iterates and
     * clears under it.
     */
    private val waitingLock = Any()
    private val waitingBeaconContentInfos = ArrayList<BeaconEventPayload>()
    /**
     * Resolved once at construction, then replaced in startScan and stopScan, because Bluetooth
     * can be switched on or off between calls.
     */
    private var bluetoothAdapter: BluetoothAdapter? = getBluetoothAdapter()

    /**
     * The config interval is in seconds. For example, 300 becomes 300000 ms, so repeated calls
     * within five minutes of the last request do nothing. The timestamp is stored before
     * enqueuing, so the next request waits a full interval whatever the enqueue does.
     */
    fun checkConditionalContentIfNeeds() {
        val beaconParam = BeaconDao.resultMapper.getInstance().getSdkConfig()
        val requestInterval = beaconParam.conditionalContentRequestInterval * 1000

        if (System.currentTimeMillis() - lastCheckConditionalMillis >= requestInterval) {
            lastCheckConditionalMillis = System.currentTimeMillis()
            enqueueCheckConditionalContent()
        }
    }

    /**
     * At most once every 30 s, turns cached beacons that have not been seen for
     * EXIT_TIMEOUT_MILLIS into EXIT events. It first collects the expired rows, then takes one
     * location snapshot, then for each row queues content and writes a target or non-target EXIT
     * log, and finally deletes the row.
     */
    fun deleteBeaconCacheIfNeeds() {
        val diff = Constants.EXIT_TIMEOUT_MILLIS
        if (System.currentTimeMillis() - lastDeleteCacheMillis >= 1000 * 30) {
            lastDeleteCacheMillis = System.currentTimeMillis()

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
            val deleteCachedBeacons: ArrayList<LocalCachedBeacon> = ArrayList()
            val cachedList: List<LocalCachedBeacon> = GeoDao.cachedBeacons.getInstance().getAllCachedBeacons()
            for (cached: LocalCachedBeacon in cachedList) {
                // A row with no lastDetected is measured from the epoch, so its elapsed time is
                // huge and it always counts as expired.
                val elapsed = System.currentTimeMillis() - (cached.lastDetected ?: 0L)
                if (elapsed > diff) {
                    val lastDetected = cached.lastDetected ?: 0L
                    val lastDetectedStr = simpleDateFormat.format(Date(lastDetected))
                    val message = "EXIT id:" + cached.beaconId + "(uuid: " + cached.uuid + ") " + (elapsed / 1000) + "秒経過 (最終検出：" + lastDetectedStr + ")"
                    deleteCachedBeacons.add(cached)
                }
            }

            // EXIT logs and payloads always carry 0 here, where the ENTER path passes the rssi.
            val serviceDiff = 0
            val locParam = BeaconDao.stateLock.getInstance().getAgreement()
            val beaconParam = BeaconDao.resultMapper.getInstance().getSdkConfig()
            // These stay zero when disableLocationOnExitLog is set, so EXIT logs then carry no
            // location.
            var latitude: Double = 0.0
            var longitude: Double = 0.0
            var altitude: Double = 0.0
            var accuracy: Float = 0f
            var bearing: Float = 0f
            var locationTimeElapsed: Long = 0L
            val locParam2 = BeaconDao.queryBuilder.getInstance().getUserState()
            if (!beaconParam.disableLocationOnExitLog) {
                latitude = locParam2.latitude
                longitude = locParam2.longitude
                altitude = locParam2.altitude
                accuracy = locParam2.accuracy
                bearing = locParam2.bearing
                // Whole seconds since the stored location fix. For example, a fix taken 90500 ms
                // ago gives 90.
                locationTimeElapsed = (System.currentTimeMillis() - locParam2.locationTimeStamp) / 1000L
            }

            // Each expired row is logged and deleted by its own _id, so unknown beacons that all
            // share beacon id 0 each get their EXIT.
            for (cachedBeacon: LocalCachedBeacon in deleteCachedBeacons) {
                val beaconId = cachedBeacon.beaconId
                val targetBeacon = GeoDao.targetBeacons.getInstance().findTargetBeacon(beaconId)
                if (cachedBeacon != null) {
                    val logtargetbeaconId = targetBeacon?.targetId
                    val logMessage = "ログ記録(EXIT) id:$logtargetbeaconId"
                    // Only a known target with at least one group produces a target EXIT log and
                    // content. Every other row, including one with no matching target, is logged
                    // as a non-target EXIT from its cached uuid, major, minor and address.
                    if (targetBeacon != null && targetBeacon.groups.size > 0) {
                        // The agreement snapshot was read once before the loop, so every row in
                        // this batch sees the same agreement state.
                        val isContentReady = targetBeacon.groups.size > 0 && (locParam.agreementTimeStamp > 0 || beaconParam.isAgreementNotRequired)
                        if (isContentReady) {
                            val contentInfos = contentRepository.createContentInfos(targetBeacon, BeaconEvent.EXIT)
                            val groups: List<LocalBeaconGroup> = targetBeacon.groups
                            val userGroups = (groups.flatMap { it.userGroups })

                            // EXIT payloads carry no attributes. handleWaitingBeaconContentInfos
                            // passes only the beacon id and the filtered contents to onBeaconExit.
                            enqueueContentSendLimitAndPushNotify(
                                0, targetBeacon.targetId, contentInfos, ArrayList<BeaconContent>(userGroups), groups,
                                emptyMap(), BeaconEvent.EXIT
                            )
                        }

                        // The delivered flag is true only when content was queued and an
                        // application callback is registered at logging time.
                        BeaconDao.converter.getInstance().insertTargetBeaconLog(
                            BeaconCategory.TARGET_BEACON, BeaconEvent.EXIT, System.currentTimeMillis() / 1000, beaconId,
                            cachedBeacon.address ?: "", isContentReady && beaconSettings.application != null, latitude, longitude, altitude,
                            accuracy, bearing, locationTimeElapsed, serviceDiff, AppUtils.joinBeaconIds(targetBeacon), 0, 0f
                        )
                    } else {
                        BeaconDao.converter.getInstance().insertNotTargetBeaconLog(
                            BeaconCategory.NOT_TARGET_BEACON, BeaconEvent.EXIT, System.currentTimeMillis() / 1000, cachedBeacon.uuid ?: "",
                            cachedBeacon.major ?: 0, cachedBeacon.minor ?: 0, cachedBeacon.address ?: "", latitude, longitude, altitude,
                            accuracy, bearing, locationTimeElapsed, serviceDiff, 0f
                        )
                    }

                    // キャッシュ済ビーコンを削除
                    val sqliteManager = GeoDao.cachedBeacons.getInstance().sqliteManager
                    // The delete runs under the same sqliteManager lock that the reads and updates
                    // in this class use. If writableDatabase throws, database stays null, so
                    // endTransaction and close are skipped.
                    synchronized(sqliteManager.lock) {
                        var database: SQLiteDatabase? = null
                        try {
                            val db = sqliteManager.helper.writableDatabase
                            database = db
                            db?.beginTransaction()
                            db.delete("CachedBeacon", "_id = ?", arrayOf(cachedBeacon.id.toString()))
                            db.setTransactionSuccessful()
                        } catch (e: Exception) {
                            Log.d("SQLiteManager", "executeTransaction exception: $e")
                        } finally {
                            database?.endTransaction()
                        }
                        database?.close()
                    }
                }
            }
        }
    }

    /**
     * At most once every 30 s, deletes TargetBeaconInfo rows flagged wildcard_detected. First all
     * flagged rows are read under the lock. Then each is judged outside it. A row is deleted only
     * if it has a lastDetected older than WILDCARD_TIMEOUT_MILLIS and has no CachedBeacon row for
     * its targetId.
     */
    fun deleteWildcardDetectedBeaconInfoIfNeeds() {
        // ワイルドカードで検出された不要なビーコンの削除
        if (System.currentTimeMillis() - lastDeleteWildcardMillis >= 1000 * 30) {
            lastDeleteWildcardMillis = System.currentTimeMillis()
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
            val dwbp1 = GeoDao.targetBeacons.getInstance()
            val deleteTargets = ArrayList<LocalTargetBeaconInfo>()
            val sqliteManager = dwbp1.sqliteManager
            // The read finishes and the database closes before any delete, so the later per-row
            // delete takes the lock again on its own.
            synchronized(sqliteManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = sqliteManager.helper.readableDatabase
                    database = db
                    val cursor = db.rawQuery(
                        "SELECT * from TargetBeaconInfo WHERE wildcard_detected = ?",
                        arrayOf("1")
                    )
                    while (cursor.moveToNext()) {
                        val beaconConfig: LocalTargetBeaconInfo = GeoDao.readTargetBeacon(db, cursor)
                        deleteTargets.add(beaconConfig)
                    }
                    cursor.close()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "execute exception: $e")
                }
                database?.close()
            }

            for (targetBeacon in deleteTargets) {
                // A flagged row that was never detected is only described here and is never
                // deleted by this method.
                if (targetBeacon.lastDetected == null) {
                    val logtargetbeaconId = targetBeacon.targetId
                    val logWildcardId = targetBeacon.wildCardId
                    val logUuid = targetBeacon.uuid
                    val logMajor = targetBeacon.major
                    val logMinor = targetBeacon.minor
                    val logMessage = "beacon_id: $logtargetbeaconId  lastDetected=null  wildCardId:$logWildcardId $logUuid $logMajor/$logMinor"
                } else {
                    val logtargetbeaconId = targetBeacon.targetId
                    val logCurrentTime = simpleDateFormat.format(targetBeacon.lastDetected!!)
                    val logWildcardId = targetBeacon.wildCardId
                    val logUuid = targetBeacon.uuid
                    val logMajor = targetBeacon.major
                    val logMinor = targetBeacon.minor
                    val logMessage = "beacon_id: $logtargetbeaconId  最終検出：$logCurrentTime wildCardId:$logWildcardId $logUuid $logMajor/$logMinor"
                    // The age is compared in milliseconds. For example, a row last seen 10 minutes
                    // ago is deleted only if the timeout is under 600000 ms.
                    if (System.currentTimeMillis() - targetBeacon.lastDetected!!.time > Constants.WILDCARD_TIMEOUT_MILLIS) {
                        // 有効なコンテンツのビーコンからの検出をチェック
                        val cachedBeacon = GeoDao.cachedBeacons.getInstance().findCachedBeacon(targetBeacon.targetId)
                        // A cached row means the beacon still counts as present, and it will only
                        // be removed after its EXIT in deleteBeaconCacheIfNeeds, so the target row
                        // is kept until then.
                        if (cachedBeacon == null) {
                            val constantVal = (System.currentTimeMillis() - targetBeacon.lastDetected!!.time) / 1000
                            val logLastDetected = targetBeacon.lastDetected!!
                            val deleteMessage = "ワイルドカード検出ビーコン削除 id:$logtargetbeaconId $constantVal" + "秒経過 (最終検出：" + simpleDateFormat.format(logLastDetected) + ")"
                            // ワイルドカード検出ビーコンを削除
                            val dwbp2 = GeoDao.targetBeacons.getInstance()
                            val targetId = targetBeacon.targetId
                            val deleteManager = dwbp2.sqliteManager
                            synchronized(deleteManager.lock) {
                                var database: SQLiteDatabase? = null
                                try {
                                    val db = deleteManager.helper.writableDatabase
                                    database = db
                                    db?.beginTransaction()
                                    // The row is deleted by _id, which is matched against the
                                    // targetId read from it.
                                    db.delete("TargetBeaconInfo", "_id = ?", arrayOf(targetId.toString()))
                                    db.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                                } finally {
                                    database?.endTransaction()
                                }
                                database?.close()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the current stored latitude, longitude and the location age in seconds to
     * ConditionalContentWorker. With KEEP, a request made while an earlier one with this unique
     * name is still unfinished is ignored. The request is then handed to
     * WorkEnqueueCallbackRunnable on the main looper.
     */
    fun enqueueCheckConditionalContent() {
        val locParam = BeaconDao.queryBuilder.getInstance().getUserState()
        val workManager = WorkManager.getInstance(context)
        val request = OneTimeWorkRequestBuilder<ConditionalContentWorker>()
            .addTag(Constants.WORKER_TAG)
            .setInputData(
                workDataOf(
                    ConditionalKey.LATITUDE.getKey() to locParam.latitude,
                    ConditionalKey.LONGITUDE.getKey() to locParam.longitude,
                    ConditionalKey.TIMELAG.getKey() to (System.currentTimeMillis() - locParam.locationTimeStamp) / 1000L,
                )
            )
            .build()
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.apikey.ConditionalContentWorker", ExistingWorkPolicy.KEEP, request)
        Handler(Looper.getMainLooper()).post(WorkEnqueueCallbackRunnable(workManager, request, 1))
    }

    /**
     * The payload is added to the queue before the worker is enqueued, so it is already waiting
     * when any run that is in progress finishes. ENTER callers pass the rssi as serviceDiff, and
     * EXIT passes 0.
     */
    fun enqueueContentSendLimitAndPushNotify(
        serviceDiff: Int,
        beaconId: Long,
        contents: ArrayList<ContentInfo>,
        userGroups: ArrayList<BeaconContent>,
        groups: List<LocalBeaconGroup>,
        attributes: Map<String, String>,
        event: BeaconEvent
    ) {
        synchronized(waitingLock) {
            waitingBeaconContentInfos.add(
                BeaconEventPayload(
                    serviceDiff,
                    beaconId,
                    contents,
                    userGroups,
                    groups,
                    attributes,
                    event
                )
            )
        }
        val workManager = WorkManager.getInstance(context)
        val request = OneTimeWorkRequestBuilder<ContentSendLimitWorker>()
            .addTag(Constants.WORKER_TAG)
            .build()
        // With KEEP, a request made while a send-limit run is still unfinished is ignored. The
        // payload added above is then handled by the observer of that earlier request.
        workManager.enqueueUniqueWork("jp.valnerio.worker.api.ContentSendLimitWorker",
            ExistingWorkPolicy.KEEP,
            request
        )
        // LiveData.observeForever must be called on the main thread, so registration is posted to
        // the main looper. The observer removes itself once the run has finished. Each finished
        // run drains every payload queued so far, not just the one added by this call.
        Handler(Looper.getMainLooper()).post {
            val liveData = workManager.getWorkInfoByIdLiveData(request.id)
            liveData.observeForever(object : Observer<WorkInfo?> {
                override fun onChanged(workInfo: WorkInfo?) {
                    // isFinished covers succeeded, failed and cancelled runs, so the queue is
                    // drained even when the worker fails.
                    if (workInfo != null && workInfo.state.isFinished) {
                        liveData.removeObserver(this)
                        handleWaitingBeaconContentInfos()
                    }
                }
            })
        }
    }


    /**
     * Uses an explicit broadcast to BleScanBroadcastReceiver with a fixed action and request code
     * 0. Each call therefore yields a matching PendingIntent, which lets stopScan build a new one
     * to stop the scan started with an earlier one. S and later require a mutability flag, and the
     * mutable form lets the system add the scan-result extras.
     */
    fun getScanPendingIntent(): PendingIntent {
        val intent = Intent(context, BleScanBroadcastReceiver::class.java)

        intent.action = "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES"

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }


    /**
     * Drains the whole queue while holding waitingLock, including the application callbacks. Calls
     * to enqueueContentSendLimitAndPushNotify from other threads block until it finishes. For each
     * payload, contents over their send limit are dropped, groups and user groups are converted
     * and narrowed to the remaining contents, and the payload goes to onBeaconEnter or
     * onBeaconExit. Payloads are cleared even when no application is registered.
     */
    fun handleWaitingBeaconContentInfos() {
        val locParam = BeaconDao.queryBuilder.getInstance()
        val locParam2 = locParam.getUserState()

        var logMessage = "waitingBeaconContentInfos == "
        synchronized(waitingLock) {
            logMessage += "waitingBeaconContentInfos.size: ${waitingBeaconContentInfos.size}"
            for (beaconContentInfo in waitingBeaconContentInfos) {
                logMessage += "beaconId: ${beaconContentInfo.timestamp}"
                val contents = arrayListOf<ContentInfo>()
                beaconContentInfo.contents.forEach {
                    logMessage += "contentId: ${it.infoId}"
                    // Each content is checked on its own. For example, if a payload holds A and B
                    // and only B is over its limit, only A is delivered, and the groups are
                    // filtered to A.
                    if (!GeoDao.targetBeacons.getInstance().isSendLimitExceeded(it.infoId)) {
                        logMessage += "上限超えてないのでPush処理実行 contentId: ${it.infoId}"
                        contents.add(it)
                    } else {
                        logMessage += "上限超えてるのでPushしない contentId: ${it.infoId}"
                    }
                }

                val groups = beaconContentInfo.groups.map { AppUtils.toGroupModel(it) }
                var userGroups = beaconContentInfo.usergroups.map { AppUtils.toUserGroupModel(it) }

                // 配信対象コンテンツ以外のUserGroupsを削除
                userGroups = AppUtils.filterUserGroups(userGroups, contents)

                // 配信対象コンテンツ以外を削除
                AppUtils.filterGroupMembers(groups, userGroups, contents)

                // With beaconIdMode 1, the callback receives 0 instead of the real beacon id.
                val beaconId = if (locParam2.beaconIdMode == 1) 0L else beaconContentInfo.timestamp
                // コンテンツ・グループ情報が存在するビーコンのPush通知処理
                when (beaconContentInfo.event) {
                    BeaconEvent.ENTER -> {
                        beaconSettings.application?.onBeaconEnter(
                            beaconId,
                            groups,
                            userGroups,
                            contents,
                            beaconContentInfo.attributes
                        )
                    }
                    BeaconEvent.EXIT -> {
                        beaconSettings.application?.let {
                            Log.d("MyApplication", "exit beaconId: $beaconId")
                            it.onBeaconExit(
                                beaconId,
                                contents
                            )
                        }
                    }
                }
            }
            waitingBeaconContentInfos.clear()
        }
        // Logs are sent once after the drain unless the SDK config defers sending.
        val version = BeaconDao.resultMapper.getInstance().getSdkConfig()
        if (!version.deferLogSending) {
            beaconSettings.enqueueSendLogs()
        }
    }

    /**
     * Only NoSuchMethodError is turned into null. Any other failure here reaches the caller.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? {
        return try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothManager.adapter
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Handles one manufacturer-data record. The method returns early without consent or on a
     * non-matching format, then parses the fields and finds the best TargetBeaconInfo. From there
     * it takes one of three paths: an unknown beacon (cache it, then log directly or ask
     * WildcardBeaconWorker), a target with groups (ENTER with content and log, or refresh while
     * cached), or a target without groups (non-target ENTER log, or refresh). The CachedBeacon row
     * decides whether a sighting is a new ENTER.
     */
    fun onBeaconFound(device: BluetoothDevice, rssi: Int, scanData: ByteArray) {
        val locParam = BeaconDao.stateLock.getInstance().getAgreement()
        val beaconParam = BeaconDao.resultMapper.getInstance().getSdkConfig()
        val locParam2 = BeaconDao.queryBuilder.getInstance().getUserState()
        // Without an agreement timestamp, and with agreement required, a sighting is dropped
        // before any parsing or caching.
        if (locParam.agreementTimeStamp <= 0 && beaconParam.isAgreementNotRequired.not()) {
            return
        }

        // iBeacon形式のデータのみ処理する
        if ((scanData.size != 23) || (scanData[0].toInt() != 2) || (scanData[1].toInt() != 21)) {
            return
        }

        // An empty device address is replaced by DEFAULT_ADDRESS, which switches the lookup below
        // to uuid, major and minor only.
        val address = if (device.address.isNotEmpty()) device.address else Constants.DEFAULT_ADDRESS
        // Bytes 2 to 17 become hex in 8-4-4-4-12 groups. The and 255 turns a signed byte into 0 to
        // 255, so byte -1 becomes 255 before formatting.
        val uuidRaw =
            AppUtils.toHexByte(scanData[2].toInt() and 255) + AppUtils.toHexByte(scanData[3].toInt() and 255) + AppUtils.toHexByte(scanData[4].toInt() and 255) + AppUtils.toHexByte(scanData[5].toInt() and 255) + "-" + AppUtils.toHexByte(scanData[6].toInt() and 255) + AppUtils.toHexByte(scanData[7].toInt() and 255) + "-" + AppUtils.toHexByte(
                scanData[8].toInt() and 255
            ) + AppUtils.toHexByte(scanData[9].toInt() and 255) + "-" + AppUtils.toHexByte(scanData[10].toInt() and 255) + AppUtils.toHexByte(
                scanData[11].toInt() and 255
            ) + "-" + AppUtils.toHexByte(scanData[12].toInt() and 255) + AppUtils.toHexByte(scanData[13].toInt() and 255) + AppUtils.toHexByte(
                scanData[14].toInt() and 255
            ) + AppUtils.toHexByte(scanData[15].toInt() and 255) + AppUtils.toHexByte(scanData[16].toInt() and 255) + AppUtils.toHexByte(
                scanData[17].toInt() and 255
            )
        // Big-endian 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300. Minor is built the
        // same way from bytes 20 and 21.
        val majorRaw = (scanData[18].toInt() and 255 shl 8) or (scanData[19].toInt() and 255)
        val minorRaw = (scanData[20].toInt() and 255 shl 8) or (scanData[21].toInt() and 255)
        // Power stays a signed byte and is passed as such to the distance and proximity checks.
        val power = scanData[22]
        var logMessage = "beacon->$uuidRaw $majorRaw $minorRaw RSSI:$rssi power:$power name: address:$address"

        val timestamp = System.currentTimeMillis()
        val detectedDistance = AppUtils.estimateDistance(rssi, power.toInt()).toFloat()

        // The location age in seconds is stored with cache rows and logs.
        val locationTimelag = (timestamp - locParam2.locationTimeStamp) / 1000L
        val dao = GeoDao.targetBeacons.getInstance()
        val latitude: Double = locParam2.latitude
        val longitude: Double = locParam2.longitude

        // 検出したビーコンに該当するTargetBeaconInfoを検索
        var targetBeacon: LocalTargetBeaconInfo? = null
        val findManager = dao.sqliteManager
        // Lookup order for a known address: non-download-group rows by uuid and address, ignoring
        // major and minor; then rows by uuid, major and minor whose stored address is ""; then
        // download-group rows by uuid, major and minor. Without an address, any row is matched by
        // uuid, major and minor. Row _id 0 is always excluded.
        synchronized(findManager.lock) {
            var database: SQLiteDatabase? = null
            try {
                val db = findManager.helper.readableDatabase
                database = db
                val list = ArrayList<LocalTargetBeaconInfo>()
                if (address != Constants.DEFAULT_ADDRESS) {
                    val cursor = db.rawQuery(
                        "SELECT * from TargetBeaconInfo WHERE downloadgroup_beacon = 0 AND _id != 0 AND uuid = ? AND address = ?",
                        arrayOf(uuidRaw, address)
                    )
                    while (cursor.moveToNext()) {
                        list.add(GeoDao.readTargetBeacon(db, cursor))
                    }
                    cursor.close()
                    if (list.size == 0) {
                        val cursorNoAddress = db.rawQuery(
                            "SELECT * from TargetBeaconInfo WHERE downloadgroup_beacon = 0 AND _id != 0 AND uuid = ? AND major = ? AND minor = ? AND address = ?",
                            arrayOf(uuidRaw, majorRaw.toString(), minorRaw.toString(), "")
                        )
                        while (cursorNoAddress.moveToNext()) {
                            list.add(GeoDao.readTargetBeacon(db, cursorNoAddress))
                        }
                        cursorNoAddress.close()
                    }
                    if (list.size == 0) {
                        // ダウンロードグループのビーコンはグループをまとめて1件にする
                        val downloadGroupBeacons = ArrayList<LocalTargetBeaconInfo>()
                        val cursorDownloadGroup = db.rawQuery(
                            "SELECT * from TargetBeaconInfo WHERE downloadgroup_beacon = 1 AND _id != 0 AND uuid = ? AND major = ? AND minor = ?",
                            arrayOf(uuidRaw, majorRaw.toString(), minorRaw.toString())
                        )
                        while (cursorDownloadGroup.moveToNext()) {
                            downloadGroupBeacons.add(GeoDao.readTargetBeacon(db, cursorDownloadGroup))
                        }
                        cursorDownloadGroup.close()
                        // All matching download-group rows collapse into the first one, whose
                        // groups are replaced by the groups collected from all of them.
                        if (downloadGroupBeacons.size > 0) {
                            val first = downloadGroupBeacons[0]
                            first.groups = GeoDao.collectGroups(downloadGroupBeacons)
                            list.add(first)
                        }
                    }
                } else {
                    val cursor = db.rawQuery(
                        "SELECT * from TargetBeaconInfo WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ?",
                        arrayOf(uuidRaw, majorRaw.toString(), minorRaw.toString())
                    )
                    while (cursor.moveToNext()) {
                        list.add(GeoDao.readTargetBeacon(db, cursor))
                    }
                    cursor.close()
                }
                // Several matches are narrowed to one by GeoDao.selectNearest using the current
                // stored latitude and longitude.
                targetBeacon = if (list.size > 0) {
                    if (list.size > 1) GeoDao.selectNearest(list, latitude, longitude) else list[0]
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.d("SQLiteManager", "execute exception: $e")
            }
            database?.close()
        }

        // For a beacon with no target row, a wildcard row is looked for first by uuid and major,
        // then by uuid alone. Only the first row of each query is used.
        if (targetBeacon == null) {
            // wildcard_idが一致するビーコン情報があるか確認
            var wildcardDetectedBeaconConfig: LocalTargetBeaconInfo? = null

            val dwbp3 = GeoDao.targetBeacons.getInstance()
            val wildcardManager = dwbp3.sqliteManager
            synchronized(wildcardManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = wildcardManager.helper.readableDatabase
                    database = db
                    var cursor = db.rawQuery("SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ? AND major = ?", arrayOf(uuidRaw, majorRaw.toString()))
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        wildcardDetectedBeaconConfig = GeoDao.readTargetBeacon(db, cursor)
                    }
                    cursor.close()
                    if (wildcardDetectedBeaconConfig == null) {
                        cursor = db.rawQuery("SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ?", arrayOf(uuidRaw))
                        logMessage = "cursor.count: " + cursor.count
                        if (cursor.count > 0) {
                            cursor.moveToFirst()
                            wildcardDetectedBeaconConfig = GeoDao.readTargetBeacon(db, cursor)
                        }
                        cursor.close()
                    }
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "execute exception: $e")
                }
                database?.close()
            }

            val dbmanager2 = GeoDao.cachedBeacons.getInstance()
            val cachedBeacon = dbmanager2.findCachedBeaconByKey(majorRaw, minorRaw, uuidRaw, address)

            // Only the first sighting per cache lifetime reaches the logging or worker step. Later
            // sightings just refresh the cache row until deleteBeaconCacheIfNeeds expires it.
            if (cachedBeacon == null) {
                // Unknown beacons are cached under beacon id 0, so their EXIT later goes through
                // the same lookup with id 0.
                dbmanager2.insertCachedBeacon(
                    0,
                    uuidRaw,
                    majorRaw,
                    minorRaw,
                    address,
                    rssi,
                    locParam2.latitude,
                    locParam2.longitude,
                    locParam2.altitude,
                    locParam2.accuracy,
                    locParam2.bearing,
                    locationTimelag,
                    detectedDistance
                )
                // The else branch runs both when a wildcard row was found and when none was found
                // but the config does not allow logging without an inquiry. In the latter case
                // wildcardId is 0.
                if (wildcardDetectedBeaconConfig == null && beaconParam.recordEnterLogWithoutInquiry) {
                    // ワイルドカード未検知でEnterログ記録
                    logMessage = "問い合わせずにEnterログ記録 $uuidRaw $majorRaw/$minorRaw $address"
                    BeaconDao.converter.getInstance().insertNotTargetBeaconLog(
                        BeaconCategory.NOT_TARGET_BEACON,
                        BeaconEvent.ENTER,
                        System.currentTimeMillis() / 1000,
                        uuidRaw,
                        majorRaw,
                        minorRaw,
                        address,
                        locParam2.latitude,
                        locParam2.longitude,
                        locParam2.altitude,
                        locParam2.accuracy,
                        locParam2.bearing,
                        locationTimelag,
                        rssi,
                        detectedDistance
                    )
                } else {
                    // The row just inserted is read back so the worker gets the stored values,
                    // including verticalAccuracy and timelag.
                    val cachedBeacon = dbmanager2.findCachedBeaconByKey(majorRaw, minorRaw, uuidRaw, address)
                    val wildcardId = wildcardDetectedBeaconConfig?.targetId ?: 0L
                    if (cachedBeacon != null) {
                        val workManager = WorkManager.getInstance(context)
                        val request = OneTimeWorkRequestBuilder<WildcardBeaconWorker>()
                            .addTag(Constants.WORKER_TAG)
                            .setInputData(
                                workDataOf(
                                    BeaconAttributeKey.UUID.getKey() to cachedBeacon.uuid,
                                    BeaconAttributeKey.MAJOR.getKey() to cachedBeacon.major,
                                    BeaconAttributeKey.MINOR.getKey() to cachedBeacon.minor,
                                    BeaconAttributeKey.RSSI.getKey() to cachedBeacon.rssi,
                                    BeaconAttributeKey.LATITUDE.getKey() to cachedBeacon.latitude,
                                    BeaconAttributeKey.LONGITUDE.getKey() to cachedBeacon.longitude,
                                    BeaconAttributeKey.ALTITUDE.getKey() to cachedBeacon.altitude,
                                    BeaconAttributeKey.ADDRESS.getKey() to cachedBeacon.address,
                                    BeaconAttributeKey.ACCURACY_HORIZONTAL.getKey() to cachedBeacon.accuracy,
                                    BeaconAttributeKey.ACCURACY_ALTITUDE.getKey() to cachedBeacon.verticalAccuracy.toDouble(),
                                    BeaconAttributeKey.TIMELAG.getKey() to cachedBeacon.timelag,
                                    BeaconAttributeKey.DETECTED_DISTANCE.getKey() to cachedBeacon.detectedDistance,
                                )
                            )
                            .build()
                        // APPEND queues each request after unfinished ones with the same name, so
                        // every first sighting gets its own worker run, unlike the KEEP requests
                        // above.
                        workManager.enqueueUniqueWork(
                            "jp.valnerio.worker.api.apikey.WildcardBeaconWorker",
                            ExistingWorkPolicy.APPEND,
                            request
                        )
                        Handler(Looper.getMainLooper()).post {
                            val liveData = workManager.getWorkInfoByIdLiveData(request.id)
                            liveData.observeForever(object : Observer<WorkInfo?> {
                                override fun onChanged(workInfo: WorkInfo?) {
                                    // Any finished state continues, including failure, and the
                                    // target row is then looked up again by wildcardId.
                                    if (workInfo == null || !workInfo.state.isFinished) return
                                    liveData.removeObserver(this)
                                    val beacon = GeoDao.targetBeacons.getInstance().findTargetBeacon(wildcardId)
                                        ?: return
                                    // Proximity uses the rssi and power from the sighting, not
                                    // values from the time the worker finished.
                                    if (beacon.groups.size <= 0 || !AppUtils.matchesProximity(beacon.proximity, rssi, power)) {
                                        return
                                    }
                                    val attributes = createBeaconAttributesHashMap(
                                        beacon,
                                        BeaconDao.queryBuilder.getInstance().getUserState().attributeParams
                                    )
                                    val contents = contentRepository.createContentInfos(beacon, BeaconEvent.ENTER)
                                    val userGroups = arrayListOf<BeaconContent>()
                                    beacon.groups.forEach { group -> userGroups.addAll(group.userGroups) }

                                    enqueueContentSendLimitAndPushNotify(
                                        rssi,
                                        beacon.targetId,
                                        contents,
                                        userGroups,
                                        beacon.groups,
                                        attributes,
                                        BeaconEvent.ENTER
                                    )
                                }
                            })
                        }
                    }
                }
            } else {
                dbmanager2.updateCachedBeacon(majorRaw, minorRaw, uuidRaw, address)
            }
        } else {
            if (targetBeacon.groups.size > 0) {
                // コンテンツ・グループ情報が存在するビーコンにEnter
                // Proximityに収まっているか確認
                if (!AppUtils.matchesProximity(targetBeacon.proximity, rssi, power)) return
                val dbmanager2 = GeoDao.cachedBeacons
                val targetbeacon2 = dbmanager2.getInstance().findCachedBeacon(targetBeacon.targetId)
                // A cached row means ENTER was already handled. Only the detection times are
                // refreshed, and the method returns without new content or logs.
                if (targetbeacon2 != null) {
                    // 連続検出時は最終検出時刻を更新
                    GeoDao.targetBeacons.getInstance().updateLastDetected(targetBeacon.targetId)
                    val dbmanager3 = dbmanager2.getInstance()
                    val cacheBeacon = dbmanager3.findCachedBeacon(targetBeacon.targetId)

                    val updateManager = dbmanager3.sqliteManager
                    synchronized(updateManager.lock) {
                        var database: SQLiteDatabase? = null
                        try {
                            val db = updateManager.helper.writableDatabase
                            database = db
                            db?.beginTransaction()
                            if (cacheBeacon != null) {
                                cacheBeacon.lastDetected = System.currentTimeMillis()
                                // The full cached row is written back by _id with only
                                // lastDetected changed, which keeps it from expiring in
                                // deleteBeaconCacheIfNeeds.
                                val count = db.update("CachedBeacon", cacheBeacon.toContentValues(), "_id = ?", arrayOf(cacheBeacon.id.toString()))
                                logMessage = "Update count:$count"
                            }
                            db?.setTransactionSuccessful()
                        } catch (e: Exception) {
                            Log.d("SQLiteManager", "executeTransaction exception: $e")
                        } finally {
                            database?.endTransaction()
                        }
                        database?.close()
                    }
                    return
                }

                // ユーザー状態異常のため無視
                if (locParam2.userStatus != 0) {
                    return
                }

                // キャッシュが存在しないのでEnter時間を記録する
                GeoDao.targetBeacons.getInstance().updateLastDetected(targetBeacon.targetId)
                val dbmanager3 = dbmanager2.getInstance()
                dbmanager3.insertCachedBeacon(
                    targetBeacon.targetId,
                    uuidRaw, majorRaw, minorRaw, address,
                    rssi, locParam2.latitude, locParam2.longitude, locParam2.altitude,
                    locParam2.accuracy, locParam2.bearing, locationTimelag, detectedDistance
                )
                // Enter時間を記録したらコンテンツ配信、ログ保存を実行
                val isContentReady = targetBeacon.groups.size > 0 && (locParam.agreementTimeStamp > 0 || beaconParam.isAgreementNotRequired)
                if (isContentReady) {
                    val attributes = createBeaconAttributesHashMap(targetBeacon, locParam2.attributeParams)
                    val contents = contentRepository.createContentInfos(targetBeacon, BeaconEvent.ENTER)
                    val userGroups = arrayListOf<BeaconContent>()
                    targetBeacon.groups.forEach { group -> userGroups.addAll(group.userGroups) }

                    enqueueContentSendLimitAndPushNotify(
                        rssi,
                        targetBeacon.targetId,
                        contents,
                        userGroups,
                        targetBeacon.groups,
                        attributes,
                        BeaconEvent.ENTER
                    )
                }

                // The rssi goes into the argument that EXIT logs fill with serviceDiff 0.
                BeaconDao.converter.getInstance().insertTargetBeaconLog(
                    BeaconCategory.TARGET_BEACON,
                    BeaconEvent.ENTER,
                    timestamp / 1000,
                    targetBeacon.targetId,
                    address,
                    isContentReady && beaconSettings.application != null,
                    locParam2.latitude,
                    locParam2.longitude,
                    locParam2.altitude,
                    locParam2.accuracy,
                    locParam2.bearing,
                    locationTimelag,
                    rssi,
                    AppUtils.joinBeaconIds(targetBeacon),
                    0,
                    detectedDistance
                )

                // Enqueued directly on each ENTER, bypassing the interval in
                // checkConditionalContentIfNeeds. Only the KEEP policy limits overlapping runs.
                enqueueCheckConditionalContent()
            } else {
                // A target without groups gets no proximity check and no content. Its first
                // sighting is cached and logged as a non-target ENTER, and later sightings only
                // refresh the cache.
                val dbmanager2 = GeoDao.cachedBeacons.getInstance()
                val cachedBeacon = dbmanager2.findCachedBeacon(targetBeacon.targetId)
                if (cachedBeacon == null) {
                    GeoDao.targetBeacons.getInstance().updateLastDetected(targetBeacon.targetId)
                    dbmanager2.insertCachedBeacon(
                        targetBeacon.targetId,
                        uuidRaw, majorRaw, minorRaw, address, rssi,
                        locParam2.latitude, locParam2.longitude, locParam2.altitude,
                        locParam2.accuracy, locParam2.bearing, locationTimelag, detectedDistance
                    )

                    // コンテンツのないビーコンのEnterを記録
                    BeaconDao.converter.getInstance().insertNotTargetBeaconLog(
                        BeaconCategory.NOT_TARGET_BEACON,
                        BeaconEvent.ENTER,
                        timestamp / 1000,
                        uuidRaw,
                        majorRaw,
                        minorRaw,
                        address,
                        locParam2.latitude,
                        locParam2.longitude,
                        locParam2.altitude,
                        locParam2.accuracy,
                        locParam2.bearing,
                        locationTimelag,
                        rssi,
                        detectedDistance
                    )
                } else {
                    GeoDao.targetBeacons.getInstance().updateLastDetected(targetBeacon.targetId)
                    dbmanager2.updateCachedBeacon(
                        majorRaw,
                        minorRaw,
                        uuidRaw,
                        address
                    )
                }
            }
        }
    }

    /**
     * Only the data under company id 76 is passed on, and records without it are skipped. A
     * NullPointerException from one record is caught, so the rest of the batch is still processed.
     * Logs are sent once per batch unless deferred.
     */
    fun onBeaconsFound(scanRecords: List<ScanResult>) {
        scanRecords.forEach {
            try {
                val scanData: ByteArray? = it.scanRecord?.getManufacturerSpecificData(76)
                if (scanData != null) {
                    onBeaconFound(it.device, it.rssi, scanData)
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        val dbVersion = BeaconDao.resultMapper.getInstance().getSdkConfig()

        if (!dbVersion.deferLogSending) {
            beaconSettings.enqueueSendLogs()
        }
    }

    /**
     * Checks run in order: location permission, scan enabled and not already scanning, adapter on,
     * OS supported. Then O and later start a PendingIntent scan, and older versions start
     * BleScanService. Each early return leaves isScanning unchanged.
     */
    fun startScan() {
        var logMessage: String = ""
        logMessage = "startScan() start"
        Logger2.log("BbBeaconManager", logMessage)

        val permissionCheck = PermissionChecker.checkLocationPermission(context)
        if (permissionCheck == LocationPermission.NOT) {
            logMessage = "パーミッションエラー (ACCESS_FINE_LOCATION)"
            Logger2.log("BbBeaconManager", logMessage)
            // A missing permission is reported through notifyError and not retried here.
            beaconSettings.notifyError(BbErrorCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")

            logMessage = "startScan() end"
            Logger2.log("BbBeaconManager", logMessage)
            return
        }

        // A scan that is already running makes this a no-op, so calling startScan twice does not
        // register a second scan.
        if (beaconSettings.isEnableScan == false || isScanning) {
            logMessage = "startScan() skip. (isEnableScan: ${beaconSettings.isEnableScan} isRunning: $isScanning)"
            Logger2.log("BbBeaconManager", logMessage)

            logMessage = "startScan() end"
            Logger2.log("BbBeaconManager", logMessage)
            return
        }

        bluetoothAdapter = getBluetoothAdapter()
        if (bluetoothAdapter == null || bluetoothAdapter!!.isEnabled.not() || bluetoothAdapter!!.state != BluetoothAdapter.STATE_ON) {
            logMessage = "startScan() skip. (bluetoothAdapter not enabled) bluetoothAdapter:$bluetoothAdapter"
            Logger2.log("BbBeaconManager", logMessage)
            return
        }

        if (beaconSettings.isSupportedOs().not()) {
            return
        }

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            if (bluetoothAdapter!!.bluetoothLeScanner == null) {
                logMessage = "startScan() skip. (bluetoothLeScanner is null) bluetoothAdapter:$bluetoothAdapter"
                Logger2.log("BbBeaconManager", logMessage)
                return
            }

            // The mode is stored in the field before use, so scanMode reflects the last attempted
            // start even if the start call throws.
            scanMode = BeaconDao.resultMapper.getInstance().getSdkConfig().scanMode
            try {
                // A PendingIntent scan delivers results to the broadcast receiver without a live
                // callback object. If the call throws, isScanning stays false and the user-status
                // timestamp is not updated.
                bluetoothAdapter!!.bluetoothLeScanner.startScan(createScanFilters(), createScanSettings(scanMode), getScanPendingIntent())
                isScanning = true
                val param = BeaconDao.queryBuilder.getInstance()
                param.updateUserStatus(
                    lastUpdateTimeStamp = System.currentTimeMillis()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            isScanning = true
            // Inside this branch the SDK is below O, so this evaluates to false.
            val enableForeground = (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
            Intent(context, BleScanService::class.java)
                .apply {
                    putExtra("key.bb.isForeground", enableForeground)
                    // All notification extras are passed as null.
                    putExtra("key.bb.notification.res.id", null as Serializable?)
                    putExtra("key.bb.notification.res.color", null as Serializable?)
                    putExtra("key.bb.notification.title", null as String?)
                    putExtra("key.bb.notification.message", null as String?)
                    putExtra("key.bb.notification.group.key", null as String?)
                }
                .also {
                    context.startService(it)
                }
        }
    }

    /**
     * Calls startScan only. While isScanning is true startScan returns early, so stopScan must run
     * first for a new scan to start.
     */
    fun restartScan() {
        startScan()
    }

    /**
     * An unsupported OS returns without touching isScanning. On O and later, a missing adapter or
     * scanner, or Bluetooth being off, marks scanning stopped without a stop call. Otherwise the
     * scan is stopped through a PendingIntent matching the one used to start it. If that call
     * throws, isScanning stays true.
     */
    fun stopScan() {
        if (beaconSettings.isSupportedOs().not()) {
            return
        }

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            if (bluetoothAdapter == null || bluetoothAdapter!!.bluetoothLeScanner == null) {
                isScanning = false
                return
            }

            bluetoothAdapter = getBluetoothAdapter()
            if (bluetoothAdapter == null || bluetoothAdapter!!.isEnabled.not() || bluetoothAdapter!!.state != BluetoothAdapter.STATE_ON) {
                isScanning = false
                return
            }

            try {
                bluetoothAdapter!!.bluetoothLeScanner.stopScan(getScanPendingIntent())
                isScanning = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Before O, scanning is owned by BleScanService, so stopping the service ends it.
            isScanning = false
            context.stopService(Intent(context, BleScanService::class.java))
        }
    }

}
