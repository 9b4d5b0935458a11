/*
 * Gathers unrelated helpers: beacon distance and proximity checks, great-circle distance, a
 * Tokyo-time date stamp, battery level, lenient JSON reads, pruning of popup group models, UUID
 * and hex formatting, HTTP header and response helpers, and notification channel status. Most
 * helpers sit in the companion object as stateless functions. Instances carry only an integer kind
 * and implement several callback interfaces. get() branches on that kind, and the other overrides
 * either do nothing or report no chunks. getSharedInstance lazily creates one BeaconScanner that
 * all callers share, holding a lock on the AppUtils class while it creates it.
 */
package app.beacon

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.text.TextUtils

import androidx.preference.ListPreference
import androidx.preference.Preference

import app.action.Action
import app.ads.AdIdClient
import app.callback.Callback
import app.chunk.ChunkIterator
import app.collection.CompactMap
import app.collection.CompactSet
import app.compat.NotificationSettings
import app.config.Constants
import app.http.HttpResponse
import app.message.MessageCodec
import app.message.MessageHandler
import app.reply.Reply
import app.scanner.BeaconScanner
import app.summary.PreferenceSummary
import app.trace.TraceTrimmer

import app.geo.model.BeaconContent
import app.geo.model.LocalBeaconGroup
import app.geo.model.LocalGeofenceInfo
import app.geo.model.LocalTargetBeaconInfo
import app.popup.model.ContentInfo
import app.popup.model.GroupInfo
import app.popup.model.UserGroupInfo

import com.google.android.gms.internal.measurement.A3_2
import com.google.android.gms.internal.measurement.K3_2
import com.google.android.gms.internal.measurement.L3_2
import com.google.android.gms.internal.measurement.M3_2
import com.google.android.gms.internal.measurement.T3_2
import com.google.android.gms.internal.measurement.V3_2
import com.google.android.gms.internal.measurement.a3_2
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.c3_2
import com.google.android.gms.internal.measurement.g3_2
import com.google.android.gms.internal.measurement.i3_2
import com.google.android.gms.internal.measurement.u4_2
import com.google.android.gms.internal.measurement.v3_2
import com.google.android.gms.internal.measurement.v4_2
import com.google.android.gms.internal.measurement.w3_2
import com.google.android.gms.internal.measurement.w4
import com.google.android.gms.internal.measurement.x3_2
import com.google.android.gms.internal.measurement.y3_2
import com.google.android.gms.internal.measurement.z3_2

