/*
 * Decides which beacon-linked contents should be shown to the user for a given beacon event.
 * collectPopups and collectNotices walk each beacon group and then its user groups, and pass each
 * content list to addMatchingContents. That method filters the list, checking in order the event,
 * the publication period, the send-setting windows (evaluated in Tokyo time), the interval stored
 * in shared preferences and the battery level. It then wraps the contents that pass as ContentInfo
 * tagged with two group ids. Construction also deletes the old notification channel on Android O
 * and later.
 */
package notification

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.beacon.AppUtils
import app.geo.dao.GeoDao
import app.geo.model.LocalBeaconGroup
import jp.valnerio.entities.local.LocalContentSendSetting
import app.geo.model.LocalContents
import app.geo.model.LocalTargetBeaconInfo
import app.popup.model.ContentInfo
import app.popup.model.ContentSendSettingInfo
import base.AppBase
import config.Constants
import event.BeaconEvent
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import log.LL
import log.Logger2
import preference.StringPreference

class PopupNotificationManager(val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The same preferences back the channelId delegate and the per-content last-popup lookups in
     * addMatchingContents.
     */
    private val preferences: SharedPreferences = AppBase.getPreferences(context)

    /**
     * Read through the StringPreference delegate under a fixed key, with
     * Constants.NOTIFICATION_CHANNEL_ID as the default.
     */
    val channelId: String by StringPreference(preferences, "jp.valnerio.logic.channel.notification.channel.id", Constants.NOTIFICATION_CHANNEL_ID)

    init {
        LL.d("BbNotificationManager", "constructor start")
        // Notification channel calls exist only from API 26 (O), so removeOldChannel must never
        // run on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeOldChannel()
        }
        LL.d("BbNotificationManager", "constructor end")
    }

    // deletes the notification channel used by earlier versions
    private fun removeOldChannel() {
        LL.d("BbNotificationManager", "removeOldChannel() start")
        val oldChannelId = Constants.OLD_NOTIFICATION_CHANNEL_ID
        // Deleting only when the channel still exists keeps repeated construction a no-op after
        // the first removal.
        if (notificationManager.getNotificationChannel(oldChannelId) != null) {
            LL.d("BbNotificationManager", "removeOldChannel(): delete channel")
            notificationManager.deleteNotificationChannel(oldChannelId)
        }
        LL.d("BbNotificationManager", "removeOldChannel() end")
    }

    /**
     * Uses each group's conditionalContents. Direct group contents get 0 as the second id, and
     * user-group contents get the user group's id. Results follow group order, with a group's own
     * contents before its user groups'.
     */
    fun collectPopups(
        targetBeaconGroups: List<LocalBeaconGroup>,
        beaconEvent: BeaconEvent
    ): ArrayList<ContentInfo> {
        val popups = ArrayList<ContentInfo>()
        val geoDao = GeoDao.getInstance()
        // Despite the name, this is the holiday flag for the current JST date, computed once and
        // shared by every group checked in this call.
        val today = geoDao.isHoliday(AppUtils.getTodayJst())
        for (targetBeaconGroup in targetBeaconGroups) {
            // direct contents
            addMatchingContents(
                popups,
                targetBeaconGroup.conditionalContents,
                beaconEvent,
                today,
                targetBeaconGroup.id,
                0
            )

            // user groups
            for (userGroup in targetBeaconGroup.userGroups) {
                addMatchingContents(
                    popups,
                    userGroup.conditionalContents,
                    beaconEvent,
                    today,
                    targetBeaconGroup.id,
                    userGroup.id
                )
            }
        }
        return popups
    }

    /**
     * Walks the groups exactly as collectPopups does, but reads each group's contents list instead
     * of conditionalContents.
     */
    fun collectNotices(
        targetBeaconGroups: List<LocalBeaconGroup>,
        beaconEvent: BeaconEvent
    ): ArrayList<ContentInfo> {
        val popups = ArrayList<ContentInfo>()
        val geoDao = GeoDao.getInstance()
        // Check if today is a holiday
        val today = geoDao.isHoliday(AppUtils.getTodayJst())
        for (targetBeaconGroup in targetBeaconGroups) {
            // direct contents
            addMatchingContents(
                popups,
                targetBeaconGroup.contents,
                beaconEvent,
                today,
                targetBeaconGroup.id,
                0
            )

            // user groups
            for (userGroup in targetBeaconGroup.userGroups) {
                addMatchingContents(
                    popups,
                    userGroup.contents,
                    beaconEvent,
                    today,
                    targetBeaconGroup.id,
                    userGroup.id
                )
            }
        }
        return popups
    }

    /**
     * Appends to the caller's popupContents rather than returning a new list. A content is kept
     * only if it passes every check in the first loop. The second loop then converts the kept
     * items in their original order.
     */
    fun addMatchingContents(
        popupContents: ArrayList<ContentInfo>,
        contents: List<LocalContents>,
        beaconEvent: BeaconEvent,
        todayIsHoliday: Boolean,
        groupId: Long,
        groupId2: Long
    ) {
        val targetPopups = ArrayList<LocalContents>()

        for (content in contents) {
            // check beacon event
            if (beaconEvent.value != content.contentPopupEvent) {
                continue
            }

            // check date-time
            if (!isMatchPubFromTo(content)) {
                continue
            }
            if (!checkContentSendSettings(todayIsHoliday, content.sendSettings)) {
                continue
            }

            // check pop-up interval
            val contentId = content.id
            // A null interval is treated as 0, the most restrictive case below.
            val popupIntervalDays = content.contentPopupInterval ?: 0

            // Content id 42 gives the key "popup_42". Its stored int is read as epoch seconds, and
            // 0 (missing) means no popup is recorded.
            val key = String.format(popupKeyFormat, contentId)
            val lastPopupDateTime = preferences.getInt(key, 0)

            // For interval 0, a content is shown only while nothing is recorded for it. Interval 1
            // skips the content if the recorded time falls on today's calendar date in the device
            // time zone. Interval 2 adds no restriction here. Any other value always skips. With
            // interval 1 and nothing recorded, the calendar lands in 1970, so the content passes.
            when (popupIntervalDays) {
                0 -> {
                    if (lastPopupDateTime != 0) {
                        continue
                    }
                }
                1, 2 -> {
                    val calendarNow = Calendar.getInstance()
                    // Multiplying by 1000L widens to Long before scaling, so large second counts
                    // do not overflow Int.
                    calendarNow.timeInMillis = lastPopupDateTime * 1000L

                    val calendarToday = Calendar.getInstance()
                    if (popupIntervalDays == 1) {
                        // if same day don't popup
                        if (calendarNow[Calendar.DAY_OF_MONTH] == calendarToday[Calendar.DAY_OF_MONTH] &&
                            calendarNow[Calendar.MONTH] == calendarToday[Calendar.MONTH] &&
                            calendarNow[Calendar.YEAR] == calendarToday[Calendar.YEAR]) {
                            continue
                        }
                    }
                }
                else -> continue
            }

            // battery level
            val batteryThreshold = content.contentBatteryThreshold
            val batteryLevel = AppUtils.getBatteryLevel(context)
            LL.d("BbNotificationManager", "checkBatteryThreshold batteryThreshold:$batteryThreshold level:$batteryLevel")
            // A threshold of 0 or less disables the check. Otherwise the level must be known
            // (non-negative) and at or below the threshold. With threshold 20, a level of 15
            // passes, while 35 or -1 skips the content.
            if (batteryThreshold > 0.0) {
                if (batteryLevel < 0.0 || batteryLevel > batteryThreshold) {
                    continue
                }
            }

            // add
            targetPopups.add(content)
        }

        // convert to content popup
        for (targetPopup in targetPopups) {
            // Presized to the setting count. Each LocalContentSendSetting is copied field by field
            // into a ContentSendSettingInfo.
            val contentSendSettingInfos = ArrayList<ContentSendSettingInfo>(targetPopup.sendSettings.size)
            for (sendSetting in targetPopup.sendSettings) {
                val contentSendSettingInfo = ContentSendSettingInfo(
                    sendSetting.popupDay,
                    sendSetting.popupStartTime,
                    sendSetting.popupEndTime,
                    sendSetting.isNopopNatlholiday,
                    sendSetting.nopopDate)
                contentSendSettingInfos.add(contentSendSettingInfo)
            }
            // The interval is normalised to 0 here as well. groupId and groupId2 record where the
            // content was found.
            val popupImpl = ContentInfo(
                targetPopup.id,
                targetPopup.contentUrl,
                targetPopup.contentRichUrl,
                targetPopup.contentImageUrl,
                targetPopup.contentTitle,
                targetPopup.contentMessage,
                targetPopup.contentThumbnailRect,
                targetPopup.contentPopupInterval ?: 0,
                targetPopup.contentPopupEvent,
                targetPopup.contentBatteryThreshold,
                targetPopup.contentPubFrom,
                targetPopup.contentPubTo,
                contentSendSettingInfos,
                groupId,
                groupId2)
            popupContents.add(popupImpl)
        }
    }

    // true when now lies within the content's publication period (UTC); false on parse errors
    private fun isMatchPubFromTo(content: LocalContents): Boolean {
        val pubFrom = content.contentPubFrom
        val pubTo = content.contentPubTo
        val now = Date().time
        LL.d("BbNotificationManager", "isMatchPubFromTo  from:$pubFrom  to:$pubTo")
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        format.timeZone = TimeZone.getTimeZone("UTC")
        try {
            // An empty bound becomes 0. A 0 `from` lets any current time pass, and a 0 `to`
            // removes the upper limit. Text not in the exact pattern throws, and the catch below
            // then returns false.
            val from = if (pubFrom.isNotEmpty()) format.parse(pubFrom)?.time ?: 0L else 0L
            val to = if (pubTo.isNotEmpty()) format.parse(pubTo)?.time ?: 0L else 0L
            if (now < from || (to != 0L && now > to)) {
                return false
            }
        } catch (e: Exception) {
            LL.d("BbNotificationManager", "$e  parse error ")
            return false
        }
        return true
    }

    /**
     * An empty list allows the content. Otherwise the content is allowed if any single setting
     * passes all of its checks, and the checks use Tokyo time. The caller computes the holiday
     * flag separately.
     */
    private fun checkContentSendSettings(
        todayIsHoliday: Boolean,
        sendSettings: List<LocalContentSendSetting>
    ): Boolean {
        // if no sendSetting
        if (sendSettings.isEmpty()) {
            LL.d("BbNotificationManager", "checkContentSendSetting: no sendSettings")
            return true
        }
        LL.d("BbNotificationManager", "${sendSettings.size}checkContentSendSetting count:")

        val rightNow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        val dow = rightNow[Calendar.DAY_OF_WEEK]
        // The compact form is only logged. The hyphenated strDate2 is what gets compared with
        // nopopDate.
        val strDate = String.format("%04d%02d%02d", rightNow[Calendar.YEAR], rightNow[Calendar.MONTH] + 1, rightNow[Calendar.DAY_OF_MONTH])
        val strDate2 = String.format("%04d-%02d-%02d", rightNow[Calendar.YEAR], rightNow[Calendar.MONTH] + 1, rightNow[Calendar.DAY_OF_MONTH])
        // Minutes since midnight; 14:30 gives 870.
        val min = rightNow[Calendar.HOUR_OF_DAY] * 60 + rightNow[Calendar.MINUTE]
        LL.d("BbNotificationManager", "dow:$dow now_date:$strDate now_date_hyphen:$strDate2 now_min:$min")

        // the first matching setting allows the popup
        for (sendSetting in sendSettings) {
            Logger2.debug("BbNotificationManager", "popupDay: [${sendSetting.popupDay}]")
            Logger2.debug("BbNotificationManager", "popupStartTime: [${sendSetting.popupStartTime}]")
            Logger2.debug("BbNotificationManager", "popupEndTime: [${sendSetting.popupEndTime}]")
            Logger2.debug("BbNotificationManager", "isNopopNatlholiday: [${sendSetting.isNopopNatlholiday}]")
            Logger2.debug("BbNotificationManager", "nopopDate: [${sendSetting.nopopDate}]")

            // check popupDay
            val popupDays = sendSetting.popupDay.split(";")
            val todayStr = when (dow) {
                Calendar.SUNDAY -> "Sun"
                Calendar.MONDAY -> "Mon"
                Calendar.TUESDAY -> "Tue"
                Calendar.WEDNESDAY -> "Wed"
                Calendar.THURSDAY -> "Thu"
                Calendar.FRIDAY -> "Fri"
                Calendar.SATURDAY -> "Sat"
                else -> "" // Handle invalid day of week
            }
            val isMatchPopupDay = popupDays.contains(todayStr)
            if (!isMatchPopupDay) {
                Logger2.debug("BbNotificationManager", "isMatchPopupDay -> false")
                continue
            }

            // check popup time
            val startMin = AppUtils.parseMinutesOfDay(sendSetting.popupStartTime)
            val endMin = AppUtils.parseMinutesOfDay(sendSetting.popupEndTime)
            // Both bounds are inclusive. A window whose start is later than its end can never
            // match, so one setting cannot span midnight.
            if (min < startMin || min > endMin) {
                Logger2.debug("BbNotificationManager", "starttime/endtime -> false")
                continue
            }
            // check Nopop natl holiday
            if (sendSetting.isNopopNatlholiday == 1 && todayIsHoliday) {
                Logger2.debug("BbNotificationManager", "isHoliday -> true")
                continue
            }
            // check nopop date
            val noPopdates = sendSetting.nopopDate.split(";")
            val isMatchNopopDate = noPopdates.contains(strDate2)
            if (isMatchNopopDate) {
                Logger2.debug("BbNotificationManager", "isMatchNopopDate -> true")
                continue
            }

            return true
        }

        // no match
        return false
    }

    /**
     * A nonzero contentPopupNg returns a new empty list. Otherwise the groups go through
     * collectNotices, which reads the contents lists and not conditionalContents.
     */
    fun getPopupContents(
        targetBeaconInfo: LocalTargetBeaconInfo,
        event: BeaconEvent
    ): ArrayList<ContentInfo> {
        if (targetBeaconInfo.contentPopupNg != 0) {
            LL.d("BbNotificationManager", "targetBeaconInfo.contentPopupNg")
            return ArrayList()
        }

        return collectNotices(targetBeaconInfo.groups, event)
    }

    /**
     * instance is a public nullable holder that this class never assigns. popupKeyFormat builds
     * the preference key for each content's last popup.
     */
    companion object {
        // singleton
        var instance: PopupNotificationManager? = null
        private const val popupKeyFormat = "popup_%d"
    }
}
