/*
 * Builds an SDK database by hand at schema version 1, using the table classes' create statements,
 * with one config row and one content row. It then lets SQLiteManager.init open that file so the
 * upgrade runs. The assertions check that existing values survive and that the conditional-content
 * columns take their defaults.
 */
package jp.valnerio.manager.database

import android.database.sqlite.SQLiteDatabase
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.entities.sqlite.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchemaUpgradeTest {

    @Test
    fun aVersion1DatabaseKeepsItsRowsAndGetsTheConditionalContentColumns() {
        val app = SdkTest.app()
        // in place of the file the app's start made: one as the SDK left it at schema version 1,
        // with a stored config and a content
        app.deleteDatabase(SQLiteManager.DB_NAME)
        val file = app.getDatabasePath(SQLiteManager.DB_NAME)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            for (sql in listOf(BbSettingsTable.SQL_CREATE_ENTRIES, UserStatusTable.SQL_CREATE_ENTRIES, SdkConfigTable.SQL_CREATE_ENTRIES,
                    TargetBeaconInfoTable.SQL_CREATE_ENTRIES, GeofenceInfoTable.SQL_CREATE_ENTRIES, BeaconGroupTable.SQL_CREATE_ENTRIES,
                    UserGroupTable.SQL_CREATE_ENTRIES, ContentsTable.SQL_CREATE_ENTRIES, ContentSendSettingTable.SQL_CREATE_ENTRIES,
                    CachedBeaconTable.SQL_CREATE_ENTRIES, HolidayTable.SQL_CREATE_ENTRIES, BeaconLogTable.SQL_CREATE_ENTRIES,
                    ContentsLogTable.SQL_CREATE_ENTRIES, LocationLogTable.SQL_CREATE_ENTRIES)) db.execSQL(sql)
            // Only get_status_interval is set; every other config column keeps the table's
            // default.
            db.execSQL("INSERT INTO SdkConfig (_id, get_status_interval) VALUES (1, 900)")
            db.execSQL("INSERT INTO Contents (_id, content_title) VALUES (100, 'Welcome')")
            // Version 1 is written before use closes the file; that is what makes the later open
            // see an older schema and upgrade it.
            db.version = 1
        }
        SQLiteManager.init(app)

        val config = SdkConfigDao.getInstance().getSdkConfig()
        assertEquals(900, config.getStatusInterval)
        // This interval is not in the row written above, so 300 comes from the upgrade's default.
        assertEquals(300L, config.conditionalContentRequestInterval)
        // Content 100 was written without an expiry, and it reads back as 0 after the upgrade.
        assertEquals(0L, GeoDao.getInstance().getContent(100)!!.conditionalContentExpires)
    }
}
