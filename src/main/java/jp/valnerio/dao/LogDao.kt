/*
 * Stores beacon, geofence, contents and location log rows in three SQLite tables and reads them
 * back for sending. The register methods build a LocalBeaconLog, LocalContentsLog or
 * LocalLocationLog and insert it through SQLiteManager. Beacon, excluded-beacon and geofence logs
 * all go to the beacon table through insertBeaconLog. The three get methods share query, which
 * returns the newest rows up to a time bound and deletes the older matching rows beyond the limit
 * in the same call. The ids of the returned rows can then be passed to deleteLogs to remove them.
 */
package jp.valnerio.dao

import android.database.Cursor
import jp.valnerio.entities.local.LocalBeaconLog
import jp.valnerio.entities.local.LocalContentsLog
import jp.valnerio.entities.local.LocalLocationLog
import jp.valnerio.entities.sqlite.BeaconLogTable
import jp.valnerio.entities.sqlite.ContentsLogTable
import jp.valnerio.entities.sqlite.LocationLogTable
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.enumurate.TargetBeaconFlag
import jp.valnerio.manager.database.SQLiteManager

/**
 * ビーコン・ジオフェンス・コンテンツ・位置情報ログ用 data access object
 * 登録したログは SendLogWorker が送信し、送信済みの行を削除する
 */
class LogDao private constructor() {
    /**
     * Shared SQLiteManager taken once per LogDao. Inserts go through execute, while reads with
     * trimming and the deletes go through executeTransaction, each with a lambda that receives the
     * database handle.
     */
    private val sqliteManager = SQLiteManager.getInstance()

    /**
     * flag.flag and event.flag are stored as the integer log and event kinds, and notified goes to
     * the noticed field. uuid, major and minor are not passed, so they keep LocalBeaconLog's
     * defaults.
     */
    internal fun registerBeaconLog(
        flag: TargetBeaconFlag, event: BeaconEvent, dateTime: Long, beaconId: Long, address: String, notified: Int,
        lat: Double, lon: Double, alt: Double, accuracy: Float, verticalAccuracy: Float, timeLag: Long,
        rssi: Int, groupIds: String, wildcardBeaconId: Long, detectedDistance: Float
    ) {
        insertBeaconLog(LocalBeaconLog(logKind = flag.flag, eventKind = event.flag, dateTime = dateTime, beaconId = beaconId,
            noticed = notified, latitude = lat, longitude = lon, accuracyHorizontal = accuracy, accuracyVertical = verticalAccuracy,
            timeLag = timeLag, address = address, altitude = alt, rssi = rssi, groupIds = groupIds,
            wildcardBeaconId = wildcardBeaconId, detectedDistance = detectedDistance))
    }

    /**
     * Identifies the beacon by uuid, major and minor instead of a beaconId. notified, groupIds and
     * wildcardBeaconId are not passed, so those fields keep LocalBeaconLog's defaults.
     */
    internal fun registerExcludedBeaconLog(
        flag: TargetBeaconFlag, event: BeaconEvent, dateTime: Long, uuid: String, major: Int, minor: Int, address: String,
        lat: Double, lon: Double, alt: Double, accuracy: Float, verticalAccuracy: Float, timeLag: Long,
        rssi: Int, detectedDistance: Float
    ) {
        insertBeaconLog(LocalBeaconLog(logKind = flag.flag, eventKind = event.flag, dateTime = dateTime, uuid = uuid,
            major = major, minor = minor, address = address, latitude = lat, longitude = lon, altitude = alt,
            accuracyHorizontal = accuracy, accuracyVertical = verticalAccuracy, timeLag = timeLag, rssi = rssi,
            detectedDistance = detectedDistance))
    }

    /** ジオフェンスのログはジオフェンスIDを beacon_id としてビーコンログに記録する */
    internal fun registerGeofenceLog(
        flag: TargetBeaconFlag, event: BeaconEvent, dateTime: Long, geofenceId: Long, notified: Int,
        lat: Double, lon: Double, alt: Double, accuracy: Float, verticalAccuracy: Float, timeLag: Long, groupIds: String
    ) {
        // rssi is passed as null here, and getBeaconLogs checks isNull on the rssi column so that
        // a NULL reads back as null rather than 0. address and detectedDistance are left to their
        // defaults.
        insertBeaconLog(LocalBeaconLog(logKind = flag.flag, eventKind = event.flag, dateTime = dateTime, beaconId = geofenceId,
            noticed = notified, latitude = lat, longitude = lon, altitude = alt, accuracyHorizontal = accuracy,
            accuracyVertical = verticalAccuracy, timeLag = timeLag, rssi = null, groupIds = groupIds))
    }

