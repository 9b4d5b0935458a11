/*
 * Defines the SQLite schema for a log of location readings and turns a LocalLocationLog into a row
 * for insertion. The column constants feed both SQL_CREATE_ENTRIES and getContentValues, so the
 * table definition and the insert keys use the same names. Running SQL_DELETE_ENTRIES and then
 * SQL_CREATE_ENTRIES rebuilds the table empty.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues

import jp.valnerio.entities.local.LocalLocationLog

class LocationLogTable {
    companion object {
        const val TABLE_NAME = "LocationLog"

        const val COLUMN_ID                  = "_id"
        const val COLUMN_EVENT_KIND          = "event_kind"
        const val COLUMN_LATITUDE            = "latitude"
        const val COLUMN_LONGITUDE           = "longitude"
        const val COLUMN_ALTITUDE            = "altitude"
        const val COLUMN_ACCH                = "acch"
        const val COLUMN_ACCA                = "acca"
        const val COLUMN_LOCATION_DATE       = "location_date"
        const val COLUMN_LOCAL_TIME          = "local_time"
        const val COLUMN_TIMEZONE            = "timezone"
        const val COLUMN_DEBUG               = "debug"

        /**
         * This is a plain CREATE TABLE with no IF NOT EXISTS, so running it against a database
         * that already has this table throws; run it on a fresh database or after
         * SQL_DELETE_ENTRIES.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${TABLE_NAME} (" +
                    "${COLUMN_ID} INTEGER PRIMARY KEY," +       // auto incremented
                    "${COLUMN_EVENT_KIND} INTEGER," +
                    "${COLUMN_LATITUDE} REAL,"+
                    "${COLUMN_LONGITUDE} REAL,"+
                    "${COLUMN_ALTITUDE} REAL,"+
                    "${COLUMN_ACCH} REAL,"+
                    "${COLUMN_ACCA} REAL,"+
                    "${COLUMN_LOCATION_DATE} INTEGER,"+
                    "${COLUMN_LOCAL_TIME} INTEGER," +
                    "${COLUMN_TIMEZONE} TEXT," +
                    "${COLUMN_DEBUG} TEXT)"

        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"

        /**
         * Copies ten fields of the log into a new ContentValues and leaves out _id, so SQLite
         * assigns each inserted row a fresh rowid through the INTEGER PRIMARY KEY.
         */
        fun getContentValues(local: LocalLocationLog): ContentValues {
            val values = ContentValues()
            values.put(COLUMN_EVENT_KIND, local.eventKind)
            values.put(COLUMN_LATITUDE, local.latitude)
            values.put(COLUMN_LONGITUDE, local.longitude)
            values.put(COLUMN_ALTITUDE, local.altitude)
            values.put(COLUMN_ACCH, local.acch)
            values.put(COLUMN_ACCA, local.acca)
            values.put(COLUMN_LOCATION_DATE, local.locationDate)
            values.put(COLUMN_LOCAL_TIME, local.localTime)
            values.put(COLUMN_TIMEZONE, local.timezone)
            values.put(COLUMN_DEBUG, local.debug)
            return values
        }
    }
}
