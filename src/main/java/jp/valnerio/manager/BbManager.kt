/*
 * Acts as the single entry point through which the host app drives the SDK, built once per process
 * by getInstance. initialize stores the api key and resets the user status. It cancels all tagged
 * WorkManager work, then schedules an api-key worker plus periodic status, log, beacon-list and
 * general workers. Each enqueue posts a WorkInfo observer to the main looper. When the api-key
 * worker succeeds, that observer sets isApiKeyAuthorized and notifies the delegate, which can
 * retry a pending startMonitoring. startMonitoring starts location, geofence and beacon scanning
 * only if four checks pass: authorized, supported OS, terms agreed or not required, and managers
 * created by initialize. If a check fails, isPendingStartMonitoring stays set, and
 * sendNotificationToApp or infrequentlyExecutedTask retries later. So the calls must come in this
 * order: getInstance, initialize, startMonitoring.
 */
package jp.valnerio.manager

import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.appset.AppSet
import jp.valnerio.Define
import jp.valnerio.activity.BbTermsActivity
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.coordination.NotifiedContentInfo
import jp.valnerio.enumurate.Authorized
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.enumurate.LocationPermission
import jp.valnerio.enumurate.NotificationIntentKey
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.enumurate.SendCategory
import jp.valnerio.logic.preference.StringPreference
import jp.valnerio.manager.beacon.BbBeaconManager
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.manager.geofence.BbGeofenceManager
import jp.valnerio.manager.location.BbLocationManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.utils.LogUtil
import jp.valnerio.utils.PermissionUtil
import jp.valnerio.utils.PrefUtil
import jp.valnerio.utils.RealmUtil
import jp.valnerio.worker.api.apikey.ApiKeyOutputKeys
import jp.valnerio.worker.api.apikey.ApiKeyWorker
import jp.valnerio.worker.api.beacon.BeaconInputKeys
import jp.valnerio.worker.api.beacon.BeaconWorker
import jp.valnerio.worker.api.content.NotifiedContentInputKeys
import jp.valnerio.worker.api.content.NotifiedContentWorker
import jp.valnerio.worker.api.content.ResponseBody
import jp.valnerio.worker.api.content.NotifiedContentInfo as ContentInfo
import jp.valnerio.worker.api.devicetoken.DeviceTokenInputKeys
import jp.valnerio.worker.api.devicetoken.DeviceTokenOutputKeys
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker
import jp.valnerio.worker.api.log.SendLogWorker
import jp.valnerio.worker.api.periodic.PeriodicWorker
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys
import jp.valnerio.worker.api.userstatus.UserStatusWorker
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * ValneRio SDK のアプリ向け窓口となるシングルトン
 */
public class BbManager private constructor(private val context: Context) {

    /**
     * Default shared preferences of the app; backs the notifiedContentResponse property below.
     */
    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Receives every ResultStatusCode passed to sendNotificationToApp, and debug messages when
     * ENABLE_DEBUGNOTIFICATION is on; while null, those results are dropped.
     */
    @JvmField
    public var delegate: IBbManager? = null

    /**
     * Stored in preferences under Define.KEY_NOTIFIED_RESPONSE_BODY with "" as default;
     * getNotifiedContents parses it as JSON once NotifiedContentWorker reports SUCCEEDED.
     */
    private var notifiedContentResponse: String by StringPreference(pref, Define.KEY_NOTIFIED_RESPONSE_BODY, "")
    /**
     * Key passed to the latest initialize; confirmTermsOfUse uses it when the stored settings hold
     * a null or empty api key.
     */
    private var argApiKey: String = ""
    /**
     * Period in seconds of the periodic BeaconWorker now scheduled;
     * enqueueScheduledMonitoringBeaconsIfNeeds compares a newly computed period with it to decide
     * whether to reschedule.
     */
    private var beaconListUpdateIntervalSeconds: Long = Define.ATBMS_UPDATE_INTERVAL_DEFAULT.toLong()
    /**
     * Set on every startMonitoring call and cleared only when scanning really starts or
     * stopMonitoring runs; while true, an api-key or terms result and infrequentlyExecutedTask
     * retry startMonitoring.
     */
    private var isPendingStartMonitoring: Boolean = false
    /**
     * Last token handed to enqueueDeviceToken, reset to "" when a DeviceTokenWorker succeeds; a
     * non-empty value is enqueued again by infrequentlyExecutedTask while monitoring.
     */
    private var unsentDeviceToken: String = ""
    /**
     * Copied from the stored settings' userId during initialize; null until a user id has been
     * stored.
     */
    internal var userDeviceId: Long? = null
    /**
     * These three managers are assigned only in initialize and only when isSupportOs() is true;
     * startMonitoring refuses to scan while any of them is null.
     */
    private var bbLocationManager: BbLocationManager? = null
    private var bbGeofenceManager: BbGeofenceManager? = null
    private var bbBeaconManager: BbBeaconManager? = null

    /**
     * Request ids of the periodic works this instance scheduled, used to cancel the previous
     * request before its replacement is enqueued.
     */
    private var getStatusWorkUUID: UUID? = null           // UserStatusWorker workUUID
    /**
     * Being non-null also tells enqueueScheduledMonitoringBeaconsIfNeeds that a periodic
     * BeaconWorker is already scheduled.
     */
    private var monitoringBeaconsWorkUUID: UUID? = null   // BeaconWorker workUUID
    private var sendLogWorkUUID: UUID? = null             // SendLogWorker workUUID

    /**
     * Snapshots of SdkConfig taken in enqueueScheduledUserStatus; the status observer compares
     * them with the current config after each run to detect changed intervals.
     * sendLogIntervalSeconds holds the raw sendLogsInterval, which enqueueScheduledSendLogs treats
     * as minutes.
     */
    private var getStatusIntervalSeconds: Int = 0
    private var sendLogIntervalSeconds: Long = 0
    @JvmField
    public var isAutoNotifyBeaconContent: Boolean = false

    /**
     * isForeground and the four foreground notification fields below are passed as they are to
     * BbBeaconManager.startScan and restartScanIfNeeds, so they take effect only if set before
     * those calls.
     */
    @JvmField
    public var isForeground: Boolean = false
    public var foregroundNotificationResId: Int? = null
    public var foregroundNotificationTitle: String? = null
    public var foregroundNotificationMessage: String? = null
    public var foregroundNotificationGroupKey: String? = null

    /**
     * Reset to false by each initialize and set true only by the ApiKeyWorker success observer; it
     * gates startMonitoring and the body of infrequentlyExecutedTask.
     */
    internal var isApiKeyAuthorized = false
    /**
     * True from a startMonitoring that got past all its checks until stopMonitoring; isMonitoring
     * returns it.
     */
    internal var isEnableScan = false