    internal fun registerContentsLog(
        category: ContentLogCategory, contentId: Long, beaconId: Long, groupId: Long, userGroupId: Long, detectedTime: Long,
        lat: Double, lon: Double, alt: Double, accuracy: Float, verticalAccuracy: Float, timeLag: Long
    ) {
        // category.category is stored as the integer log category. Unlike the beacon methods, this
        // inserts straight into the contents table.
        val log = LocalContentsLog(logCategory = category.category, contentsId = contentId, beaconId = beaconId, groupId = groupId,
            userGroupId = userGroupId, detectedTime = detectedTime, latitude = lat, longitude = lon, altitude = alt,
            accuracyHorizontal = accuracy, accuracyVertical = verticalAccuracy, timeLag = timeLag)
        sqliteManager.execute { it.insert(ContentsLogTable.TABLE_NAME, null, ContentsLogTable.getContentValues(log)) }
    }

    internal fun registerLocationLogs(
        lat: Double, lon: Double, alt: Double, acch: Float, acca: Float, locationDate: Long, localTime: Long, debug: String
    ) {
        // eventKind is not passed, so it keeps LocalLocationLog's default even though
        // getLocationLogs reads it back.
        val log = LocalLocationLog(latitude = lat, longitude = lon, altitude = alt, acch = acch, acca = acca,
            locationDate = locationDate, localTime = localTime, debug = debug)
        sqliteManager.execute { it.insert(LocationLogTable.TABLE_NAME, null, LocationLogTable.getContentValues(log)) }
    }

    /**
     * Single insert path for the beacon table, shared by registerBeaconLog,
     * registerExcludedBeaconLog and registerGeofenceLog.
     */
    private fun insertBeaconLog(log: LocalBeaconLog) {
        sqliteManager.execute { it.insert(BeaconLogTable.TABLE_NAME, null, BeaconLogTable.getContentValues(log)) }
    }

