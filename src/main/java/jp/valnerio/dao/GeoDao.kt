/*
 * Stores the server's monitoring lists in SQLite and reads them back as nested objects, used to
 * match detected beacons and geofences. saveMonitoringBeacons and saveWildcardBeacon write inside
 * executeTransaction through saveGroupsAndContents. The find and get methods go through
 * readBeacons and readGeofences, which attach each row's groups, and through them user groups,
 * contents and send settings, with one query per id. Rows link to each other through
 * comma-separated id strings that splitIds breaks apart. A list refresh deletes only beacon rows
 * not marked wildcard-detected; deleteNonDetectedBeacon and deleteBeacon remove the rest.
 */
package jp.valnerio.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.valnerio.entities.local.LocalBeaconGroup
import jp.valnerio.entities.local.LocalContentSendSetting
import jp.valnerio.entities.local.LocalContents
import jp.valnerio.entities.local.LocalGeofenceInfo
import jp.valnerio.entities.local.LocalTargetBeaconInfo
import jp.valnerio.entities.local.LocalUserGroup
import jp.valnerio.entities.sqlite.BeaconGroupTable
import jp.valnerio.entities.sqlite.ContentSendSettingTable
import jp.valnerio.entities.sqlite.ContentsTable
import jp.valnerio.entities.sqlite.GeofenceInfoTable
import jp.valnerio.entities.sqlite.TargetBeaconInfoTable
import jp.valnerio.entities.sqlite.UserGroupTable
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.worker.api.ContentSetting
import jp.valnerio.worker.api.Group
import jp.valnerio.worker.api.Usergroup
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * 監視対象のビーコン・ジオフェンスと、それに紐づくグループ・ユーザグループ・コンテンツ用 data access object
 * ビーコン一覧 (get_monitoring_beacons) とワイルドカードビーコン問い合わせ (get_wildcard_beaconinfo) の応答を保存し、
 * 検出したビーコンとの照合を行う。
 * ワイルドカードビーコンは minor が WILDCARD_MINOR の行で、uuid と major だけで照合する。
 */
class GeoDao private constructor() {
    /**
     * Every query and write goes through this shared manager's execute or executeTransaction, and
     * the lambda's result is what the calling method returns.
     */
    private val sqliteManager = SQLiteManager.getInstance()

    //region ビーコン
    /** 問い合わせで追加したが検出されていないビーコンを削除する */
    internal fun deleteNonDetectedBeacon() {
        sqliteManager.execute {
            // A row that updateBeaconLastDetected has stamped has a last_detected value, so it
            // survives this delete.
            it.delete(TargetBeaconInfoTable.TABLE_NAME, "${TargetBeaconInfoTable.COLUMN_WILDCARD_DETECTED} = 1 AND ${TargetBeaconInfoTable.COLUMN_LAST_DETECTED} IS NULL", null)
        }
    }

    /**
     * uuid・major・minor が一致し、アドレスが未設定か一致するビーコンを返す。
     * 複数ある場合は現在地 (lat, lon) に最も近いもの。
     */
    internal fun findBeacon(uuid: String, major: Int, minor: Int, address: String, lat: Double, lon: Double): LocalTargetBeaconInfo? {
        // Uuid and address are compared upper-cased on both sides, so stored case does not matter.
        // Major and minor must match exactly, so a wildcard row with minor WILDCARD_MINOR is not
        // returned for a real minor.
        val candidates = sqliteManager.execute { db ->
            readBeacons(db, "UPPER(${TargetBeaconInfoTable.COLUMN_UUID}) = ? AND ${TargetBeaconInfoTable.COLUMN_MAJOR} = ? AND ${TargetBeaconInfoTable.COLUMN_MINOR} = ?" +
                    " AND (${TargetBeaconInfoTable.COLUMN_ADDRESS} IS NULL OR ${TargetBeaconInfoTable.COLUMN_ADDRESS} = '' OR UPPER(${TargetBeaconInfoTable.COLUMN_ADDRESS}) = ?)",
                arrayOf(uuid.uppercase(), major.toString(), minor.toString(), address.uppercase()))
        }
        // With no candidate the result is null, and ties keep the first row in query order.
        // Example: rows 120 m and 40 m from (lat, lon) give the 40 m row.
        return candidates.minByOrNull { LibraryUtil.getDistance(lat, lon, it.latitude, it.longitude) }
    }

