/*
 * Turns Bluetooth LE scan results into iBeacon Enter and Exit events, held in one shared instance.
 * startScan registers a filtered scan: on Android O and later the system delivers batched results
 * to a broadcast PendingIntent, and on older versions BleScanService is started. onBeaconsFound
 * passes each iBeacon payload to onBeaconFound. That method notifies and logs beacons known to
 * GeoDao, and caches unknown ones for a WildcardBeaconWorker inquiry, whose result comes back
 * through onGetWildcardBeaconInfoResponse. The cached-beacon table is the shared state: a row
 * suppresses repeated Enters for as long as it exists, and deleteBeaconCacheIfNeeds turns rows
 * that were not refreshed in time into Exit events through onExit. The IfNeeds methods throttle
 * themselves with the timestamp fields, so callers may invoke them often.
 */
package jp.valnerio.manager.beacon

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.CachedBeaconDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.entities.local.LocalCachedBeacon
import jp.valnerio.entities.local.LocalTargetBeaconInfo
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.LocationPermission
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.enumurate.TargetBeaconFlag
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.receiver.BleScanBroadcastReceiver
import jp.valnerio.service.BleScanService
import jp.valnerio.utils.LibraryUtil.Companion.convertBeaconGroupToGroupInfo
import jp.valnerio.utils.LibraryUtil.Companion.convertUserGroupToUserGroupInfo
import jp.valnerio.utils.LibraryUtil.Companion.filterUnnotifyGroupRelation
import jp.valnerio.utils.LibraryUtil.Companion.filterUnnotifyUserGroupRelation
import jp.valnerio.utils.LibraryUtil.Companion.getGroupIdsString
import jp.valnerio.utils.LibraryUtil.Companion.getMajor
import jp.valnerio.utils.LibraryUtil.Companion.getMinor
import jp.valnerio.utils.LibraryUtil.Companion.getProximityDistanceMeter
import jp.valnerio.utils.LibraryUtil.Companion.getUuid
import jp.valnerio.utils.LibraryUtil.Companion.isNotificationAuthorized
import jp.valnerio.utils.LibraryUtil.Companion.isProximityMatch
import jp.valnerio.utils.LogUtil
import jp.valnerio.utils.PermissionUtil
import jp.valnerio.worker.api.conditionalcontent.ConditionalContentWorker
import jp.valnerio.worker.api.conditionalcontent.ConditionalKey
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconInputKeys
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconOutputKeys
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker
import org.json.JSONObject

/**
 * Built only through getInstance, so every caller shares the scan state, the throttle timestamps
 * and the isRunning flag held here.
 */
internal class BbBeaconManager private constructor(private val context: Context) {
    private val bbManager: BbManager
    private val notificationManager: BbNotificationManager
    /**
     * Fetched again by startScan and stopScan before use, so a change of adapter since
     * construction is picked up. It is null when the system service gives no adapter.
     */
    private var bluetoothAdapter: BluetoothAdapter?
    private var lastBeaconExitCheckTimeMillis: Long = 0
    /**
     * Time of the last wildcard-beacon cleanup pass. Because it starts at 0, the first call of
     * deleteWildcardDetectedBeaconInfoIfNeeds runs at once.
     */
    private var lastDeleteWildcardDetectedBeaconTimeMillis: Long = 0
    /**
     * Time of the last conditional-content enqueue. Because it starts at 0, the first
     * checkConditionalContentIfNeeds call enqueues immediately.
     */
    private var lastCheckConditionalContentTimeMillis: Long = 0
    /**
     * Scan mode read from SdkConfig when the last PendingIntent scan started. restartScanIfNeeds
     * compares the current config value with it to decide whether to restart.
     */
    private var scanMode = 0

    //region スキャン
    internal fun startScan(
        isForeground: Boolean? = false,
        foregroundNotificationResId: Int? = null,
        foregroundNotificationTitle: String? = null,
        foregroundNotificationMessage: String? = null,
        groupKey: String? = null,

        ) {
        LogUtil.d(TAG, "startScan() start")
        // Checked first, so a missing location permission reaches the app as
        // BB_ERROR_PERMISSION_DENIED. The skip paths below it only write to the log.
        if (
            PermissionUtil.getLocationPermission(context) ===
            LocationPermission.NOT
        ) {
            LogUtil.d(
                TAG,
                "パーミッションエラー (ACCESS_FINE_LOCATION)"
            )

            bbManager
                .sendNotificationToApp(
                    ResultStatusCode.BB_ERROR_PERMISSION_DENIED,
                    "Permission denied (ACCESS_FINE_LOCATION)"
                )
            LogUtil.d(TAG, "startScan() end")
            return
        }

        // isRunning stays true from a successful start until stopScan clears it. A second call
        // while a scan is registered therefore returns here without touching the scanner.
        if (!bbManager.isEnableScan || isRunning) {
            LogUtil.d(
                TAG,
                "startScan() skip. (isEnableScan: " + bbManager.isEnableScan + " isRunning: " + isRunning + ")"
            )
            LogUtil.d(TAG, "startScan() end")
            return
        }

        // The adapter is fetched again on every start. Scanning goes ahead only when the adapter
        // exists, is enabled and reports STATE_ON, so a radio that is turning on or off is
        // skipped.
        bluetoothAdapter = initializeBluetoothAdapter()
        if (bluetoothAdapter == null ||
            !bluetoothAdapter!!.isEnabled ||
            bluetoothAdapter!!.state != BluetoothAdapter.STATE_ON
        ) {
            LogUtil.d(
                TAG,
                "startScan() skip. (bluetoothAdapter not enabled) bluetoothAdapter:$bluetoothAdapter"
            )
            return
        }

        // Unsupported OS versions stop here. From Android O the system owns the scan and delivers
        // results to bleScanPendingIntent; below O, BleScanService runs it.
        if (!bbManager.isSupportOs()) {
            LogUtil.i(TAG, "startScan() Not Support OS")
            return
        } else if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // bluetoothLeScanner can be null while the radio changes state, so the startScan call
            // below is guarded by this check.
            if (bluetoothAdapter!!.bluetoothLeScanner == null) {
                LogUtil.d(
                    TAG,
                    "startScan() skip. (bluetoothLeScanner is null) bluetoothAdapter:$bluetoothAdapter"
                )
                return
            }

            LogUtil.i(TAG, "startScan() PendingIntent")

            // The mode is stored in scanMode before the scan starts, and restartScanIfNeeds later
            // compares against this stored value.
            val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            scanMode = sdkConfig.bleScanMode
            // If startScan throws, isRunning stays false and the start time is not written, so the
            // next startScan call tries again.
            try {
                bluetoothAdapter!!.bluetoothLeScanner.startScan(
                    createScanFilters(),
                    createScanSettings(scanMode),
                    bleScanPendingIntent
                )
                isRunning = true //必ずtrueにする

                // 最終スキャン開始時刻のみ更新
                UserStatusDao.getInstance().setUserStatus(lastScanStartTime = System.currentTimeMillis())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Before Android O the flag is set before the service starts. The foreground
            // notification settings reach BleScanService as intent extras under these keys.
            LogUtil.i(TAG, "startScan() Service")
            isRunning = true
            val intent = Intent(context, BleScanService::class.java)
            intent.putExtra("key.bb.isForeground", isForeground)
            intent.putExtra("key.bb.notification.res.id", foregroundNotificationResId)
            intent.putExtra("key.bb.notification.title", foregroundNotificationTitle)
            intent.putExtra("key.bb.notification.message", foregroundNotificationMessage)
            intent.putExtra("key.bb.notification.group.key", groupKey)
            context.startService(intent)
        }
        LogUtil.d(TAG, "startScan() end")
    }