    /**
     * Gate for sendDebugNotification; while false, debug messages never reach the delegate.
     */
    private var ENABLE_DEBUGNOTIFICATION = false
    /**
     * Keeps repeated initialize calls on the one instance from registering more than one process
     * lifecycle observer.
     */
    private var isProcessLifecycleObserverAdded = false

    init {
        // Runs once per process, because getInstance builds the instance at most once.
        SQLiteManager.init(context)
        // No merged manifest brings androidx.startup's initializer, so WorkManager is set up here,
        // where the SDK starts, unless the app has already set it up. Work runs in the app's main
        // process, named after the package.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).build())
        }
    }

    /**
     * アプリ連携初期化処理
     * BbManagerライブラリを利用するにあたって 最初に呼び出す必要がある処理
     * API Key を保存し、API Key認証のworkerと、定期的なユーザーステータス・ログ送信・ビーコン情報取得のworkerをキューに登録する
     *
     * @param apiKey
     */
    public fun initialize(apiKey: String) {
        LogUtil.d(TAG, "initialize() start")
        Log.i(TAG, "ValneRio SDK version ${Define.ATBMS_VERSION}")
        Log.i(TAG, "isSupportOs: ${isSupportOs()}")
        // Asynchronous: the app set id is written to user status whenever the task succeeds, which
        // may be after initialize has returned.
        getAppSetID()

        if (!isProcessLifecycleObserverAdded) {
            isProcessLifecycleObserverAdded = true
            // Each process ON_START then reaches onAppBecomeActive, which runs
            // infrequentlyExecutedTask with the interval check skipped.
            ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessLifecycleObserver(context))
        }
        // clear all workers.
        val workManager = WorkManager.getInstance(context)
        // Cancels every request tagged Define.WORKER_TAG, periodic ones from an earlier initialize
        // included, before fresh requests are enqueued below.
        workManager.cancelAllWorkByTag(Define.WORKER_TAG)

        // Realm のデータの移管・移行
        if (!BbSettingsDao.getInstance().getBbSettings().realmDataMigrated) {
            // Migration is attempted only while the settings' realmDataMigrated flag is false.
            RealmUtil.migrateRealmData(context, apiKey)
        }

        // Kept in memory as the fallback key for confirmTermsOfUse.
        argApiKey = apiKey
        // SDKの設定を保存 すでに保存されている場合はapiのみ更新
        BbSettingsDao.getInstance().setBbSettings(apiKey = apiKey)

        // 位置情報に関する情報を一度初期化する
        UserStatusDao.getInstance().initializeUserStatus()
        GeoDao.getInstance().deleteNonDetectedBeacon()

        isApiKeyAuthorized = false
        // Status stays NOT_AUTHORIZED, stored with the current SDK version, until an ApiKeyWorker
        // succeeds.
        UserStatusDao.getInstance().setUserStatus(authorized = Authorized.NOT_AUTHORIZED, lastSdkVersion = Define.ATBMS_VERSION)

        val initialUserStatus = UserStatusDao.getInstance().getUserStatus()
        LogUtil.d(TAG, "apikey_authorized:${initialUserStatus.apikey_authorized} isApiKeyAuthorized:${isApiKeyAuthorized}")

        val userDeviceId = BbSettingsDao.getInstance().getBbSettings().userId
        // Qualified so that the field, not the local of the same name, receives the id.
        this@BbManager.userDeviceId = userDeviceId
        if (userDeviceId != null) {
            Log.d(TAG, "userdevice_id: $userDeviceId")
        }

        // 権限の状態について通知
        sendPermissionStatus()
        // API Key を設定して最新のユーザーステータス情報を送信するworkerをキューに登録
        if (!isApiKeyAuthorized) {
            // isApiKeyAuthorized was set false just above, so this always enqueues; the argument
            // makes a successful run also fetch the beacon list on a supported OS only.
            enqueueApiKeyWorker(isSupportOs())
        }
        // UserStatusのUpdate及びデータ送信のEnqueue
        if (isSupportOs()) {
            bbLocationManager = BbLocationManager.getInstance(context)
            bbGeofenceManager = BbGeofenceManager.getInstance(context)
            bbBeaconManager = BbBeaconManager.getInstance(context)
            // These four run only on a supported OS, after the managers exist, since the observers
            // they install use the manager fields.
            enqueueScheduledUserStatus()
            enqueueScheduledSendLogs()
            enqueueScheduledMonitoringBeaconsIfNeeds()
            enqueuePeriodicWorker()
        }
        LogUtil.d(TAG, "initialize() end")
    }

    /**
     * ビーコンとの接触検知をスタート
     */
    public fun startMonitoring() {
        LogUtil.d(TAG, "startMonitoring() start")
        // 検知開始時にフラグを立て、apikey認証など接触検知ができない状態であってもフラグ自体を下さないようにする
        isPendingStartMonitoring = true

        // SDK認証完了していない場合はreturnし処理を中断
        if (!isApiKeyAuthorized) {
            LogUtil.d(TAG, "startMonitoring() Not Authrized.")
            LogUtil.d(TAG, "startMonitoring() end")
            return
        }
        if (!isSupportOs()) {
            LogUtil.d(TAG, "startMonitoring() Not Support OS.")
            LogUtil.d(TAG, "startMonitoring() end")
            return
        }
        // Agreed to the terms.
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        // A timestamp of 0 means the terms were never agreed; SdkConfig's isAgreementNotRequired
        // lets scanning start anyway.
        if (BbSettingsDao.getInstance().getBbSettings().agreementTimeStamp == 0L && !sdkConfig.isAgreementNotRequired) {
            LogUtil.d(TAG, "startMonitoring() Not agree to the terms.")
            LogUtil.d(TAG, "startMonitoring() end")
            return
        }

        // scan開始するのは各managerを初期化終了してから。
        if (bbLocationManager == null || bbGeofenceManager == null || bbBeaconManager == null) {
            Log.w(TAG, "startMonitoring() Not Initialized BbManager. Please execute BbManager.initialize().")
            LogUtil.d(TAG, "startMonitoring() end")
            return
        }
        // Set before the managers start, so isMonitoring already reports true while they are being
        // started.
        isEnableScan = true

        // 位置情報の取得開始
        bbLocationManager?.startRequestLocation()
        // BLE (Bluetooth Low Energy) Scan 開始
        bbGeofenceManager?.startScan()
        // Beacon Scan 開始
        bbBeaconManager?.startScan(isForeground, foregroundNotificationResId, foregroundNotificationTitle,foregroundNotificationMessage, foregroundNotificationGroupKey)

        // Reached only after all three starts, so each early return above leaves the pending flag
        // set for a later retry.
        isPendingStartMonitoring = false
        LogUtil.d(TAG, "startMonitoring() end")
    }

    /**
     * ビーコンとの接触検知を停止
     */
    public fun stopMonitoring() {
        LogUtil.d(TAG, "stopMonitoring() start")
        // Clearing the pending flag stops sendNotificationToApp and infrequentlyExecutedTask from
        // restarting scanning on their own.
        isPendingStartMonitoring = false
        isEnableScan = false
        // 位置情報の取得停止
        bbLocationManager?.stopRequestLocation()
        // BLE (Bluetooth Low Energy) Scan 停止
        bbGeofenceManager?.stopScan()
        // Beacon Scan 停止
        bbBeaconManager?.stopScan()
        LogUtil.d(TAG, "stopMonitoring() end")
    }

    /**
     * ビーコンとの接触検知をしているかどうか（ビーコンスキャンを開始するかどうか）を取得する。
     */
    public fun isMonitoring(): Boolean {
        return isEnableScan
    }

    /**
     * 利用規約オーバーレイの表示
     *
     * @param isIgnoreIfAgreed 対象ユーザが利用規約に同意済みの場合に同意モーダルを出さず終了する
     * @param isShowNotAgreeBtn 拒否ボタンを表示する
     * @param isNeedScrollToAgreeBtn 同意ボタンを押すためにユーザに利用規約の最後までスクロールを要請する
     * @param scrollMessage 同意ボタンを押すためにユーザに利用規約の最後までスクロールを促すメッセージ
     */
    public fun confirmTermsOfUse(isIgnoreIfAgreed: Boolean, isShowNotAgreeBtn: Boolean, isNeedScrollToAgreeBtn: Boolean, scrollMessage: String? = null) {
        LogUtil.d(TAG, "confirmTermsOfUse() start")
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        // 引数の値に関わらず、すでに同意済みの場合は処理を終わる
        if (isIgnoreIfAgreed && bbSettings.agreementTimeStamp > 0) {
            LogUtil.d(TAG, "confirmTermsOfUse() already agreed.")
            sendNotificationToApp(ResultStatusCode.BB_TERMS_AGREED, "")
            LogUtil.d(TAG, "confirmTermsOfUse() end")
            return
        }
        val intent = Intent(context, BbTermsActivity::class.java)
        // Stored api key is preferred; argApiKey is sent only when the stored one is null or
        // empty.
        intent.putExtra("key.bb.apiKey", if (bbSettings.apiKey.isNullOrEmpty()) argApiKey else bbSettings.apiKey)
        intent.putExtra("key.bb.ScrollMessage", scrollMessage)
        intent.putExtra("key.bb.NeedScrollToAgree", isNeedScrollToAgreeBtn)
        intent.putExtra("key.bb.AgreeBtnEnable", isShowNotAgreeBtn)
        // NEW_TASK is required because the SDK context is not necessarily an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        LogUtil.d(TAG, "confirmTermsOfUse() end")
    }

    /**
     * 地域情報の送信
     *
     * @param extra1
     * @param extra2
     */
    public fun setExtraInfo(extra1: String, extra2: String) {
        LogUtil.d(TAG, "setExtraInfo() start")
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        // Writes only when a value differs. For example, stored ("a", "b") with a call of ("a",
        // "c") saves both, marks changed_extra and sends logs; repeating ("a", "c") then does
        // nothing.
        if (bbSettings.extra1 != extra1 || bbSettings.extra2 != extra2) {
            BbSettingsDao.getInstance().setBbSettings(extra1 = extra1, extra2 = extra2)
            UserStatusDao.getInstance().setUserStatus(changedExtra = true)
            enqueueSendLogs()
        }
        LogUtil.d(TAG, "setExtraInfo() end")
    }

    /**
     * 受信したFCMのTokenを BeaconBank側に通知
     *
     * @param token
     */
    public fun registerFcmToken(token: String?) {
        LogUtil.d(TAG, "registerFcmToken() start")
        LogUtil.d(TAG, "registerFcmToken() new token -> $token")
        // A null token is ignored, so nothing is queued or kept for resending.
        token?.let {
            enqueueDeviceToken(it)
        }
        LogUtil.d(TAG, "registerFcmToken() end")
    }

    /**
     * 利用規約URL取得
     *
     * @return url 利用規約URL
     */
    public fun getTermsOfUseUrl(): String {
        LogUtil.d(TAG, "getTermsOfUseURL() start")
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        LogUtil.d(TAG, "getTermsOfUseURL() end")
        // The stored api key is appended as the key query parameter, so the URL carries whatever
        // key the settings hold, empty included.
        return Define.ATBMS_SERVER_REQUEST_TERMSOFUSE + "?key=" + bbSettings.apiKey
    }

    /**
     * コンテンツのログを現在の位置情報とともに保存する
     *
     * @param contentId
     * @param logCategory
     */
    public fun registerContentLog(contentId: Long, logCategory: ContentLogCategory, beaconId: Long, groupId: Long, userGroupId: Long) {
        LogUtil.d(TAG, "registerContentLog() start")

        // Location fields and location_time come from the last stored user status, not a fresh
        // fix.
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        // Seconds since the last location fix. For example, now − location_time = 90_000 ms gives
        // 90.
        val locationTime = (System.currentTimeMillis() - userStatus.location_time) / 1000
        // Log time is in epoch seconds, computed separately from locationTime above.
        LogDao.getInstance().registerContentsLog(
            logCategory,
            contentId,
            beaconId,
            groupId,
            userGroupId,
            System.currentTimeMillis()/1000,
            userStatus.last_lat,
            userStatus.last_lon,
            userStatus.last_alt,
            userStatus.last_accuracy,
            userStatus.last_verticalAccuracy,
            locationTime
        )
        // PUSH通知の方は端末で重複判定するため、コンテンツをpopupしたタイミングでlogを保存する。
        if (logCategory == ContentLogCategory.PUSH){
            // Only PUSH logs also record a popup through BbNotificationManager.
            BbNotificationManager.getInstance(context).savePopupLog(contentId)
        }
        LogUtil.d(TAG, "registerContentLog() end")
    }


    /**
     * 通知された情報一覧 (プッシュ通知、ビーコン通知) を取得する。
     *
     * @param sendCategory 取得するコンテンツ種別
     * @param page ページ番号
     * @param pageSize 1ページに含むコンテンツ件数
     * @param from 取得対象とする通知日時FROM
     * @param to 取得対象とする通知日時TO
     */
    public fun getNotifiedContents(sendCategory: SendCategory, page:Int, pageSize: Int? , from: Date?, to: Date?, success: (contentList: List<NotifiedContentInfo>, hasNext: Boolean) -> Unit, failure: (message: String) -> Unit) {
        LogUtil.d(TAG, "getNotifiedContents() start")

        // Each failure path calls failure synchronously and never enqueues a worker.
        if (BbSettingsDao.getInstance().getBbSettings().apiKey.isEmpty()) {
            failure("Api key is not authorized.")
            return
        }
        // Pages start at 1, so page 0 or a negative page fails at once.
        if (page < 1) {
            failure("Invaild page number. 'page' must be greater than or equal to 1.")
            return
        }
        // Null pageSize is allowed and becomes 25 below; 0 or 101 fail, 1 and 100 pass.
        if (pageSize != null && (pageSize < 1 || 100 < pageSize)){
            failure("Invaild pageSize. 'page_size' must be between 1 and 100.")
            return
        }

        // Date型をAPIの日時文字列に変換
        val apiDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.JAPANESE)
        // Formatted in UTC with a literal Z; a Date of epoch 0 becomes "1970-01-01T00:00:00Z".
        apiDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // A null bound is sent as "", with no date text.
        val fromDateTime = from?.let { apiDateTimeFormat.format(it) } ?: ""
        val toDateTime = to?.let { apiDateTimeFormat.format(it) } ?: ""
        val workManager = WorkManager.getInstance(context)
        val request = OneTimeWorkRequest.Builder(NotifiedContentWorker::class.java)
            .addTag(Define.WORKER_TAG)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(
                workDataOf(
                    NotifiedContentInputKeys.SEND_CATEGORY.key to sendCategory.category,
                    NotifiedContentInputKeys.PAGE.key to page,
                    NotifiedContentInputKeys.PAGE_SIZE.key to (pageSize ?: 25),
                    NotifiedContentInputKeys.FROM.key to fromDateTime,
                    NotifiedContentInputKeys.TO.key to toDateTime,
                )
            )
            .build()

        // Worker 開始
        workManager.enqueueUniqueWork(
            NotifiedContentWorker::class.java.name,
            ExistingWorkPolicy.REPLACE,
            request
        )

        // LiveData observers must be added on the main thread, so the observer is posted there;
        // success and failure therefore run on the main thread.
        Handler(Looper.getMainLooper()).post {
            observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) {
                if (it == null) { return@observeUntilFinished }

                LogUtil.d(TAG, "getNotifiedContents() NotifiedContentWorker state -> ${it.state}")
                if (it.state == WorkInfo.State.SUCCEEDED) {
                    val jsonRes = JSONObject(notifiedContentResponse)
                    val res = ResponseBody.fromJson(jsonRes)
                    // Null contents give an empty list, and a missing hasNext gives false.
                    success(convertNotifiedContentInfo(res?.data?.contents), res?.data?.hasNext ?: false)
                } else if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "getNotifiedContents() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                    val reason = it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key) ?: ""
                    failure(reason)
                }
            }
        }
        LogUtil.d(TAG, "getNotifiedContents() end")
    }

    /**
     * 通知のチャネルを設定する。
     *
     * @param channelName 通知チャネル名
     */
    public fun createNotificationChannel(channelName: String? = null) {
        LogUtil.d(TAG, "createNotificationChannel() start")
        // Channel creation is delegated to BbNotificationManager, with a null name passed on as it
        // is.
        BbNotificationManager.getInstance(context).createNotificationChannel(channelName)
        LogUtil.d(TAG, "createNotificationChannel() end")
    }

    /**
     * 通知のチャネルを設定する。
     * BbNotificationManagerがそのまま使用する
     *
     * @param channel 通知チャネル
     */
    public fun setNotificationChannel(channel: NotificationChannel) {
        LogUtil.d(TAG, "setNotificationChannel() start")
        // The given channel is handed to BbNotificationManager without change.
        BbNotificationManager.getInstance(context).setNotificationChannel(channel)
        LogUtil.d(TAG, "setNotificationChannel() end")
    }

    /**
     * Android通知のSmallIconを設定する。
     *
     * @param smallIconResId SmallIcon リソースID
     */
    public fun setNotificationSmallIconResId(smallIconResId: Int) {
        LogUtil.d(TAG, "setNotificationSmallIconResId() start")
        // Stored on the BbNotificationManager singleton, so it applies to notifications built
        // after this call.
        BbNotificationManager.getInstance(context).smallIconResId = smallIconResId
        LogUtil.d(TAG, "setNotificationSmallIconResId() end")
    }

    /**
     * 通知のグループキーを設定する。
     *
     * @param groupKey 通知グループキー
     */
    public fun setNotificationGroupKey(groupKey: String) {
        LogUtil.d(TAG, "setNotificationGroupKey() start")
        // Stored on the BbNotificationManager singleton for notifications built later.
        BbNotificationManager.getInstance(context).notificationGroupKey = groupKey
        LogUtil.d(TAG, "setNotificationGroupKey() end")
    }


    /**
     * 通知タップ時のIntentのextrasにビーコンIDとコンテンツがあれば、そのコンテンツを表示する
     */
    public fun onReceiveNotificationIntentExtras(extras: Bundle?) {
        LogUtil.d(TAG, "onReceiveNotificationIntentExtras() start")
        if (extras == null) {
            LogUtil.d(TAG, "onReceiveNotificationIntentExtras() end")
            return
        }

        // Both the beacon id and the content key must be present; bundles with only one are
        // ignored.
        if (!extras.containsKey(NotificationIntentKey.BEACON_ID.key) || !extras.containsKey(NotificationIntentKey.CONTENT.key)) {
            LogUtil.d(TAG, "onReceiveNotificationIntentExtras(): Either key does not exist.")
            LogUtil.d(TAG, "onReceiveNotificationIntentExtras() end")
            return
        }

        // The full bundle is passed on, so BbNotificationManager reads the content from these
        // extras.
        BbNotificationManager.getInstance(context).showLocalContent(extras)
        LogUtil.d(TAG, "onReceiveNotificationIntentExtras() end")
    }

    /**
     * リモートメッセージのデータに"valnerio"のJSONがあれば、プッシュコンテンツの通知を登録する
     */
    public fun onReceiveRemoteMessageData(data: Map<String, String>?) {
        LogUtil.d(TAG, "onReceiveRemoteMessageData() start")

        // Null data and data without a "valnerio" entry are both ignored.
        val jsonStr = data?.get("valnerio")
        if (jsonStr == null) {
            LogUtil.d(TAG, "onReceiveRemoteMessageData() json is empty.")
            LogUtil.d(TAG, "onReceiveRemoteMessageData() end")
            return
        }
        // The raw JSON string under "valnerio" is passed on without parsing here.
        BbNotificationManager.getInstance(context).registerRemotePushContentNotification(jsonStr)
        LogUtil.d(TAG, "onReceiveRemoteMessageData() end")
    }


    /**
     * アプリ起動時に呼び出すメソッド
     */
    public fun onAppBecomeActive() {
        LogUtil.d(TAG,"onAppBecomeActive()")
        // Forced, so each app start skips the interval check.
        infrequentlyExecutedTask(true)
    }
    /**
     * アプリ終了時に呼び出すメソッド
     */
    public fun onAppBecomeInactive() {
        // Only logs; no work is stopped on inactivation.
        LogUtil.d(TAG,"onAppBecomeInactive()")
    }

    /**
     * Wall-clock milliseconds of the last run that got past the interval check; 0 at first, so the
     * first call does not wait.
     */
    private var lastInfrequentlyExecutedTaskTime  = 0L
    /**
     * アプリ起動時に呼び出される処理
     * forceExecでない場合、前回実行からINTERVALが経過していなければ何もしない
     */
    internal fun infrequentlyExecutedTask(forceExec : Boolean = false){
        LogUtil.d(TAG,"infrequentlyExecutedTask")
        val nowTime = System.currentTimeMillis()
        // INTERVAL以下はなにもしない。
        if (forceExec == false && nowTime - lastInfrequentlyExecutedTaskTime < Define.BB_INFREQUENTLY_TASK_INTERVAL) {
            LogUtil.d(TAG,"INTERVAL経過していないので処理しない")
            return
        }
        // Updated before any work, so a run that only retries authorization still resets the
        // interval.
        lastInfrequentlyExecutedTaskTime = nowTime
        // ApiKeyの認証状態セット
        if (!isApiKeyAuthorized) {
            LogUtil.d(TAG, "APIKey認証のリトライ")
            enqueueApiKeyWorker(isSupportOs())
            // Returns after the retry; log sending and scan restarts wait for a later run after
            // authorization.
            return
        }
        // ログの保存
        if (UserStatusDao.getInstance().getUserStatus().changed_extra) { enqueueSendLogs() }

        if (isMonitoring()) { // BLEスキャン開始やりなおし
            LogUtil.d(TAG, "BLEスキャンのリスタート")
            // Stop then start rebuilds the beacon scan; this restart passes no foreground options,
            // unlike startMonitoring.
            BbBeaconManager.getInstance(context).stopScan()
            BbBeaconManager.getInstance(context).startScan()

            bbGeofenceManager?.stopScan()
            bbGeofenceManager?.startScan()

            // Location requests are started again without a stop first.
            bbLocationManager?.startRequestLocation()

            // たまっているデバイストークンがあれば、登録
            if (unsentDeviceToken.length > 0) { enqueueDeviceToken(unsentDeviceToken) }
        } else if (isPendingStartMonitoring) { // BLEスキャンがまだ開始されていなく、停止は望まれていなければ再度開始
            LogUtil.d(TAG,"startMonitoring()の再開")
            // startMonitoring checks all its conditions again and may return early, leaving the
            // flag set.
            startMonitoring()
        }
    }
    /**
     * 実行しているアプリがSDKのサポートするバージョンかどうかを取得する。
     *
     * @return true サポートしている, false サポートしていない。
     */
    public fun isSupportOs(): Boolean {
        var result = true
        // BLE API非対応チェック
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without the Bluetooth LE feature the OS check fails whatever the version.
            return false
        }

        val apiVer = Build.VERSION.SDK_INT
        val version = Build.VERSION.RELEASE

        // API 18 and lower fail; API 19 passes only for release "4.4.3" or "4.4.4", so "4.4.2"
        // fails; API 20 and higher pass.
        if (apiVer <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = false
        } else if (apiVer == Build.VERSION_CODES.KITKAT) {
            // KITKATは 4.4.3 と 4.4.4 のみサポート
            if (version != "4.4.3" && version != "4.4.4") {
                result = false
            }
        }
        return result
    }

    /**
     * 利用規約の同意を取得する。
     *
     * @return true 同意済み, false 未同意。
     */
    public fun isTermsAgreed(): Boolean {
        LogUtil.d(TAG, "isTermsAgreed() start")

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        LogUtil.d(TAG, "isTermsAgreed() end")
        // Any positive agreement timestamp counts as agreed; 0 means not agreed.
        return bbSettings.agreementTimeStamp > 0
    }

    /**
     * Remote Message Data が BeaconBankの場合に Error Notification との判別をする
     * @param data Map<String, String>
     * @return bb:true
     */
    public fun isBBRemoteMessageData(data: Map<String, String>): Boolean {
        // Checks the same "valnerio" key that onReceiveRemoteMessageData reads; an empty value
        // still counts.
        return (data["valnerio"] != null)
    }


    /**
     * ビーコン情報の更新及びステータスの永続化ストレージへの保存
     */
    internal fun enqueueMonitoringBeacon(detectedId: Int, forceUpdate: Int) {
        LogUtil.d(TAG, "enqueueMonitoringBeacon() start")

        // 1 Beacon情報をサーバーから取得するworkerをenqueue
        val workManager = WorkManager.getInstance(context)
        // detectedId and forceUpdate are passed through as worker input; enqueueApiKeyWorker calls
        // this with 0 and 0.
        val request = OneTimeWorkRequest.Builder(BeaconWorker::class.java)
            .addTag(Define.WORKER_TAG)
            .setInputData(
                workDataOf(
                    BeaconInputKeys.DETECTED_BEACON_ID.key to detectedId,
                    BeaconInputKeys.FORCE_UPDATE.key to forceUpdate
                )
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Worker 開始
        workManager.enqueueUniqueWork(
            BeaconWorker::class.java.name,
            ExistingWorkPolicy.KEEP,
            request
        )

        Handler(Looper.getMainLooper()).post {
            observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) {
                if (it == null) { return@observeUntilFinished }

                LogUtil.d(TAG, "enqueueMonitoringBeacon() BeaconWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.SUCCEEDED) {
                    // 取り込んだビーコンをScan対象に更新
                    bbGeofenceManager?.stopScan()
                    bbGeofenceManager?.startScan()
                } else if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueMonitoringBeacon() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                }
            }
        }
        LogUtil.d(TAG, "enqueueMonitoringBeacon() end")
    }

    /**
     * アプリへ結果通知
     *
     * @param resultStatusCode
     * @param message
     */
    internal fun sendNotificationToApp(resultStatusCode: ResultStatusCode, message: String) {
        LogUtil.d(TAG, "sendNotificationToApp() start")
        delegate?.notification(resultStatusCode, message)
        // Either an agreement or an authorization result retries a pending start; startMonitoring
        // checks every condition again, so both may be needed before scanning begins.
        if (isPendingStartMonitoring && (ResultStatusCode.BB_TERMS_AGREED == resultStatusCode || ResultStatusCode.BB_APIKEY_AUTHORIZED == resultStatusCode)) {
            startMonitoring()
        }
        LogUtil.d(TAG, "sendNotificationToApp() end")
    }


    /**
     * アプリへデバッグ通知
     *
     * @param message
     */
    internal fun sendDebugNotification(message: String) {
        // Debug messages reach the delegate only when ENABLE_DEBUGNOTIFICATION is true.
        if (ENABLE_DEBUGNOTIFICATION) {
            delegate?.notification(ResultStatusCode.BB_DEBUG, message)
        }
    }

    /**
     * ログを送信
     */
    internal fun enqueueSendLogs() {
        LogUtil.d(TAG, "enqueueSendLogs() start")

        // ログをサーバーに送信するWorkerのキューを作成
        val workManager = WorkManager.getInstance(context)
        // Unlike the other one-time requests here, no network constraint is set.
        val request = OneTimeWorkRequest.Builder(SendLogWorker::class.java).addTag(Define.WORKER_TAG).build()

        // Worker 開始
        workManager.enqueueUniqueWork(
            SendLogWorker::class.java.name,
            ExistingWorkPolicy.KEEP,
            request
        )

        Handler(Looper.getMainLooper()).post {
            observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) {
                if (it == null) { return@observeUntilFinished }

                LogUtil.d(TAG, "enqueueSendLogs() SendLogWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueSendLogs() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                }
            }
        }

        LogUtil.d(TAG, "enqueueSendLogs() end")
    }

    /**
     * Permission 状態を確認して notification を送る
     */
    private fun sendPermissionStatus() {
        LogUtil.d(TAG, "sendPermissionStatus() start")

        // Only the NOT permission state is reported; other states send nothing.
        if (PermissionUtil.getLocationPermission(context) == LocationPermission.NOT) {
            sendNotificationToApp(ResultStatusCode.BB_ERROR_PERMISSION_DENIED, "Permission denied (ACCESS_FINE_LOCATION)")
        }
        LogUtil.d(TAG, "sendPermissionStatus() end")
    }

    /**
     * ビーコンスキャニングに必要な Key を設定し、ユーザ情報を送信する
     */
    private fun enqueueApiKeyWorker(isUpdateBeaconList : Boolean) {
        LogUtil.d(TAG, "enqueueApiKeyWorker() start")

        val workManager = WorkManager.getInstance(context)
        // Takes no input data; the worker reads the stored settings that initialize wrote.
        val request = OneTimeWorkRequest.Builder(ApiKeyWorker::class.java)
            .addTag(Define.WORKER_TAG)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Worker 開始
        workManager.enqueueUniqueWork(
            ApiKeyWorker::class.java.name,
            ExistingWorkPolicy.KEEP,
            request
        )

        Handler(Looper.getMainLooper()).post {
            observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) {
                if (it == null) { return@observeUntilFinished }

                LogUtil.d(TAG, "enqueueApiKeyWorker() ApiKeyWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.SUCCEEDED) {
                    // Set before the delegate is notified, so a pending startMonitoring triggered
                    // by that notification passes its authorization check.
                    isApiKeyAuthorized = true
                    sendNotificationToApp(ResultStatusCode.BB_APIKEY_AUTHORIZED, "")

                    // 登録後、最新のビーコン情報を自動的にダウンロード
                    if (isUpdateBeaconList){
                        // Detected id 0 and force flag 0 request the beacon list after
                        // authorization.
                        enqueueMonitoringBeacon(0, 0)
                    }
                    // ステータスをサーバーに送信するWorkerのキューを作成。登録情報を送信するためここで呼び出す。
                    if (UserStatusDao.getInstance().getUserStatus().changed_extra) {
                        enqueueSendLogs()
                    }
                } else if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueApiKeyWorker() Reason -> ${ it.outputData.getString(ApiKeyOutputKeys.FAILURE_REASON.key)}")
                    // A failure reason equal to Define.MSG_NETWORK_ERROR maps to BB_ERROR_NETWORK;
                    // any other reason, null included, goes out as BB_ERROR_WORKER with the reason
                    // as text.
                    if (it.outputData.getString(ApiKeyOutputKeys.FAILURE_REASON.key) == Define.MSG_NETWORK_ERROR) {
                        sendNotificationToApp(ResultStatusCode.BB_ERROR_NETWORK, "")
                    } else {
                        val reason = it.outputData.getString(ApiKeyOutputKeys.FAILURE_REASON.key)
                        sendNotificationToApp(ResultStatusCode.BB_ERROR_WORKER, "$reason")
                    }
                }
            }
        }
        LogUtil.d(TAG, "enqueueApiKeyWorker() end")
    }

    /**
     * FCM TOKEN を API で送信する
     *
     * @param token FCM TOKEN
     */
    private fun enqueueDeviceToken(token: String) {
        LogUtil.d(TAG, "enqueueRegisterFcmToken() start")
        // 送信が完了するまでトークンを保持し、未送信の場合はinfrequentlyExecutedTask()で再送する。
        unsentDeviceToken = token

        val workManager = WorkManager.getInstance(context)
        // Runs at least 5 seconds after enqueueing, and only with a network connection.
        val request = OneTimeWorkRequest.Builder(DeviceTokenWorker::class.java)
            .addTag(Define.WORKER_TAG)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setInputData(workDataOf(DeviceTokenInputKeys.TOKEN.key to token))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Worker 開始
        workManager.enqueueUniqueWork(
            "jp.valnerio.worker.api.apikey.DeviceTokenWorker",
            ExistingWorkPolicy.KEEP,
            request
        )

        Handler(Looper.getMainLooper()).post {
            observeUntilFinished(workManager.getWorkInfoByIdLiveData(request.id)) {
                if (it == null) { return@observeUntilFinished }

                LogUtil.d(TAG, "enqueueDeviceToken() DeviceTokenWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueDeviceToken() Reason -> ${ it.outputData.getString(DeviceTokenOutputKeys.FAILURE_REASON.key)}")
                }else if (it.state == WorkInfo.State.SUCCEEDED) {
                    // Clearing the token stops infrequentlyExecutedTask from sending it again.
                    unsentDeviceToken = ""
                }
            }
        }
        LogUtil.d(TAG, "enqueueRegisterFcmToken() end")
    }

    /**
     * UserStatusWorkerを定期実行するworkerのenqueue
     * 成功時にintervalの変更を確認し、ログ送信・ビーコン情報取得のworkerを再設定する
     */
    private fun enqueueScheduledUserStatus() {
        LogUtil.d(TAG, "enqueueScheduledUserStatus() start")

        // 現在のステータスをサーバーに送信するWorkerのキューを作成
        val workManager = WorkManager.getInstance(context)
        // The earlier status request is cancelled by id; REPLACE under the unique name below also
        // replaces it.
        getStatusWorkUUID?.let { workManager.cancelWorkById(it) } // cancel current workGetStatus

        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        // getStatusInterval is used as seconds. WorkManager raises periodic intervals below its
        // 15-minute minimum to that minimum.
        getStatusIntervalSeconds = sdkConfig.getStatusInterval
        sendLogIntervalSeconds = sdkConfig.sendLogsInterval

        val request = PeriodicWorkRequest.Builder(UserStatusWorker::class.java, getStatusIntervalSeconds.toLong(), TimeUnit.SECONDS)
            .addTag(Define.WORKER_TAG)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
            .build()

        // Worker 開始
        workManager.enqueueUniquePeriodicWork("jp.valnerio.worker.api.apikey.UserStatusWorker", ExistingPeriodicWorkPolicy.REPLACE, request)

        Handler(Looper.getMainLooper()).post {
            // Periodic work returns to ENQUEUED after each run instead of reaching SUCCEEDED, so a
            // RUNNING then ENQUEUED pair marks one completed run.
            var wasRunning = false
            workManager.getWorkInfoByIdLiveData(request.id).observeForever {
                if (it == null) { return@observeForever }

                LogUtil.d(TAG, "enqueueScheduledUserStatus() UserStatusWorker state -> ${ it.state }")
                if (it.state == WorkInfo.State.RUNNING) {
                    wasRunning = true
                } else if (wasRunning && it.state == WorkInfo.State.ENQUEUED) {
                    wasRunning = false
                    // intervalの変更を監視
                    val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
                    if (getStatusIntervalSeconds != sdkConfig.getStatusInterval) {
                        // Schedules again with the new interval; this cancels the current request
                        // and records the new id.
                        enqueueScheduledUserStatus() // Reset Work
                    }

                    if (sendLogIntervalSeconds != sdkConfig.sendLogsInterval) {
                        enqueueScheduledSendLogs() // Reset Work
                    }

                    // enqueue update beacon work
                    enqueueScheduledMonitoringBeaconsIfNeeds()

                    // ビーコンとのスキャンが停止していたら再スタートする
                    bbBeaconManager?.restartScanIfNeeds(isForeground, foregroundNotificationResId, foregroundNotificationTitle,foregroundNotificationMessage, foregroundNotificationGroupKey)

                    // 位置情報の取得が停止していたら再開する
                    bbLocationManager?.restartRequestLocationIfNeeds()

                } else if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueScheduledUserStatus() Reason -> ${it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key) }")
                }
            }
        }

        // Recorded after enqueueing so the next call can cancel this request.
        getStatusWorkUUID = request.id
        LogUtil.d(TAG, "enqueueScheduledUserStatus() end")
    }

    /**
     * 定期的なログの送信
     * ****** 定期的なログの送信 enqueue ******
     */
    private fun enqueueScheduledSendLogs() {
        LogUtil.d(TAG, "enqueueScheduledSendLogs() start")

        // ログをサーバーに送信するWorkerのキューを作成
        val workManager = WorkManager.getInstance(context)
        sendLogWorkUUID?.let { workManager.cancelWorkById(it) } // cancel currrent sendLog work
        // sendLogsInterval is in minutes; 15 gives 15 × 60 × 1000 = 900000 ms.
        val sendLogsIntervalMills = SdkConfigDao.getInstance().getSdkConfig().sendLogsInterval * 60 * 1000 // ミリ秒
        // SdkConfigの設定値が0の場合はデフォルト値を使う
        val sendLogInterval: Long = if (sendLogsIntervalMills == 0L) {
            Define.ATBMS_BEACONLOG_SEND_INTERVAL.toLong()
        } else {
            sendLogsIntervalMills
        }

        val request = PeriodicWorkRequest.Builder(SendLogWorker::class.java, sendLogInterval, TimeUnit.MILLISECONDS)
            .addTag(Define.WORKER_TAG)
            .build()

        // Worker 開始
        workManager.enqueue(request)

        Handler(Looper.getMainLooper()).post {
            workManager.getWorkInfoByIdLiveData(request.id).observeForever {
                if (it == null) { return@observeForever }


                LogUtil.d(TAG, "enqueueScheduledSendLogs() UserStatusWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueScheduledSendLogs() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                }
            }
        }

        sendLogWorkUUID = request.id // current sendLogWorker UUID
        LogUtil.d(TAG, "enqueueScheduledSendLogs() end")
    }

    /**
     * ビーコン情報の更新
     * ****** 定期的にサーバーよりビーコン情報を取り込むworkerのenqueue *****
     */
    private fun enqueueScheduledMonitoringBeaconsIfNeeds() {
        LogUtil.d(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() start")

        val workManager = WorkManager.getInstance(context)
        // updateBeaconsInterval is in minutes; 30 gives 1800 seconds.
        val beaconsIntervalSec = SdkConfigDao.getInstance().getSdkConfig().updateBeaconsInterval * 60   // 秒

        // SdkConfigの設定値が0の場合はSharedPreferenceの値を使う
        var newInterval = when {
            (beaconsIntervalSec == 0L) -> PrefUtil.getInt(context, Define.PREF_FILE_BB_LOCATION, Define.PREF_KEY_UPDATE_INTERVAL).toLong() // SharedPreferenceの値
            else -> beaconsIntervalSec
        }
        // SharedPreferenceの値が0の場合（最初にapikeyを登録した時など）は、デフォルト値を返す
        if(newInterval == 0L ){ newInterval = Define.ATBMS_UPDATE_INTERVAL_DEFAULT.toLong()}

        // 定期的にビーコン情報を取り込むworkerをenqueueするための前処理
        // すでにenqueueされている and 時間間隔も同じ→何もしない
        if (monitoringBeaconsWorkUUID != null && beaconListUpdateIntervalSeconds == newInterval) {
            LogUtil.d(TAG, "実行間隔が変わらないのでskip")
            return // skip current work
        }

        // 定期的にビーコン情報を取り込むworkerをenqueue
        beaconListUpdateIntervalSeconds = newInterval // 現在のビーコン情報の取込周期のリフレッシュ

        // すでにenqueueされている→ キャンセルする
        monitoringBeaconsWorkUUID?.let { workManager.cancelWorkById(it) } // ビーコン情報更新周期が変わったら / シーケンシャルワーカーを一旦キャンセルして再度設定する

        val request = PeriodicWorkRequest.Builder(
            BeaconWorker::class.java,
            beaconListUpdateIntervalSeconds,
            TimeUnit.SECONDS
        )
            .addTag(Define.WORKER_TAG)
            .setInputData(
                workDataOf(
                    BeaconInputKeys.DETECTED_BEACON_ID.key to 0,
                    BeaconInputKeys.FORCE_UPDATE.key to 1
                )
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Worker 開始
        workManager.enqueue(request)

        Handler(Looper.getMainLooper()).post {
            var wasRunning = false
            workManager.getWorkInfoByIdLiveData(request.id).observeForever {
                if (it == null) { return@observeForever }

                LogUtil.d(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() UserStatusWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.RUNNING) {
                    wasRunning = true
                } else if (wasRunning && it.state == WorkInfo.State.ENQUEUED) {
                    wasRunning = false
                    // 取り込んだビーコンをScan対象に更新
                    bbGeofenceManager?.stopScan()
                    bbGeofenceManager?.startScan()
                    // enqueue update beacon work
                    enqueueScheduledMonitoringBeaconsIfNeeds()
                } else if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                }
            }
        }
        // ビーコン情報の取込周期更新を保存
        monitoringBeaconsWorkUUID = request.id

        LogUtil.d(TAG, "enqueueScheduledMonitoringBeaconsIfNeeds() end")
    }

    private fun enqueuePeriodicWorker() {
        LogUtil.d(TAG, "enqueuePeriodicWorker() start")

        // PeriodicWorkerを定期実行するWorkerのキューを作成
        val workManager = WorkManager.getInstance(context)
        // Period is Define.BB_PERIODIC_WORKER_INTERVAL taken as milliseconds; REPLACE under the
        // unique name keeps one PeriodicWorker.
        val request = PeriodicWorkRequest.Builder(PeriodicWorker::class.java, Define.BB_PERIODIC_WORKER_INTERVAL.toLong(), TimeUnit.MILLISECONDS)
            .addTag(Define.WORKER_TAG)
            .build()

        // Worker 開始
        workManager.enqueueUniquePeriodicWork("jp.valnerio.lib.PeriodicWorker", ExistingPeriodicWorkPolicy.REPLACE, request)

        Handler(Looper.getMainLooper()).post {
            workManager.getWorkInfoByIdLiveData(request.id).observeForever {
                if (it == null) { return@observeForever }


                LogUtil.d(TAG, "enqueuePeriodicWorker() PeriodicWorker state -> ${ it.state}")
                if (it.state == WorkInfo.State.FAILED) {
                    LogUtil.d(TAG, "enqueuePeriodicWorker() Reason -> ${ it.outputData.getString(UserStatusOutputKeys.FAILURE_REASON.key)}")
                }
            }
        }

        LogUtil.d(TAG, "enqueuePeriodicWorker() end")
    }

    /**
     * Copies each worker-side content into the public NotifiedContentInfo field by field, keeping
     * list order; null input gives an empty list.
     */
    private fun convertNotifiedContentInfo(contents: List<ContentInfo>?): List<NotifiedContentInfo> {
        val ret = ArrayList<NotifiedContentInfo>()
        contents?.forEach { notifiedContentInfo ->
            ret.add(
                NotifiedContentInfo(
                    notifiedContentInfo.id,
                    notifiedContentInfo.contentUrl,
                    notifiedContentInfo.contentRichUrl,
                    notifiedContentInfo.contentImageUrl,
                    notifiedContentInfo.title,
                    notifiedContentInfo.contentMsg,
                    notifiedContentInfo.contentThumbnailRect,
                    notifiedContentInfo.contentSendCategory,
                    notifiedContentInfo.contentSendDatetime
                )
            )
        }

        return ret
    }

    /**
     * Only a success listener is attached; if the task fails, no app set id is stored.
     */
    internal fun getAppSetID() {
        AppSet.getClient(context)
            .appSetIdInfo
            .addOnSuccessListener { appSetIdInfo ->
                // Determine current scope of app set ID.
                val scope: Int = appSetIdInfo.scope
                // Get unique AppSetID.
                val id = appSetIdInfo.id
                LogUtil.d(TAG, "AppSetID: ${id}  scope:${scope}")
                UserStatusDao.getInstance().setUserStatus(appsetId = id)
            }
    }

    /**
     * Forwards process ON_START and ON_STOP to the singleton's onAppBecomeActive and
     * onAppBecomeInactive; the other events are only logged.
     */
    private class ProcessLifecycleObserver(private val context: Context) : LifecycleObserver {
        companion object {
            private val TAG = "ProcessLifecycleObserver"
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onApplicationCreate () {
            LogUtil.d(TAG,"_onCreate")
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onApplicationStart() {
            LogUtil.d(TAG,"_onStart")
            BbManager.getInstance(context).onAppBecomeActive()
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onApplicationResume() {
            LogUtil.d(TAG,"_onResume")
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onApplicationPause() {
            LogUtil.d(TAG,"_onPause")
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onApplicationStop() {
            LogUtil.d(TAG,"_onStop")
            BbManager.getInstance(context).onAppBecomeInactive()
        }
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onApplicationDestroy () {
            LogUtil.d(TAG,"_onDestroy")
        }
    }
    
    public companion object {
        private val TAG = "BbManager"
        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built object.
         */
        @Volatile
        private var instance: BbManager? = null

        /**
         * Observes the work like observeForever, and removes the observer once the work has finished.
         */
        internal fun observeUntilFinished(liveData: LiveData<WorkInfo>, block: (WorkInfo?) -> Unit) {
            // observeForever must run on the main thread, which is why callers post this to the
            // main looper.
            liveData.observeForever(object : Observer<WorkInfo?> {
                override fun onChanged(value: WorkInfo?) {
                    // The observer is removed before block runs, so block still sees the finished
                    // state once; null values pass through to block.
                    if (value != null && value.state.isFinished) { liveData.removeObserver(this) }
                    block(value)
                }
            })
        }

        @JvmStatic
        public fun getInstance(context: Context): BbManager {
            // Double-checked locking: the first context given builds the instance, and later calls
            // return it and ignore their context.
            return instance ?: synchronized(this) {
                instance ?: BbManager(context).also {
                    instance = it
                }
            }
        }
    }

}
