/*
 * Defines the SQLite table for beacon groups and maps a LocalBeaconGroup into a row. The id lists
 * of the local object are flattened to comma-separated text, so any code reading these columns has
 * to split them on commas to rebuild the lists.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalBeaconGroup

class BeaconGroupTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME       = "BeaconGroup"
        const val COLUMN_ID        = "_id"
        const val COLUMN_NAME      = "name"
        const val COLUMN_TYPE      = "type"
        const val COLUMN_EXTRA_INFO    = "extra_info"
        const val COLUMN_CONTENT_ID_LIST    = "content_id_list"
        const val COLUMN_USERGROUP_ID_LIST    = "usergroup_id_list"
        // added in schema version 2
        const val COLUMN_CONDITIONAL_CONTENT_ID_LIST = "conditional_content_id_list"

        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_NAME TEXT," +
                        "$COLUMN_TYPE TEXT," +
                        "$COLUMN_EXTRA_INFO TEXT," +
                        "$COLUMN_CONTENT_ID_LIST TEXT," +
                        "$COLUMN_USERGROUP_ID_LIST TEXT)"

        /**
         * Copies the group's own id into _id, so rows keep the caller's ids instead of rowids;
         * inserting an id that is already present breaks the primary key unless the insert uses a
         * replace conflict strategy.
         */
        fun getContentValues(local: LocalBeaconGroup) :ContentValues {
            val cv = ContentValues()
            cv.put(BeaconGroupTable.COLUMN_ID, local.id)
            cv.put(BeaconGroupTable.COLUMN_NAME, local.name)
            cv.put(BeaconGroupTable.COLUMN_TYPE, local.type)
            cv.put(BeaconGroupTable.COLUMN_EXTRA_INFO, local.extraInfo)
            // joinToString(",") turns a list such as [3, 7, 12] into "3,7,12", with no spaces or
            // brackets.
            cv.put(BeaconGroupTable.COLUMN_CONTENT_ID_LIST, local.contentIdList.joinToString(","))
            cv.put(BeaconGroupTable.COLUMN_USERGROUP_ID_LIST, local.userGroupIdList.joinToString(","))
            cv.put(BeaconGroupTable.COLUMN_CONDITIONAL_CONTENT_ID_LIST, local.conditionalContentIdList.joinToString(","))
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
