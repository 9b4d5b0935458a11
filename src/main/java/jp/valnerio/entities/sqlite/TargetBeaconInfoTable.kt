/*
 * Defines the SQLite table of beacons, one row per beacon with identifiers, position, detection
 * time and grouping fields, and maps a LocalTargetBeaconInfo onto it. Unlike the log and config
 * tables, getContentValues writes _id from the model, so the caller picks the row key. The last
 * detection time is the only value converted on the way in.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues

import jp.valnerio.entities.local.LocalTargetBeaconInfo

class TargetBeaconInfoTable {
    companion object {
        const val TABLE_NAME = "TargetBeaconInfo"

        const val COLUMN_ID                  = "_id"
        const val COLUMN_WILDCARD_ID         = "wildcard_id"
        const val COLUMN_NAME                = "name"
        const val COLUMN_UUID                = "uuid"
        const val COLUMN_MAJOR               = "major"
        const val COLUMN_MINOR               = "minor"

        const val COLUMN_LATITUDE            = "latitude"
        const val COLUMN_LONGITUDE           = "longitude"
        const val COLUMN_ALTITUDE            = "altitude"
        const val COLUMN_ADDRESS             = "address"
        /**
         * proximity has TEXT affinity, so SQLite stores even a numeric value put here as text.
         */
        const val COLUMN_PROXIMITY           = "proximity"

        const val COLUMN_LAST_DETECTED       = "last_detected"

        const val COLUMN_PRIORITY            = "priority"
        const val COLUMN_TARGET_BEACON       = "target_beacon"
        const val COLUMN_CONTENT_POPUP_NG    = "content_popup_ng"
        /**
         * group_ids and attributes_json are TEXT columns that take the model's strings as they
         * are; nothing in this file builds or parses them.
         */
        const val COLUMN_GROUP_IDS           = "group_ids"
        const val COLUMN_ATTRIBUTES_JSON     = "attributes_json"
        const val COLUMN_WILDCARD_DETECTED   = "wildcard_detected"
        

        /**
         * There is no IF NOT EXISTS clause, so this must run only where the table is absent, for
         * example after SQL_DELETE_ENTRIES.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${TABLE_NAME} (" +
                    "${COLUMN_ID} INTEGER PRIMARY KEY," +       // auto incremented
                    "${COLUMN_WILDCARD_ID} INTEGER," +
                    "${COLUMN_NAME} TEXT," +
                    "${COLUMN_UUID} TEXT," +
                    "${COLUMN_MAJOR} INTEGER," +
                    "${COLUMN_MINOR} INTEGER," +
                    "${COLUMN_LATITUDE} REAL," +
                    "${COLUMN_LONGITUDE} REAL," +
                    "${COLUMN_ALTITUDE} REAL," +
                    "${COLUMN_ADDRESS} TEXT," +
                    "${COLUMN_PROXIMITY} TEXT," +
                    "${COLUMN_LAST_DETECTED} INTEGER," +
                    "${COLUMN_PRIORITY} INTEGER," +
                    "${COLUMN_TARGET_BEACON} INTEGER," +
                    "${COLUMN_CONTENT_POPUP_NG} INTEGER,"+
                    "${COLUMN_GROUP_IDS} TEXT," +
                    "${COLUMN_ATTRIBUTES_JSON} TEXT," +
                    "${COLUMN_WILDCARD_DETECTED} INTEGER)"

        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"

        fun getContentValues(local: LocalTargetBeaconInfo): ContentValues {
            val values = ContentValues()
            // Because _id is INTEGER PRIMARY KEY, putting the model's id makes an insert use that
            // key, and a second row with the same id conflicts with the first.
            values.put(COLUMN_ID, local.id)
            values.put(COLUMN_NAME, local.name)
            values.put(COLUMN_WILDCARD_ID, local.wildCardId)
            values.put(COLUMN_NAME, local.name)
            values.put(COLUMN_UUID, local.uuid)
            values.put(COLUMN_MAJOR, local.major)
            values.put(COLUMN_MINOR, local.minor)

            values.put(COLUMN_LATITUDE, local.latitude)
            values.put(COLUMN_LONGITUDE, local.longitude)
            values.put(COLUMN_ALTITUDE, local.altitude)
            values.put(COLUMN_ADDRESS, local.address)
            values.put(COLUMN_PROXIMITY, local.proximity)
            // Divides the time value by 1000 with Long division, so 12_345 becomes 12 and the
            // remainder is dropped; a null lastDetected is stored as SQL NULL, and the null check
            // keeps !! from throwing.
            values.put(COLUMN_LAST_DETECTED, if(local.lastDetected == null) null else local.lastDetected!!.time / 1000)

            values.put(COLUMN_PRIORITY, local.priority)
            values.put(COLUMN_TARGET_BEACON, local.targetBeacon)
            values.put(COLUMN_CONTENT_POPUP_NG, local.contentPopupNg)
            values.put(COLUMN_GROUP_IDS, local.groupIds)
            values.put(COLUMN_ATTRIBUTES_JSON, local.attributesJson)
            values.put(COLUMN_WILDCARD_DETECTED, local.wildcardDetected)
            return values
        }
    }
}
