/*
 * Defines the SQLite table of geofences, each with a name, centre coordinates and altitude, a
 * radius, enter and exit markers and times, and group ids, and maps a LocalGeofenceInfo into a row
 * whose _id is the geofence's own id. The constant names describe the data while their string
 * values are the actual SQL column names, so queries should reach the columns only through the
 * constants.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalGeofenceInfo

class GeofenceInfoTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "GeofenceInfo"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_ALTITUDE = "altitude"
        /**
         * Changing one of these strings renames the column in newly created tables only; a table
         * already on the device keeps the old names, and queries built from the new constant would
         * fail with no such column.
         */
        const val COLUMN_RADIUS   = "address"
        const val COLUMN_NOTIFIED_ENTER = "proximity"
        const val COLUMN_NOTIFIED_EXIT = "last_detected"
        const val COLUMN_FIRST_ENTER_TIME    = "priority"
        const val COLUMN_FIRST_EXIT_TIME    = "target_beacon"
        const val COLUMN_GROUP_IDS       = "group_ids"

        // NOTE:
        // Several column names in the table do not match the meaning of their constants
        // (e.g. the radius is stored in the "address" column).
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_NAME TEXT," +
                        "$COLUMN_LATITUDE REAL," +
                        "$COLUMN_LONGITUDE REAL," +
                        "$COLUMN_ALTITUDE REAL," +
                        "$COLUMN_RADIUS REAL," +
                        "$COLUMN_NOTIFIED_ENTER INTEGER," +
                        "$COLUMN_NOTIFIED_EXIT INTEGER," +
                        "$COLUMN_FIRST_ENTER_TIME INTEGER," +
                        "$COLUMN_FIRST_EXIT_TIME INTEGER," +
                        "$COLUMN_GROUP_IDS TEXT)"

        fun getContentValues(local: LocalGeofenceInfo) :ContentValues {
            val cv = ContentValues()
            // The caller's id becomes the primary key, so two geofences with the same id cannot
            // both be inserted with a plain insert.
            cv.put(COLUMN_ID, local.id)
            cv.put(COLUMN_NAME, local.name)
            cv.put(COLUMN_LATITUDE, local.latitude)
            cv.put(COLUMN_LONGITUDE, local.longitude)
            cv.put(COLUMN_ALTITUDE, local.altitude)
            cv.put(COLUMN_RADIUS, local.radius)
            cv.put(COLUMN_NOTIFIED_ENTER, local.notifiedEnter)
            cv.put(COLUMN_NOTIFIED_EXIT, local.notifiedExit)
            cv.put(COLUMN_FIRST_ENTER_TIME, local.firstEnterTime)
            cv.put(COLUMN_FIRST_EXIT_TIME, local.firstExitTime)
            cv.put(COLUMN_GROUP_IDS, local.groupIds)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
