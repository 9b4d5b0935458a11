/*
 * Keeps a single row of app-wide settings in the BbSettings SQLite table and mirrors it in memory.
 * getBbSettings loads that row on first use, or inserts a default one when the table is empty, and
 * later calls return the in-memory copy without reading the database. setBbSettings first makes
 * sure the copy exists, then writes only its non-null arguments to both the row matched by the
 * cached id and the copy, so the two stay in step. Every database access runs under
 * SQLiteManager's shared lock.
 */
package jp.valnerio.dao

import android.content.ContentValues
import android.database.Cursor

import jp.valnerio.entities.local.LocalBbSettings
import jp.valnerio.entities.sqlite.BbSettingsTable
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.LogUtil

class BbSettingsDao private constructor() {

    private val sqliteManager: SQLiteManager = SQLiteManager.getInstance()

    /**
     * In-memory copy of the settings row. Once set, it is returned as is and is changed field by
     * field by setBbSettings rather than reloaded.
     */
    private var cache: LocalBbSettings? = null

    internal fun getBbSettings(): LocalBbSettings {
        val cache = this.cache
        if (cache != null) {
            return cache
        } else {
            // The cache check sits outside the lock. Two callers that both see null run this block
            // one after the other, so the second finds the row the first inserted instead of
            // inserting another.
            synchronized(sqliteManager.lock) {
                val db = sqliteManager.open().writableDatabase
                val cursor = db.rawQuery(
                    "SELECT * from BbSettings limit 1",
                    null
                )
                LogUtil.d(TAG, "getBbSettings count=" + cursor.count)
                try {
                    if (cursor.count > 0) {
                        // The query is limited to one row, so this loop runs at most once.
                        while (cursor.moveToNext()) {
                            this.cache = getLocalBbSettingsInstance(cursor)
                        }
                    } else {
                        // When the table is empty, a default settings object becomes the cache and
                        // is written as the first row.
                        this.cache = LocalBbSettings()
                        db.insertOrThrow(
                            "BbSettings",
                            null,
                            BbSettingsTable.getContentValues(this.cache!!)
                        )
                    }
                } catch (e: Exception) {
                    LogUtil.d(TAG, "exception: $e")
                }
                cursor.close()
                db.close()
            }
            return this.cache!!
        }
    }

    internal fun setBbSettings(
        userId: Long? = null,
        apiKey: String? = null,
        agreementTimestamp: Long? = null,
        extra1: String? = null,
        extra2: String? = null,
        realmDataMigrated: Boolean? = null
    ) {
        // Loading first makes sure cache is set, because the update below is keyed on cache!!.id.
        if (cache == null) {
            getBbSettings()
        }
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                val values = ContentValues()
                if (userId != null) {
                    values.put("userId", userId)
                    cache?.userId = userId
                }
                // An empty apiKey is treated like null, so it never overwrites a stored key.
                if (apiKey != null && apiKey.isNotEmpty()) {
                    values.put("apiKey", apiKey)
                    cache?.apiKey = apiKey
                }
                if (agreementTimestamp != null) {
                    values.put("agreementTimeStamp", agreementTimestamp)
                    cache?.agreementTimeStamp = agreementTimestamp
                }
                if (extra1 != null) {
                    values.put("extra1", extra1)
                    cache?.extra1 = extra1
                }
                if (extra2 != null) {
                    values.put("extra2", extra2)
                    cache?.extra2 = extra2
                }
                // ContentValues stores the Boolean as 1 or 0, which matches the == 1 test in
                // getLocalBbSettingsInstance.
                if (realmDataMigrated != null) {
                    values.put("realmDataMigrated", realmDataMigrated)
                    cache?.realmDataMigrated = realmDataMigrated
                }
                // For example, setBbSettings(userId = 7) puts only userId into values, so the
                // UPDATE touches that one column in the row whose _id equals the cached id.
                val update = db.update(
                    "BbSettings",
                    values,
                    "_id = ?",
                    arrayOf(cache!!.id.toString())
                )
                // Mask the API key so it never reaches the log
                val loggedValues = ContentValues(values)
                if (loggedValues.containsKey("apiKey")) loggedValues.put("apiKey", "***")
                LogUtil.d(TAG, "values:$loggedValues")
                LogUtil.d(TAG, "Update count:$update")

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
    }

    private fun getLocalBbSettingsInstance(c: Cursor): LocalBbSettings {
        val id = c.getInt(c.getColumnIndexOrThrow("_id"))
        val apiKey = c.getString(c.getColumnIndexOrThrow("apiKey"))
        val agreementTimeStamp =
            c.getLong(c.getColumnIndexOrThrow("agreementTimeStamp"))
        val userId = c.getLong(c.getColumnIndexOrThrow("userId"))
        val extra1 = c.getString(c.getColumnIndexOrThrow("extra1"))
        val extra2 = c.getString(c.getColumnIndexOrThrow("extra2"))
        // The flag is stored as an integer, and any value other than 1 reads as false.
        val realmDataMigrated =
            c.getInt(c.getColumnIndexOrThrow("realmDataMigrated")) == 1
        return LocalBbSettings(
            id,
            apiKey,
            agreementTimeStamp,
            userId,
            extra1,
            extra2,
            realmDataMigrated
        )
    }

    companion object {
        const val TAG = "BbSettingsDao"

        private var instance: BbSettingsDao? = null

        /**
         * Creates the instance lazily on the first call. The second null check inside the lock
         * stops two racing threads from each building one.
         */
        internal fun getInstance(): BbSettingsDao {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BbSettingsDao()
                    }
                }
            }
            return instance!!
        }
    }
}
