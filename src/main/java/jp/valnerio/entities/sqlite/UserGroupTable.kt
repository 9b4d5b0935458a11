/*
 * Defines the SQLite table of user groups and flattens a LocalUserGroup into a row, writing the
 * model's own id as _id and packing its content id lists into comma-separated text.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues

import jp.valnerio.entities.local.LocalUserGroup

class UserGroupTable {
    companion object {
        const val TABLE_NAME        = "UserGroup"

        const val COLUMN_ID         = "_id"
        const val COLUMN_NAME       = "name"
        const val COLUMN_EXTRA_INFO = "extra_info"
        const val COLUMN_GROUP_ID   = "group_id"
        const val COLUMN_CONTENT_ID_LIST = "content_id_list"
        // added in schema version 2
        const val COLUMN_CONDITIONAL_CONTENT_ID_LIST = "conditional_content_id_list"

        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${TABLE_NAME} (" +
                    "${COLUMN_ID} INTEGER PRIMARY KEY," +       // auto incremented
                    "${COLUMN_NAME} TEXT," +
                    "${COLUMN_EXTRA_INFO} TEXT," +
                    "${COLUMN_GROUP_ID} INTEGER," +
                    "${COLUMN_CONTENT_ID_LIST} TEXT)"

        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"

        /**
         * joinToString with a comma turns a list such as [3, 7, 12] into "3,7,12" and an empty
         * list into an empty string rather than NULL; code that reads these columns must split on
         * the same comma.
         */
        fun getContentValues(local: LocalUserGroup): ContentValues {
            val values = ContentValues()
            values.put(COLUMN_ID, local.id)
            values.put(COLUMN_NAME, local.name)
            values.put(COLUMN_EXTRA_INFO, local.extraInfo)
            values.put(COLUMN_GROUP_ID, local.groupId)
            values.put(COLUMN_CONTENT_ID_LIST, local.contentIdList.joinToString(separator=","))
            values.put(COLUMN_CONDITIONAL_CONTENT_ID_LIST, local.conditionalContentIdList.joinToString(separator=","))
            return values
        }
    }
}
