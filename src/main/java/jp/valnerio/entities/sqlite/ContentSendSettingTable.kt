/*
 * Defines the SQLite table of content send settings, holding per content id the popup day, start
 * and end times, a national-holiday flag and a no-popup date, and maps a LocalContentSendSetting
 * into a row keyed by the companion's column constants.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalContentSendSetting

class ContentSendSettingTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "ContentSendSetting"
        const val COLUMN_ID = "_id"
        const val COLUMN_COTENTS_ID = "contents_id"
        const val COLUMN_POPUP_DAY = "popup_day"
        const val COLUMN_POPUP_START_TIME = "popup_start_time"
        const val COLUMN_POPUP_END_TIME = "popup_end_time"
        const val COLUMN_IS_NOPOP_NATLHOLIDAY = "is_nopop_natlholiday"
        const val COLUMN_NOPOP_DATE = "nopop_date"

        /**
         * Days, times and dates are TEXT, so any ordering or range check on them in SQL compares
         * strings unless callers parse the values first.
         */
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_COTENTS_ID INTEGER," +
                        "$COLUMN_POPUP_DAY TEXT," +
                        "$COLUMN_POPUP_START_TIME TEXT," +
                        "$COLUMN_POPUP_END_TIME TEXT," +
                        "$COLUMN_IS_NOPOP_NATLHOLIDAY INTEGER," +
                        "$COLUMN_NOPOP_DATE TEXT)"

        fun getContentValues(local: LocalContentSendSetting) :ContentValues {
            val cv = ContentValues()
            // The caller's id becomes _id, so the row keeps the setting's own identifier and a
            // repeated id conflicts with the primary key.
            cv.put(COLUMN_ID, local.id)
            cv.put(COLUMN_COTENTS_ID, local.contentsId)
            cv.put(COLUMN_POPUP_DAY, local.popupDay)
            cv.put(COLUMN_POPUP_START_TIME, local.popupStartTime)
            cv.put(COLUMN_POPUP_END_TIME, local.popupEndTime)
            cv.put(COLUMN_IS_NOPOP_NATLHOLIDAY, local.isNopopNatlholiday)
            cv.put(COLUMN_NOPOP_DATE, local.nopopDate)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
