/*
 * Defines the SQLite table that holds the user's running state: the last known position and
 * accuracy, the position at the last beacon list update, timestamps of periodic tasks, masking and
 * digit settings, and a few flags and counters. The COLUMN_ constants are shared between
 * SQL_CREATE_ENTRIES and getContentValues, which copies 28 LocalUserStatus fields into the columns
 * with matching snake_case names. No _id is written, so each insert gets a new rowid from SQLite.
 * Running SQL_DELETE_ENTRIES and then SQL_CREATE_ENTRIES recreates the table empty.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues

import jp.valnerio.entities.local.LocalUserStatus

class UserStatusTable {
    companion object {
        const val TABLE_NAME = "UserStatus"

        const val COLUMN_ID                     = "_id"
        const val COLUMN_LAST_LON               = "last_lon"         // 最終取得時現在地
        const val COLUMN_LAST_LAT               = "last_lat"
        const val COLUMN_LAST_ALT               = "last_alt"
        const val COLUMN_LAST_ACCURACY          = "last_accuracy"
        const val COLUMN_LOCATION_TIME          = "location_time"    // 最終位置測位時刻
        const val COLUMN_RANGE_ID               = "range_id"         // 最終領域滞在ID
        const val COLUMN_BEACON_UPDATE_LON      = "beacon_update_lon"// 最終BeaconList更新時
        const val COLUMN_BEACON_UPDATE_LAT      = "beacon_update_lat"
        /**
         * These last_*_time columns and location_time are INTEGER, and this mapper does no
         * conversion, so times are stored on the model's own scale.
         */
        const val COLUMN_LAST_LOCATION_REQUEST_TIME= "last_location_request_time"
        const val COLUMN_LAST_SCAN_START_TIME   = "last_scan_start_time"
        const val COLUMN_LAST_CHECK_EXIT_TIME   = "last_check_exit_time"
        const val COLUMN_LAST_CHECK_USER_STATUS_TIME    = "last_check_user_status_time"
        const val COLUMN_LAST_BEACON_LIST_UPDATE_TIME   = "last_beacon_list_update_time"
        const val COLUMN_USER_STATUS            = "user_status"
        const val COLUMN_APIKEY_AUTHORIZED      = "apikey_authorized"
        /**
         * The mixed-case name causes no lookup trouble because SQLite compares column names
         * without regard to ASCII case.
         */
        const val COLUMN_LAST_VERTICAL_ACCURACY = "last_verticalAccuracy"

        const val COLUMN_LAST_SEND_LOGS_TIME    = "last_send_logs_time"
        /**
         * This column is REAL, so a fractional threshold keeps its fraction.
         */
        const val COLUMN_LOCATION_DISTANCE_THRESHOLD = "location_distance_threshold"
        const val COLUMN_MASK_BEACON_ID = "mask_beacon_id"
        const val COLUMN_MASK_RSSI = "mask_rssi"
        const val COLUMN_LOCATION_DIGITS = "location_digits"
        const val COLUMN_ATTRIBUTE_PARAMS = "attribute_params"

        const val COLUMN_UPDATING_BEACONLIST = "updating_beaconlist"

        /**
         * last_sdk_version and appset_id are TEXT columns written straight from the model's
         * values.
         */
        const val COLUMN_LAST_SDK_VERSION="last_sdk_version"
        const val COLUMN_LAST_GEOFENCE_START_TIME= "last_geofence_start_time"
        /**
         * This mapper writes the model's current count as it stands, so any increment must be made
         * on the model before getContentValues is called.
         */
        const val COLUMN_SENDLOG_ERROR_COUNT = "sendlog_error_count"
        const val COLUMN_APPSET_ID = "appset_id"
        const val COLUMN_CHANGED_EXTRA = "changed_extra"

        /**
         * The table has twenty-nine columns including _id, and the statement has no IF NOT EXISTS,
         * so it must only run where the table is absent.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${TABLE_NAME} (" +
                    "${COLUMN_ID} INTEGER PRIMARY KEY," +       // auto incremented
                    "${COLUMN_LAST_LON} REAL,"+
                    "${COLUMN_LAST_LAT} REAL,"+
                    "${COLUMN_LAST_ALT} REAL,"+
                    "${COLUMN_LAST_ACCURACY} REAL,"+
                    "${COLUMN_LOCATION_TIME} INTEGER,"+
                    "${COLUMN_RANGE_ID} INTEGER,"+
                    "${COLUMN_BEACON_UPDATE_LON} REAL,"+
                    "${COLUMN_BEACON_UPDATE_LAT} REAL,"+
                    "${COLUMN_LAST_LOCATION_REQUEST_TIME} INTEGER,"+
                    "${COLUMN_LAST_SCAN_START_TIME} INTEGER,"+
                    "${COLUMN_LAST_CHECK_EXIT_TIME} INTEGER,"+
                    "${COLUMN_LAST_CHECK_USER_STATUS_TIME} INTEGER,"+
                    "${COLUMN_LAST_BEACON_LIST_UPDATE_TIME} INTEGER,"+
                    "${COLUMN_USER_STATUS} INTEGER,"+
                    "${COLUMN_APIKEY_AUTHORIZED} INTEGER,"+
                    "${COLUMN_LAST_VERTICAL_ACCURACY} REAL,"+
                    "${COLUMN_LAST_SEND_LOGS_TIME} INTEGER,"+
                    "${COLUMN_LOCATION_DISTANCE_THRESHOLD} REAL," +
                    "${COLUMN_MASK_BEACON_ID} INTEGER," +
                    "${COLUMN_MASK_RSSI} INTEGER," +
                    "${COLUMN_LOCATION_DIGITS} INTEGER," +
                    "${COLUMN_ATTRIBUTE_PARAMS} TEXT," +
                    "${COLUMN_UPDATING_BEACONLIST} INTEGER," +
                    "${COLUMN_LAST_SDK_VERSION} TEXT," +
                    "${COLUMN_LAST_GEOFENCE_START_TIME} INTEGER," +
                    "${COLUMN_SENDLOG_ERROR_COUNT} INTEGER," +
                    "${COLUMN_APPSET_ID} TEXT," +
                    "${COLUMN_CHANGED_EXTRA} INTEGER)"

        /**
         * IF EXISTS keeps this from failing when the table is missing; dropping the table loses
         * all stored position and timing state.
         */
        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"

        /**
         * Builds a new ContentValues on each call with one put per column, in table-definition
         * order; SQLite matches inserted values by column name, so the order of the puts does not
         * matter, and a null property value becomes SQL NULL.
         */
        fun getContentValues(local: LocalUserStatus): ContentValues {
            val values = ContentValues()
            values.put(COLUMN_LAST_LON, local.last_lon)
            values.put(COLUMN_LAST_LAT, local.last_lat)
            values.put(COLUMN_LAST_ALT, local.last_alt)
            values.put(COLUMN_LAST_ACCURACY, local.last_accuracy)
            values.put(COLUMN_LOCATION_TIME, local.location_time)
            values.put(COLUMN_RANGE_ID, local.range_id)
            values.put(COLUMN_BEACON_UPDATE_LON, local.beacon_update_lon)
            values.put(COLUMN_BEACON_UPDATE_LAT, local.beacon_update_lat)
            values.put(COLUMN_LAST_LOCATION_REQUEST_TIME, local.last_location_request_time)
            values.put(COLUMN_LAST_SCAN_START_TIME, local.last_scan_start_time)
            values.put(COLUMN_LAST_CHECK_EXIT_TIME, local.last_check_exit_time)
            values.put(COLUMN_LAST_CHECK_USER_STATUS_TIME, local.last_check_user_status_time)
            values.put(COLUMN_LAST_BEACON_LIST_UPDATE_TIME, local.last_beacon_list_update_time)
            values.put(COLUMN_USER_STATUS, local.user_status)
            values.put(COLUMN_APIKEY_AUTHORIZED, local.apikey_authorized)
            values.put(COLUMN_LAST_VERTICAL_ACCURACY, local.last_verticalAccuracy)
            values.put(COLUMN_LAST_SEND_LOGS_TIME, local.last_send_logs_time)
            values.put(COLUMN_LOCATION_DISTANCE_THRESHOLD, local.location_distance_threshold)
            values.put(COLUMN_MASK_BEACON_ID, local.mask_beacon_id)
            values.put(COLUMN_MASK_RSSI, local.mask_rssi)
            values.put(COLUMN_LOCATION_DIGITS, local.location_digits)
            values.put(COLUMN_ATTRIBUTE_PARAMS, local.attribute_params)
            values.put(COLUMN_UPDATING_BEACONLIST, local.updating_beaconlist)
            values.put(COLUMN_LAST_SDK_VERSION, local.last_sdk_version)
            values.put(COLUMN_LAST_GEOFENCE_START_TIME, local.last_geofence_start_time)
            values.put(COLUMN_SENDLOG_ERROR_COUNT, local.sendlog_error_count)
            values.put(COLUMN_APPSET_ID, local.appset_id)
            values.put(COLUMN_CHANGED_EXTRA, local.changed_extra)

            return values
        }
    }
}
