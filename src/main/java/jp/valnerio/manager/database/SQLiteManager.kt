/*
 * Keeps the application context and one lock for all database access. init must run first, because
 * open passes the context with !!, so without init the first use throws NullPointerException.
 * execute and executeTransaction hold the lock while they open the shared helper's writable
 * database, run the block and close the database, even when the block throws.
 */
package jp.valnerio.manager.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class SQLiteManager private constructor() {
    companion object {
        const val TAG = "SQLiteManager"
        const val DB_NAME = "baeconbank_sdk.db"
        const val DB_VERSION = 3

        private var context: Context? = null
        fun init(c: Context) {
            context = c
        }

        private var instance: SQLiteManager? = null
        fun getInstance(): SQLiteManager = instance ?: synchronized(this) {
            if (context == null) {
                Log.w(TAG, "context is null. call init() before getInstance()")
            }
            instance ?: SQLiteManager().also { instance = it }
        }
    }

    @JvmField
    val lock: Any = Any()

    fun open() = BbDbHelper.getInstance(context!!)

    inline fun <T> execute(func: (SQLiteDatabase) -> T): T = synchronized(lock) {
        val db = open().writableDatabase
        try {
            func(db)
        } finally {
            db.close()
        }
    }

    inline fun <T> executeTransaction(func: (SQLiteDatabase) -> T): T = synchronized(lock) {
        val db = open().writableDatabase
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only if func returns, so a thrown exception makes
            // endTransaction roll back.
            func(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
            db.close()
        }
    }
}
