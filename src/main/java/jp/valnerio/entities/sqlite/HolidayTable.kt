/*
 * Defines a one-column SQLite table of holiday dates stored as TEXT and maps a LocalHoliday into a
 * row.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalHoliday

class HolidayTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "Holiday"
        const val COLUMN_DATE = "date"

        /**
         * No key or unique constraint is declared, so the same date can be inserted twice, and
         * rows are told apart only by SQLite's hidden rowid.
         */
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME ($COLUMN_DATE TEXT)"

        fun getContentValues(local: LocalHoliday) :ContentValues {
            val cv = ContentValues()
            cv.put(COLUMN_DATE, local.date)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
