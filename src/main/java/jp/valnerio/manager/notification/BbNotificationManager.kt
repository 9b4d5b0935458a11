/*
 * Decides which beacon and geofence contents may be shown now, turns them into status-bar
 * notifications, and opens the chosen content when a notification is tapped. A process-wide
 * instance from getInstance holds the Context, the NotificationManager and the default
 * SharedPreferences. Contents found by extractContentInfosToNotify or collectPopups are posted
 * with registerBeaconContentNotification, while remote pushes come in as JSON through
 * registerRemotePushContentNotification. Each notification carries the beacon ID, the ContentInfo
 * and a creator record as extras, and showLocalContent later reads them back. The per-content
 * "popup_<id>" timestamps written by savePopupLog are what checkPopupInterval reads to limit how
 * often a content fires.
 */
package jp.valnerio.manager.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import jp.valnerio.Define
import jp.valnerio.activity.BbPopupActivity
import jp.valnerio.activity.BbRichPushActivity
import jp.valnerio.dao.HolidayDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.NotificationCreatorInfo
import jp.valnerio.entities.local.LocalBeaconGroup
import jp.valnerio.entities.local.LocalContents
import jp.valnerio.entities.local.LocalGeofenceInfo
import jp.valnerio.entities.local.LocalTargetBeaconInfo
import jp.valnerio.entities.local.LocalUserStatus
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.enumurate.DialogStyle
import jp.valnerio.enumurate.NotificationIntentKey.BEACON_ID
import jp.valnerio.enumurate.NotificationIntentKey.CONTENT
import jp.valnerio.enumurate.NotificationIntentKey.NOTIFICATION_CREATOR
import jp.valnerio.logic.preference.StringPreference
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.LogUtil
import kotlin.math.roundToInt

/**
 * The constructor is private, so instances come only from getInstance, which keeps the first
 * Context it receives for the life of the process.
 */
internal class BbNotificationManager private constructor(private val context: Context) {

    internal val notificationManager : NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * This same preferences file holds the persisted channel ID and the popup_<id> timestamps that
     * savePopupLog writes and checkPopupInterval reads.
     */
    private val pref : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * API26以上有効：通知Channel識別IDを取得/保持します。
     * デフォルトは[Define.CHANNEL_ID_NOTIFICATION]です。
     */
    var channelId : String
            by StringPreference(
                pref,
                PREF_KEY_NOTIFICATION_CHANNEL_ID,
                Define.CHANNEL_ID_NOTIFICATION
            )

    /**
     * 通知アイコン指定するDrawableリソースIDを取得/保持します。
     * デフォルトは0（アプリケーションアイコン）です。
     */
    var smallIconResId  : Int = 0

    /**
     * 通知のグループキーを取得/保持します。
     */
    var notificationGroupKey : String = ""

