/*
 * Defines the SQLite table for content logs, rows that tie a content id to the beacon, group and
 * user group involved, along with the detection time, timezone and device position, and maps a
 * LocalContentsLog into ContentValues for them. The column names, the DDL and the mapper all read
 * the same companion constants, so the create statement and the insert keys stay aligned.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalContentsLog

class ContentsLogTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "ContentsLog"
        const val COLUMN_ID = "_id"
        const val COLUMN_LOG_CATEGORY = "log_category"
        const val COLUMN_CONTENTS_ID = "contents_id"
        const val COLUMN_BEACON_ID = "beacon_id"
        const val COLUMN_GROUP_ID = "group_id"
        const val COLUMN_USERGROUP_ID = "usergroup_id"
        const val COLUMN_DETECTED_TIME = "detected_time"
        const val COLUMN_TIMEZONE = "timezone"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_ALTITUDE = "altitude"
        const val COLUMN_ACCURACY_HORIZONTAL = "accuracy_horizontal"
        const val COLUMN_ACCURACY_VERTICAL = "accuracy_vertical"
        const val COLUMN_TIMELAG = "timelag"

        /**
         * Each id column is a single INTEGER, unlike the comma-joined lists of beacon groups, so a
         * row refers to exactly one group and one user group.
         */
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_LOG_CATEGORY INTEGER," +
                        "$COLUMN_CONTENTS_ID INTEGER," +
                        "$COLUMN_BEACON_ID INTEGER," +
                        "$COLUMN_GROUP_ID INTEGER," +
                        "$COLUMN_USERGROUP_ID INTEGER," +
                        "$COLUMN_DETECTED_TIME INTEGER," +
                        "$COLUMN_TIMEZONE TEXT," +
                        "$COLUMN_LATITUDE REAL," +
                        "$COLUMN_LONGITUDE REAL," +
                        "$COLUMN_ALTITUDE REAL," +
                        "$COLUMN_ACCURACY_HORIZONTAL REAL," +
                        "$COLUMN_ACCURACY_VERTICAL REAL," +
                        "$COLUMN_TIMELAG INTEGER)"

        /**
         * Leaves _id out so each logged event receives its own rowid; the returned values can be
         * passed straight to an insert on TABLE_NAME.
         */
        fun getContentValues(local: LocalContentsLog) :ContentValues {
            val cv = ContentValues()
            cv.put(COLUMN_LOG_CATEGORY, local.logCategory)
            cv.put(COLUMN_CONTENTS_ID, local.contentsId)
            cv.put(COLUMN_BEACON_ID, local.beaconId)
            cv.put(COLUMN_GROUP_ID, local.groupId)
            cv.put(COLUMN_USERGROUP_ID, local.userGroupId)
            // The detection time and its timezone go to separate columns, INTEGER and TEXT, so
            // both have to be read to place the event in a zone.
            cv.put(COLUMN_DETECTED_TIME, local.detectedTime)
            cv.put(COLUMN_TIMEZONE, local.timezone)
            cv.put(COLUMN_LATITUDE, local.latitude)
            cv.put(COLUMN_LONGITUDE, local.longitude)
            cv.put(COLUMN_ALTITUDE, local.altitude)
            cv.put(COLUMN_ACCURACY_HORIZONTAL, local.accuracyHorizontal)
            cv.put(COLUMN_ACCURACY_VERTICAL, local.accuracyVertical)
            cv.put(COLUMN_TIMELAG, local.timeLag)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
