/*
 * Stores a list of holiday date strings in the Holiday table and answers whether a given date is
 * among them. Both operations run while holding the SQLiteManager lock, and getInstance hands out
 * one shared instance.
 */
package jp.valnerio.dao

import jp.valnerio.entities.local.LocalHoliday
import jp.valnerio.entities.sqlite.HolidayTable
import jp.valnerio.manager.database.SQLiteManager

class HolidayDao private constructor() {

    private val sqliteManager: SQLiteManager = SQLiteManager.getInstance()

    /**
     * The date must match a stored string exactly, so callers must use the same format the list
     * was saved with. The result is true when at least one row matches.
     */
    internal fun isHoliday(date: String): Boolean {
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase!!
            val cursor = db.rawQuery("SELECT * FROM Holiday WHERE date = ?", arrayOf(date))
            val ret =  cursor.count > 0
            cursor.close()
            return ret
        }
    }


    /**
     * Replaces the whole table in one transaction. If any insert throws, setTransactionSuccessful
     * is skipped and endTransaction rolls back the delete too, so the old list stays. A null list
     * just empties the table.
     */
    internal fun updateHoliday(holidayList: MutableList<String>?) {
        synchronized (sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase!!
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM Holiday")
                holidayList?.let {
                    for (date in it) {
                        val cv = HolidayTable.getContentValues(LocalHoliday(date))
                        db.insertOrThrow("Holiday", null, cv)
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    companion object {
        const val TAG = "HolidayDao"
        private var instance: HolidayDao? = null

        /**
         * Double-checked creation under the companion object's monitor, so concurrent first calls
         * still build only one instance.
         */
        internal fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: HolidayDao().also {
                    instance = it
                }
            }
    }
}
