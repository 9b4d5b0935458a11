/*
 * Supplies stateless helpers for a beacon and geofence notification library: parsing BLE
 * advertisements, estimating beacon distance, geographic checks, notification permission checks
 * and building JSON log payloads. Beacon data flows from getiBeaconData, which cuts a 23-byte
 * slice out of a raw scan record, into getUuid, getMajor and getMinor. Those three read that slice
 * at fixed offsets, so they must be given its output and not the raw record. Distance works in
 * layers: getProximityDistanceMeter turns signal strength into metres, getProximityDistance
 * buckets that into a proximity category, and isProximityMatch compares the bucket with a required
 * proximity. The converters turn stored entities into GroupInfo, UserGroupInfo and ContentInfo,
 * and the two filter helpers then trim those objects' id lists in place against the lists they are
 * given; the only shared state is the log tag.
 */
package jp.valnerio.utils

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import jp.valnerio.Define
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.ContentSendSettingInfo
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.entities.local.LocalBeaconGroup
import jp.valnerio.entities.local.LocalBeaconLog
import jp.valnerio.entities.local.LocalContentSendSetting
import jp.valnerio.entities.local.LocalContents
import jp.valnerio.entities.local.LocalContentsLog
import jp.valnerio.entities.local.LocalGeofenceInfo
import jp.valnerio.entities.local.LocalLocationLog
import jp.valnerio.entities.local.LocalTargetBeaconInfo
import jp.valnerio.entities.local.LocalUserGroup
import jp.valnerio.enumurate.TargetBeaconFlag

import org.json.JSONArray
import org.json.JSONObject

class LibraryUtil {

    companion object {

        /**
         * Tag passed to LogUtil by the advertising ID and distance helpers.
         */
        private val TAG = LibraryUtil::class.java.simpleName

        /**
         * Androidデバイスのモデル名を取得する
         * @return Androidデバイスのモデル名
         */
        internal val modelName: String
            get() = Build.MANUFACTURER + " " + Build.MODEL

        /**
         * ロケールを返す
         * @param context
         * @return ロケール
         */
        internal fun getLocale(context: Context): Locale {

            // On API 24 and later the configuration holds a locale list, and its first entry is
            // the user's top preference; older releases expose only the single locale field.
            var locale: Locale
            //バージョンによってロケール取得のやり方が違う
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.resources.configuration.locales.get(0)
            } else {
                locale = context.resources.configuration.locale
            }
            return locale
        }

        /**
         * Language code of that first locale, for example "ja".
         */
        internal fun getLanguage(context: Context): String {
            return getLocale(context).language
        }

        /**
         * Country code of that first locale; it is empty when the locale carries no region.
         */
        internal fun getCountry(context: Context): String {
            return getLocale(context).country
        }

        /**
         * 0-255の整数値を"00"から"FF"の文字列に変換する
         * @param  hex 変換元の16進数値
         * @return 文字列
         */
        internal fun convertIntToHex2(hex: Int): String {
            // Only the low eight bits matter: shr 4 and 0xf gives the high nibble and and 0xf the
            // low one, so 171 (0xAB) yields 'a' and 'b' from forDigit, uppercased to "AB". Callers
            // in this file mask bytes with 0xff first, so negative bytes never reach here.
            return String(charArrayOf(Character.forDigit(hex shr 4 and 0xf, 16),
                    Character.forDigit(hex and 0xf, 16))).uppercase(Locale.getDefault())
        }

