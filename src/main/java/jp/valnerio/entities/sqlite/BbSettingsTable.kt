/*
 * Describes one SQLite table of settings: the companion holds the table and column names, the DDL
 * that creates and drops it, and a mapper that turns a LocalBbSettings into ContentValues keyed by
 * those same names. SQL_CREATE_ENTRIES has to run before the mapped values are inserted, and
 * SQL_DELETE_ENTRIES removes the table together with all its rows.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalBbSettings

class BbSettingsTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "BbSettings"
        const val COLUMN_ID = "_id"
        const val COLUMN_APIKEY = "apiKey"
        const val COLUMN_AGREEMENT_TIMESTAMP = "agreementTimeStamp"
        const val COLUMN_USER_ID = "userId"
        const val COLUMN_EXTRA1 = "extra1"
        const val COLUMN_EXTRA2 = "extra2"
        const val COLUMN_REALM_DATA_MIGRATED = "realmDataMigrated"

        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_APIKEY TEXT," +
                        "$COLUMN_AGREEMENT_TIMESTAMP INTEGER," +
                        "$COLUMN_USER_ID INTEGER," +
                        "$COLUMN_EXTRA1 TEXT," +
                        "$COLUMN_EXTRA2 TEXT," +
                        "$COLUMN_REALM_DATA_MIGRATED INTEGER)"

        /**
         * Leaves _id out, so an insert lets SQLite assign the INTEGER PRIMARY KEY from the rowid;
         * each call builds and returns a new ContentValues.
         */
        fun getContentValues(local: LocalBbSettings) :ContentValues {
            val cv = ContentValues()
            cv.put(COLUMN_APIKEY, local.apiKey)
            cv.put(COLUMN_AGREEMENT_TIMESTAMP, local.agreementTimeStamp)
            cv.put(COLUMN_USER_ID, local.userId)
            cv.put(COLUMN_EXTRA1, local.extra1)
            cv.put(COLUMN_EXTRA2, local.extra2)
            cv.put(COLUMN_REALM_DATA_MIGRATED, local.realmDataMigrated)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
