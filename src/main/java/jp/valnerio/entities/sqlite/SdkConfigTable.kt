/*
 * Describes the SQLite table that stores SDK settings: flags, scan, geofence, location and
 * log-sending intervals, and a few thresholds. Each COLUMN_ constant names one column and is
 * shared by SQL_CREATE_ENTRIES and getContentValues, so the two spell each name the same way.
 * getContentValues flattens a LocalSdkConfigData into a ContentValues without an _id and leaves
 * row identity to SQLite. Running SQL_DELETE_ENTRIES and then SQL_CREATE_ENTRIES rebuilds the
 * table and discards every stored row.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues

import jp.valnerio.entities.local.LocalSdkConfigData

class SdkConfigTable {
    companion object {
        const val TABLE_NAME                = "SdkConfig"

        /**
         * The table definition declares this column INTEGER PRIMARY KEY, which makes it SQLite's
         * rowid alias; getContentValues never sets it.
         */
        const val COLUMN_ID                 = "_id"
        /**
         * These flag-like columns are declared INTEGER because SQLite has no separate boolean
         * storage class.
         */
        const val COLUMN_IS_SECURITY_MODE   = "is_security_mode"
        const val COLUMN_IS_DETECT_SHARED_BEACON = "is_detect_shared_beacon"
        const val COLUMN_IS_TERMS_AGREED    = "is_terms_agreed"
        const val COLUMN_IS_AGREEMENT_NOT_REQUIRED = "is_agreement_not_required"
        const val COLUMN_DISABLE_BEHAVIOR_LOG = "disable_behavior_log"

        /**
         * The scan and geofence pairs each keep a duration and an interval in separate INTEGER
         * columns, and nothing here converts units, so the columns hold whatever units
         * LocalSdkConfigData uses.
         */
        const val COLUMN_SCAN_DURATION      = "scan_duration"
        const val COLUMN_SCAN_INTERVAL      = "scan_interval"

        const val COLUMN_GEOFENCE_DURATION  = "geofence_duration"
        const val COLUMN_GEOFENCE_INTERVAL  = "geofence_interval"

        const val COLUMN_LOCATIONLOG_INTERVAL   = "locationlog_interval"
        /**
         * correct_imm and correct_near are the only REAL columns in this table; every other
         * setting column is INTEGER.
         */
        const val COLUMN_CORRECT_IMM            = "correct_imm"
        const val COLUMN_CORRECT_NEAR           = "correct_near"
        const val COLUMN_SCAN_BY_DISTANCE_INTERVAL  = "scan_by_distance_interval"
        const val COLUMN_GET_STATUS_INTERVAL    = "get_status_interval"
        const val COLUMN_DISABLE_REALTIME_SENDLOGS    = "disable_realtime_sendlogs"
        const val COLUMN_MAX_NUMBER_OF_LOGS           = "max_number_of_logs"
        const val COLUMN_DISABLE_LOCATION_ON_EXITLOG  = "disable_location_on_exitlog"
        const val COLUMN_BLE_SCAN_MODE                = "ble_scan_mode"

        const val COLUMN_LOCATION_PRIORITY  = "location_priority"
        /**
         * Both millisecond location columns are INTEGER, and SQLite stores integers in up to 8
         * bytes, so a Kotlin Long fits without loss.
         */
        const val COLUMN_LOCATION_INTERVAL_MILLIS  = "location_interval_millis"
        const val COLUMN_LOCATION_FASTEST_INTERVAL_MILLIS  = "location_fastest_interval_millis"

        const val COLUMN_SENDLOGS_INTERVAL      = "send_logs_interval"
        const val COLUMN_UPDATE_BEACONS_INTERVAL = "update_beacons_interval"

        const val COLUMN_DISABLE_UNLISTED_BEACON_INQUIRIES = "disable_unlisted_beacon_inquiries"
        // added in schema version 3
        const val COLUMN_CONDITIONAL_CONTENT_REQUEST_INTERVAL = "conditional_content_request_interval"
        const val COLUMN_CONDITIONAL_CONTENT_LOCATION_VALID_PERIOD = "conditional_content_location_valid_period"

        /**
         * Column order here fixes each column's position in the table, but inserts through
         * ContentValues match by name, so reordering the puts in getContentValues has no effect.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${TABLE_NAME} (" +
                    "${COLUMN_ID} INTEGER PRIMARY KEY," +       // auto incremented
                    "${COLUMN_IS_SECURITY_MODE} INTEGER," +
                    "${COLUMN_IS_DETECT_SHARED_BEACON} INTEGER," +
                    "${COLUMN_IS_TERMS_AGREED} INTEGER," +
                    "${COLUMN_IS_AGREEMENT_NOT_REQUIRED} INTEGER," +
                    "${COLUMN_DISABLE_BEHAVIOR_LOG} INTEGER," +
                    "${COLUMN_SCAN_DURATION} INTEGER," +
                    "${COLUMN_SCAN_INTERVAL} INTEGER," +
                    "${COLUMN_GEOFENCE_DURATION} INTEGER," +
                    "${COLUMN_GEOFENCE_INTERVAL} INTEGER,"+
                    "${COLUMN_LOCATIONLOG_INTERVAL} INTEGER,"+
                    "${COLUMN_CORRECT_IMM} REAL," +
                    "${COLUMN_CORRECT_NEAR} REAL," +
                    "${COLUMN_SCAN_BY_DISTANCE_INTERVAL} INTEGER,"+
                    "${COLUMN_GET_STATUS_INTERVAL} INTEGER,"+
                    "${COLUMN_DISABLE_REALTIME_SENDLOGS} INTEGER," +
                    "${COLUMN_MAX_NUMBER_OF_LOGS} INTEGER," +
                    "${COLUMN_DISABLE_LOCATION_ON_EXITLOG} INTEGER,"+
                    "${COLUMN_BLE_SCAN_MODE} INTEGER," +
                    "${COLUMN_LOCATION_PRIORITY} INTEGER," +
                    "${COLUMN_LOCATION_INTERVAL_MILLIS} INTEGER," +
                    "${COLUMN_LOCATION_FASTEST_INTERVAL_MILLIS} INTEGER," +
                    "${COLUMN_SENDLOGS_INTERVAL} INTEGER,"+
                    "${COLUMN_UPDATE_BEACONS_INTERVAL} INTEGER,"+
                    "${COLUMN_DISABLE_UNLISTED_BEACON_INQUIRIES} INTEGER)"

        /**
         * IF EXISTS makes this a no-op rather than an error when the table is missing, so it can
         * run ahead of SQL_CREATE_ENTRIES on any database; it drops every stored configuration
         * row.
         */
        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"

        /**
         * Maps each setting of LocalSdkConfigData to its column by name, one put per setting, and
         * returns a new ContentValues on every call; no _id is put, so each insert gets a new
         * rowid.
         */
        fun getContentValues(local: LocalSdkConfigData): ContentValues {
            val values = ContentValues()
            values.put(COLUMN_IS_SECURITY_MODE, local.isSecurityMode)
            values.put(COLUMN_IS_DETECT_SHARED_BEACON, local.isDetectSharedBeacon)
            values.put(COLUMN_IS_TERMS_AGREED, local.isTermsAgreed)
            values.put(COLUMN_IS_AGREEMENT_NOT_REQUIRED, local.isAgreementNotRequired)
            values.put(COLUMN_DISABLE_BEHAVIOR_LOG, local.disableBehaviorLog)
            values.put(COLUMN_SCAN_DURATION, local.scanDuration)
            values.put(COLUMN_SCAN_INTERVAL, local.scanInterval)
            values.put(COLUMN_GEOFENCE_DURATION, local.geofenceDuration)
            values.put(COLUMN_GEOFENCE_INTERVAL, local.geofenceInterval)
            values.put(COLUMN_LOCATIONLOG_INTERVAL, local.locationLogInterval)
            values.put(COLUMN_CORRECT_IMM, local.correctImm)
            values.put(COLUMN_CORRECT_NEAR, local.correctNear)
            // The model's property names mix snake case and camel case, but only the column
            // constant decides which column receives each value.
            values.put(COLUMN_SCAN_BY_DISTANCE_INTERVAL, local.scan_by_distance_interval)
            values.put(COLUMN_GET_STATUS_INTERVAL, local.getStatusInterval)
            values.put(COLUMN_DISABLE_REALTIME_SENDLOGS, local.disableRealtimeSendlogs)
            values.put(COLUMN_MAX_NUMBER_OF_LOGS, local.maxNumberOfLogs)
            values.put(COLUMN_DISABLE_LOCATION_ON_EXITLOG, local.disableLocationOnExitLog)
            values.put(COLUMN_BLE_SCAN_MODE, local.bleScanMode)
            values.put(COLUMN_LOCATION_PRIORITY, local.locationPriority)
            values.put(COLUMN_LOCATION_INTERVAL_MILLIS, local.locationIntervalMillis)
            values.put(COLUMN_LOCATION_FASTEST_INTERVAL_MILLIS, local.locationFastestIntervalMillis)
            values.put(COLUMN_SENDLOGS_INTERVAL, local.sendLogsInterval)
            values.put(COLUMN_UPDATE_BEACONS_INTERVAL, local.updateBeaconsInterval)
            values.put(COLUMN_DISABLE_UNLISTED_BEACON_INQUIRIES, local.disableUnlistedBeaconInquiries)
            values.put(COLUMN_CONDITIONAL_CONTENT_REQUEST_INTERVAL, local.conditionalContentRequestInterval)
            values.put(COLUMN_CONDITIONAL_CONTENT_LOCATION_VALID_PERIOD, local.conditionalContentLocationValidPeriod)
            return values
        }
    }
}