        /**
         * UUIDを取得する
         * @param scanRecord
         * @return UUID
         */
        internal fun getUuid( scanRecord : ByteArray ): String {

            // Expects the 23-byte slice from getiBeaconData, whose first two bytes are the type
            // and length markers, hence the 2+ offset. The 16 bytes after them become 32 uppercase
            // hex digits grouped 8-4-4-4-12 with hyphens, the same layout normalizeUUID produces.
            // A shorter array throws ArrayIndexOutOfBoundsException.
            return convertIntToHex2(scanRecord[2+0].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+1].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+2].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+3].toInt() and 0xff) + "-" +
                    convertIntToHex2(scanRecord[2+4].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+5].toInt() and 0xff) + "-" +
                    convertIntToHex2(scanRecord[2+6].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+7].toInt() and 0xff) + "-" +
                    convertIntToHex2(scanRecord[2+8].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+9].toInt() and 0xff) + "-" +
                    convertIntToHex2(scanRecord[2+10].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+11].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+12].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+13].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+14].toInt() and 0xff) +
                    convertIntToHex2(scanRecord[2+15].toInt() and 0xff)
        }

        /**
         * Major値を取得する
         * @param scanRecord
         * @return Major
         */
        internal fun getMajor( scanRecord : ByteArray ): Int {
            // Major is the big-endian 16-bit value in slice bytes 18 and 19. Kotlin infix and/shl
            // bind left to right, so each byte is masked before shifting: 0x01, 0x02 gives 258,
            // and the range is 0 to 65535.
            return (scanRecord[2+16].toInt() and 0xff shl 8 ) or (scanRecord[2+17].toInt() and 0xff)
        }

        /**
         * Minor値を取得する
         * @param scanRecord
         * @return Minor
         */
        internal fun getMinor( scanRecord : ByteArray ): Int {
            // Minor is read the same way from slice bytes 20 and 21; the final byte 22 is not read
            // here.
            return (scanRecord[2+18].toInt() and 0xff shl 8 ) or (scanRecord[2+19].toInt() and 0xff)
        }

        /**
         * iBeaconのデータ部分を取り出す
         * @param scanRecord 広告パケットデータ
         * @return iBeaconのデータ部分
         */
        internal fun getiBeaconData(scanRecord: ByteArray): ByteArray? {

            // Walks the advertisement as length-prefixed structures, where each length byte counts
            // the bytes after it, so the next structure starts at i + length + 1. Zero padding
            // bytes are stepped over one at a time, and the result stays null if no structure
            // matches.
            var result: ByteArray? = null
            var i = 0
            while (i < scanRecord.size) {
                val packetLength = scanRecord[i].toInt() and 0xff
                // The length test plus the bound test ensure the whole 27-byte structure (length
                // byte and 26 data bytes) lies inside the array. Reading up to i+5 and the copy
                // below therefore cannot overrun.
                if (packetLength == 0x1a      // データ長 26
                    && i + packetLength < scanRecord.size      // データがレコード内に収まる
                    && scanRecord[i + 1] == 0xff.toByte()   // BLE Custom Packet
                    && scanRecord[i + 2].toInt() == 0x4c   // Apple
                    && scanRecord[i + 3].toInt() == 0x00
                    && scanRecord[i + 4].toInt() == 0x02   // iBeacon
                    && scanRecord[i + 5].toInt() == 0x15) { // iBeaconデータ長
                    // Skipping the length, type and two company bytes leaves i on the 0x02 marker.
                    // The 23 bytes copied are the two marker bytes, the 16-byte UUID, major, minor
                    // and a final measured-power byte.
                    i += 4
                    //ここからがiBeaconデータ
                    result = scanRecord.copyOfRange(i, i + 23)
                    // Only the first matching structure is returned.
                    break
                }
                i += packetLength + 1
            }
            return result
        }

        /**
         * getAdvertisingIdInfo blocks and throws when called on the main thread, so callers need a
         * background thread. That exception, missing Play services or any other failure is caught
         * and yields an empty string. The result is also empty when the user has limited ad
         * tracking.
         */
        internal fun getAdId(context: Context): String {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                    LogUtil.d(TAG, "adid: " + adInfo.getId() )
                    // getId may return null, which is mapped to an empty string.
                    return adInfo.getId() ?: ""
                }
                LogUtil.d(TAG, "adidは許可されていないため取得できません")
            } catch ( e: Exception ) {
                e.printStackTrace();
            }
            return ""
        }

        /**
         * Treats proximity as the widest range allowed. IMMEDIATE accepts only IMMEDIATE readings,
         * and NEAR accepts IMMEDIATE or NEAR. FAR accepts all three categories
         * getProximityDistance can return, so a FAR condition always matches. Any value other than
         * these four constants falls through to false.
         */
        internal fun isProximityMatch(proximity: Int, rssi: Int, power: Int): Boolean {

            // 距離をログ出力
            getProximityDistance(rssi, power)
            if (proximity == Define.ATBMS_PROXIMITY_UNKNOWN) {
                // 条件を設定しない場合は必ずtrue
                return true
            }
            // Computed again because the earlier call is kept only for its log line; both calls
            // give the same category for the same inputs.
            val proximityDistance = getProximityDistance(rssi, power)
            if (proximity == Define.ATBMS_PROXIMITY_IMMEDIATE) {
                if (proximityDistance == Define.ATBMS_PROXIMITY_IMMEDIATE) {
                    return true
                }
            } else if (proximity == Define.ATBMS_PROXIMITY_NEAR) {
                if (proximityDistance == Define.ATBMS_PROXIMITY_IMMEDIATE
                    || proximityDistance == Define.ATBMS_PROXIMITY_NEAR) {
                    return true
                }
            } else if (proximity == Define.ATBMS_PROXIMITY_FAR) {
                if (proximityDistance == Define.ATBMS_PROXIMITY_IMMEDIATE
                    || proximityDistance == Define.ATBMS_PROXIMITY_NEAR
                    || proximityDistance == Define.ATBMS_PROXIMITY_FAR) {
                    return true
                }
            }
            return false
        }


        // Model → VO
        internal fun convertBeaconGroupToGroupInfo(group: LocalBeaconGroup): GroupInfo {

            // The id lists are built fresh by map, so when filterUnnotifyGroupRelation later trims
            // them it changes this GroupInfo and not the stored group.
            return GroupInfo(
                group.id,
                group.name,
                group.type,
                group.extraInfo,
                group.contents.map { content -> content.id },
                group.userGroups.map { usergroup -> usergroup.id}
            )
        }

        internal fun convertUserGroupToUserGroupInfo(userGroup: LocalUserGroup): UserGroupInfo{

            // Carries the parent groupId and flattens related contents to their ids in a new list.
            return UserGroupInfo(
                userGroup.id,
                userGroup.name,
                userGroup.extraInfo,
                userGroup.groupId,
                userGroup.contents.map { content -> content.id } )
        }

        internal fun convertContentToContentInfo(content: LocalContents, groupId: Long, userGroupId: Long): ContentInfo {

            // groupId and userGroupId come from the caller and not from the content. The same
            // content converted under two user groups therefore yields two ContentInfo objects
            // that differ only in those ids. A null popup interval becomes 0, and each send
            // setting is copied field by field into a ContentSendSettingInfo.
            return ContentInfo(
                    id = content.id,
                    url = content.contentUrl,
                    richUrl = content.contentRichUrl,
                    imageUrl = content.contentImageUrl,
                    title = content.contentTitle,
                    message = content.contentMessage,
                    thumbnailRect = content.contentThumbnailRect,
                    popupInterval = content.contentPopupInterval ?: 0,
                    popupEvent = content.contentPopupEvent,
                    pubFrom = content.contentPubFrom,
                    pubTo = content.contentPubTo,
                    sendSettings = content.sendSettings.map { sendSetting: LocalContentSendSetting ->
                        ContentSendSettingInfo(sendSetting.popupDay, sendSetting.popupStartTime, sendSetting.popupEndTime, sendSetting.isNopopNatlholiday, sendSetting.nopopDate) },
                    groupId = groupId,
                    userGroupId = userGroupId )
        }

        /**
         * ユーザグループとコンテンツの紐付けを実施
         * 取得されたコンテンツリストに含まれるコンテンツのみを残す
         * 通知の必要のあるコンテンツが含まれないユーザグループ対応を除外する
         * @param userGroups UserGroupのリスト
         * @param contents Contentsのリスト
         * @return ユーザグループのリスト
         */
        internal fun filterUnnotifyUserGroupRelation(userGroups: List<UserGroupInfo>, contents: List<ContentInfo>): List<UserGroupInfo> {

            // Mutates the given UserGroupInfo objects in place before filtering, so user groups
            // dropped from the result still keep their trimmed lists. Example: with content ids 1
            // and 2, a user group holding [2, 3] becomes [2] and is kept, while one holding [3]
            // becomes [] and is dropped.
            val contentIds = contents.map { it.id }

            for (userGroup in userGroups) {
                val filtered = userGroup.contentIds.filter { contentId ->
                    contentIds.contains(contentId)
                }
                userGroup.contentIds = filtered
            }


            return userGroups.filter { userGroup ->
                userGroup.contentIds.isNotEmpty()
            }
        }


        /**
         * グループとコンテンツ、ユーザグループとの紐付けを実施
         * 取得されたコンテンツ|ユーザグループリストに含まれるコンテンツ|ユーザグループのみを残す
         * @param groups Groupのリスト
         * @param userGroups UserGroupのリスト
         * @param contents Contentsのリスト
         * @return グループのリスト
         */
        internal fun filterUnnotifyGroupRelation(groups: List<GroupInfo>, userGroups: List<UserGroupInfo>, contents: List<ContentInfo>): List<GroupInfo> {

            // Unlike the user group version, every group is returned, even one whose two lists end
            // up empty, and the same list object comes back with its elements edited in place. If
            // the userGroups passed in come from filterUnnotifyUserGroupRelation, references to
            // user groups left without notifiable contents are removed here too. Example: with
            // known user group ids [10], a group holding [10, 11] keeps [10].
            val contentIds = contents.map { it.id }
            val userGroupIds = userGroups.map { it.id }

            for (group in groups) {
                val filtered = group.contentIds.filter { contentId ->
                    contentIds.contains(contentId)
                }
                group.contentIds = filtered

                val filtered2 = group.userGroupIds.filter { userGroupId ->
                    userGroupIds.contains(userGroupId)
                }
                group.userGroupIds = filtered2
            }

            return groups
        }


        /*
         * rssiからビーコンとの距離をProximityで取得する
         * @param rssi   取得した受信強度
         * @param power  事前に計測したビーコン根本値
         * @return Proximity { Immediate, Near, Far }
         */
        private fun getProximityDistance(rssi: Int, txPower: Int): Int {

            // 受信強度からビーコンとの距離を計算
            val distance = getProximityDistanceMeter(rssi, txPower)

            // デバッグ用にビーコンとの距離と距離カテゴライズをログ出力
            LogUtil.d(TAG, String.format("rssi:%d  txPower:%d  distance:%f  [%s]", rssi, txPower, distance, getProximityString(distance)))

            // 距離をカテゴライズする
            if (distance < Define.ATBMS_DISTANCE_IMMEDIATE) {
                // Boundaries use strict less-than, so a distance exactly equal to
                // ATBMS_DISTANCE_IMMEDIATE is classed NEAR, and one equal to ATBMS_DISTANCE_NEAR
                // is classed FAR.
                return Define.ATBMS_PROXIMITY_IMMEDIATE
            } else if (distance < Define.ATBMS_DISTANCE_NEAR) {
                return Define.ATBMS_PROXIMITY_NEAR
            } else {
                return Define.ATBMS_PROXIMITY_FAR
            }
        }

        /**
         * 受信強度の測定およびビーコン送信根本値からビーコンとの距離を計算
         *
         * @param rssi 受信強度の測定値
         * @param txPower ビーコン送信根本値
         * @return double ビーコンとの距離(m)
         */
        internal fun getProximityDistanceMeter(rssi: Int, txPower: Int): Double {
            // Uses a log-distance model with exponent 2: each 20 dB that rssi falls below txPower
            // multiplies the distance by ten. With txPower -59 and rssi -79 the result is 10^1 =
            // 10 m. An rssi equal to txPower gives 1 m, and a stronger rssi gives less than 1 m.
            return Math.pow(10.0, ((txPower - rssi) / 20.0))
        }

        private fun getProximityString(distance: Double): String {
            // Uses the same thresholds as getProximityDistance, so the log label always agrees
            // with the returned category; the result is used only in the debug log.
            return if (distance < Define.ATBMS_DISTANCE_IMMEDIATE) "Immediate" else if (distance < Define.ATBMS_DISTANCE_NEAR) "Near" else "Far"
        }

        /**
         * Bluetoothのオン・オフ状態を取得する
         * @return Bluetooth許可ステータス
         */
        internal val isBluetoothEnabled: Boolean
            get() {

                // getDefaultAdapter returns null on devices without Bluetooth hardware, and that
                // case is reported as disabled.
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

                //Bluetoothに対応していない場合
                if (mBluetoothAdapter == null) {
                    return false
                }

                return mBluetoothAdapter.isEnabled//Bluetoothのオン・オフ状態を取得

            }

        internal fun getGroupIdsString(beacon: LocalTargetBeaconInfo): String {
            // Joins group ids with commas and no spaces, for example "3,7"; a beacon with no
            // groups yields an empty string.
            return beacon.groups.joinToString(",") { it.id.toString() }
        }

        internal fun getGroupIdsString(geofence: LocalGeofenceInfo): String {
            // Same format for geofences, so beacon and geofence logs carry group ids alike.
            return geofence.groups.joinToString(",") { it.id.toString() }
        }

        internal fun deg2rad(deg: Double): Double {
            // Converts degrees to radians for the trigonometric calls in getDistance; 180 becomes
            // pi.
            return deg * Math.PI / 180
        }

        /**
         * Time表記の文字列を、0:00からの分数に変換する
         * @param hhmm
         * @return 分数 (変換できない場合は-1)
         */
        internal fun hhmm2minutes(hhmm: String): Int {
            // split keeps every piece, so "9:30" gives 570, while "09:30:00" or "930" give -1. A
            // non-numeric piece such as "9:xx" throws NumberFormatException, which is caught and
            // also gives -1. Values are not range-checked, so "25:70" returns 1570.
            val timeArr = hhmm.split(":")
            if (timeArr.size != 2) {
                return -1
            }

            var hour: Int
            var minute: Int
            try {
                hour = Integer.parseInt(timeArr[0])
                minute = Integer.parseInt(timeArr[1])
            } catch (e: Exception) {
                return -1
            }

            return hour * 60 + minute
        }

        /**
         * 緯度経度から距離を算出する
         * @param lat1
         * @param lng1
         * @param lat2
         * @param lng2
         * @return 距離(m)
         */
        internal fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Takes degrees and returns metres, and the order of the two points does not matter.
            // One degree of latitude along a meridian comes out at about 111319 m (2 × pi ×
            // 6378137 / 360).
            val radLat1 = deg2rad(lat1)
            val radLng1 = deg2rad(lng1)
            val radLat2 = deg2rad(lat2)
            val radLng2 = deg2rad(lng2)

            // ハバーサイン公式 (地球半径 6378137m)
            return 2 * 6378137.0 * Math.asin(Math.sqrt(Math.pow(Math.sin((radLat1 - radLat2) / 2), 2.0)
                    + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin((radLng1 - radLng2) / 2), 2.0)))
        }

        /**
         * 指定された緯度経度が日本国以内かどうか判定する
         * @param lat
         * @param lng
         * @return
         */
        internal fun IsJapanRegion(lat: Double, lng: Double): Boolean {

            // 4つずつ { 北端の緯度, 西端の経度, 南端の緯度, 東端の経度 }
            val rects = doubleArrayOf(
                45.72887, 138.380721, 23.416199, 148.892639,
                38.435093, 131.834541, 29.798797, 138.703858,
                34.790457, 129.150175, 28.670263, 131.85,
                28.670263, 126.412357, 25.673748, 131.59596,
                25.866294, 122.814081, 23.893647, 126.412357,
                33.438053, 127.952609, 31.32178, 129.160175)

            // Stepping by four reads one rectangle per pass, and edges count as inside. Example:
            // lat 35.68, lng 139.76 lies in the first rectangle, since 23.416199 ≤ 35.68 ≤
            // 45.72887 and 138.380721 ≤ 139.76 ≤ 148.892639. A point outside every rectangle
            // returns false.
            for (i in 0 until rects.size step 4) {

                if (lat <= rects[i] && lat >= rects[i + 2]) {
                    if (lng >= rects[i + 1] && lng <= rects[i + 3]) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * Uppercases first; after that, only a 32-character value gets hyphens. Each insert index
         * already counts the hyphens added before it, so 8, 13, 18 and 23 give the 8-4-4-4-12
         * layout of getUuid. Any other length, including an already hyphenated 36-character
         * string, is only uppercased, so both forms compare equal.
         */
        internal fun normalizeUUID(uuid: String): String {
            var result = uuid.uppercase(Locale.getDefault())
            if (result.length == 32) {
                val sb = StringBuilder(result)
                sb.insert(8, "-")
                sb.insert(13, "-")
                sb.insert(18, "-")
                sb.insert(23, "-")
                result = sb.toString()
            }
            return result
        }

        /**
         * 通知の制限状態
         * @param context
         * @param channelId
         * @return Notificationの許可SET状態
         */
        internal fun getNotificationAuthorizationStatus(context: Context, channelId: String): Int {

            // Returns 1 when notifications can be shown and 0 when they cannot. It returns 9 on
            // releases before KITKAT, where the state cannot be queried, and
            // isNotificationAuthorized treats 1 and 9 as allowed.
            var status = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getNotificationChannel and getImportance is supported only on O or later.
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = manager.getNotificationChannel(channelId)
                // A channel that was never created, or one the user set to no importance, blocks
                // notifications even when the app-level switch is on.
                if (NotificationManagerCompat.from(context).areNotificationsEnabled() && channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE) {
                    status = 1
                } else {
                    status = 0
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // areNotificationsEnabled is supported only on KITKAT or later.
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    status = 1
                } else {
                    status = 0
                }
            } else {
                // For prior to KITKAT, we assumes it is always enabled.
                status = 9
            }
            return status
        }

        //Notificationの許可判定
        internal fun isNotificationAuthorized(context: Context, channelId: String): Boolean {
            val status = getNotificationAuthorizationStatus(context, channelId)

            // Because status 9 counts as authorized, releases before KITKAT always pass.
            return if (status == 1 || status == 9) {
                true
            } else {
                false
            }
        }

        /**
         * 日本時間の日付をyyyyMMdd形式の文字列として取得する
         * @return yyyyMMdd形式の日付文字列
         */
        internal val nowDate: String
            @SuppressLint("DefaultLocale")
            get() {

                // Uses the Asia/Tokyo zone whatever the device setting is, so near midnight the
                // result can differ from the device's local date. Calendar.MONTH is zero-based,
                // hence the +1: January's 0 becomes "01".
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))

                return String.format("%04d%02d%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
            }

        /**
         * UnixTimestamp（秒）を取得
         * @return
         */
        internal val unixTimestamp: Long
            get() = System.currentTimeMillis() / 1000

        internal fun getJsonString(jsonObject: JSONObject, key: String, default: String = ""): String {
            // isNull is true for both a missing key and an explicit JSON null, so either case
            // yields the default. A present value of another type is coerced to its string form by
            // getString.
            return if (!jsonObject.isNull(key)) { jsonObject.getString(key) } else default
        }

        internal fun getJsonInt(jsonObject: JSONObject, key: String, default: Int = 0): Int {
            // The typed getters throw JSONException when a value exists but cannot be coerced:
            // "12" becomes 12, while "abc" throws.
            return if (!jsonObject.isNull(key)) { jsonObject.getInt(key) } else default
        }

        /**
         * Passing null as the default selects this overload, so callers can tell a missing value
         * from a real 0.
         */
        internal fun getJsonInt(jsonObject: JSONObject, key: String, default: Int?): Int? {
            return if (!jsonObject.isNull(key)) { jsonObject.getInt(key) } else default
        }

        /**
         * Returns 0.0 when the key is missing or null.
         */
        internal fun getJsonDouble(jsonObject: JSONObject, key: String, default: Double = 0.0): Double {
            return if (!jsonObject.isNull(key)) { jsonObject.getDouble(key) } else default
        }

        /**
         * Returns 0 when the key is missing or null.
         */
        internal fun getJsonLong(jsonObject: JSONObject, key: String, default: Long = 0): Long {
            return if (!jsonObject.isNull(key)) { jsonObject.getLong(key) } else default
        }

        /**
         * Returns false when the key is missing or null.
         */
        internal fun getJsonBoolean(jsonObject: JSONObject, key: String, default: Boolean = false): Boolean {
            return if (!jsonObject.isNull(key)) { jsonObject.getBoolean(key) } else default
        }

        internal fun createBeaconLogJsonArray(beaconLogs: List<LocalBeaconLog>): JSONArray {

            // Builds one object per log, in list order, and "debug" is always sent empty.
            // JSONObject.put removes the key when the value is null, so a null field is left out
            // and not sent as JSON null.
            val beaconlogjsonarray = JSONArray()
            for (nextLog in beaconLogs) {
                val beaconlogjsonobject = JSONObject()

                beaconlogjsonobject.put("event", nextLog.eventKind)
                beaconlogjsonobject.put("date", nextLog.dateTime)
                beaconlogjsonobject.put("lat", nextLog.latitude)
                beaconlogjsonobject.put("lng", nextLog.longitude)
                beaconlogjsonobject.put("timezone", nextLog.timezone)
                beaconlogjsonobject.put("acch", nextLog.accuracyHorizontal)
                beaconlogjsonobject.put("acca", nextLog.accuracyVertical)
                beaconlogjsonobject.put("alt", nextLog.altitude)
                beaconlogjsonobject.put("lag", nextLog.timeLag)
                beaconlogjsonobject.put("debug", "")
                beaconlogjsonobject.put("rssi", nextLog.rssi)
                beaconlogjsonobject.put("group_ids", nextLog.groupIds)
                beaconlogjsonobject.put("wildcard_beacon_id", nextLog.wildcardBeaconId)
                beaconlogjsonobject.put("detected_distance", nextLog.detectedDistance)

                // Logs for registered target beacons carry the beacon id and the notified flag.
                // Other logs identify the beacon by uuid, major and minor instead, and address is
                // written in both branches.
                if( nextLog.logKind == TargetBeaconFlag.TARGET_BEACON.flag ) {
                    beaconlogjsonobject.put("address", nextLog.address)
                    beaconlogjsonobject.put("beacon_id", nextLog.beaconId)
                    beaconlogjsonobject.put("notified", nextLog.noticed )
                }
                else{
                    beaconlogjsonobject.put("address", nextLog.address)
                    beaconlogjsonobject.put("uuid", nextLog.uuid)
                    beaconlogjsonobject.put("major", nextLog.major)
                    beaconlogjsonobject.put("minor", nextLog.minor)
                }

                beaconlogjsonarray.put(beaconlogjsonobject)
            }
            return beaconlogjsonarray
        }

        internal fun createContentsLogJsonArray(contentsLogs: List<LocalContentsLog>): JSONArray {

            // Has the same shape as the beacon log builder but is keyed by content, group and user
            // group; detectedTime is sent as "date", and "debug" is again blank.
            val contentslogjsonarray = JSONArray()
            for (nextLog in contentsLogs) {
                val contentslogjsonobject = JSONObject()

                contentslogjsonobject.put("log_category", nextLog.logCategory)
                contentslogjsonobject.put("beacon_id", nextLog.beaconId)
                contentslogjsonobject.put("timezone", nextLog.timezone)
                contentslogjsonobject.put("debug", "")
                contentslogjsonobject.put("date", nextLog.detectedTime)
                contentslogjsonobject.put("content_id", nextLog.contentsId)
                contentslogjsonobject.put("group_id", nextLog.groupId)
                contentslogjsonobject.put("usergroup_id", nextLog.userGroupId)
                contentslogjsonobject.put("lat", nextLog.latitude)
                contentslogjsonobject.put("lng", nextLog.longitude)
                contentslogjsonobject.put("alt", nextLog.altitude)
                contentslogjsonobject.put("acch", nextLog.accuracyHorizontal)
                contentslogjsonobject.put("acca", nextLog.accuracyVertical)
                contentslogjsonobject.put("lag", nextLog.timeLag)

                contentslogjsonarray.put(contentslogjsonobject)
            }

            return contentslogjsonarray
        }

        internal fun createLocationLogJsonArray(locationLogs: List<LocalLocationLog>): JSONArray {

            // Unlike the other two builders, this one sends the stored debug value as it is, and
            // it includes locationDate and localTime under separate keys.
            val locationlogjsonarray = JSONArray()
            for (nextLog in locationLogs) {
                val locationlogjsonobject = JSONObject()

                locationlogjsonobject.put("event", nextLog.eventKind)
                locationlogjsonobject.put("lat", nextLog.latitude)
                locationlogjsonobject.put("lng", nextLog.longitude)
                locationlogjsonobject.put("alt", nextLog.altitude)
                locationlogjsonobject.put("acch", nextLog.acch)
                locationlogjsonobject.put("acca", nextLog.acca)
                locationlogjsonobject.put("date", nextLog.locationDate)
                locationlogjsonobject.put("local_time", nextLog.localTime)
                locationlogjsonobject.put("timezone", nextLog.timezone)
                locationlogjsonobject.put("debug", nextLog.debug)

                locationlogjsonarray.put(locationlogjsonobject)

            }

            return locationlogjsonarray
        }

        /**
         * Numbering matches Calendar.DAY_OF_WEEK (SUNDAY is 1, SATURDAY is 7), so that field can
         * be passed straight in. Anything outside 1 to 7, such as 0, gives an empty string.
         */
        internal fun code2dowstr(code: Int): String {
            val str: String
            when (code) {
                1 -> str = "Sun"
                2 -> str = "Mon"
                3 -> str = "Tue"
                4 -> str = "Wed"
                5 -> str = "Thu"
                6 -> str = "Fri"
                7 -> str = "Sat"
                else -> str = ""
            }
            return str
        }
    }
}