    /**
     * Matches only the wildcard row for this uuid and major, whose minor is stored as
     * WILDCARD_MINOR. If several exist, the first row the query returns wins.
     */
    internal fun findWildcardBeacon(uuid: String, major: Int): LocalTargetBeaconInfo? = sqliteManager.execute { db ->
        readBeacons(db, "UPPER(${TargetBeaconInfoTable.COLUMN_UUID}) = ? AND ${TargetBeaconInfoTable.COLUMN_MAJOR} = ? AND ${TargetBeaconInfoTable.COLUMN_MINOR} = ?",
            arrayOf(uuid.uppercase(), major.toString(), WILDCARD_MINOR.toString())).firstOrNull()
    }

    internal fun getBeacon(id: Long): LocalTargetBeaconInfo? = sqliteManager.execute { db ->
        readBeacons(db, "${TargetBeaconInfoTable.COLUMN_ID} = ?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Returns every row marked wildcard-detected, whether or not it has a last detection.
     */
    internal fun findWildcardDetectedBeacon(): List<LocalTargetBeaconInfo> = sqliteManager.execute { db ->
        readBeacons(db, "${TargetBeaconInfoTable.COLUMN_WILDCARD_DETECTED} = 1", null)
    }

    internal fun deleteBeacon(id: Long) {
        // Deletes by row id whatever the wildcard flag; an unknown id deletes nothing.
        sqliteManager.execute { it.delete(TargetBeaconInfoTable.TABLE_NAME, "_id = ?", arrayOf(id.toString())) }
    }

    internal fun updateBeaconLastDetected(id: Long) {
        val cv = ContentValues()
        // Stored in whole seconds, and readBeacons multiplies by 1000 to rebuild the Date.
        // Example: 1234567 ms is stored as 1234 and read back as 1234000 ms.
        cv.put(TargetBeaconInfoTable.COLUMN_LAST_DETECTED, System.currentTimeMillis() / 1000)
        sqliteManager.execute { it.update(TargetBeaconInfoTable.TABLE_NAME, cv, "_id = ?", arrayOf(id.toString())) }
    }
    //endregion

    //region コンテンツ
    internal fun getContent(id: Long): LocalContents? = sqliteManager.execute { db -> readContents(db, listOf(id.toString())).firstOrNull() }

    /** 全国配信のグループ (ビーコン一覧の _id = 0 のグループ) */
    internal fun loadDefaultBeaconGroup(): LocalBeaconGroup? = sqliteManager.execute { db -> readGroups(db, listOf("0")).firstOrNull() }
    //endregion

    //region ジオフェンス
    internal fun getAllGeofence(): List<LocalGeofenceInfo> = sqliteManager.execute { db -> readGeofences(db, null, null) }

    internal fun getGeofence(id: Long): LocalGeofenceInfo? = sqliteManager.execute { db ->
        readGeofences(db, "_id = ?", arrayOf(id.toString())).firstOrNull()
    }

    internal fun isNotifiedGeofenceEvent(id: Long, event: BeaconEvent): Boolean {
        // An unknown geofence id counts as not notified.
        val geofence = getGeofence(id) ?: return false
        // Any event other than ENTER reads the exit flag.
        return if (event == BeaconEvent.ENTER) geofence.notifiedEnter else geofence.notifiedExit
    }

    internal fun updateGeofenceStatus(id: Long, notifiedEnter: Boolean, notifiedExit: Boolean) {
        val cv = ContentValues()
        // ContentValues stores each Boolean as 1 or 0, and readGeofences turns it back by
        // comparing with 1.
        cv.put(GeofenceInfoTable.COLUMN_NOTIFIED_ENTER, notifiedEnter)
        cv.put(GeofenceInfoTable.COLUMN_NOTIFIED_EXIT, notifiedExit)
        sqliteManager.execute { it.update(GeofenceInfoTable.TABLE_NAME, cv, "_id = ?", arrayOf(id.toString())) }
    }

    internal fun updateGeofenceStatus(id: Long, firstEnterTime: Long? = null, firstExitTime: Long? = null) {
        val cv = ContentValues()
        firstEnterTime?.let { cv.put(GeofenceInfoTable.COLUMN_FIRST_ENTER_TIME, it) }
        firstExitTime?.let { cv.put(GeofenceInfoTable.COLUMN_FIRST_EXIT_TIME, it) }
        // Only non-null times are written, so passing one time leaves the other column as it was.
        // With neither time there is nothing to update, and SQLiteDatabase rejects an update with
        // empty values.
        if (cv.size() == 0) return
        sqliteManager.execute { it.update(GeofenceInfoTable.TABLE_NAME, cv, "_id = ?", arrayOf(id.toString())) }
    }
    //endregion

    //region サーバー応答の保存
    /**
     * ビーコン一覧の data を保存する。グループ・ユーザグループ・コンテンツ・配信設定・ビーコンは入れ替え、
     * ジオフェンスは通知状態を残して上書きし、一覧にないものを削除する。
     */
    internal fun saveMonitoringBeacons(data: JSONObject) {
        // The expiry map is read before the contents table is cleared, because
        // saveGroupsAndContents copies each content's expiry back from it. Read after the delete,
        // it would be empty and every expiry would be reset to 0.
        sqliteManager.executeTransaction { db ->
            val expires = readConditionalContentExpires(db)
            db.delete(BeaconGroupTable.TABLE_NAME, null, null)
            db.delete(UserGroupTable.TABLE_NAME, null, null)
            db.delete(ContentsTable.TABLE_NAME, null, null)
            db.delete(ContentSendSettingTable.TABLE_NAME, null, null)
            // Only beacons not marked wildcard-detected are cleared here, so rows written by
            // saveWildcardBeacon stay.
            db.delete(TargetBeaconInfoTable.TABLE_NAME, "${TargetBeaconInfoTable.COLUMN_WILDCARD_DETECTED} = 0", null)
            saveGroupsAndContents(db, data, expires)
            // Each listed beacon is stored with wildcardDetected false. One without a "minor" key
            // gets WILDCARD_MINOR through toBeacon and so becomes a wildcard row.
            objects(data.optJSONArray("beacons")).forEach {
                db.replace(TargetBeaconInfoTable.TABLE_NAME, null, TargetBeaconInfoTable.getContentValues(toBeacon(it, false)))
            }
            val geofenceIds = ArrayList<String>()
            objects(data.optJSONArray("geofences")).forEach { json ->
                val id = LibraryUtil.getJsonLong(json, "geofence_id")
                // Loading the existing row first keeps its notified flags and first enter and exit
                // times, since only the fields below are overwritten. A new id starts from
                // LocalGeofenceInfo's defaults.
                val geofence = readGeofences(db, "_id = ?", arrayOf(id.toString())).firstOrNull() ?: LocalGeofenceInfo(id = id)
                geofence.name = LibraryUtil.getJsonString(json, "name")
                geofence.latitude = LibraryUtil.getJsonDouble(json, "lat")
                geofence.longitude = LibraryUtil.getJsonDouble(json, "lng")
                geofence.altitude = LibraryUtil.getJsonDouble(json, "alt")
                geofence.radius = LibraryUtil.getJsonDouble(json, "radius")
                geofence.groupIds = LibraryUtil.getJsonString(json, "group_ids")
                db.replace(GeofenceInfoTable.TABLE_NAME, null, GeofenceInfoTable.getContentValues(geofence))
                // Collects the ids present in the list for the delete that follows.
                geofenceIds.add(id.toString())
            }
            val placeholders = geofenceIds.joinToString(",") { "?" }
            // With ids [5, 9] this deletes rows matching _id NOT IN (?,?) with the args "5" and
            // "9". With an empty or missing geofences array the where clause is null, so every
            // geofence row is deleted.
            db.delete(GeofenceInfoTable.TABLE_NAME, if (geofenceIds.isEmpty()) null else "_id NOT IN ($placeholders)",
                if (geofenceIds.isEmpty()) null else geofenceIds.toTypedArray())
        }
    }

    /**
     * ワイルドカードビーコン問い合わせの data (beacon と、そのグループ・コンテンツ) を、検出した uuid・major・minor・アドレスの
     * ビーコンとして保存し、ビーコンIDを返す。
     */
    internal fun saveWildcardBeacon(data: JSONObject, uuid: String, major: Int, minor: Int, address: String): Long {
        // Without a beacon object nothing is written and 0 is returned.
        val beacon = data.optJSONObject("beacon") ?: return 0
        // Groups and contents are saved before the beacon. Nothing is deleted first, so existing
        // rows and content expiries are kept.
        return sqliteManager.executeTransaction { db ->
            saveGroupsAndContents(db, data, readConditionalContentExpires(db))
            val local = toBeacon(beacon, true)
            // The detected uuid, major, minor and address replace the server's values, so
            // findBeacon, which matches the exact minor and address, finds this row on the next
            // detection.
            local.uuid = LibraryUtil.normalizeUUID(uuid)
            local.major = major
            local.minor = minor
            local.address = address
            local.lastDetected = Date()
            // A beacon with no group ids is stored with targetBeacon 0.
            local.targetBeacon = if (local.groupIds.isNotEmpty()) 1 else 0
            db.replace(TargetBeaconInfoTable.TABLE_NAME, null, TargetBeaconInfoTable.getContentValues(local))
            // The returned id is the server's beacon_id as read by toBeacon.
            local.id
        }
    }

    /** expires: 保存済みの条件付きコンテンツの有効期限 (コンテンツID → 有効期限)。入れ替え後も引き継ぐ */
    private fun saveGroupsAndContents(db: SQLiteDatabase, data: JSONObject, expires: Map<Long, Long>) {
        // Entries for which Group.fromJson returns null are skipped, and the comma-separated id
        // fields are split into lists before storing.
        objects(data.optJSONArray("groups")).mapNotNull { Group.fromJson(it) }.forEach { g ->
            db.replace(BeaconGroupTable.TABLE_NAME, null, BeaconGroupTable.getContentValues(
                LocalBeaconGroup(id = g.groupId, name = g.name, type = g.groupType.toString(), extraInfo = g.extraInfo,
                    contentIdList = splitIds(g.contentIds), userGroupIdList = splitIds(g.usergroupIds),
                    conditionalContentIdList = splitIds(g.conditionalContentIds))))
        }
        // User groups follow the same rules as groups: null results from fromJson are skipped and
        // id fields are split.
        objects(data.optJSONArray("usergroups")).mapNotNull { Usergroup.fromJson(it) }.forEach { u ->
            db.replace(UserGroupTable.TABLE_NAME, null, UserGroupTable.getContentValues(
                LocalUserGroup(id = u.usergroupId, name = u.name, extraInfo = u.extraInfo, groupId = u.groupId,
                    contentIdList = splitIds(u.contentIds), conditionalContentIdList = splitIds(u.conditionalContentIds))))
        }
        objects(data.optJSONArray("contents")).forEach { json ->
            val content = toContents(json)
            // A content id missing from the saved map gets expiry 0. Example: expires {7→500}
            // keeps 500 for content 7 and gives a new content 8 the value 0.
            content.conditionalContentExpires = expires[content.id] ?: 0
            db.replace(ContentsTable.TABLE_NAME, null, ContentsTable.getContentValues(content))
            // Send settings come nested under each content and are stored with that content's id,
            // which readSendSettings later queries by.
            objects(json.optJSONArray("send_settings")).mapNotNull { ContentSetting.fromJson(it) }.forEach { s ->
                db.replace(ContentSendSettingTable.TABLE_NAME, null, ContentSendSettingTable.getContentValues(
                    LocalContentSendSetting(s.contentSendSettingId, content.id, s.popupDay, s.popupStartTime, s.popupEndTime,
                        s.isNopopNatlholiday, s.nopopDate)))
            }
        }
    }

    /** サーバー応答のコンテンツ (配信設定を除く) */
    internal fun toContents(json: JSONObject) = LocalContents(
        id = LibraryUtil.getJsonLong(json, "content_id"),
        contentUrl = LibraryUtil.getJsonString(json, "content_url_android"),
        contentRichUrl = LibraryUtil.getJsonString(json, "content_rich_url_android"),
        contentImageUrl = LibraryUtil.getJsonString(json, "content_img_url_android"),
        contentTitle = LibraryUtil.getJsonString(json, "content_title"),
        contentMessage = LibraryUtil.getJsonString(json, "content_msg"),
        contentThumbnailRect = LibraryUtil.getJsonString(json, "content_thumbnail_rect_android"),
        contentPopupInterval = LibraryUtil.getJsonInt(json, "content_popup_interval", null),
        contentPopupEvent = LibraryUtil.getJsonInt(json, "content_popup_event"),
        contentPubFrom = LibraryUtil.getJsonString(json, "content_pub_from"),
        contentPubTo = LibraryUtil.getJsonString(json, "content_pub_to"))

    private fun readConditionalContentExpires(db: SQLiteDatabase): Map<Long, Long> {
        val map = HashMap<Long, Long>()
        // Column 0 is the content id and column 1 the expiry, following the order of the
        // projection.
        db.query(ContentsTable.TABLE_NAME, arrayOf(ContentsTable.COLUMN_ID, ContentsTable.COLUMN_CONDITIONAL_CONTENT_EXPIRES),
            null, null, null, null, null).use { c -> while (c.moveToNext()) map[c.getLong(0)] = c.getLong(1) }
        return map
    }

    /**
     * Defaults for absent keys: minor becomes WILDCARD_MINOR and target_beacon becomes 1. An
     * attributes value that is missing or not an object is stored as an empty string.
     */
    private fun toBeacon(json: JSONObject, wildcardDetected: Boolean) = LocalTargetBeaconInfo(
        id = LibraryUtil.getJsonLong(json, "beacon_id"),
        wildCardId = LibraryUtil.getJsonLong(json, "wildcard_id"),
        name = LibraryUtil.getJsonString(json, "name"),
        uuid = LibraryUtil.normalizeUUID(LibraryUtil.getJsonString(json, "uuid")),
        major = LibraryUtil.getJsonInt(json, "major"),
        minor = LibraryUtil.getJsonInt(json, "minor", WILDCARD_MINOR),
        latitude = LibraryUtil.getJsonDouble(json, "lat"),
        longitude = LibraryUtil.getJsonDouble(json, "lng"),
        altitude = LibraryUtil.getJsonDouble(json, "alt"),
        address = LibraryUtil.getJsonString(json, "address"),
        proximity = LibraryUtil.getJsonInt(json, "proximity"),
        priority = LibraryUtil.getJsonInt(json, "priority"),
        targetBeacon = LibraryUtil.getJsonInt(json, "target_beacon", 1),
        contentPopupNg = LibraryUtil.getJsonInt(json, "content_popup_ng"),
        groupIds = LibraryUtil.getJsonString(json, "group_ids"),
        attributesJson = json.optJSONObject("attributes")?.toString() ?: "",
        wildcardDetected = wildcardDetected)
    //endregion

    //region 読み出し
    private fun readBeacons(db: SQLiteDatabase, selection: String?, args: Array<String>?): List<LocalTargetBeaconInfo> {
        val list = ArrayList<LocalTargetBeaconInfo>()
        db.query(TargetBeaconInfoTable.TABLE_NAME, null, selection, args, null, null, null).use { c ->
            while (c.moveToNext()) {
                // Each row's groups are loaded at once by readGroups, which in turn loads
                // contents, user groups and send settings, so one beacon read issues a query per
                // linked id.
                val groupIds = str(c, TargetBeaconInfoTable.COLUMN_GROUP_IDS)
                // A NULL last_detected stays null; otherwise the stored seconds are turned back
                // into milliseconds for Date.
                val lastDetected = c.getColumnIndexOrThrow(TargetBeaconInfoTable.COLUMN_LAST_DETECTED)
                list.add(LocalTargetBeaconInfo(
                    id = long(c, TargetBeaconInfoTable.COLUMN_ID),
                    wildCardId = long(c, TargetBeaconInfoTable.COLUMN_WILDCARD_ID),
                    name = str(c, TargetBeaconInfoTable.COLUMN_NAME),
                    uuid = str(c, TargetBeaconInfoTable.COLUMN_UUID),
                    major = long(c, TargetBeaconInfoTable.COLUMN_MAJOR).toInt(),
                    minor = long(c, TargetBeaconInfoTable.COLUMN_MINOR).toInt(),
                    longitude = c.getDouble(c.getColumnIndexOrThrow(TargetBeaconInfoTable.COLUMN_LONGITUDE)),
                    latitude = c.getDouble(c.getColumnIndexOrThrow(TargetBeaconInfoTable.COLUMN_LATITUDE)),
                    altitude = c.getDouble(c.getColumnIndexOrThrow(TargetBeaconInfoTable.COLUMN_ALTITUDE)),
                    address = str(c, TargetBeaconInfoTable.COLUMN_ADDRESS),
                    proximity = long(c, TargetBeaconInfoTable.COLUMN_PROXIMITY).toInt(),
                    lastDetected = if (c.isNull(lastDetected)) null else Date(c.getLong(lastDetected) * 1000),
                    priority = long(c, TargetBeaconInfoTable.COLUMN_PRIORITY).toInt(),
                    targetBeacon = long(c, TargetBeaconInfoTable.COLUMN_TARGET_BEACON).toInt(),
                    contentPopupNg = long(c, TargetBeaconInfoTable.COLUMN_CONTENT_POPUP_NG).toInt(),
                    groupIds = groupIds,
                    groups = readGroups(db, splitIds(groupIds)),
                    attributesJson = str(c, TargetBeaconInfoTable.COLUMN_ATTRIBUTES_JSON),
                    wildcardDetected = long(c, TargetBeaconInfoTable.COLUMN_WILDCARD_DETECTED) == 1L))
            }
        }
        return list
    }

    private fun readGeofences(db: SQLiteDatabase, selection: String?, args: Array<String>?): List<LocalGeofenceInfo> {
        val list = ArrayList<LocalGeofenceInfo>()
        db.query(GeofenceInfoTable.TABLE_NAME, null, selection, args, null, null, null).use { c ->
            while (c.moveToNext()) {
                // The group ids are read once and used both as the raw string and, split, to load
                // the groups.
                val groupIds = str(c, GeofenceInfoTable.COLUMN_GROUP_IDS)
                // Each notified flag is true only when the stored value is exactly 1.
                list.add(LocalGeofenceInfo(
                    id = long(c, GeofenceInfoTable.COLUMN_ID),
                    name = str(c, GeofenceInfoTable.COLUMN_NAME),
                    longitude = c.getDouble(c.getColumnIndexOrThrow(GeofenceInfoTable.COLUMN_LONGITUDE)),
                    latitude = c.getDouble(c.getColumnIndexOrThrow(GeofenceInfoTable.COLUMN_LATITUDE)),
                    altitude = c.getDouble(c.getColumnIndexOrThrow(GeofenceInfoTable.COLUMN_ALTITUDE)),
                    radius = c.getDouble(c.getColumnIndexOrThrow(GeofenceInfoTable.COLUMN_RADIUS)),
                    notifiedEnter = long(c, GeofenceInfoTable.COLUMN_NOTIFIED_ENTER) == 1L,
                    notifiedExit = long(c, GeofenceInfoTable.COLUMN_NOTIFIED_EXIT) == 1L,
                    firstEnterTime = long(c, GeofenceInfoTable.COLUMN_FIRST_ENTER_TIME),
                    firstExitTime = long(c, GeofenceInfoTable.COLUMN_FIRST_EXIT_TIME),
                    groupIds = groupIds,
                    groups = readGroups(db, splitIds(groupIds))))
            }
        }
        return list
    }

    /**
     * Results follow the order of ids. An id with no row is dropped, because the use block returns
     * null and mapNotNull discards it.
     */
    private fun readGroups(db: SQLiteDatabase, ids: List<String>): List<LocalBeaconGroup> = ids.mapNotNull { id ->
        db.query(BeaconGroupTable.TABLE_NAME, null, "_id = ?", arrayOf(id), null, null, null).use { c ->
            if (!c.moveToFirst()) return@use null
            val contentIds = splitIds(str(c, BeaconGroupTable.COLUMN_CONTENT_ID_LIST))
            val userGroupIds = splitIds(str(c, BeaconGroupTable.COLUMN_USERGROUP_ID_LIST))
            val conditionalIds = splitIds(str(c, BeaconGroupTable.COLUMN_CONDITIONAL_CONTENT_ID_LIST))
            // Contents and conditional contents are loaded from separate id lists, and both lists
            // are also kept as raw ids.
            LocalBeaconGroup(
                id = long(c, BeaconGroupTable.COLUMN_ID),
                name = str(c, BeaconGroupTable.COLUMN_NAME),
                type = str(c, BeaconGroupTable.COLUMN_TYPE),
                extraInfo = str(c, BeaconGroupTable.COLUMN_EXTRA_INFO),
                contents = readContents(db, contentIds),
                userGroups = readUserGroups(db, userGroupIds),
                contentIdList = contentIds,
                userGroupIdList = userGroupIds,
                conditionalContents = readContents(db, conditionalIds),
                conditionalContentIdList = conditionalIds)
        }
    }

    /**
     * Same lookup pattern as readGroups: one query per id, in order, with missing ids dropped.
     */
    private fun readUserGroups(db: SQLiteDatabase, ids: List<String>): List<LocalUserGroup> = ids.mapNotNull { id ->
        db.query(UserGroupTable.TABLE_NAME, null, "_id = ?", arrayOf(id), null, null, null).use { c ->
            if (!c.moveToFirst()) return@use null
            val contentIds = splitIds(str(c, UserGroupTable.COLUMN_CONTENT_ID_LIST))
            val conditionalIds = splitIds(str(c, UserGroupTable.COLUMN_CONDITIONAL_CONTENT_ID_LIST))
            LocalUserGroup(
                id = long(c, UserGroupTable.COLUMN_ID),
                name = str(c, UserGroupTable.COLUMN_NAME),
                extraInfo = str(c, UserGroupTable.COLUMN_EXTRA_INFO),
                groupId = long(c, UserGroupTable.COLUMN_GROUP_ID),
                contents = readContents(db, contentIds),
                contentIdList = contentIds,
                conditionalContents = readContents(db, conditionalIds),
                conditionalContentIdList = conditionalIds)
        }
    }

    private fun readContents(db: SQLiteDatabase, ids: List<String>): List<LocalContents> = ids.mapNotNull { id ->
        db.query(ContentsTable.TABLE_NAME, null, "_id = ?", arrayOf(id), null, null, null).use { c ->
            if (!c.moveToFirst()) return@use null
            // A NULL popup interval is kept as null rather than read as a number.
            val interval = c.getColumnIndexOrThrow(ContentsTable.COLUMN_CONTENT_POPUP_INTERVAL)
            // Send settings are looked up with the id string from the ids list.
            LocalContents(
                id = long(c, ContentsTable.COLUMN_ID),
                contentUrl = str(c, ContentsTable.COLUMN_CONTENT_URL),
                contentRichUrl = str(c, ContentsTable.COLUMN_CONTENT_RICH_URL),
                contentImageUrl = str(c, ContentsTable.COLUMN_CONETNT_IMAGE_URL),
                contentTitle = str(c, ContentsTable.COLUMN_CONTENT_TITLE),
                contentMessage = str(c, ContentsTable.COLUMN_CONTENT_MESSAGE),
                contentThumbnailRect = str(c, ContentsTable.COLUMN_CONTENT_THUMBNAIL_RECT),
                contentPopupInterval = if (c.isNull(interval)) null else c.getInt(interval),
                contentPopupEvent = long(c, ContentsTable.COLUMN_CONTENT_POPUP_EVENT).toInt(),
                contentPubFrom = str(c, ContentsTable.COLUMN_CONTENT_PUB_FROM),
                contentPubTo = str(c, ContentsTable.COLUMN_CONTENT_PUB_TO),
                sendSettings = readSendSettings(db, id),
                conditionalContentExpires = long(c, ContentsTable.COLUMN_CONDITIONAL_CONTENT_EXPIRES))
        }
    }

    private fun readSendSettings(db: SQLiteDatabase, contentId: String): List<LocalContentSendSetting> {
        val list = ArrayList<LocalContentSendSetting>()
        // Collects every send setting whose content id column equals contentId, in table order.
        db.query(ContentSendSettingTable.TABLE_NAME, null, "${ContentSendSettingTable.COLUMN_COTENTS_ID} = ?", arrayOf(contentId), null, null, null).use { c ->
            while (c.moveToNext()) {
                list.add(LocalContentSendSetting(long(c, ContentSendSettingTable.COLUMN_ID), long(c, ContentSendSettingTable.COLUMN_COTENTS_ID),
                    str(c, ContentSendSettingTable.COLUMN_POPUP_DAY), str(c, ContentSendSettingTable.COLUMN_POPUP_START_TIME),
                    str(c, ContentSendSettingTable.COLUMN_POPUP_END_TIME), long(c, ContentSendSettingTable.COLUMN_IS_NOPOP_NATLHOLIDAY).toInt(),
                    str(c, ContentSendSettingTable.COLUMN_NOPOP_DATE)))
            }
        }
        return list
    }

    /**
     * A NULL text column reads as an empty string, so callers never get null.
     */
    private fun str(c: Cursor, column: String): String = c.getString(c.getColumnIndexOrThrow(column)) ?: ""
    private fun long(c: Cursor, column: String): Long = c.getLong(c.getColumnIndexOrThrow(column))
    /**
     * Example: " 3, ,5" gives ["3", "5"], and an empty string gives an empty list.
     */
    private fun splitIds(ids: String): List<String> = ids.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * A null array gives an empty list, and elements that are not JSON objects are skipped.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    //endregion

    companion object {
        /** ワイルドカードビーコン (任意の minor に一致する) の minor */
        internal const val WILDCARD_MINOR = -1

        private var instance: GeoDao? = null

        /**
         * The first caller creates the instance inside a lock on the companion, checking again
         * after taking the lock; later calls return it without locking.
         */
        internal fun getInstance(): GeoDao = instance ?: synchronized(this) {
            instance ?: GeoDao().also { instance = it }
        }
    }
}
