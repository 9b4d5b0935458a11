/*
 * Defines the SQLite table that records beacon log entries and turns a LocalBeaconLog into
 * ContentValues for insertion. Each entry carries its kind codes, a timestamp, the beacon's
 * identifiers and signal strength, and the device position with its accuracy, all keyed by the
 * column constants in the companion. The mapper and SQL_CREATE_ENTRIES read the same constants, so
 * changing a constant's string changes both the DDL and the insert keys together, while tables
 * already on disk keep the old column names.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalBeaconLog

class BeaconLogTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "BeaconLog"
        const val COLUMN_ID = "_id"
        const val COLUMN_LOG_KIND = "log_kind"
        const val COLUMN_EVENT_KIND = "event_kind"
        const val COLUMN_DATE_TIME = "date_time"
        const val COLUMN_BEACON_ID = "beacon_id"
        const val COLUMN_NOTICED = "noticed"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_ACCURACY_HORIZONTAL = "accuracy_horizontal"
        const val COLUMN_ACCURACY_VERTICAL = "accuracy_vertical"
        const val COLUMN_TIMELAG = "timelag"
        const val COLUMN_UUID = "uuid"
        const val COLUMN_MAJOR = "major"
        const val COLUMN_MINOR = "minor"
        const val COLUMN_ADDRESS = "address"
        const val COLUMN_ALTITUDE = "altitude"
        const val COLUMN_TIMEZONE = "timezone"
        const val COLUMN_RSSI = "rssi"
        const val COLUMN_GROUP_IDS = "group_ids"
        const val COLUMN_DEBUG = "debug"
        const val COLUMN_WILDCARD_BEACON_ID = "wildcard_beacon_id"
        const val COLUMN_DETECTED_DISTANCE = "detected_distance"

        /**
         * Latitude, longitude, both accuracies, altitude and detected distance are REAL; kinds,
         * time values, ids, major, minor and rssi are INTEGER; the rest are TEXT, and SQLite's
         * type affinity converts values stored through put to these types where it can.
         */
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_LOG_KIND INTEGER," +
                        "$COLUMN_EVENT_KIND INTEGER," +
                        "$COLUMN_DATE_TIME INTEGER," +
                        "$COLUMN_BEACON_ID INTEGER," +
                        "$COLUMN_NOTICED INTEGER," +
                        "$COLUMN_LATITUDE REAL," +
                        "$COLUMN_LONGITUDE REAL," +
                        "$COLUMN_ACCURACY_HORIZONTAL REAL," +
                        "$COLUMN_ACCURACY_VERTICAL REAL," +
                        "$COLUMN_TIMELAG INTEGER," +
                        "$COLUMN_UUID TEXT," +
                        "$COLUMN_MAJOR INTEGER," +
                        "$COLUMN_MINOR INTEGER," +
                        "$COLUMN_ADDRESS TEXT," +
                        "$COLUMN_ALTITUDE REAL," +
                        "$COLUMN_TIMEZONE TEXT," +
                        "$COLUMN_RSSI INTEGER," +
                        "$COLUMN_GROUP_IDS TEXT," +
                        "$COLUMN_DEBUG TEXT," +
                        "$COLUMN_WILDCARD_BEACON_ID INTEGER," +
                        "$COLUMN_DETECTED_DISTANCE REAL)"

        /**
         * Omits _id, so each insert gets a fresh rowid, and logging the same event twice gives two
         * rows rather than a key conflict.
         */
        fun getContentValues(local: LocalBeaconLog) :ContentValues {
            val cv = ContentValues()
            cv.put(COLUMN_LOG_KIND, local.logKind)
            cv.put(COLUMN_EVENT_KIND, local.eventKind)
            cv.put(COLUMN_DATE_TIME, local.dateTime)
            cv.put(COLUMN_BEACON_ID, local.beaconId)
            cv.put(COLUMN_NOTICED, local.noticed)
            cv.put(COLUMN_LATITUDE, local.latitude)
            cv.put(COLUMN_LONGITUDE, local.longitude)
            cv.put(COLUMN_ACCURACY_HORIZONTAL, local.accuracyHorizontal)
            cv.put(COLUMN_ACCURACY_VERTICAL, local.accuracyVertical)
            cv.put(COLUMN_TIMELAG, local.timeLag)
            cv.put(COLUMN_UUID, local.uuid)
            cv.put(COLUMN_MAJOR, local.major)
            cv.put(COLUMN_MINOR, local.minor)
            cv.put(COLUMN_ADDRESS, local.address)
            cv.put(COLUMN_ALTITUDE, local.altitude)
            cv.put(COLUMN_TIMEZONE, local.timezone)
            cv.put(COLUMN_RSSI, local.rssi)
            // groupIds is written exactly as the caller supplied it, unlike the beacon group
            // lists, which are joined inside their mapper; this TEXT column holds whatever format
            // the caller built.
            cv.put(COLUMN_GROUP_IDS, local.groupIds)
            cv.put(COLUMN_DEBUG, local.debug)
            // wildcard_beacon_id is a column separate from beacon_id, so one row can hold both
            // ids.
            cv.put(COLUMN_WILDCARD_BEACON_ID, local.wildcardBeaconId)
            cv.put(COLUMN_DETECTED_DISTANCE, local.detectedDistance)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