    /**
     * The channel lookup and deletion APIs exist only from Android 8.0, so the removal of the old
     * foreground-service channel runs only on those versions.
     */
    init {
        LogUtil.d(TAG, "constructor start")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeOldChannel()
        }
        LogUtil.d(TAG, "constructor end")
    }

    /**
     * デフォルトの設定で通知Channelを作成します。（Android 8.0以上で有効）
     * channelNameにnullを指定すると「BeaconBankシステム」となります。
     *
     * @param channelName 通知Channel名
     */
    internal fun createNotificationChannel(channelName: String? = null) {
        LogUtil.d(TAG, "createNotificationChannel() start")
        // A null name falls back to DEFAULT_CHANNEL_NAME; the name matters only on 8.0 and above,
        // because below that no channel is created.
        var name: String = channelName ?: DEFAULT_CHANNEL_NAME
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance is what allows heads-up display on 8.0 and above, matching
            // PRIORITY_HIGH, which the builders set for older versions.
            val channel = NotificationChannel(Define.CHANNEL_ID_NOTIFICATION,
                                name,
                                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
            //ここのchannelIdの指定はCHANNEL_ID_NOTIFICATIONで問題ないか
            channelId = Define.CHANNEL_ID_NOTIFICATION
        }
        LogUtil.d(TAG, "createNotificationChannel() end")
    }

    /**
     * 設定済みの通知Channelを登録します。
     * 登録されるとデフォルトの通知Channelは削除されます。
     *
     * @param channel 通知Channel
     */
    internal fun setNotificationChannel(channel: NotificationChannel) {
        LogUtil.d(TAG, "setNotificationChannel() start")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel)
            // channelId is updated before the comparison, so the check below uses the ID of the
            // channel just registered.
            channelId = channel.id
            //追加したchannelがCHANNEL_ID_NOTIFICATION以外ならば
            //CHANNEL_ID_NOTIFICATIONを削除
            if (channelId != Define.CHANNEL_ID_NOTIFICATION &&
                    notificationManager.getNotificationChannel(Define.CHANNEL_ID_NOTIFICATION) != null
            ) {
                LogUtil.d(TAG, "setNotificationChannel(): remove defualt channel")
                notificationManager.deleteNotificationChannel(Define.CHANNEL_ID_NOTIFICATION)
            }
        }
        LogUtil.d(TAG, "setNotificationChannel() end")
    }

    /**
     * 通知から起動されたコンテンツを表示します。
     * 不正な状態で起動され、CP情報やコンテンツ情報が取得できなかった場合は何も行いません。
     *
     * @param extras 起動インテントのextras
     */
    internal fun showLocalContent(extras: Bundle) {
        LogUtil.d(TAG, "showLocalContent() start")
        // A missing extra or an extra of another Parcelable type becomes null through the safe
        // cast, and the method then returns without showing anything.
        val creatorInfo: NotificationCreatorInfo? =
                extras.getParcelable<Parcelable>(NOTIFICATION_CREATOR.key) as? NotificationCreatorInfo
        if (creatorInfo == null) {
            LogUtil.d(TAG, "creatorInfo is null")
            return
        }
        // Only intents whose creator record names this app's package are acted on, so extras built
        // by another app are not opened here.
        if (creatorInfo.getPackageName() != context.packageName) {
            LogUtil.d(TAG, "notification creator is different application. cratorInfo.packageName=" + creatorInfo.getPackageName()
                                + " context.packageName=" + context.packageName)
            return
        }

        // A missing beacon ID reads as 0, the same value that remote pushes store, so such views
        // are logged with beacon 0.
        val beaconId: Long = extras.getLong(BEACON_ID.key, 0L)
        val content: ContentInfo? = extras.getParcelable<Parcelable>(CONTENT.key) as? ContentInfo
        if (content == null) {
            LogUtil.d(TAG, "content is null")
            return
        }

        // The order is fixed: an external URL wins over a rich URL, and the title and message
        // popup is used only when both are empty.
        if (content.url.isNotEmpty()) {
            launchBrowser(content.url)
        } else if (content.richUrl.isNotEmpty()) {
            launchWebView(content.richUrl)
        } else {
            launchPopup(content.title, content.message)
        }

        // The VIEW log is written after the launch call whichever of the three branches ran.
        registerContentLog(ContentLogCategory.VIEW, content.id, beaconId, content.groupId, content.userGroupId)
        LogUtil.d(TAG, "showLocalContent() end")
    }

    /**
     * ローカル通知のコンテンツを通知バーに表示します。（Pushのログとポップアップログも保存します）
     *
     * @param beaconId ビーコンID
     * @param info ContentInfo
     */
    internal fun registerBeaconContentNotification(beaconId: Long, info: ContentInfo) {
        LogUtil.d(TAG, "registerBeaconContentNotification() start")
        // This path posts without an image, so it makes no network call and can run on the
        // caller's thread.
        registerLocalContentNotification(beaconId, info)
        registerContentLog(ContentLogCategory.PUSH, info.id, beaconId, info.groupId, info.userGroupId)
        // Stamping the current time for this content makes checkPopupInterval hold it back later:
        // forever for interval 0, or for the rest of the day for interval 1.
        savePopupLog(info.id)
        LogUtil.d(TAG, "registerBeaconContentNotification() end")
    }

    /**
     * プッシュ通知のコンテンツを通知バーに表示します。
     *
     * @param jsonString プッシュ通知のJSON文字列
     */
    internal fun registerRemotePushContentNotification(jsonString: String) {
        // If the JSON cannot be parsed, nothing is posted or logged beyond the debug message.
        val info = ContentInfo.fromRemoteJson(jsonString)
        if (info == null) {
            LogUtil.d(TAG, "parse faild. jsonString=" + jsonString)
            return
        }
        // Building the notification downloads the image over HTTP, which Android does not allow on
        // the main thread, so the work runs on a background task. Beacon ID 0 marks the content as
        // a push.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                registerContentNotification(0L, info)
                return null
            }
        }.execute()
    }

    /**
     * 通知パネルにコンテンツを表示します。
     *
     * @param beaconId ビーコンID（プッシュ通知の場合は0を指定）
     * @param info ContentInfo
     */
    private fun registerContentNotification(beaconId: Long, info: ContentInfo) {
        LogUtil.d(TAG, "registerContentNotification() start")
        // The package's launcher intent gives the entry activity class, and the notification
        // targets that class explicitly so that the activity can pass the extras on to
        // showLocalContent.
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent == null) {
            Log.d(TAG, "lunchIntent is null.")
            LogUtil.d(TAG, "registerContentNotification() end")
            return
        }
        val className: String? = launchIntent.component?.className
        if (className == null) {
            Log.d(TAG, "className is null.")
            LogUtil.d(TAG, "registerContentNotification() end")
            return
        }

        val intent = Intent()
        intent.setClassName(context.packageName, className)
        // CLEAR_TOP together with NEW_TASK brings the existing task forward and drops activities
        // above the entry activity instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(BEACON_ID.key, beaconId)
        intent.putExtra(CONTENT.key, info)
        intent.putExtra(NOTIFICATION_CREATOR.key, NotificationCreatorInfo.fromContext(context))

        // The notification ID and the PendingIntent request code are taken from separate clock
        // readings, so both depend only on the current millisecond.
        val notificationId: Int = createUniqueId()
        val iconResourceId: Int =
                if (smallIconResId == 0) context.applicationInfo.icon else smallIconResId

        // A distinct request code stops getActivity from handing back an earlier PendingIntent.
        // Intents differing only in their extras count as equal, and the immutable flag means an
        // earlier intent would keep its old content.
        val builder = NotificationCompat.Builder(context, channelId).apply {
            // Activityが呼び出されるIntentの設定
            val contentIntent: PendingIntent =
                    PendingIntent.getActivity(context, createUniqueId(), intent, PendingIntent.FLAG_IMMUTABLE)
            setContentIntent(contentIntent)

            // 通知パネルに表示される領域の設定
            setTicker(info.title)
            setSmallIcon(iconResourceId)
            setContentTitle(info.title)
            setContentText(info.message)

            // その他の設定
            setWhen(System.currentTimeMillis()) // 通知時刻を設定
            priority = NotificationCompat.PRIORITY_HIGH
            setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            setAutoCancel(true)

            // グループの設定
            if (notificationGroupKey.isNotEmpty()) {
                setGroup(notificationGroupKey)
            }
        }

        // 画像の設定
        val images: Pair<Bitmap?, Bitmap?> = downloadImage(info.imageUrl, info.thumbnailRect)
        images.let {
            // The BigPictureStyle constructor that takes a builder attaches the style to that
            // builder, so the result of the chain does not need to be assigned.
            if (it.first != null) {
                // Style.apply(accessor) is a member of the style, so the calls are chained rather
                // than written in an apply block.
                NotificationCompat.BigPictureStyle(builder)
                    .bigPicture(it.first)
                    .setBigContentTitle(info.title)
                    .setSummaryText(info.message)
            }
            if (it.second != null) {
                builder.setLargeIcon(it.second)
            }
        }

        // 通知パネルへ表示
        val notification = builder.build()
        notificationManager.notify(notificationId, notification)

        LogUtil.d(TAG, "registerContentNotification() end")
    }

    /**
     * ローカル通知のコンテンツを通知バーに表示します。
     *
     * @param beaconId ビーコンID
     * @param info ContentInfo
     */
    private fun registerLocalContentNotification(beaconId: Long, info: ContentInfo) {
        // The body matches registerContentNotification except that no image is downloaded; the
        // intent extras must keep the same keys for showLocalContent to read them.
        LogUtil.d(TAG, "registerLocalContentNotification() start")
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent == null) {
            Log.d(TAG, "lunchIntent is null.")
            LogUtil.d(TAG, "registerContentNotification() end")
            return
        }
        val className: String? = launchIntent.component?.className
        if (className == null) {
            Log.d(TAG, "className is null.")
            LogUtil.d(TAG, "registerContentNotification() end")
            return
        }

        val intent = Intent()
        intent.setClassName(context.packageName, className)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(BEACON_ID.key, beaconId)
        intent.putExtra(CONTENT.key, info)
        intent.putExtra(NOTIFICATION_CREATOR.key, NotificationCreatorInfo.fromContext(context))

        val notificationId: Int = createUniqueId()
        val iconResourceId: Int =
                if (smallIconResId == 0) context.applicationInfo.icon else smallIconResId

        val builder = NotificationCompat.Builder(context, channelId).apply {
            // Activityが呼び出されるIntentの設定
            val contentIntent: PendingIntent =
                    PendingIntent.getActivity(context, createUniqueId(), intent, PendingIntent.FLAG_IMMUTABLE)
            setContentIntent(contentIntent)

            // 通知パネルに表示される領域の設定
            setTicker(info.title)
            setSmallIcon(iconResourceId)
            setContentTitle(info.title)
            setContentText(info.message)

            // その他の設定
            setWhen(System.currentTimeMillis()) // 通知時刻を設定
            priority = NotificationCompat.PRIORITY_HIGH
            setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            setAutoCancel(true)

            // グループの設定
            if (notificationGroupKey.isNotEmpty()) {
                setGroup(notificationGroupKey)
            }
        }

        // 通知パネルへ表示
        val notification = builder.build()
        notificationManager.notify(notificationId, notification)

        LogUtil.d(TAG, "registerLocalContentNotification() end")
    }

    /**
     * 古いフォアグラウンドサービス用のチャンネルを削除します。
     */
    private fun removeOldChannel() {
        LogUtil.d(TAG, "removeOldChannel() start")
        // Checking first means deleteNotificationChannel is called only when the old channel still
        // exists.
        if (notificationManager.getNotificationChannel(Define.CHANNEL_ID_FG_SERVICE_OLD) != null) {
            LogUtil.d(TAG, "removeOldChannel(): delete channel")
            notificationManager.deleteNotificationChannel(Define.CHANNEL_ID_FG_SERVICE_OLD)
        }
        LogUtil.d(TAG, "removeOldChannel() end")
    }

    /**
     * コンテンツログを保存します。
     *
     * @param logCategory コンテンツログ種別
     * @param contentId コンテンツID
     * @param beaconId ビーコンID
     */
    private fun registerContentLog(logCategory: ContentLogCategory,
                                   contentId: Long,
                                   beaconId: Long,
                                   groupId  : Long,
                                   userGroupId  : Long) {
        LogUtil.d(TAG, "registerContentLog() start")

        // The log row takes the last known position and accuracy from the stored user status, not
        // a new fix.
        val userStatus: LocalUserStatus = UserStatusDao.getInstance().getUserStatus()
        // The elapsed time is treated as milliseconds and divided by 1000, so a fix 90,500 ms old
        // is logged as 90 seconds (integer division).
        var locationTime = (System.currentTimeMillis() - userStatus.location_time) / 1000 //差分計算

        LogDao.getInstance().registerContentsLog(logCategory,
             contentId
            , beaconId
            , groupId
            , userGroupId
            , LibraryUtil.unixTimestamp
            , userStatus.last_lat
            , userStatus.last_lon
            , userStatus.last_alt
            , userStatus.last_accuracy
            , userStatus.last_verticalAccuracy
            , locationTime)

        LogUtil.d(TAG, "registerContentLog() end")
    }

    /**
     * ブラウザを起動します。
     *
     * @param url 表示するURL
     */
    private fun launchBrowser(url: String) {
        LogUtil.d(TAG, "launchBrowser() start")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK is required because the Context here may not be an Activity, and starting an
        // activity from a non-Activity context needs it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        LogUtil.d(TAG, "launchBrowser() end")
    }

    /**
     * リッチプッシュ画面を起動します。
     *
     * @param url 表示するURL
     */
    private fun launchWebView(url: String) {
        LogUtil.d(TAG, "launchWebView() start")
        val intent = Intent(context, BbRichPushActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(BbRichPushActivity.Companion.IntentKey.CONTENT_RICH_URL.key, url)
        context.startActivity(intent)
        LogUtil.d(TAG, "launchWebView() end")
    }

    /**
     * ポップアップダイアログを起動します。
     *
     * @param title タイトル
     * @param message メッセージ
     */
    private fun launchPopup(title: String, message: String) {
        LogUtil.d(TAG, "launchPopup() start")
        val intent = Intent(context, BbPopupActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_TITLE.key, title)
        intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_MESSAGE.key, message)
        // The POPUP style is passed so that BbPopupActivity knows which dialog layout to show.
        intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_STYLE.key, DialogStyle.POPUP)
        context.startActivity(intent)
        LogUtil.d(TAG, "launchPopup() end")
    }

    // --------------------------------------------------------------------------------------------
    // ローカル通知処理
    // --------------------------------------------------------------------------------------------

    /**
     * イベントに合致するコンテンツを抽出します。
     *
     * @param targetBeaconInfo ターゲットビーコン情報
     * @param event イベント
     */
    internal fun extractContentInfosToNotify(targetBeaconInfo: LocalTargetBeaconInfo, event: BeaconEvent): List<ContentInfo> {
        // Any nonzero contentPopupNg turns off popups for the beacon, and an empty list is
        // returned before any group is examined.
        if (targetBeaconInfo.contentPopupNg != 0) {
            LogUtil.d(TAG, "targetBeaconInfo.contentPopupNg")
            return arrayListOf()
        }

        return extractContentInfosToNotify(targetBeaconInfo.groups, event)
    }

    /**
     * イベントに合致するコンテンツを抽出します。
     *
     * @param geofenceInfo ジオフェンス情報
     * @param event イベント
     */
    internal fun extractContentInfosToNotify(geofenceInfo: LocalGeofenceInfo, event: BeaconEvent): List<ContentInfo> {
        return extractContentInfosToNotify(geofenceInfo.groups, event)
    }

    /**
     * イベントに合致する条件付きコンテンツを抽出します (条件の問い合わせ対象)。
     *
     * @param groups 配信グループ
     * @param event イベント
     */
    internal fun collectPopups(groups: List<LocalBeaconGroup>, event: BeaconEvent): List<ContentInfo> {
        // With conditional set to true, the same filters run over conditionalContents instead of
        // contents.
        return extractContentInfosToNotify(groups, event, true)
    }

    /**
     * イベントに合致するコンテンツを抽出します。
     *
     * @param groups 配信グループ
     * @param event イベント
     * @param conditional true: 条件付きコンテンツから抽出
     */
    private fun extractContentInfosToNotify(groups: List<LocalBeaconGroup>, event: BeaconEvent, conditional: Boolean = false): List<ContentInfo> {
        val contentInfos: MutableList<ContentInfo> = arrayListOf()

        // The holiday flag is worked out once per call and shared by every isValidContent check in
        // the loop.
        val holidayDao = HolidayDao.getInstance()
        val isHoliday: Boolean = holidayDao.isHoliday(LibraryUtil.nowDate)
        for (group in groups) {
            var matchedContents = ArrayList<LocalContents>()
            // A content qualifies only if all three tests pass: its event matches, it is within
            // its publishing and delivery window, and its popup interval allows it.
            for (c in if (conditional) group.conditionalContents else group.contents) {
                if (event.flag == c.contentPopupEvent) {
                    if (isValidContent(c, isHoliday)) {
                        // A null interval counts as 0, so such content fires once and then never
                        // again.
                        if (checkPopupInterval(c.id, c.contentPopupInterval ?: 0)) {
                            matchedContents.add(c)
                        }
                    }
                }
            }
            for (c in matchedContents) {
                // Group-level contents come first in the result and carry a user group ID of 0.
                // Contents of each user group follow, carrying that user group's ID.
                contentInfos.add(LibraryUtil.convertContentToContentInfo(c, group.id, 0))
            }
            for (userGroup in group.userGroups) {
                var matchedUserGroupContents = ArrayList<LocalContents>()
                for (c in if (conditional) userGroup.conditionalContents else userGroup.contents) {
                    if (event.flag == c.contentPopupEvent) {
                        if (isValidContent(c, isHoliday)) {
                            if (checkPopupInterval(c.id, c.contentPopupInterval ?: 0)) {
                                matchedUserGroupContents.add(c)
                            }
                        }
                    }
                }
                for (c in matchedUserGroupContents) {
                    contentInfos.add(LibraryUtil.convertContentToContentInfo(c, group.id, userGroup.id))
                }
            }
        }

        return contentInfos
    }

    /**
     * The key is popup_<contentId> with the current unix timestamp stored as an Int.
     * checkPopupInterval multiplies the stored value by 1000, so it is read back as seconds.
     */
    internal fun savePopupLog(contentId: Long) {
        val editor = pref.edit()
        val key: String = String.format(BbNotificationManager.POPUP_LOG_FORMAT, contentId)
        editor.putInt(key, LibraryUtil.unixTimestamp.toInt())
        editor.apply()
    }

    /**
     * ポップアップ間隔をチェックします。
     *
     * @param contentId コンテンツID
     * @param popupInterval ポップアップ間隔
     *          0 一度ポップアップ表示されたら、以降ポップアップしない
     *          1 一日一回まで
     *          2 常にポップアップする
     * @return ポップアップを表示しても良い場合はtrue。
     */
    private fun checkPopupInterval(contentId: Long, popupInterval: Int): Boolean {
        // A content that has never popped up reads as 0.
        val lastPopupUnixTime: Int = pref.getInt(
                String.format(BbNotificationManager.POPUP_LOG_FORMAT, contentId), 0)

        // 一度ポップアップしたら以降ポップアップしない
        if (popupInterval == 0) {
            // Interval 0 allows a popup only while no timestamp has been stored.
            return  (lastPopupUnixTime == 0)
        }
        // 前回ポップアップした日付が今日ならば表示しない
        else if (popupInterval == 1) {
            val lastPopupCalendar: Calendar = Calendar.getInstance().apply {
                // A missing timestamp of 0 maps to the 1970 epoch, which never matches today, so
                // content that has never fired passes.
                timeInMillis = (lastPopupUnixTime * 1000L)
            }
            val nowCalendar = Calendar.getInstance()
            // The same calendar day in the device's default time zone blocks the popup. A stamp
            // from 23:59 yesterday still allows one at 00:01 today.
            return !(lastPopupCalendar[Calendar.DAY_OF_MONTH] == nowCalendar[Calendar.DAY_OF_MONTH] &&
                    lastPopupCalendar[Calendar.MONTH] == nowCalendar[Calendar.MONTH] &&
                    lastPopupCalendar[Calendar.YEAR] == nowCalendar[Calendar.YEAR])
        }
        // 常にポップアップ
        else if (popupInterval == 2) {
            return true
        }
        // Any interval other than 0, 1 or 2 blocks the popup.
        return false
    }

    /**
     * コンテンツが公開期間内かつ配信条件に一致するかどうかを返します。
     */
    internal fun isValidContent(content: LocalContents, isHoliday: Boolean): Boolean {
        // コンテンツ公開期間チェック
        val validPublishingRange: Boolean = isMatchPubFromTo(content.contentPubFrom, content.contentPubTo)

        // Publishing-period failures, including unparseable dates, reject the content before the
        // delivery settings are looked at.
        if (!validPublishingRange) {
            return false
        }

        // コンテンツ配信時間範囲かどうかをチェック
        if (content.sendSettings.size == 0) {
            LogUtil.d(TAG, "checkContentSendSetting: no sendSettings")
            return true
        }

        LogUtil.d(TAG, "checkContentSendSetting count:" + content.sendSettings.size)

        // The day of week, date and minutes are taken in Tokyo time whatever the device's time
        // zone is.
        val nowCalTokyo: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        val dow = nowCalTokyo[Calendar.DAY_OF_WEEK]
        val nowDate = String.format("%04d%02d%02d",
                nowCalTokyo[Calendar.YEAR],
                nowCalTokyo[Calendar.MONTH] + 1,
                nowCalTokyo[Calendar.DAY_OF_MONTH])
        val nowDateHyp = String.format("%04d-%02d-%02d",
                nowCalTokyo[Calendar.YEAR],
                nowCalTokyo[Calendar.MONTH] + 1,
                nowCalTokyo[Calendar.DAY_OF_MONTH])
        // Minutes since midnight: 14:05 gives 14*60+5 = 845.
        val nowMin = nowCalTokyo[Calendar.HOUR_OF_DAY] * 60 + nowCalTokyo[Calendar.MINUTE]
        LogUtil.d(TAG, "dow:" + dow + " now_date:" + nowDate + " now_date_hyphen:" + nowDateHyp + " now_min:" + nowMin)

        // The settings are ORed: the first setting that passes the day, time, holiday and
        // no-popup-date checks allows the content, and false is returned only when every setting
        // fails.
        for (sendSetting in content.sendSettings) {
            LogUtil.d(TAG, "popupDay: [" + sendSetting.popupDay + "]")
            LogUtil.d(TAG, "popupStartTime: [" + sendSetting.popupStartTime + "]")
            LogUtil.d(TAG, "popupEndTime: [" + sendSetting.popupEndTime + "]")
            LogUtil.d(TAG, "isNopopNatlholiday: [" + sendSetting.isNopopNatlholiday + "]")
            LogUtil.d(TAG, "nopopDate: [" + sendSetting.nopopDate + "]")

            if (!isMatchPopupDay(dow, sendSetting.popupDay)) {
                LogUtil.d(TAG, "isMatchPopupDay -> false")
                continue
            }

            val startMin: Int = LibraryUtil.hhmm2minutes(sendSetting.popupStartTime)
            val endMin: Int = LibraryUtil.hhmm2minutes(sendSetting.popupEndTime)
            // Both ends are inclusive: with start 540 and end 1020, the times 9:00 (540) and 17:00
            // (1020) both pass.
            if (nowMin < startMin || nowMin > endMin) {
                LogUtil.d(TAG, "starttime/endtime -> false")
                continue
            }

            // Holiday blocking applies only when the setting's flag is exactly 1.
            if (sendSetting.isNopopNatlholiday == 1 && isHoliday) {
                LogUtil.d(TAG, "isHoliday -> true")
                continue
            }

            if (isMatchNopopDate(nowDateHyp, sendSetting.nopopDate)) {
                LogUtil.d(TAG, "isMatchNopopDate -> true")
                continue
            }

            // 全ての条件が整ったのでコンテンツの配信期間内と判断
            return true
        }

        // どの配信条件にも一致しなかったので配信期間外と判断
        return false
    }

    /**
     * ポップアップ曜日が条件に一致するかどうかを返します。
     *
     * @param dow 曜日(Calendar.DAY_OF_WEEK)
     * @param popupDay ポップアップ曜日
     * @return 条件に一致する場合は、trueを返す
     */
    private fun isMatchPopupDay(dow: Int, popupDay: String): Boolean {
        // The current day string from code2dowstr has to equal one of the semicolon-separated
        // entries exactly.
        val popupDays: List<String> = popupDay.split(";")
        return popupDays.contains(LibraryUtil.code2dowstr(dow))
    }

    /**
     * ポップアップ日付が条件に一致するかどうかを返します。
     *
     * @param nowDate 現在の日付(yyyy-mm-dd形式)
     * @param nopopDate 抑制対象のポップアップ日付(yyyy-mm-dd形式)
     * @return 条件に一致する場合は、trueを返す
     */
    private fun isMatchNopopDate(nowDate: String, nopopDate: String): Boolean {
        // Matching is an exact string comparison against "yyyy-MM-dd" entries. An empty setting
        // splits to a single empty entry, so it never blocks a real date.
        val nopopDates: List<String> = nopopDate.split(";")
        return nopopDates.contains(nowDate)
    }

    /**
     * Returns true when the current time lies in [from, to]. An empty from gives 0, so there is no
     * lower bound, and an empty or zero to means there is no upper bound.
     */
    private fun isMatchPubFromTo(from: String, to: String): Boolean {

        val nowDate = Date()
        val nowMsec = nowDate.getTime()

        LogUtil.d(TAG, "isMatchPubFromTo  from:" + from + "  to:" + to)

        // Both bounds must be in the form yyyy-MM-ddTHH:mm:ssZ and are read as UTC. Any other form
        // throws, and the method then returns false.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        format.setTimeZone(TimeZone.getTimeZone("UTC"))

        // 開始時刻、終了時刻をミリ秒で取得
        var fromMsec: Long = 0
        var toMsec: Long = 0
        try {
            if (0 < from.length) {
                val date: Date? = format.parse(from)
                fromMsec = date?.getTime() ?: 0
            }
            if (0 < to.length) {
                val date = format.parse(to)
                toMsec = date?.getTime() ?: 0
            }
        } catch (e: Exception) {
            LogUtil.d(TAG, "  parse error " + e)
            return false
        }

        // 指定期間内ならtrue
        if (fromMsec <= nowMsec && (toMsec == 0L || nowMsec <= toMsec)) {
            return true
        }

        return false
    }

    // --------------------------------------------------------------------------------------------
    // プライベートユーティリティ
    // --------------------------------------------------------------------------------------------

    /**
     * 一意のIDを作成します。
     */
    private fun createUniqueId(): Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

    /**
     * イメージを取得します。
     *
     * @param rect ;区切りのString（例："0.25;0.25;0.5;0.5"）
     * @return Pair<Bitmap, Bitmap> First：オリジナル画像, Second: サムネイル
     */
    private fun downloadImage(imageUrl: String?, rect: String?): Pair<Bitmap?, Bitmap?> {
        // Returns the full bitmap for the big-picture style and a square crop for the large icon.
        // Failures give (null, null) rather than throwing.
        LogUtil.d(TAG, "downloadImage() start")

        if (imageUrl.isNullOrEmpty()) {
            LogUtil.d(TAG, "downloadImage() end")
            return Pair(null, null)
        }

        if (!isNetworkConnected()) {
            LogUtil.d(TAG, "downloadImage() network is disabled.")
            LogUtil.d(TAG, "downloadImage() end")
            return Pair(null, null)
        }

        var connection: HttpURLConnection? = null
        try {
            connection = URL(imageUrl).openConnection() as HttpURLConnection

            connection.doInput = true
            connection.connect()

            // use closes the stream even when decoding throws. A stream that cannot be decoded
            // gives null rather than an exception.
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) {
                LogUtil.d(TAG, "downloadImage() end")
                return Pair(null, null)
            }

            // サムネイルの作成
            var x: Double = 0.25
            var y: Double = 0.0
            var w: Double = 0.5
            var h: Double = 1.0

            // 切り抜き枠の取得
            if (rect != null && rect.isNotEmpty()) {
                val rectArray = rect.split(";")
                // A rect that does not split into exactly four fields keeps the default.
                // Non-numeric fields throw NumberFormatException, which the
                // IllegalArgumentException handler catches.
                if (4 == rectArray.size) {
                    x = rectArray[0].toDouble()
                    y = rectArray[1].toDouble()
                    w = rectArray[2].toDouble()
                    h = rectArray[3].toDouble()
                }
            }

            // The fractions become pixels. On an 800x400 image the default frame becomes x=200,
            // y=0, w=400, h=400.
            x *= bitmap.width.toDouble()
            y *= bitmap.height.toDouble()
            w *= bitmap.width.toDouble()
            h *= bitmap.height.toDouble()

            // 中央寄せで正方形にする
            if (w < h) {
                y += (h - w) / 2.0
                h = w
            } else if (h < w) {
                x += (w - h) / 2.0
                w = h
            }

            // 切り抜き
            var thumbnailBitmap: Bitmap? = Bitmap.createBitmap(bitmap,
                    x.roundToInt(),
                    y.roundToInt(),
                    w.roundToInt(),
                    h.roundToInt())

            // サイズ整形
            val density: Float = context.resources.displayMetrics.density
            // At density 2.0 the minimum is 64*2 = 128 px. A 100 px crop is scaled up to 128x128,
            // and larger crops are left as they are, so the image is never scaled down.
            val thumbnailSize = (MIN_THUMBNAIL_SIZE_DP * density).roundToInt()
            if (thumbnailSize > thumbnailBitmap!!.width ) {
                thumbnailBitmap =
                        Bitmap.createScaledBitmap(thumbnailBitmap,
                                thumbnailSize,
                                thumbnailSize,
                                false)
            }

            return Pair(bitmap, thumbnailBitmap)
        } catch (e: IOException) {
            Log.w(TAG, "failed to download image.")
            Log.w(TAG, e)
            LogUtil.d(TAG, "downloadImage end")
            return Pair(null, null)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "failed to create thumbnail.")
            Log.w(TAG, e)
            LogUtil.d(TAG, "downloadImage end")
            return Pair(null, null)
        } finally {
            // The connection is released on every path, including the early return for an
            // undecodable image.
            connection?.disconnect()
        }
    }

    /**
     * ネットワークが接続されているかどうかを返します。
     */
    private fun isNetworkConnected() : Boolean {
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as not connected.
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    companion object {
        private const val TAG = "BbNotificationManager"

        // サムネイルの最小サイズ(dp)。これより小さい場合は拡大する
        private const val MIN_THUMBNAIL_SIZE_DP = 64

        // 設定保存用キー
        private const val PREF_KEY_NOTIFICATION_CHANNEL_ID = "jp.valnerio.logic.channel.notification.channel.id"

        /**
         * This name is used when createNotificationChannel receives null.
         */
        private const val DEFAULT_CHANNEL_NAME = "BeaconBankシステム"

        /**
         * ポップアップログの保存キー
         * 　%dにはコンテンツIDを指定してください。
         */
        private const val POPUP_LOG_FORMAT = "popup_%d"

        private var instance : BbNotificationManager? = null

        /**
         * The unsynchronised first check skips locking once the instance exists. The second check
         * inside the lock makes sure only one instance is built even under concurrent first calls.
         */
        fun getInstance(context: Context) : BbNotificationManager =
            instance ?: synchronized(this) {
                instance ?: BbNotificationManager(context).let { _instance ->
                    instance = _instance
                    return@synchronized _instance
                }
            }
    }
}