import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class AppUtils : ValueSupplier, Action, Callback, MessageHandler, ChunkIterator, TraceTrimmer, PreferenceSummary {

    /**
     * Chooses the branch taken by get(). Each constructor sets it once; the no-argument
     * constructor uses 25, which lands in get()'s else branch.
     */
    val kind: Int

    companion object {
        @JvmField var shared: AppUtils? = null
        /**
         * One ready-made instance per kind 0 to 9. Kinds 0 to 8 have their own branch in get(); 9
         * falls to the else branch.
         */
        @JvmField val FLAG_ZERO = AppUtils(0)
        @JvmField val FLAG_ONE = AppUtils(1)
        @JvmField val FLAG_TWO = AppUtils(2)
        @JvmField val FLAG_THREE = AppUtils(3)
        @JvmField val FLAG_FOUR = AppUtils(4)
        @JvmField val FLAG_FIVE = AppUtils(5)
        @JvmField val FLAG_SIX = AppUtils(6)
        @JvmField val FLAG_SEVEN = AppUtils(7)
        @JvmField val FLAG_EIGHT = AppUtils(8)
        @JvmField val FLAG_NINE = AppUtils(9)

        /**
         * Returns the id only when it is non-null and the user has not limited ad tracking. An
         * exception from AdIdClient is printed and swallowed. Every failure path gives the same
         * empty result, so callers cannot tell why no id came back.
         */
        fun getAdvertisingId(context: Context): String {
            try {
                val advertisingIdInfo = AdIdClient.getInfo(context)
                val advertisingId = advertisingIdInfo.id
                if ((advertisingId != null) && !advertisingIdInfo.limitAdTracking) {
                    return advertisingId
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * Manufacturer and model joined by a single space.
         */
        fun getDeviceModel(): String = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

        fun getTodayJst(): String {
            // The Tokyo zone is fixed, so the day follows Japan time whatever the device zone is.
            // Calendar.MONTH counts from zero, hence the +1, and the format gives zero-padded
            // year, month and day with no separators.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH) + 1
            val day = cal.get(Calendar.DAY_OF_MONTH)
            return String.format("%04d%02d%02d", year, month, day)
        }

        fun getBatteryLevel(context: Context): Float {
            // Passing a null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if there is none.
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val batteryPct: Float? = batteryStatus?.let {
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                // A fraction, not a percentage: level 45 with scale 100 gives 0.45.
                level / scale.toFloat()
            }

            // -1 signals that no battery intent was available.
            return batteryPct ?: -1f
        }

        fun classifyDistance(rssi: Int, txPower: Int): Int {
            // Comparisons are strict, so a distance exactly equal to IMMEDIATE_DISTANCE is classed
            // as NEAR, and one equal to NEAR_DISTANCE as FAR.
            val distance = estimateDistance(rssi, txPower)
            return if (distance < Constants.IMMEDIATE_DISTANCE) Constants.PROXIMITY_IMMEDIATE
                    else if (distance < Constants.NEAR_DISTANCE) Constants.PROXIMITY_NEAR
                    else Constants.PROXIMITY_FAR
        }

        fun estimateDistance(rssi: Int, txPower: Int): Double {
            // Free-space path-loss model with exponent 2, where txPower is the expected RSSI at
            // the reference distance. For txPower -59 and rssi -79: 10^(20/20) = 10. An rssi equal
            // to txPower gives 1.
            return Math.pow(10.0, (txPower - rssi) / 20.0)
        }

        // A range of 0 accepts any signal; otherwise the measured proximity must be at least as close as the range.
        fun isInProximity(range: Int, rssi: Int, txPower: Int): Boolean {
            if (range == 0) return true
            val proximity = classifyDistance(rssi, txPower)
            // IMMEDIATE accepts only an immediate reading. Any range other than 0 or the three
            // proximity constants ends up returning false.
            if (range == Constants.PROXIMITY_IMMEDIATE && proximity == Constants.PROXIMITY_IMMEDIATE) return true
            if (range == Constants.PROXIMITY_NEAR) {
                return proximity == Constants.PROXIMITY_IMMEDIATE || proximity == Constants.PROXIMITY_NEAR
            }
            // classifyDistance only returns one of these three values, so FAR accepts every
            // reading, just like range 0.
            if (range == Constants.PROXIMITY_FAR) {
                return proximity == Constants.PROXIMITY_IMMEDIATE || proximity == Constants.PROXIMITY_NEAR || proximity == Constants.PROXIMITY_FAR
            }
            return false
        }

        fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Degrees are converted to radians before the trigonometry.
            val telat = lat1 * Math.PI / 180
            val pilat = lat2 * Math.PI / 180
            val telng = lng1 * Math.PI / 180
            val pilng = lng2 * Math.PI / 180
            val a = Math.pow(Math.sin((telat - pilat) / 2), 2.0) + Math.cos(telat) * Math.cos(pilat) * Math.pow(Math.sin((telng - pilng) / 2), 2.0) // 式1
            // 6378137 is the WGS84 equatorial radius in metres, so the result is in metres. Two
            // points one degree of latitude apart give about 111,319 m.
            return 6378137 * 2 * Math.asin(Math.sqrt(a)) // 式2
        }

        // eg "08:05" -> 485
        fun parseMinutesOfDay(hhmm: String): Int {
            val parts = hhmm.split(":")
            // Input without exactly one colon returns -1, and a non-numeric part returns -1
            // through the catch. There is no range check, so "8:5" also gives 485 and "25:99"
            // gives 1599.
            if (parts.size != 2) return -1
            return try {
                parts[0].toInt() * 60 + parts[1].toInt()
            } catch (e: Exception) { -1 }
        }

        /**
         * isNull is true both for a missing key and for JSON null, and either yields false, 0, 0.0
         * or "". A present value that cannot be converted still throws JSONException from the
         * getter.
         */
        fun optBoolean(key:String, jsonObject:JSONObject) = if (jsonObject.isNull(key)) false else jsonObject.getBoolean(key)
        fun optLong(key:String, jsonObject:JSONObject) = if (jsonObject.isNull(key)) 0L else jsonObject.getLong(key)
        fun optInt(key:String, jsonObject:JSONObject) = if (jsonObject.isNull(key)) 0 else jsonObject.getInt(key)
        fun optDouble(key:String, jsonObject:JSONObject) = if (jsonObject.isNull(key)) 0.0 else jsonObject.getDouble(key)
        fun optString(key:String, jsonObject:JSONObject): String = if (jsonObject.isNull(key)) "" else jsonObject.getString(key)

        /**
         * Rewrites each user group's contentIds in place, so the caller's objects change. It then
         * returns only the groups that still have at least one id. With content ids [1,2], a group
         * holding [2,3] keeps [2], and a group holding [3] is dropped.
         */
        fun filterUserGroups(userGroups: ArrayList<UserGroupInfo>, contentDetails: ArrayList<ContentInfo>): ArrayList<UserGroupInfo> {
            val ids = contentDetails.map { it.infoId }
            userGroups.forEach { userGroup ->
                 userGroup.contentIds = userGroup.contentIds.filter { it in ids }
            }

            val arr = userGroups.filter{ it.contentIds.isNotEmpty() }
            return arr as ArrayList<UserGroupInfo>
        }

        /**
         * Mutates every group in place and removes no groups. Passing the list returned by
         * filterUserGroups also strips references to user groups that lost all their contents.
         */
        fun filterGroupMembers(groups: ArrayList<GroupInfo>, userGroups: ArrayList<UserGroupInfo>, contentDetails: ArrayList<ContentInfo>) {
            val infoIds = contentDetails.map { it.infoId }
            val userGroupIds = userGroups.map { it.userGroupId }
            groups.forEach { group ->
                group.contentIds = group.contentIds.filter { it in infoIds }
                group.userGroupIds = group.userGroupIds.filter { it in userGroupIds }
            }
        }

        /**
         * Comma-separated ids with no spaces: groups 3 and 7 give "3,7", and no groups give "".
         */
        fun joinGeofenceIds(geofence: LocalGeofenceInfo): String = geofence.groups.map { it.id.toString() }.joinToString(",")
        fun joinBeaconIds(beacon: LocalTargetBeaconInfo): String = beacon.groups.map { it.id.toString() }.joinToString(",")

        /**
         * Keeps only the ids of the nested contents. The BeaconContent id becomes userGroupId.
         */
        fun toUserGroupModel(userGroup: BeaconContent): UserGroupInfo {
            return UserGroupInfo(
                userGroupId = userGroup.id,
                name = userGroup.name,
                extraInfo = userGroup.extraInfo,
                groupId = userGroup.groupId,
                contentIds = userGroup.contents.map { it.id }
            )
        }

        /**
         * Nested contents and user groups are reduced to their id lists.
         */
        fun toGroupModel(group: LocalBeaconGroup): GroupInfo {
            return GroupInfo(
                groupId = group.id,
                name = group.name,
                type = group.type,
                extraInfo = group.extraInfo,
                contentIds = group.contents.map { it.id },
                userGroupIds = group.userGroups.map { it.id },
            )
        }

        fun formatUuid(uuid: String): String {
            // Uppercasing uses the default locale.
            val uuidStr = uuid.uppercase(Locale.getDefault())
            // Only a 32-character string gets dashes; any other length, including an already
            // dashed 36-character UUID, comes back only uppercased.
            if (uuidStr.length == 32) {
                val builder = StringBuilder(uuidStr)
                // Each insert shifts later positions by one, so positions 8, 13, 18 and 23 produce
                // the 8-4-4-4-12 layout. "0123456789abcdef0123456789abcdef" becomes
                // "01234567-89AB-CDEF-0123-456789ABCDEF".
                builder.insert(8, "-")
                builder.insert(13, "-")
                builder.insert(18, "-")
                builder.insert(23, "-")
                return builder.toString()
            }
            return uuidStr
        }

        // Two upper-case hex digits for the low byte of the value
        fun toHexByte(value: Int): String {
            // Infix calls bind left to right, so this reads as (value shr 4) and 0xf. For 300
            // (0x12C) the digits are 2 and c. forDigit yields lower case, which the next line
            // turns to "2C".
            val chars = charArrayOf(Character.forDigit(value shr 4 and 0xf, 16), Character.forDigit(value and 0xf, 16))
            return String(chars).uppercase(Locale.getDefault())
        }

        fun stripBody(response: HttpResponse?): HttpResponse? {
            // A null response, or one without a body, is returned as given. Otherwise the response
            // is rebuilt through its builder with body set to null.
            return if (response?.body != null) {
                val builder = response.newBuilder()
                builder.body = null
                builder.build()
            } else {
                response
            }
        }

        fun isEndToEndHeader(`fun`: String?): Boolean {
            // False for the eight connection-level header names, ignoring case; true for any other
            // name. A null name matches none of them and so returns true.
            return !"Connection".equals(`fun`, ignoreCase = true) && !"Keep-Alive".equals(`fun`, ignoreCase = true) && !"Proxy-Authenticate".equals(`fun`, ignoreCase = true) && !"Proxy-Authorization".equals(`fun`, ignoreCase = true) && !"TE".equals(`fun`, ignoreCase = true) && !"Trailers".equals(`fun`, ignoreCase = true) && !"Transfer-Encoding".equals(`fun`, ignoreCase = true) && !"Upgrade".equals(`fun`, ignoreCase = true)
        }

        /**
         * Returns 1 when notifications can be shown on the channel and 0 when they cannot.
         */
        fun getChannelStatus(context: Context, channelId: String): Int {
            // 通知の表示状態を表す定数
            // 有効
            val NOTIFICATION_STATUS_ENABLED = 1
            // 無効
            val NOTIFICATION_STATUS_DISABLED = 0

            // OSが Android8.0(O)以上かどうかで処理が異なる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 通知のマネージャークラス
                val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val compatibility = NotificationSettings(context)
                // 通知のチャンネル状況を取得
                val notifyChannel = notifyManager.getNotificationChannel(channelId)

                // From Android O, a missing channel or one with importance NONE counts as disabled
                // even when the app-wide switch is on.
                return if (!compatibility.manager.areNotificationsEnabled() || notifyChannel == null || notifyChannel.importance == NotificationManager.IMPORTANCE_NONE) {
                    NOTIFICATION_STATUS_DISABLED
                } else {
                    NOTIFICATION_STATUS_ENABLED
                }
            } else {
                val compatibility = NotificationSettings(context)

                // Before O there are no channels, so only the app-wide switch decides and
                // channelId plays no part.
                return if (!compatibility.manager.areNotificationsEnabled()) {
                    NOTIFICATION_STATUS_DISABLED
                } else {
                    NOTIFICATION_STATUS_ENABLED
                }
            }
        }
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, extra: Any?) {
        this.kind = kind
    }

    constructor() {
        kind = 25
        CompactMap(0)
        CompactSet()
    }

    // Each kind reads one measurement flag after touching its registry and provider.
    override fun get(): Any {
        // The value of each branch is its last expression; the lines before it run only for their
        // side effects and casts. A cast throws ClassCastException if the object has another type.
        // Kinds 0 to 7 and the else branch return a Boolean, and kind 8 returns an Int. The else
        // branch, used by kind 9 and the no-argument instance, skips FlagRegistry.flags.
        return when (kind) {
            0 -> {
                FlagRegistry.flags
                y3_2.e.d.d as z3_2
                A3_2.b.b() as Boolean
            }
            1 -> {
                FlagRegistry.flags
                y3_2.e.d.d as z3_2
                A3_2.c.b() as Boolean
            }
            2 -> {
                FlagRegistry.flags
                u4_2.e.d.d as v4_2
                w4.a.b() as Boolean
            }
            3 -> {
                FlagRegistry.flags
                v3_2.e.d.d as w3_2
                x3_2.b.b() as Boolean
            }
            4 -> {
                FlagRegistry.flags
                T3_2.e.get()
                V3_2.f.b() as Boolean
            }
            5 -> {
                FlagRegistry.flags
                T3_2.e.get()
                V3_2.h.b() as Boolean
            }
            6 -> {
                FlagRegistry.flags
                T3_2.e.get()
                V3_2.e.b() as Boolean
            }
            7 -> {
                FlagRegistry.flags
                a3_2.e.d.d as b3_2
                c3_2.a.b() as Boolean
            }
            8 -> {
                FlagRegistry.flags
                g3_2.e.get()
                (i3_2.n0.b() as Long).toInt()
            }
            else -> {
                K3_2.e.d.d as L3_2
                M3_2.a.b() as Boolean
            }
        }
    }

    /**
     * Running this action does nothing.
     */
    override fun run() {}

    override fun flushBuffer(byteBuffer: ByteBuffer, reply: Reply) {
        // The buffer is handed to MessageCodec.consume and nothing is replied.
        MessageCodec.consume(byteBuffer)
    }

    override fun summaryFor(preference: Preference): CharSequence? {
        val listPreference = preference as ListPreference
        return if (TextUtils.isEmpty(null)) listPreference.context.getString(2131624054) else null
    }

    override fun trimStackTrace(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        // Traces of up to 1024 frames come back as the same array. Longer ones keep the first 512
        // and the last 512 frames: with 3000 frames, indices 0 to 511 and 2488 to 2999 survive.
        if (elements.size > 1024) {
            val trimmed = arrayOfNulls<StackTraceElement>(1024)
            System.arraycopy(elements, 0, trimmed, 0, 512)
            System.arraycopy(elements, elements.size - 512, trimmed, 512, 512)
            return trimmed as Array<StackTraceElement>
        } else {
            return elements
        }
    }

    override fun chunkStartTime(): Long {
        // next() never returns true, so no chunk is ever current and both time getters throw.
        throw NoSuchElementException()
    }

    override fun chunkEndTime(): Long {
        throw NoSuchElementException()
    }

    /**
     * Reports an empty sequence of chunks.
     */
    override fun next(): Boolean {
        return false;
    }

    fun getSharedInstance(context: Context): BeaconScanner {
        // Double-checked creation: the unlocked read serves later calls, and the second read
        // inside the lock stops two threads from both constructing a scanner. The context is used
        // only by the first call that creates it.
        return BeaconScanner.sharedInstance ?: synchronized(AppUtils::class.java) {
            BeaconScanner.sharedInstance ?: BeaconScanner(context).also {
                BeaconScanner.sharedInstance = it
            }
        }
    }
}