    /**
     * Starts with the foreground notification settings kept in BbManager, for callers that have no
     * values of their own to pass.
     */
    internal fun startScan() {
        startScan(
            bbManager.isForeground,
            bbManager.foregroundNotificationResId,
            bbManager.foregroundNotificationTitle,
            bbManager.foregroundNotificationMessage,
            bbManager.foregroundNotificationGroupKey
        )
    }

    /**
     * Follows the same version split as startScan. On Android O and later the scan is stopped with
     * a PendingIntent equal to the one used at start, which bleScanPendingIntent rebuilds.
     */
    internal fun stopScan() {
        LogUtil.d(TAG, "stopScan() start")
        if (!bbManager.isSupportOs()) {
            LogUtil.i(TAG, "stopScan() Not Support OS")
        } else if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            if (bluetoothAdapter == null) {
                LogUtil.d(
                    TAG,
                    "stopScan() skip. (bluetoothLeScanner is null) bluetoothAdapter:$bluetoothAdapter"
                )
                return
            }
            // A null scanner clears isRunning, so a later startScan is not blocked by a stale
            // flag.
            if (bluetoothAdapter!!.bluetoothLeScanner == null) {
                LogUtil.d(
                    TAG,
                    "stopScan() skip. (bluetoothLeScanner is null) bluetoothAdapter:$bluetoothAdapter"
                )
                isRunning = false
                return
            }

            LogUtil.i(TAG, "stopScan() PendingIntent")

            // The adapter is fetched again before stopping. Only an adapter that is present,
            // enabled and STATE_ON is asked to stop the PendingIntent scan.
            bluetoothAdapter = initializeBluetoothAdapter()
            if (bluetoothAdapter != null &&
                bluetoothAdapter!!.isEnabled &&
                bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON
            ) {
                // If stopScan throws, isRunning stays true, and startScan keeps skipping until a
                // later stopScan succeeds.
                try {
                    bluetoothAdapter!!.bluetoothLeScanner.stopScan(bleScanPendingIntent)
                    isRunning = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Bluetooth is off or turning off, and its scans end with it.
                isRunning = false
            }
        } else {
            // stopService ends BleScanService no matter how many startService calls came before
            // it.
            LogUtil.i(TAG, "stopScan() Service")
            isRunning = false
            val intent = Intent(context, BleScanService::class.java)
            context.stopService(intent)
        }
        LogUtil.d(TAG, "stopScan() end")
    }