    /** 送信対象のビーコンログ (dateTime 秒以前、新しい順に最大 limit 件。超えた分は削除する) */
    internal fun getBeaconLogs(untilSec: Long, limit: Int): List<LocalBeaconLog> =
        query(BeaconLogTable.TABLE_NAME, "SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC", untilSec, limit) { c ->
            LocalBeaconLog(
                id = c.getLong(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_ID)),
                logKind = c.getInt(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_LOG_KIND)),
                eventKind = c.getInt(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_EVENT_KIND)),
                dateTime = c.getLong(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_DATE_TIME)),
                beaconId = c.getLong(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_BEACON_ID)),
                noticed = c.getInt(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_NOTICED)),
                latitude = c.getDouble(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_LATITUDE)),
                longitude = c.getDouble(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_LONGITUDE)),
                accuracyHorizontal = c.getFloat(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_ACCURACY_HORIZONTAL)),
                accuracyVertical = c.getFloat(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_ACCURACY_VERTICAL)),
                timeLag = c.getLong(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_TIMELAG)),
                uuid = c.getString(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_UUID)) ?: "",
                major = c.getInt(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_MAJOR)),
                minor = c.getInt(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_MINOR)),
                address = c.getString(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_ADDRESS)) ?: "",
                altitude = c.getDouble(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_ALTITUDE)),
                timezone = c.getString(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_TIMEZONE)) ?: "",
                rssi = c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_RSSI).let { if (c.isNull(it)) null else c.getInt(it) },
                groupIds = c.getString(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_GROUP_IDS)) ?: "",
                wildcardBeaconId = c.getLong(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_WILDCARD_BEACON_ID)),
                detectedDistance = c.getFloat(c.getColumnIndexOrThrow(BeaconLogTable.COLUMN_DETECTED_DISTANCE))
            )
        }

    /**
     * Same selection as the beacon logs but on detected_time. For example, with five rows at or
     * before untilSec and limit 3, the three newest are returned and the two oldest are deleted,
     * while rows after untilSec stay untouched. A NULL timezone becomes an empty string.
     */
    internal fun getContentsLogs(untilSec: Long, limit: Int): List<LocalContentsLog> =
        query(ContentsLogTable.TABLE_NAME, "SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC", untilSec, limit) { c ->
            LocalContentsLog(
                id = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_ID)),
                logCategory = c.getInt(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_LOG_CATEGORY)),
                contentsId = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_CONTENTS_ID)),
                beaconId = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_BEACON_ID)),
                groupId = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_GROUP_ID)),
                userGroupId = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_USERGROUP_ID)),
                detectedTime = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_DETECTED_TIME)),
                timezone = c.getString(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_TIMEZONE)) ?: "",
                latitude = c.getDouble(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_LATITUDE)),
                longitude = c.getDouble(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_LONGITUDE)),
                altitude = c.getDouble(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_ALTITUDE)),
                accuracyHorizontal = c.getFloat(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_ACCURACY_HORIZONTAL)),
                accuracyVertical = c.getFloat(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_ACCURACY_VERTICAL)),
                timeLag = c.getLong(c.getColumnIndexOrThrow(ContentsLogTable.COLUMN_TIMELAG))
            )
        }

    /**
     * Filters and orders on location_date, not on local_time. NULL timezone and debug strings
     * become empty strings.
     */
    internal fun getLocationLogs(untilSec: Long, limit: Int): List<LocalLocationLog> =
        query(LocationLogTable.TABLE_NAME, "SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC", untilSec, limit) { c ->
            LocalLocationLog(
                id = c.getLong(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_ID)),
                eventKind = c.getInt(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_EVENT_KIND)),
                latitude = c.getDouble(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_LATITUDE)),
                longitude = c.getDouble(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_LONGITUDE)),
                altitude = c.getDouble(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_ALTITUDE)),
                acch = c.getFloat(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_ACCH)),
                acca = c.getFloat(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_ACCA)),
                locationDate = c.getLong(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_LOCATION_DATE)),
                localTime = c.getLong(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_LOCAL_TIME)),
                timezone = c.getString(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_TIMEZONE)) ?: "",
                debug = c.getString(c.getColumnIndexOrThrow(LocationLogTable.COLUMN_DEBUG)) ?: ""
            )
        }

    /** 送信済みのログを削除する */
    internal fun deleteLogs(beaconLogIds: List<Long>, contentsLogIds: List<Long>, locationLogIds: List<Long>) {
        // All three id lists are deleted inside one executeTransaction block, with one bound
        // delete per id. An empty list skips that table, and an id with no matching row deletes
        // nothing.
        sqliteManager.executeTransaction { db ->
            beaconLogIds.forEach { db.delete(BeaconLogTable.TABLE_NAME, "_id = ?", arrayOf(it.toString())) }
            contentsLogIds.forEach { db.delete(ContentsLogTable.TABLE_NAME, "_id = ?", arrayOf(it.toString())) }
            locationLogIds.forEach { db.delete(LocationLogTable.TABLE_NAME, "_id = ?", arrayOf(it.toString())) }
        }
    }

    /**
     * Runs sql with untilSec bound as its only ? parameter, maps the first limit rows with read,
     * and deletes every later row from table. Each caller's SQL orders newest first, so the
     * deleted rows are the oldest ones at or before untilSec. table must name the same table as
     * sql, because the delete uses it. A limit of zero or less returns an empty list and deletes
     * every matching row.
     */
    private fun <T> query(table: String, sql: String, untilSec: Long, limit: Int, read: (Cursor) -> T): List<T> =
        sqliteManager.executeTransaction { db ->
            val list = ArrayList<T>()
            // use closes the cursor whether the loop ends normally or throws.
            db.rawQuery(sql, arrayOf(untilSec.toString())).use { c ->
                while (c.moveToNext()) {
                    // Rows are counted in cursor order, so this keeps exactly the first limit
                    // rows. Past that point, each row is deleted by its literal _id column, the
                    // same name deleteLogs uses, rather than by the table's COLUMN_ID constant.
                    if (list.size < limit) {
                        list.add(read(c))
                    } else {
                        // logs beyond the limit are deleted
                        db.delete(table, "_id = ?", arrayOf(c.getLong(c.getColumnIndexOrThrow("_id")).toString()))
                    }
                }
            }
            // The list becomes the result of executeTransaction and therefore of query.
            list
        }

    /**
     * Holds the single LogDao. The constructor is private, so getInstance is the only way to
     * obtain one.
     */
    companion object {
        private var instance: LogDao? = null

        /**
         * The first null check skips the lock once the instance exists. The second check, inside
         * synchronized, stops a thread that waited on the lock from building another LogDao after
         * a different thread has already set it.
         */
        internal fun getInstance(): LogDao = instance ?: synchronized(this) {
            instance ?: LogDao().also { instance = it }
        }
    }
}
