/*
 * Turns Firebase Cloud Messaging token refreshes and data messages into server registration and
 * local notifications. A new token is stored in PushDeliveryTimeDao and in this class's own
 * preferences, sent to the Shufoo server after a one-time migration of old delivery-time settings,
 * and registered with BbManager. A message whose data has a "valnerio" entry becomes a ValneRio
 * notification. Any other message needs a "type" and a registered area or an active favorite-shop
 * push, and then createNotifiCation maps the type to launch extras and ids. The companion's
 * preferences hold the token and the last app version code, which sendAppSettingsIfAppUpdated
 * compares on each call to resend the token after an update.
 */
package com.welterel.shufoo.android.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.KokochiraDialogActivity
import com.welterel.shufoo.android.LaunchActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.LatestKokochiraDataBean
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.CompatibleDao
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.entities.TodayDeliveryTime
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.util.PendingIntentUtil
import com.welterel.shufoo.android.util.getMessage
import com.welterel.shufoo.android.util.pushWithImageForValneRio
import com.welterel.shufoo.android.util.pushWithImageForInfo
import java.io.IOException
import java.io.Serializable
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.manager.BbManager

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Passed as the beacon id for every ValneRio push that arrives through FCM, since such pushes
     * are not tied to a beacon.
     */
    private val FCM_BEACON_ID: Long = 0L

    /**
     * The steps run in sequence on the thread that delivers the callback; only
     * sendAppSettingsIfAppUpdated moves the server send onto its own thread.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.debug("onNewToken: $token")

        // ShufooServerに送信する用
        PushDeliveryTimeDao.setRegId(applicationContext, token)

        // The token must be saved before the migration and send, because
        // sendAppSettingsIfAppUpdated reads it back through getToken and stops while it is empty.
        saveToken(applicationContext, token)
        migrateAndSendTokenToShufooServer(applicationContext, token)

        // BeaconBankにトークンを登録
        BbManager.getInstance(applicationContext).registerFcmToken(token)
    }

    /**
     * ValneRio pushes are handled first and end the method, whether or not their content parses,
     * so they never reach the Shufoo notification path.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Logger.debug("onMessageReceived")

        // BeaconBankのプッシュはBeaconBank用の通知を出す
        message.data["valnerio"]?.let { str ->
            val content = ContentInfo.fromRemoteJson(str) ?: return

            // A null result from ContentInfo.fromRemoteJson returns before this call, so malformed
            // ValneRio payloads are dropped without any notification.
            createValneRioNotification(applicationContext, FCM_BEACON_ID, content)
            return
        }

        // Only the body falls back to an empty string. The other data fields stay null when
        // absent, and createNotifiCation checks each one before using it.
        val messageBody: String = message.data["message"] ?: ""
        val type: String? = message.data["type"]
        val shopId: String? = message.data["shopid"]
        val imageUrl: String? = message.data["image-url"]
        val customUrlScheme: String? = message.data["custom-url-scheme"]

        // The app name is passed as the fallback title for messages that carry none.
        var title: String? = message.getMessage("title", applicationContext.getString(R.string.app_name))
        var pushId: String? = message.getMessage("pushid", null)
        val pushImageUrl: String? = message.getMessage("push_image_url", null)
        val pushThumbnailUrl: String? = message.getMessage("push_thumbnail_url", null)

        // In debug builds every data key and value is logged, which is useful for checking what
        // the server actually sent.
        if (Constants.isDebug) {
            val data = message.data
            val iter = data.entries
            for (kv in iter) {
                Log.d(TAG, kv.key + ":" + kv.value)
            }
        }

        // Without a "type" nothing is shown. ValneRio pushes have already returned above.
        if (type == null) return

        // エリア未登録かつお気に入り店舗プッシュがオフの場合、プッシュを表示させない。
        if (MyAreaLogic().getMyArea(applicationContext) == null && FavoriteShopPushLogic.getFavoriteShopPushStatus(applicationContext) == 0) {
            // Either condition alone keeps the push: a user with an area but favorite-shop push at
            // 0 still gets notifications.
            return
        }

        // The stored today-chirashi status is cleared before any Shufoo notification is shown.
        CompatibleDao.TodayChirashiStatusDao.removeTodayChirashiStatus(applicationContext)
        createNotifiCation(applicationContext, messageBody, type, shopId, imageUrl, customUrlScheme, title!!, pushId, pushImageUrl, pushThumbnailUrl)
    }

    companion object {
        /**
         * Channel id used by the private push helper, which builds the Kokochira notification.
         */
        const val CHANNEL_GENERAL_ID = "general"
        const val CHANNEL_GENERAL_TITLE = "共通"

        // タイムライン
        const val ID_TIMELINE = 1000011
        // 今日のチラシ
        const val ID_MYAREA_TODAY = 1000012
        // 明日のチラシ
        const val ID_MYAREA_TOMORROW = 1000013

        // お知らせ
        const val ID_NOTICE = 100010
        // チラシカレンダー
        const val ID_CALENDAR = 100008
        // まとめ
        const val ID_SUMMARY = 100009
        // お役立ち情報
        const val ID_INFO = 100003
        // コ コ チ ラ （プッシュ＋ダイアログ）
        const val ID_KOKOCHIRA = 100005
        // ここち ら サービス
        const val ID_KOKOCHIRA_SERVICE = 100007
        // その他
        const val ID_ETC = 100001

        private const val TAG = "MyFirebaseMessage"
        /**
         * Key for the FCM token in the "MyFirebaseMessagingService" preferences file.
         */
        private const val KEY_SAVE_TOKEN = "_key_save_token_"
        /**
         * Stores the version code for which the token was last sent; a missing value reads as
         * Int.MIN_VALUE.
         */
        private const val KEY_SAVED_APP_VER_CODE = "key_saved_app_ver_code"

        /**
         * Resends the token once per app update. For example, a stored code of 120 and a current
         * code of 121 saves 121 and starts the send, while a stored 121 does nothing. A missing
         * stored code also triggers a send.
         */
        @JvmStatic
        fun sendAppSettingsIfAppUpdated(context: Context?) {
            if (context == null) return
            val pref = getPref(context) ?: return

            val token = getToken(context)
            if (TextUtils.isEmpty(token)) {
                Logger.debug("onNewToken have not called once")
                return
            }

            val registeredVersionCode = pref.getInt(KEY_SAVED_APP_VER_CODE, Int.MIN_VALUE)
            val appVersionCode = AndroidUtil.getAppVersionCode(context)
            Logger.debug("registeredVersionCode: $registeredVersionCode")

            if (registeredVersionCode == Int.MIN_VALUE || registeredVersionCode < appVersionCode) {
                // App Update 時、Tokenを送信
                Logger.debug("send token on app updated")
                // The new code is saved before the send thread starts, so a failed send is not
                // retried until the version code rises again.
                saveAppVersionCode(context, appVersionCode)

                // サーバー送信は別スレッドで行う
                Thread { migrateAndSendTokenToShufooServer(context, token) }.start()
            }
        }

        /**
         * Null or empty tokens are ignored, so a stored token is never overwritten with an empty
         * one.
         */
        @JvmStatic
        fun saveToken(context: Context?, token: String?) {
            if (context == null) return
            if (TextUtils.isEmpty(token)) return
            val pref = getPref(context) ?: return
            pref.edit().putString(KEY_SAVE_TOKEN, token).apply()
        }

        /**
         * Returns an empty string rather than null when the context is missing or no token has
         * been saved yet.
         */
        @JvmStatic
        fun getToken(context: Context?): String {
            if (context == null) return ""
            val pref = getPref(context) ?: return ""
            return pref.getString(KEY_SAVE_TOKEN, "") ?: ""
        }

        /**
         * Posts a Kokochira notification and also opens KokochiraDialogActivity straight away;
         * both intents carry the same bean as a Serializable extra.
         */
        @JvmStatic
        fun kokochiraPush(context: Context?, bean: LatestKokochiraDataBean?) {
            if (context == null || bean == null) return

            // 通知をタップしたら起動するActivity
            val intent = Intent(context, LaunchActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("key_kokochira_push_", true)
            intent.putExtra("key_kokochira_latest_data_", bean as Serializable)
            // The fixed request code ID_KOKOCHIRA with FLAG_UPDATE_CURRENT lets each new push
            // refresh the extras of the existing PendingIntent. If none can be made, neither the
            // notification nor the dialog appears.
            val pIntent = PendingIntentUtil.getMutableActivity(context, ID_KOKOCHIRA, intent, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
            // Bodies longer than 50 characters are cut. A 60-character body becomes its first 50
            // characters plus "...", 53 in all, while a 50-character body is kept as it is.
            val shrinkMessage = if (50 < bean.pushBody.length) {
                String.format("%s...", bean.pushBody.substring(0, 50))
            } else {
                bean.pushBody
            }

            // The notification id is always ID_KOKOCHIRA, so a newer Kokochira push replaces the
            // one already shown.
            push(context, pIntent, shrinkMessage, ID_KOKOCHIRA)

            val dialogIntent = Intent(context, KokochiraDialogActivity::class.java)
            dialogIntent.putExtra("key_kokochira_latest_data_", bean as Serializable)
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an Activity.
            context.startActivity(dialogIntent)
        }

        /**
         * Builds a notification on the "general" channel with the app name as its title, a
         * vibration pattern, the default sound and the brand color, then posts it under the given
         * id.
         */
        private fun push(
                ctx: Context,
                pIntent: PendingIntent,
                message: String,
                notificationId: Int
        ) {
            val builder =
                    NotificationCompat.Builder(ctx, CHANNEL_GENERAL_ID)

            builder.setContentIntent(pIntent)
            builder.setSmallIcon(R.drawable.notify_icon)
            builder.setContentTitle(ctx.resources.getString(R.string.app_name))
            builder.setContentText(message)
            builder.setWhen(System.currentTimeMillis())
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            // The pattern alternates off and on times in milliseconds: no delay, then three 200 ms
            // buzzes separated by 100 ms pauses.
            builder.setVibrate(longArrayOf(0, 200, 100, 200, 100, 200))
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            builder.setColor(ContextCompat.getColor(ctx, R.color.shufooBrandColor))

            val notificationManager: NotificationManager =
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again with the same id replaces the earlier notification instead of adding
            // another.
            notificationManager.notify(notificationId, builder.build())
        }

        @JvmStatic
        fun createValneRioNotification(context: Context?, beaconId: Long?, content: ContentInfo?) {
            if (context == null || beaconId == null || content == null) return

            // The remainder keeps the id inside the non-negative Int range and changes every
            // millisecond, so each ValneRio push gets its own notification id and PendingIntent
            // request code instead of replacing the last one. For example, 4,294,967,300 %
            // 2,147,483,647 = 6.
            val pushId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

            val intent = Intent(context, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("BB_BeaconID", beaconId)
            intent.putExtra("BB_Content", content)
            // The per-push id doubles as the request code, so each ValneRio PendingIntent keeps
            // its own beacon id and content extras.
            val pIntent = PendingIntentUtil.getMutableActivity(context, pushId, intent, 0) ?: return

            // The notification is built on a new thread, so this method returns without waiting
            // for it.
            Thread { pushWithImageForValneRio(context, pIntent, content, pushId) }.start()


            // The PUSH content log is recorded right after the thread starts, whether or not the
            // notification is ever shown.
            BbManager.getInstance(context).registerContentLog(
                    content.id, ContentLogCategory.PUSH, beaconId, content.groupId, content.userGroupId)
        }

        /**
         * Maps the push type to a launch extra and to the ids used for the PendingIntent and the
         * notification. For example, "myarea_today" sets key_today_chirashi_from_push and uses
         * 1000012 for both ids. Every branch, including else, overwrites the starting values of
         * both ids.
         */
        private fun createNotifiCation(
                ctx: Context,
                message: String,
                type: String,
                shopId: String?,
                imageUrl: String?,
                customScheme: String?,
                title: String,
                pushId: String?,
                pushImageUrl: String?,
                pushThumbnailUrl: String?) {

            val intent = Intent(ctx, LaunchActivity::class.java)

            // カテゴリ毎に処理を分岐
            var notificationId: Int = ID_NOTICE
            var channelId: Int = ID_CALENDAR
            var shouldUsePushWithImage = false
            // Each type string has its own flag extra. Only "favorite_timeline" also passes the
            // shop id, and only "info_announcement" may use the image notification.
            when (type) {
                "favorite_timeline" -> {
                    intent.putExtra("key_timeline_from_push", true)
                    intent.putExtra("shopid", shopId)
                    notificationId = ID_TIMELINE
                    channelId = ID_TIMELINE
                }
                // 今日のチラシ
                "myarea_today" -> {
                    intent.putExtra("key_today_chirashi_from_push", true)
                    notificationId = ID_MYAREA_TODAY
                    channelId = ID_MYAREA_TODAY
                }
                // 明日のチラシ
                "myarea_tomorrow" -> {
                    intent.putExtra("key_tomorrow_chirashi_from_push", true)
                    notificationId = ID_MYAREA_TOMORROW
                    channelId = ID_MYAREA_TOMORROW
                }
                "favorite_calendar" -> {
                    intent.putExtra("key_calendar_from_push", true)
                    notificationId = ID_CALENDAR
                    channelId = ID_CALENDAR
                }
                // まとめ
                "favorite_summary" -> {
                    intent.putExtra("key_summary_from_push", true)
                    notificationId = ID_SUMMARY
                    channelId = ID_SUMMARY
                }
                "info_recommend" -> {
                    intent.putExtra("key_info_from_push", true)
                    intent.putExtra("key_recom_from_push_", true)
                    channelId = ID_INFO
                    notificationId = ID_INFO
                }
                "info_announcement" -> {
                    intent.putExtra("key_notice_from_push", true)
                    channelId = ID_NOTICE
                    notificationId = ID_NOTICE
                    // Either URL on its own is enough to choose the image notification.
                    if (TextUtils.isEmpty(pushImageUrl) == false || TextUtils.isEmpty(pushThumbnailUrl) == false) {
                        shouldUsePushWithImage = true
                    }
                }
                else -> {
                    // Unknown type strings fall through to the catch-all ID_ETC.
                    intent.putExtra("key_etc_from_push", true)
                    notificationId = ID_ETC
                    channelId = ID_ETC
                }
            }

            // The push id extra is added only when the message carried one.
            pushId?.let {
                intent.putExtra("key_push_id", pushId)
            }

            intent.putExtra("is_shufoo_push", true)
            intent.putExtra("type", type)

            // プッシュを受けたことを通知
            AnalyticsLogger.sendPushReceiveLog(ctx, type, shopId)

            // The receive log above is sent before this point, so it is recorded even when no
            // PendingIntent is created. FLAG_CANCEL_CURRENT cancels the earlier PendingIntent of
            // the same type before the new one is made.
            val pIntent = PendingIntentUtil.getMutableActivity(ctx, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT) ?: return
            if (shouldUsePushWithImage) {
                pushWithImageForInfo(ctx, pIntent, message, title, channelId, pushImageUrl, pushThumbnailUrl)
            } else {
                com.welterel.shufoo.android.util.push(ctx, pIntent, message, channelId, title)
            }
        }

        /**
         * Private preferences file shared by the token and version-code helpers.
         */
        private fun getPref(context: Context): SharedPreferences {
            return context.getSharedPreferences("MyFirebaseMessagingService", Context.MODE_PRIVATE)
        }

        /***
         * 旧配信時刻設定の移行を行い、トークンをShufooサーバーに送信する
         */
        private fun migrateAndSendTokenToShufooServer(context: Context, token: String) {
            // Uses the version name. A lookup failure yields an empty string, and a null name also
            // fails the emptiness check, so either case ends the method without sending.
            val appVersion: String? = try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
            if (TextUtils.isEmpty(appVersion)) {
                return
            }

            migrateFrom332(context, appVersion!!, token)
        }

        /**
         * 旧配信時刻設定をTodayDeliveryTimeに移行し、サーバーに送信する
         */
        private fun migrateFrom332(context: Context, appVersion: String, token: String) {

            // 旧設定のSharedPreferencesが残っていれば移行する
            val sp = context.getSharedPreferences("DeliveryTime_Name", Context.MODE_PRIVATE)
            // Old data counts as present only when the "DeliveryTime_LeaveFlag" key exists.
            // Without it, the code sends initial settings if there is no area and no favorite, and
            // sends the current settings otherwise.
            if (sp == null || sp.contains("DeliveryTime_LeaveFlag") == false) {
                if (MyAreaLogic().getMyArea(context) == null && Favorite.count() == 0) {
                    try {
                        // エリア・お気に入り未登録の場合は初期設定を送信
                        Common.sendPostRequestForInitPush(appVersion, token, Common.getSUID(context))
                    } catch (e: IOException) {
                        // 送信失敗は無視する
                    }
                } else {
                    // 現在の配信設定をサーバーに送信
                    object : PushDeliveryTimeDao() {
                        /**
                         * The result of the update is ignored on this path.
                         */
                        override fun endRead(e: Exception?) {
                        }
                    }.updateServerDeliveryTime(context)
                }
                // Returns so that the migration below runs only when the old keys are present.
                return
            }

            // The old delivery hour defaults to 1 when only the flag keys exist.
            val deliveryTime = sp.getInt("DeliveryTime_DeliveryTime", 1)

            val notNoticeFlag = sp.getBoolean("DeliveryTime_NotNoticeFlag", false)
            val leaveFlag = sp.getBoolean("DeliveryTime_LeaveFlag", false)

            val logic = TodayDeliveryTimeLogic()
            val deliveryTimePrefs = TodayDeliveryTime()
            // The new settings start from the automatic hour and minute with every flag cleared.
            deliveryTimePrefs.deliveryTime = logic.deliveryTimeAuto
            deliveryTimePrefs.leaveFlag = false
            deliveryTimePrefs.notNoticeFlag = false
            deliveryTimePrefs.deliveryMinute = logic.deliveryMinuteAuto
            deliveryTimePrefs.deliveryNoticeFlag = false

            // Only one flag set chooses hour type -1 or -2. Both set or neither set keep the old
            // hour: an old value of 7 stores hour type 7 and a delivery time of 3.
            if (notNoticeFlag && leaveFlag == false) {

                deliveryTimePrefs.leaveFlag = false
                deliveryTimePrefs.notNoticeFlag = true
                PushDeliveryTimeDao.setHourTypeToday(context, -1)
            } else if (notNoticeFlag == false && leaveFlag) {

                deliveryTimePrefs.leaveFlag = true
                deliveryTimePrefs.notNoticeFlag = false
                PushDeliveryTimeDao.setHourTypeToday(context, -2)
            } else {
                deliveryTimePrefs.deliveryTime = deliveryTime - 4
                PushDeliveryTimeDao.setHourTypeToday(context, deliveryTime)
            }

            // The migrated settings are saved locally before the server update below.
            logic.updateDeliveryHour(context, deliveryTimePrefs)

            // The old keys are deleted only after a send without error. A failed send leaves them,
            // so the migration runs again the next time the token is sent.
            object : PushDeliveryTimeDao() {
                override fun endRead(e: Exception?) {
                    // 通信にエラーが無かった時のみデータを削除
                    if (e == null) {
                        val editor = sp.edit()
                        editor.remove("DeliveryTime_DeliveryTime")
                        editor.remove("DeliveryTime_NotNoticeFlag")
                        editor.remove("DeliveryTime_LeaveFlag")
                        editor.apply()
                    }
                }
            }.updateServerDeliveryTime(context)

        }

        /**
         * The Int.MIN_VALUE default means "look up the current code". If that lookup also returns
         * Int.MIN_VALUE, nothing is stored, so the next check still sees no saved code.
         */
        private fun saveAppVersionCode(context: Context?, versionCode: Int = Int.MIN_VALUE) {
            if (context == null) return
            val pref = getPref(context) ?: return
            val valueToSave: Int = if (versionCode == Int.MIN_VALUE) {
                AndroidUtil.getAppVersionCode(context)
            } else {
                versionCode
            }

            if (valueToSave == Int.MIN_VALUE) {
                return
            }

            pref.edit().putInt(KEY_SAVED_APP_VER_CODE, valueToSave).apply()
        }
    }
}