    /**
     * Restarts only when SdkConfig's bleScanMode differs from scanMode, for example config now 2
     * while the scan started with 1. With equal modes, or below Android O, nothing happens. The
     * new start runs through startScan's usual checks, so it goes ahead only if stopScan has
     * cleared isRunning.
     */
    internal fun restartScanIfNeeds(
        isForeground: Boolean? = false,
        foregroundNotificationResId: Int? = null,
        foregroundNotificationTitle: String? = null,
        foregroundNotificationMessage: String? = null,
        groupKey: String? = null,
    ) {
        LogUtil.d(TAG, "restartScanIfNeeds() start")
        // スキャン設定を変更した場合の処理
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            val currentSdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            if (currentSdkConfig.bleScanMode != scanMode) {
                stopScan()
                startScan(
                    isForeground,
                    foregroundNotificationResId,
                    foregroundNotificationTitle,
                    foregroundNotificationMessage,
                    groupKey
                )
            }
        }
        LogUtil.d(TAG, "restartScanIfNeeds() end")
    }
    //endregion

    //region ビーコン検出処理
    internal fun onBeaconsFound(scanResults: List<ScanResult>) {
        LogUtil.d(TAG, "onBeaconsFound() start")
        // Results are handled one by one. A NullPointerException from one result is printed and
        // the loop continues with the next result.
        for (result in scanResults) {
            try {
                val scanRecord = result.scanRecord
                // 76 is the manufacturer id the scan filter matches. getManufacturerSpecificData
                // returns the bytes after the company id, so the header isiBeaconFormat checks is
                // at index 0. Results without data for that id are skipped.
                val data = scanRecord?.getManufacturerSpecificData(76)
                if (data != null) {
                    onBeaconFound(result.device, result.rssi, data)
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        LogUtil.d(TAG, "onBeaconsFound() end")
    }

    /**
     * Handles one payload in three cases: unknown to GeoDao (cache it, then log it or ask the
     * wildcard worker), known with at least one group (Enter notification, delegate callback and
     * target log), or known without groups (logged as an unlisted beacon). In each case an
     * existing cache row means the beacon is still in range, so only its last-detected time moves
     * forward and no new Enter is produced. The one exception is the proximity check in the group
     * case, which runs before the cache lookup.
     */
    internal fun onBeaconFound(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        LogUtil.d(TAG, "onBeaconFound() start")
        // Settings, config and user status are read once, so every branch below works from the
        // same snapshot.
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val userStatus = UserStatusDao.getInstance().getUserStatus()

        // 未同意の場合は検出通知しない
        if (bbSettings.agreementTimeStamp <= 0 && !sdkConfig.isAgreementNotRequired) {
            LogUtil.i(TAG, "onBeaconFound() not agreed")
            LogUtil.d(TAG, "onBeaconFound() end")
            return
        }

        //iBeacon フォーマット判定
        if (!isiBeaconFormat(scanRecord)) {
            LogUtil.d(TAG, "onBeaconFound() not iBeacon format")
            LogUtil.d(TAG, "onBeaconFound() end")
            return
        }
        // An empty device address is replaced by Define.UNKNOWN_BDADDRESS, so cache rows and log
        // rows always carry a non-empty address.
        var address = device.address
        if (address.isEmpty()) {
            address = Define.UNKNOWN_BDADDRESS
        }
        // The byte layout comes from createScanFilters: bytes 2 to 17 hold the uuid, 18 to 19
        // major, 20 to 21 minor, and byte 22 the power. toInt reads the power as a signed value.
        val uuid = getUuid(scanRecord)
        val major = getMajor(scanRecord)
        val minor = getMinor(scanRecord)
        val power = scanRecord[22].toInt()
        LogUtil.d(
            TAG,
            "beacon->" + uuid + " " + major + " " + minor + " RSSI:" + rssi + " power:" + power + " name:" + " address:" + address
        )
        val currentTimeMillis = System.currentTimeMillis()
        // Distance in meters estimated from rssi and the advertised power. It is stored in the
        // cache row and in each Enter log written below.
        val proximityDistance = getProximityDistanceMeter(rssi, power).toFloat()
        // Seconds since the last location fix, truncated by integer division: a fix taken 90,500
        // ms ago gives 90. It is logged with last_lat and last_lon to show how old that position
        // is.
        val timelag =
            (currentTimeMillis - userStatus.location_time) / 1000
        val geoDao = GeoDao.getInstance()
        var targetBeacon =
            geoDao.findBeacon(
                uuid,
                major,
                minor,
                address,
                userStatus.last_lat,
                userStatus.last_lon,
            )
        LogUtil.d(TAG, "findBeacon result: $targetBeacon")
        // A null result means GeoDao has no beacon for these identifiers and this position, so the
        // sighting goes down the unknown-beacon path.
        if (targetBeacon == null) {
            // Looked up before caching but used only after the cache check, where it decides
            // between a direct unlisted log and a wildcard inquiry.
            val wildcardBeacon =
                geoDao.findWildcardBeacon(uuid, major)

            //region キャッシュに追加(Target/NotTarget共通処理)
            val cachedBeaconDao = CachedBeaconDao.getInstance()
            val cachedBeacon =
                cachedBeaconDao.getCachedBeacon(uuid, major, minor, address)
            // The row is created with beacon id 0 because no registered beacon matched, and it is
            // keyed by uuid, major, minor and address. While it exists, later sightings return
            // early, until deleteBeaconCacheIfNeeds expires it.
            if (cachedBeacon == null) {
                cachedBeaconDao.registerCachedBeacon(
                    0,
                    uuid,
                    major,
                    minor,
                    address,
                    rssi,
                    userStatus.last_lat,
                    userStatus.last_lon,
                    userStatus.last_alt,
                    userStatus.last_accuracy,
                    userStatus.last_verticalAccuracy,
                    timelag,
                    proximityDistance
                )
            } else {
                // A cached row means the Enter for this stay was already handled. Only the
                // last-detected time moves forward, which keeps the Exit timer from firing.
                cachedBeaconDao.updateCachedBeaconLastDetected(uuid, major, minor, address)
                LogUtil.d(TAG, "onBeaconFound() end")
                return
            }
            //endregion

            //Wildcardのビーコンではなく、かつ未登録ビーコンの問い合わせをしない設定の場合にログ記録
            if (wildcardBeacon == null && sdkConfig.disableUnlistedBeaconInquiries) {
                // No worker runs on this path, so the Enter is written at once as a non-target
                // beacon with the current time and position.
                LogUtil.i(TAG, "問い合わせずにEnterログ記録 $uuid $major/$minor $address")

                //region 未登録ビーコンのログ記録
                LogDao.getInstance()
                    .registerExcludedBeaconLog(
                        TargetBeaconFlag.NOT_TARGET_BEACON,
                        BeaconEvent.ENTER,
                        System.currentTimeMillis() / 1000,
                        uuid,
                        major,
                        minor,
                        address,
                        userStatus.last_lat,
                        userStatus.last_lon,
                        userStatus.last_alt,
                        userStatus.last_accuracy,
                        userStatus.last_verticalAccuracy,
                        timelag,
                        rssi,
                        proximityDistance
                    )
                //endregion
                LogUtil.d(TAG, "onBeaconFound() end")
                return
            }

            // The row is read back from the cache so the worker gets exactly what was stored,
            // including its lastDetected time. enqueueGetWildcardBeaconInfo handles a null result.
            val beacon =
                cachedBeaconDao.getCachedBeacon(uuid, major, minor, address)
            // A wildcard match passes its id. Otherwise 0 is passed, and the inquiry still runs
            // because unlisted inquiries are enabled on this path.
            enqueueGetWildcardBeaconInfo(
                beacon,
                rssi,
                power,
                wildcardBeacon?.id ?: 0
            )
        } else if (targetBeacon.groups.isNotEmpty()) { //groupId1件以上
            //非検出
            if (!isProximityMatch(
                    targetBeacon.proximity,
                    rssi,
                    power
                )
            ) {
                // This return comes before any cache or GeoDao update, so a sighting outside the
                // proximity band neither creates an Enter nor refreshes an existing row. A beacon
                // that drifts out of its band therefore expires and produces an Exit.
                LogUtil.d(TAG, "onBeaconFound() end")
                return
            }

            //region キャッシュにエントリがある場合は処理(Enter通知・ログ記録対象外)
            val cachedBeaconDao = CachedBeaconDao.getInstance()
            // Here the cache is keyed by the registered beacon id, not by uuid, major, minor and
            // address as in the unknown-beacon branch.
            val cachedBeaconByBeaconId =
                cachedBeaconDao.getCachedBeacon(targetBeacon.id)
            if (cachedBeaconByBeaconId != null) {
                // Two clocks are refreshed. deleteWildcardDetectedBeaconInfoIfNeeds measures
                // against GeoDao's time, and deleteBeaconCacheIfNeeds measures against the cache
                // row's time.
                geoDao.updateBeaconLastDetected(targetBeacon.id)
                cachedBeaconDao.updateCachedBeaconLastDetected(targetBeacon.id)
                LogUtil.d(TAG, "onBeaconFound() end")
                return
            }
            //endregion

            //region Enterログ記録
            // ユーザー状態異常の場合は無視
            if (userStatus.user_status != Define.USER_STATUS_NORMAL) {
                // This return comes before the cache row is written, so every later sighting runs
                // this check again. An Enter follows once the status is normal and the proximity
                // still matches.
                LogUtil.d(TAG, "ユーザー状態異常のため無視")
                LogUtil.d(TAG, "onBeaconFound() end")
                return
            }


            // From here the stay is recorded in order: GeoDao time, a cache row with the real
            // beacon id, then notification, delegate callback and log.
            geoDao.updateBeaconLastDetected(targetBeacon.id)

            //region キャッシュに追加
            cachedBeaconDao.registerCachedBeacon(
                targetBeacon.id,
                uuid,
                major,
                minor,
                address,
                rssi,
                userStatus.last_lat,
                userStatus.last_lon,
                userStatus.last_alt,
                userStatus.last_accuracy,
                userStatus.last_verticalAccuracy,
                timelag,
                proximityDistance
            )
            //endregion

            //region ビーコン検出通知
            val isNotifiable =
                targetBeacon.groups.isNotEmpty() && (bbSettings.agreementTimeStamp > 0 || sdkConfig.isAgreementNotRequired)
            // On this branch both parts of isNotifiable already hold, because of the group check
            // above and the early return for missing agreement. This block therefore always runs,
            // and the logged notify flag depends only on whether a delegate is set.
            if (isNotifiable) {
                var maskedBeaconId: Long = targetBeacon.id
                var maskedRssi = rssi
                // Masking changes only what the delegate receives. With mask_beacon_id 1 it gets
                // id 0, and with mask_rssi 1 it gets rssi 0. The log below keeps the real values.
                if (userStatus.mask_beacon_id == 1) {
                    maskedBeaconId = 0
                }
                if (userStatus.mask_rssi == 1) {
                    maskedRssi = 0
                }
                // Built from the comma-separated attribute_params. For example, "latitude,floor"
                // yields the beacon's latitude and the floor value from its attributes JSON.
                val beaconAttributes =
                    createBeaconAttributesHashMap(
                        targetBeacon,
                        userStatus.attribute_params
                    )
                //コンテントリストを取得
                val contentInfos =
                    notificationManager.extractContentInfosToNotify(
                        targetBeacon,
                        BeaconEvent.ENTER
                    )

                // プッシュ通知
                if (bbManager.isAutoNotifyBeaconContent) {
                    // Push notifications are registered only when automatic notification is on and
                    // isNotificationAuthorized passes for the channel. contentInfos still goes to
                    // the delegate in either case.
                    if (isNotificationAuthorized(context, notificationManager.channelId)) {
                        for (contentInfo in contentInfos) {
                            notificationManager.registerBeaconContentNotification(
                                targetBeacon.id,
                                contentInfo
                            )
                        }
                    }
                }

                //region コンテントリストをフィルタリングして返却
                //ビーコンの属するグループ(グループ+ユーザグループ)
                val groupInfoList: MutableList<GroupInfo> = ArrayList()
                //ユーザグループ
                val userGroupInfoList: MutableList<UserGroupInfo> = ArrayList()
                // Flattens the groups and their user groups into two lists. A user group is added
                // once for each group that lists it.
                for (beaconGroup in targetBeacon.groups) {
                    groupInfoList.add(
                        convertBeaconGroupToGroupInfo(beaconGroup)
                    )
                    userGroupInfoList
                        .addAll(beaconGroup.userGroups.map {
                            convertUserGroupToUserGroupInfo(it)
                        })
                }

                // User groups are filtered first, and the group filter receives that filtered
                // list, so these two calls must stay in this order.
                val filteredByUserGroupList =
                    filterUnnotifyUserGroupRelation(
                        userGroupInfoList,
                        contentInfos
                    )
                val filteredByGroupList =
                    filterUnnotifyGroupRelation(
                        groupInfoList,
                        filteredByUserGroupList,
                        contentInfos
                    )
                //endregion

                bbManager.delegate
                    ?.didBeaconFound(
                        maskedBeaconId,
                        maskedRssi,
                        filteredByGroupList,
                        filteredByUserGroupList,
                        contentInfos,
                        beaconAttributes
                    )
            }
            //endregion

            //region ログ登録
            LogDao.getInstance().registerBeaconLog(
                TargetBeaconFlag.TARGET_BEACON,
                BeaconEvent.ENTER,
                currentTimeMillis / 1000,
                targetBeacon.id,
                address,

                if (isNotifiable && bbManager.delegate != null) 1 else 0,
                userStatus.last_lat,
                userStatus.last_lon,
                userStatus.last_alt,
                userStatus.last_accuracy,
                userStatus.last_verticalAccuracy,
                timelag,
                rssi,
                getGroupIdsString(targetBeacon),
                0,
                proximityDistance
            )
            // When realtime sending is on, each Enter log triggers enqueueSendLogs. Otherwise the
            // log waits in the database.
            if (!sdkConfig.disableRealtimeSendlogs) {
                bbManager.enqueueSendLogs()
            }
            //endregion
        } else {
            //グループの紐づきがないビーコンは未登録ビーコンとしてログを記録

            //region キャッシュにエントリがない場合のみ処理
            val cachedBeaconDao = CachedBeaconDao.getInstance()
            // A registered beacon without groups is tracked in the cache like a target beacon, so
            // it gets one Enter and one Exit per stay. It is logged through the excluded-beacon
            // log using its raw identifiers.
            val cachedBeaconByBeaconId =
                cachedBeaconDao.getCachedBeacon(targetBeacon.id)

            if (cachedBeaconByBeaconId == null) {
                // GeoDao's last-detected time is updated on both arms of this check, so a
                // group-less beacon's record also stays current for the wildcard cleanup.
                geoDao.updateBeaconLastDetected(targetBeacon.id)
                //region キャッシュに追加
                cachedBeaconDao.registerCachedBeacon(
                    targetBeacon.id,
                    uuid,
                    major,
                    minor,
                    address,
                    rssi,
                    userStatus.last_lat,
                    userStatus.last_lon,
                    userStatus.last_alt,
                    userStatus.last_accuracy,
                    userStatus.last_verticalAccuracy,
                    timelag,
                    proximityDistance
                )
                //endregion

                //region Enterログ(未登録ビーコンとして記録)
                LogDao.getInstance()
                    .registerExcludedBeaconLog(
                        TargetBeaconFlag.NOT_TARGET_BEACON,
                        BeaconEvent.ENTER,
                        currentTimeMillis / 1000,
                        uuid,
                        major,
                        minor,
                        address,
                        userStatus.last_lat,
                        userStatus.last_lon,
                        userStatus.last_alt,
                        userStatus.last_accuracy,
                        userStatus.last_verticalAccuracy,
                        timelag,
                        rssi,
                        proximityDistance
                    )
                //endregion

                //region DB上の未送信ログを送信する場合
                if (!sdkConfig.disableRealtimeSendlogs) {
                    bbManager.enqueueSendLogs()
                }
                //endregion
            } else {
                // Still in range: both timestamps move forward and no log is written.
                geoDao.updateBeaconLastDetected(targetBeacon.id)
                cachedBeaconDao.updateCachedBeaconLastDetected(uuid, major, minor, address)
            }
            //endregion
        }
        LogUtil.d(TAG, "onBeaconFound() end")
    }

    //region WILDCARDビーコン登録処理
    private fun enqueueGetWildcardBeaconInfo(
        cachedBeacon: LocalCachedBeacon?,
        rssi: Int,
        power: Int,
        wildcardBeaconId: Long,
    ) {
        // Queues WildcardBeaconWorker with the stored sighting and then watches it. Success leads
        // either to an unknown-beacon Enter log or to onGetWildcardBeaconInfoResponse.
        LogUtil.d(TAG, "enqueueGetWildcardBeaconInfo() start")

        // A null row ends the inquiry here, and no log is written for this sighting.
        if (cachedBeacon == null) {
            LogUtil.d(TAG, "enqueueGetWildcardBeaconInfo() cachedBeacon is null.")
            LogUtil.d(TAG, "enqueueGetWildcardBeaconInfo() end")
            return
        }
        //region WorkRequest作成
        val workManager = WorkManager.getInstance(context)
        val builder =
            OneTimeWorkRequest.Builder(WildcardBeaconWorker::class.java)
                .addTag(Define.WORKER_TAG)
                .apply {
                    // Input comes from the cache row. The two accuracies are widened to Double and
                    // timelag is narrowed to Int before they go into the work Data.
                    val data = workDataOf(
                        WildcardBeaconInputKeys.UUID.key to cachedBeacon.uuid,
                        WildcardBeaconInputKeys.MAJOR.key to cachedBeacon.major,
                        WildcardBeaconInputKeys.MINOR.key to cachedBeacon.minor,
                        WildcardBeaconInputKeys.RSSI.key to cachedBeacon.rssi,
                        WildcardBeaconInputKeys.LATITUDE.key to cachedBeacon.latitude,
                        WildcardBeaconInputKeys.LONGITUDE.key to cachedBeacon.longitude,
                        WildcardBeaconInputKeys.ALTITUDE.key to cachedBeacon.altitude,
                        WildcardBeaconInputKeys.ADDRESS.key to cachedBeacon.address,
                        WildcardBeaconInputKeys.ACCURACY_HORIZONTAL.key to cachedBeacon.accuracy.toDouble(),
                        WildcardBeaconInputKeys.ACCURACY_ALTITUDE.key to cachedBeacon.verticalAccuracy.toDouble(),

                        WildcardBeaconInputKeys.TIMELAG.key to cachedBeacon.timelag.toInt(),
                        WildcardBeaconInputKeys.DETECTED_DISTANCE.key to cachedBeacon.detectedDistance.toDouble(),
                    )
                    setInputData(data)
                }

        //WorkRequestの実行
        val request = builder.build()
        // All inquiries share one unique work name. APPEND_OR_REPLACE queues a new request after
        // the pending chain, or starts a fresh chain when the existing one failed or was
        // cancelled, so inquiries run one at a time.
        workManager.enqueueUniqueWork(
            "jp.valnerio.worker.api.apikey.WildcardBeaconWorker",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
        //endregion

        //region WildcardBeaconWorkerの状態監視
        Handler(Looper.getMainLooper()).post {
            // Posted to the main looper, the thread on which LiveData must be observed. The
            // callback captures cachedBeacon, rssi and power from this sighting.
            BbManager.observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) { value ->
                    // A replaced chain's finished work is deleted, and its id then gives null.
                    val workInfo = value ?: return@observeUntilFinished
                    // Only a SUCCEEDED state leads to any work below. Every other state only
                    // writes this debug line.
                    LogUtil.d(
                        TAG,
                        "enqueueGetWildcardBeaconInfo() WildcardBeaconWorker state -> " + workInfo.state
                    )

                    //region WildcardBeaconWorkerが成功した場合
                    if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                        //region WildcardBeaconApiで補完されたビーコンIDを取得
                        val successBeaconId =
                            workInfo.outputData.getLong(
                                WildcardBeaconOutputKeys.SUCCESS_BEACON_ID.key,
                                -1
                            )
                        //endregion
                        if (successBeaconId <= 0) {
                            //region 不明ビーコンとしてEnterログ記録
                            LogUtil.i(
                                TAG,
                                "不明ビーコンとしてEnterログ記録 " + cachedBeacon.uuid + " " + cachedBeacon.major + "/" + cachedBeacon.minor + " " + cachedBeacon.address
                            )
                            // Reached when SUCCESS_BEACON_ID is missing (read with default -1) or
                            // is not positive. The Enter uses the cached sighting's time and
                            // position, falling back to the current time and to zeros or empty
                            // strings for missing fields.
                            val proximityDistance =
                                getProximityDistanceMeter(rssi, power).toFloat()
                            LogDao.getInstance()
                                .registerExcludedBeaconLog(
                                    TargetBeaconFlag.NOT_TARGET_BEACON,
                                    BeaconEvent.ENTER,
                                    (cachedBeacon.lastDetected
                                        ?: System.currentTimeMillis()) / 1000,
                                    cachedBeacon.uuid ?: "",
                                    cachedBeacon.major ?: 0,
                                    cachedBeacon.minor ?: 0,
                                    cachedBeacon.address ?: "",
                                    cachedBeacon.latitude ?: 0.0,
                                    cachedBeacon.longitude ?: 0.0,
                                    cachedBeacon.altitude ?: 0.0,
                                    cachedBeacon.accuracy,
                                    cachedBeacon.verticalAccuracy,
                                    cachedBeacon.timelag,
                                    rssi,
                                    proximityDistance
                                )
                            //endregion
                        } else {
                            //region WILDCARDビーコン登録完了後処理
                            onGetWildcardBeaconInfoResponse(
                                successBeaconId,
                                cachedBeacon,
                                rssi,
                                power,
                                wildcardBeaconId
                            )
                            //endregion
                        }
                    }
                    //endregion
            }
        }
        //endregion

        LogUtil.d(TAG, "enqueueGetWildcardBeaconInfo() end")
    }
    //endregion

    internal fun onGetWildcardBeaconInfoResponse(
        beaconId: Long,
        cachedBeacon: LocalCachedBeacon,
        rssi: Int,
        power: Int,
        wildcardBeaconId: Long,

        ) {
        // Completes a wildcard inquiry for beaconId. Unlike onBeaconFound, it checks neither the
        // cache nor user_status. Its log takes the time and position stored with the cached
        // sighting, since the worker finishes after the detection.
        LogUtil.d(TAG, "onGetWildcardBeaconInfoResponse() start")
        // ビーコン情報を取得
        val targetBeacon =
            GeoDao.getInstance().getBeacon(beaconId)
        // A beacon id that GeoDao cannot load ends the inquiry here, and no log is written.
        if (targetBeacon == null) {
            LogUtil.d(TAG, "onGetWildcardBeaconInfoResponse() end")
            return
        }

        // 非検出
        if (!isProximityMatch(
                targetBeacon.proximity,
                rssi,
                power
            )
        ) {
            // Proximity is checked with the resolved beacon's setting and the rssi of the original
            // sighting. A mismatch leaves no Enter log at all.
            LogUtil.d(TAG, "onGetWildcardBeaconInfoResponse() end")
            return
        }


        // 端末状態取得
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        //region ビーコン検出通知
        val isNotifiable = targetBeacon.groups.isNotEmpty()
                && (bbSettings.agreementTimeStamp > 0
                || sdkConfig.isAgreementNotRequired)
        // Here isNotifiable can be false, because the resolved beacon may have no groups and
        // agreement is read afresh. The Enter is still logged as a target beacon, with notify flag
        // 0.
        if (isNotifiable) {
            var maskedBeaconId: Long = targetBeacon.id
            var maskedRssi = rssi
            if (userStatus.mask_beacon_id == 1) {
                maskedBeaconId = 0
            }
            if (userStatus.mask_rssi == 1) {
                maskedRssi = 0
            }
            val beaconAttributes =
                createBeaconAttributesHashMap(
                    targetBeacon,
                    userStatus.attribute_params
                )
            //コンテントリストを取得
            val contentInfos =
                notificationManager.extractContentInfosToNotify(
                    targetBeacon,
                    BeaconEvent.ENTER
                )

            // プッシュ通知
            if (bbManager.isAutoNotifyBeaconContent) {
                if (isNotificationAuthorized(context, notificationManager.channelId)) {
                    for (contentInfo in contentInfos) {
                        notificationManager.registerBeaconContentNotification(
                            targetBeacon.id,
                            contentInfo
                        )
                    }
                }
            }

            //region コンテントリストをフィルタリングして返却
            //ビーコンの属するグループ(グループ+ユーザグループ)
            val groupInfoList: MutableList<GroupInfo> = ArrayList()
            //ユーザグループ
            val userGroupInfoList: MutableList<UserGroupInfo> = ArrayList()
            for (beaconGroup in targetBeacon.groups) {
                groupInfoList.add(convertBeaconGroupToGroupInfo(beaconGroup))
                userGroupInfoList.addAll(beaconGroup.userGroups
                    .map { group -> convertUserGroupToUserGroupInfo(group) })
            }

            val filteredByUserGroupList =
                filterUnnotifyUserGroupRelation(
                    userGroupInfoList,
                    contentInfos
                )
            val filteredByGroupList =
                filterUnnotifyGroupRelation(
                    groupInfoList,
                    filteredByUserGroupList,
                    contentInfos
                )
            //endregion

            bbManager.delegate?.didBeaconFound(
                maskedBeaconId,
                maskedRssi,
                filteredByGroupList,
                filteredByUserGroupList,
                contentInfos,
                beaconAttributes
            )
        }
        //endregion

        //region ログ記録
        val proximityDistance =
            getProximityDistanceMeter(rssi, power).toFloat()
        // The log carries the resolved beacon's stored address and wildcardBeaconId. That id is 0
        // when the inquiry did not start from a wildcard match.
        LogDao.getInstance().registerBeaconLog(
            TargetBeaconFlag.TARGET_BEACON,
            BeaconEvent.ENTER,
            (cachedBeacon.lastDetected ?: System.currentTimeMillis()) / 1000,
            targetBeacon.id,
            targetBeacon.address,
            if (isNotifiable && bbManager.delegate != null) 1 else 0,
            cachedBeacon.latitude ?: 0.0,
            cachedBeacon.longitude ?: 0.0,
            cachedBeacon.altitude ?: 0.0,
            cachedBeacon.accuracy,
            cachedBeacon.verticalAccuracy,
            cachedBeacon.timelag,
            rssi,
            getGroupIdsString(targetBeacon),
            wildcardBeaconId,
            proximityDistance
        )
        if (!sdkConfig.disableRealtimeSendlogs) {
            bbManager
                .enqueueSendLogs()
        }
        //endregion

        LogUtil.d(TAG, "onGetWildcardBeaconInfoResponse() end")
    }
    //endregion


    //region ビーコン消失処理
    internal fun onExit(cachedBeacons: List<LocalCachedBeacon>) {
        // Writes one Exit for each expired cache row. Registered beacons with groups get content
        // extraction, notifications, didBeaconExit and a target log. All other rows get an
        // excluded log built from the row's identifiers. Each row is deleted after its log, so the
        // next sighting can produce a fresh Enter.
        LogUtil.d(TAG, "onExit() start")
        val bbSettings =
            BbSettingsDao.getInstance()
                .getBbSettings()
        val sdkConfig =
            SdkConfigDao.getInstance()
                .getSdkConfig()
        val userStatus =
            UserStatusDao
                .getInstance()
                .getUserStatus()
        // Position fields default to zero and are filled from user status only when
        // disableLocationOnExitLog is off. Turning that setting on blanks position and timelag in
        // every Exit log.
        var userLatitude = 0.0
        var userLongitude = 0.0
        var userAltitude = 0.0
        var userAccuracy = 0f
        var userVerticalAccuracy = 0f
        var timeLag: Long = 0
        if (!sdkConfig.disableLocationOnExitLog) {
            userLatitude = userStatus.last_lat
            userLongitude = userStatus.last_lon
            userAltitude = userStatus.last_alt
            userAccuracy = userStatus.last_accuracy
            userVerticalAccuracy = userStatus.last_verticalAccuracy
            timeLag =
                (System.currentTimeMillis() - userStatus.location_time) / 1000
        }

        // Each expired cache row gives its own Exit, so unknown beacons that all share beacon id 0
        // are logged and deleted one by one.
        for (cachedBeacon in cachedBeacons) {
            val beaconId = cachedBeacon.beaconId
            val targetBeacon =
                GeoDao.getInstance()
                    .getBeacon(beaconId)

            LogUtil.d(TAG, "ログ記録(EXIT) id:" + targetBeacon?.id)

            // A beacon that GeoDao no longer returns, or one without groups, falls to the excluded
            // log, which uses the uuid, major, minor and address saved in the cache row.
            if (targetBeacon != null && targetBeacon.groups.isNotEmpty()) {
                //region ビーコン退出通知処理
                val isNotifiable = targetBeacon.groups.isNotEmpty()
                        && (bbSettings.agreementTimeStamp > 0
                        || sdkConfig.isAgreementNotRequired)
                if (isNotifiable) {
                    // Only the beacon id can be masked here. Exit callbacks carry no rssi, and
                    // Exit logs record rssi 0 and distance 0.
                    val maskedBeaconId =
                        if (userStatus.mask_beacon_id == 1) 0 else beaconId
                    //コンテントリストを取得
                    val contentInfos =
                        notificationManager.extractContentInfosToNotify(
                            targetBeacon,
                            BeaconEvent.EXIT
                        )

                    // プッシュ通知
                    if (bbManager.isAutoNotifyBeaconContent) {
                        if (isNotificationAuthorized(context, notificationManager.channelId)) {
                            for (contentInfo in contentInfos) {
                                notificationManager.registerBeaconContentNotification(
                                    targetBeacon.id,
                                    contentInfo
                                )
                            }
                        }
                    }

                    //region コンテントリストをフィルタリングして返却
                    //ビーコンの属するグループ(グループ+ユーザグループ)
                    val groupInfoList: MutableList<GroupInfo> = ArrayList()
                    //ユーザグループ
                    val userGroupInfoList: MutableList<UserGroupInfo> = ArrayList()
                    for (beaconGroup in targetBeacon.groups) {
                        groupInfoList.add(convertBeaconGroupToGroupInfo(beaconGroup))
                        userGroupInfoList.addAll(beaconGroup.userGroups
                            .map { group -> convertUserGroupToUserGroupInfo(group) })
                    }

                    val filteredByUserGroupList =
                        filterUnnotifyUserGroupRelation(
                            userGroupInfoList,
                            contentInfos
                        )
                    val filteredByGroupList =
                        filterUnnotifyGroupRelation(
                            groupInfoList,
                            filteredByUserGroupList,
                            contentInfos
                        )
                    //endregion

                    bbManager.delegate?.didBeaconExit(
                        maskedBeaconId,
                        filteredByGroupList,
                        filteredByUserGroupList,
                        contentInfos
                    )
                }
                //endregion

                //region ログ記録
                LogDao.getInstance().registerBeaconLog(
                    TargetBeaconFlag.TARGET_BEACON,
                    BeaconEvent.EXIT,
                    System.currentTimeMillis() / 1000,
                    beaconId,
                    cachedBeacon.address ?: "",
                    if (isNotifiable && bbManager.delegate != null) 1 else 0,
                    userLatitude,
                    userLongitude,
                    userAltitude,
                    userAccuracy,
                    userVerticalAccuracy,
                    timeLag,
                    0,
                    getGroupIdsString(targetBeacon),
                    0,
                    0f
                )
                //endregion
            } else {
                LogDao.getInstance().registerExcludedBeaconLog(
                    TargetBeaconFlag.NOT_TARGET_BEACON,
                    BeaconEvent.EXIT,
                    System.currentTimeMillis() / 1000,
                    cachedBeacon.uuid ?: "",
                    cachedBeacon.major ?: 0,
                    cachedBeacon.minor ?: 0,
                    cachedBeacon.address ?: "",
                    userLatitude,
                    userLongitude,
                    userAltitude,
                    userAccuracy,
                    userVerticalAccuracy,
                    timeLag,
                    0,
                    0f
                )
            }
            CachedBeaconDao.getInstance().deleteCachedBeacon(cachedBeacon.id)
        }
        LogUtil.d(TAG, "onExit() end")
    }

    //endregion
    //  内部メソッド
    //region スキャンフィルタ
    // iBeaconのアドバタイズ(先頭2バイトが0x02, 0x15)のみを対象とする
    internal fun createScanFilters(): List<ScanFilter> {
        // Builds one manufacturer-data filter for id 76. The zero mask bytes after the header
        // leave uuid, major, minor and power unconstrained, so beacons of any uuid pass.
        // isiBeaconFormat then checks the length and header of each payload.
        val manufacturerDataMask: ByteArray?
        val manufacturerData: ByteArray?
        val manufacturerId = 76 // Apple Inc.
        manufacturerData = byteArrayOf(
            0x02, 0x15,
            //proximity_uuid
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            //major
            0x00, 0x00,
            //minor
            0x00, 0x00,
            //tx power
            0x00
        )
        manufacturerDataMask = byteArrayOf(
            0x01, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00
        )
        return listOf(
            ScanFilter.Builder()
                .setManufacturerData(
                    manufacturerId,
                    manufacturerData,
                    manufacturerDataMask
                )
                .build()
        )
    }
    //endregion

    //region ビーコンキャッシュ削除処理
    internal fun deleteBeaconCacheIfNeeds() {
        // Throttled to one pass per EXIT_CHECK_INTERVAL, which is 30,000 ms. With the last pass at
        // 100,000 ms, a call at 120,000 ms does nothing and a call at 130,000 ms runs. The first
        // call always runs because the timestamp starts at 0.
        LogUtil.d(TAG, "deleteBeaconCacheIfNeeds() start")
        val currentTimeMillis = System.currentTimeMillis()

        //キャッシュが残り続けないようにアプリ自身でも定期的にチェックして、EXIT時間を過ぎた物は削除
        if (currentTimeMillis - lastBeaconExitCheckTimeMillis >= EXIT_CHECK_INTERVAL) {
            lastBeaconExitCheckTimeMillis = System.currentTimeMillis()
            val dateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)

            val deleteCachedBeacons =
                ArrayList<LocalCachedBeacon>()
            for (cachedBeacon in CachedBeaconDao.getInstance().getAllCachedBeacon()) {
                // A row without lastDetected is measured from epoch 0, which makes it look very
                // old for this comparison.
                val elapsedTime =
                    System.currentTimeMillis() - (cachedBeacon.lastDetected ?: 0)

                // X秒間未検出の場合
                if (elapsedTime > Define.ATBMS_BEACON_EXIT_TIME) {
                    val lastDetectedTimeString =
                        dateFormat.format(Date(cachedBeacon.lastDetected ?: 0))
                    LogUtil.d(
                        TAG,
                        ("EXIT id:" + cachedBeacon.beaconId + "(uuid: " + cachedBeacon.uuid
                                + ") " + elapsedTime / 1000
                                + "秒経過 (最終検出：" + lastDetectedTimeString + ")")
                    )
                    deleteCachedBeacons.add(
                        cachedBeacon
                    )
                }
            }
            // onExit is called even when nothing expired. With an empty list it only reads
            // settings and writes its debug lines.
            onExit(deleteCachedBeacons)
        }
        LogUtil.d(TAG, "deleteBeaconCacheIfNeeds() end")
    }
    //endregion

    //region WildcardBeacon削除処理
    internal fun deleteWildcardDetectedBeaconInfoIfNeeds() {
        // Uses the same 30 s throttle as the exit check, with its own timestamp. Wildcard-detected
        // beacons idle longer than ATBMS_DELETE_WILDCARD_DETECTED_BEACON_TIME are removed from
        // GeoDao. Rows whose lastDetected is null are only logged and are never deleted.
        LogUtil.d(TAG, "deleteWildcardDetectedBeaconInfoIfNeeds() start")
        val currentTimeMillis = System.currentTimeMillis()

        //ワイルドカードで検出されたビーコンを定期的にチェックして、一定時間を過ぎた物は削除
        if (currentTimeMillis - lastDeleteWildcardDetectedBeaconTimeMillis >= DELETE_WILDCARD_DETECTED_BEACON_INTERVAL) {
            lastDeleteWildcardDetectedBeaconTimeMillis = System.currentTimeMillis()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
            for (targetBeacon in GeoDao.getInstance().findWildcardDetectedBeacon()) {
                if (targetBeacon.lastDetected != null) {
                    LogUtil.d(
                        TAG, (
                                "beacon_id: " + targetBeacon.id + "  " +
                                        "最終検出：" + dateFormat.format(
                                    targetBeacon.lastDetected!!
                                )
                                        + " wildCardId:" + targetBeacon.wildCardId
                                        + " " + targetBeacon.uuid + " " + targetBeacon.major + "/" + targetBeacon.minor)
                    )
                    // lastDetected is a Date here, so the elapsed time is computed from its
                    // millisecond time.
                    val elapsedTime =
                        System.currentTimeMillis() - targetBeacon.lastDetected!!
                            .time

                    // ワイルドカードで検出されたビーコンを一定時間未検出の場合は削除
                    if (elapsedTime > Define.ATBMS_DELETE_WILDCARD_DETECTED_BEACON_TIME) {
                        //キャッシュがあるビーコン(まだExitしていないビーコン)は削除しない
                        val cachedBeacon = CachedBeaconDao.getInstance()
                            .getCachedBeacon(targetBeacon.id)
                        if (cachedBeacon == null) {
                            LogUtil.d(
                                TAG, "ワイルドカード検出ビーコン削除 id:" + targetBeacon.id + " " + elapsedTime / 1000
                                        + "秒経過 (最終検出：" + dateFormat.format(targetBeacon.lastDetected!!) + ")"
                            )
                            GeoDao.getInstance().deleteBeacon(targetBeacon.id)
                        }
                    }
                } else {
                    LogUtil.d(
                        TAG, (
                                "beacon_id: " + targetBeacon.id + "  lastDetected=null " + " wildCardId:" + targetBeacon.wildCardId
                                        + " " + targetBeacon.uuid + " " + targetBeacon.major + "/" + targetBeacon.minor)
                    )
                }
            }
        }
        LogUtil.d(TAG, "deleteWildcardDetectedBeaconInfoIfNeeds() end")
    }
    //endregion

    //region 条件付きコンテンツ
    /**
     * 条件付きコンテンツの条件を問い合わせる Worker を、SdkConfig の conditional_content_request_interval (秒)
     * ごとに enqueue する。時刻は enqueue の前に記録するので、Worker が失敗しても間隔内は再実行しない。
     */
    internal fun checkConditionalContentIfNeeds() {
        // For example, an interval of 60 gives 60,000 ms. After an enqueue at time T, calls before
        // T plus 60 s return without doing anything.
        val requestInterval = SdkConfigDao.getInstance().getSdkConfig().conditionalContentRequestInterval * 1000
        if (System.currentTimeMillis() - lastCheckConditionalContentTimeMillis >= requestInterval) {
            lastCheckConditionalContentTimeMillis = System.currentTimeMillis()
            enqueueCheckConditionalContent()
        }
    }

    private fun enqueueCheckConditionalContent() {
        // Uses the last stored position rather than a fresh fix, so the worker also receives the
        // age of that fix.
        val status = UserStatusDao.getInstance().getUserStatus()
        val request = OneTimeWorkRequest.Builder(ConditionalContentWorker::class.java)
            .addTag(Define.WORKER_TAG)
            .setInputData(
                workDataOf(
                    ConditionalKey.LATITUDE.key to status.last_lat,
                    ConditionalKey.LONGITUDE.key to status.last_lon,
                    // 位置情報の取得からの経過秒数 (Worker が Int で読む)
                    ConditionalKey.TIMELAG.key to ((System.currentTimeMillis() - status.location_time) / 1000).toInt(),
                )
            )
            .build()
        // KEEP: 実行待ち・実行中の問い合わせがある間の要求は捨てる
        WorkManager.getInstance(context).enqueueUniqueWork(
            ConditionalContentWorker::class.java.name,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
    //endregion

    //region ビーコン属性の取得
    private fun createBeaconAttributesHashMap(
        targetBeacon: LocalTargetBeaconInfo,
        attributeParams: String, // カンマ区切りの属性名
    ): HashMap<String, String> {
        // Returns one entry per requested name. latitude, longitude and altitude come from the
        // beacon record as strings; any other name is read from the attributes JSON, or maps to an
        // empty string when the JSON lacks it. Names are not trimmed, so "latitude, floor" asks
        // for " floor". A JSON parse failure happens before the loop, is caught, and yields an
        // empty map.
        LogUtil.d(TAG, "createBeaconAttributesHashMap() start")
        val hashMap = HashMap<String, String>()
        val attributes = attributeParams.split(",").toTypedArray()
        LogUtil.d(
            TAG,
            "getBeaconAttributes attributeParams:" + attributeParams + " attributesJson:" + targetBeacon.attributesJson
        )
        try {
            val attributesJson = targetBeacon.attributesJson
            var jsonAttributes: JSONObject? = null
            // A null or empty attributesJson leaves jsonAttributes null, so every non-coordinate
            // name maps to an empty string.
            if (attributesJson != null && attributesJson.isNotEmpty()) {
                jsonAttributes = JSONObject(attributesJson)
            }
            for (key in attributes) {
                when (key) {
                    "latitude" -> {
                        hashMap["latitude"] = targetBeacon.latitude.toString()
                        LogUtil.d(TAG, "  put latitude:" + hashMap["latitude"])
                    }

                    "longitude" -> {
                        hashMap["longitude"] = targetBeacon.longitude.toString()
                        LogUtil.d(TAG, "  put longitude:" + hashMap["longitude"])
                    }

                    "altitude" -> {
                        hashMap["altitude"] = targetBeacon.altitude.toString()
                        LogUtil.d(TAG, "  put altitude:" + hashMap["altitude"])
                    }

                    else -> {
                        // getString would throw for an absent key, so has() decides first.
                        hashMap[key] = if (jsonAttributes?.has(key) == true)
                            jsonAttributes.getString(key)
                        else
                            ""
                        LogUtil.d(TAG, "  put $key:" + hashMap[key])
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LogUtil.d(TAG, "createBeaconAttributesHashMap() end")
        return hashMap
    }
    //endregion

    internal fun createScanSettings(mode: Int? = null): ScanSettings {
        // A null mode keeps the builder's default scan mode.
        val builder = ScanSettings.Builder()
        mode?.let {
            builder.setScanMode(it)
        }
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // With a report delay, results arrive in batches about once a second as a list. This
            // is the shape onBeaconsFound expects from the broadcast receiver.
            builder.setReportDelay(1000)
        }
        return builder.build()
    }

    internal fun initializeBluetoothAdapter(): BluetoothAdapter? {
        var adapter: BluetoothAdapter? = null

        //　BluetoothAdapterの取得ができない場合は諦める
        try {
            // NoSuchMethodError is caught, so this returns null instead of crashing. Callers treat
            // null as Bluetooth being unavailable.
            adapter =
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
        }
        return adapter
    }

    /**
     * Rebuilt on each access. getBroadcast with request code 0 and an equal intent returns a
     * matching PendingIntent, which lets stopScan stop the scan that startScan registered. On
     * Android S and later FLAG_MUTABLE is added so the system can put the scan results into the
     * delivered intent.
     */
    private val bleScanPendingIntent: PendingIntent
        get() {
            val intent =
                Intent(context, BleScanBroadcastReceiver::class.java)
            intent.action = "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES"
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                flags = flags or PendingIntent.FLAG_MUTABLE
            }
            return PendingIntent.getBroadcast(context, 0, intent, flags)
        }

    /**
     * スキャンしたレコードがiBeaconの形式か
     */
    private fun isiBeaconFormat(scanRecord: ByteArray): Boolean {
        // 23 bytes is the header, the 16-byte uuid, major, minor and power from the
        // createScanFilters layout. Any other length, or a different header, is rejected before
        // getUuid or the read of index 22 in onBeaconFound.
        if (scanRecord.size != 23) {
            return false
        }
        if (scanRecord[0] != 0x02.toByte()) {
            return false
        }
        if (scanRecord[1] != 0x15.toByte()) {
            return false
        }
        return true
    }
    //endregion

    //region Singleton
    internal var isRunning = false

    companion object {
        private const val TAG = "BbBeaconManager"
        /**
         * Both throttles use 30,000 ms, and each compares against its own timestamp field.
         */
        private const val EXIT_CHECK_INTERVAL = 30 * 1000L
        private const val DELETE_WILDCARD_DETECTED_BEACON_INTERVAL = 30 * 1000L

        /**
         * Double-checked locking. The volatile read skips the lock once an instance exists, and
         * the second null check inside synchronized stops two threads from each building one. The
         * context from the first call is the one kept, and later arguments are ignored.
         */
        @Volatile
        private var instance: BbBeaconManager? = null
        fun getInstance(context: Context): BbBeaconManager {
            return instance ?: synchronized(this) {
                instance ?: BbBeaconManager(context).also { instance = it }
            }
        }
    }

    /**
     * Runs after the property initializers declared above it. It assigns the three fields that
     * have no initializer, using the same context for BbManager and BbNotificationManager.
     */
    init {
        bbManager = BbManager.getInstance(context)
        notificationManager =
            BbNotificationManager.getInstance(context)
        bluetoothAdapter = initializeBluetoothAdapter()
    }
//endregion
}
