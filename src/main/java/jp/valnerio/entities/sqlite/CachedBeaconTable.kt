/*
 * Defines the SQLite table that caches detected beacons, with each beacon's UUID, major, minor and
 * address, the last detection time and signal strength, and the device position and accuracy at
 * that moment. The companion gives the column names, the DDL to create and drop the table, and a
 * mapper from LocalCachedBeacon to ContentValues; SQL_CREATE_ENTRIES must have run before rows
 * built by the mapper can be inserted.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalCachedBeacon

class CachedBeaconTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "CachedBeacon"
        const val COLUMN_ID = "_id"
        const val COLUMN_UUID = "uuid"
        const val COLUMN_MAJOR = "major"
        const val COLUMN_MINOR = "minor"
        const val COLUMN_ADDRESS = "address"
        const val COLUMN_LAST_DETECTED = "last_detected"
        const val COLUMN_RSSI = "rssi"
        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_ALTITUDE = "altitude"
        const val COLUMN_ACCURACY = "accuracy"
        const val COLUMN_VERTICAL_ACCURACY = "vertical_accuracy"
        const val COLUMN_TIMELAG = "timelag"
        const val COLUMN_DETECTED_DISTANCE = "detected_distance"
        /**
         * beacon_id is a plain INTEGER column, distinct from the _id key and with no uniqueness
         * constraint, so several cached rows can name the same beacon.
         */
        const val COLUMN_BEACON_ID = "beacon_id"

        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_UUID TEXT," +
                        "$COLUMN_MAJOR INTEGER," +
                        "$COLUMN_MINOR INTEGER," +
                        "$COLUMN_ADDRESS TEXT," +
                        "$COLUMN_LAST_DETECTED INTEGER," +
                        "$COLUMN_RSSI INTEGER," +
                        "$COLUMN_LATITUDE REAL," +
                        "$COLUMN_LONGITUDE REAL," +
                        "$COLUMN_ALTITUDE REAL," +
                        "$COLUMN_ACCURACY REAL," +
                        "$COLUMN_VERTICAL_ACCURACY REAL," +
                        "$COLUMN_TIMELAG INTEGER," +
                        "$COLUMN_DETECTED_DISTANCE REAL," +
                        "$COLUMN_BEACON_ID INTEGER)"

        /**
         * Skips _id so SQLite assigns the key; to update an existing cached row the caller has to
         * pick it with its own where clause, since these values carry no key.
         */
        fun getContentValues(local: LocalCachedBeacon) :ContentValues {
            val cv = ContentValues()
            cv.put(CachedBeaconTable.COLUMN_UUID, local.uuid)
            cv.put(CachedBeaconTable.COLUMN_MAJOR, local.major)
            cv.put(CachedBeaconTable.COLUMN_MINOR, local.minor)
            cv.put(CachedBeaconTable.COLUMN_ADDRESS, local.address)
            cv.put(CachedBeaconTable.COLUMN_LAST_DETECTED, local.lastDetected)
            cv.put(CachedBeaconTable.COLUMN_RSSI, local.rssi)
            cv.put(CachedBeaconTable.COLUMN_LATITUDE, local.latitude)
            cv.put(CachedBeaconTable.COLUMN_LONGITUDE, local.longitude)
            cv.put(CachedBeaconTable.COLUMN_ALTITUDE, local.altitude)
            cv.put(CachedBeaconTable.COLUMN_ACCURACY, local.accuracy)
            cv.put(CachedBeaconTable.COLUMN_VERTICAL_ACCURACY, local.verticalAccuracy)
            // The property is timelag in lower case here, unlike timeLag in the log mappers, but
            // it fills a column with the same name.
            cv.put(CachedBeaconTable.COLUMN_TIMELAG, local.timelag)
            cv.put(CachedBeaconTable.COLUMN_DETECTED_DISTANCE, local.detectedDistance)
            cv.put(CachedBeaconTable.COLUMN_BEACON_ID, local.beaconId)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
