/*
 * Stores detected beacons in the CachedBeacon SQLite table and reads them back as
 * LocalCachedBeacon objects. Lookups match on beacon_id, or on uuid, major, minor and optionally
 * address. Each write method first runs such a lookup, then in a transaction either rewrites the
 * matched row by its _id or, in registerCachedBeacon, inserts a new one. Every method opens the
 * database under SQLiteManager's shared lock and closes it before leaving. The lookup and the
 * write take that lock separately, one after the other. Rows become objects through
 * getLocalCachedBeaconInstance, whose column names must match the table.
 */
package jp.valnerio.dao

import android.database.Cursor

import jp.valnerio.Define
import jp.valnerio.entities.local.LocalCachedBeacon
import jp.valnerio.entities.sqlite.CachedBeaconTable
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.LogUtil

class CachedBeaconDao private constructor() {

    private val sqliteManager: SQLiteManager = SQLiteManager.getInstance()

    /**
     * Returns every row, in no order set by the query; an empty table gives an empty list.
     */
    internal fun getAllCachedBeacon(): List<LocalCachedBeacon> {
        val cachedBeacons = ArrayList<LocalCachedBeacon>()
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            val cursor = db.rawQuery(
                "SELECT * from CachedBeacon",
                null
            )
            LogUtil.d(TAG, "getAllCachedBeacon count=" + cursor.count)
            while (cursor.moveToNext()) {
                cachedBeacons.add(getLocalCachedBeaconInstance(cursor))
            }
            cursor.close()
            db.close()
        }
        return cachedBeacons
    }

    internal fun getCachedBeacon(beaconId: Long): LocalCachedBeacon? {
        var cachedBeacon: LocalCachedBeacon?
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            val cursor = db.rawQuery(
                "SELECT * from CachedBeacon WHERE beacon_id = ?",
                arrayOf(beaconId.toString())
            )
            // If several rows share this beacon_id, only the first one the cursor yields is
            // returned, and the query has no ORDER BY to fix which one that is.
            cachedBeacon = if (cursor.count > 0) {
                cursor.moveToFirst()
                getLocalCachedBeaconInstance(cursor)
            } else {
                null
            }
            cursor.close()
            db.close()
        }
        return cachedBeacon
    }

    internal fun getCachedBeacon(
        uuid: String,
        major: Int,
        minor: Int,
        address: String
    ): LocalCachedBeacon? {
        var cachedBeacon: LocalCachedBeacon?
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            val cursor = db.query(
                "CachedBeacon",
                null,
                "uuid=? AND major=? AND minor=? AND address=?",
                arrayOf(uuid, major.toString(), minor.toString(), address),
                null,
                null,
                null,
                null
            )
            // All four columns must match exactly, so the same uuid, major and minor with another
            // address returns null.
            cachedBeacon = if (cursor.count > 0) {
                cursor.moveToFirst()
                getLocalCachedBeaconInstance(cursor)
            } else {
                null
            }
            cursor.close()
            db.close()
        }
        return cachedBeacon
    }

    /**
     * This overload leaves out the address and returns every match; updateCachedBeaconId uses it
     * to choose a row by position.
     */
    internal fun getCachedBeacon(
        uuid: String,
        major: Int,
        minor: Int
    ): List<LocalCachedBeacon> {
        val cachedBeacons = ArrayList<LocalCachedBeacon>()
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            val cursor = db.query(
                "CachedBeacon",
                null,
                "uuid=? AND major=? AND minor=?",
                arrayOf(uuid, major.toString(), minor.toString()),
                null,
                null,
                null,
                null
            )
            while (cursor.moveToNext()) {
                cachedBeacons.add(getLocalCachedBeaconInstance(cursor))
            }
            cursor.close()
            db.close()
        }
        return cachedBeacons
    }

    internal fun registerCachedBeacon(
        beaconId: Long,
        uuid: String,
        major: Int,
        minor: Int,
        address: String,
        rssi: Int,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracy: Float,
        verticalAccuracy: Float,
        timelag: Long,
        detectedDistance: Float
    ) {
        // A positive beaconId is looked up in beacon_id; zero or a negative value falls back to
        // uuid, major, minor and address. This lookup finishes before the method takes the lock
        // for its write.
        val cachedBeacon = if (beaconId > 0) {
            getCachedBeacon(beaconId)
        } else {
            getCachedBeacon(uuid, major, minor, address)
        }
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                // For an existing row, address and beaconId keep their stored values. Every other
                // field is overwritten, lastDetected is set to now, and the whole object is
                // written back by its _id.
                if (cachedBeacon != null) {
                    cachedBeacon.uuid = uuid
                    cachedBeacon.major = major
                    cachedBeacon.minor = minor
                    cachedBeacon.rssi = rssi
                    cachedBeacon.lastDetected = System.currentTimeMillis()
                    cachedBeacon.latitude = latitude
                    cachedBeacon.longitude = longitude
                    cachedBeacon.altitude = altitude
                    cachedBeacon.accuracy = accuracy
                    cachedBeacon.verticalAccuracy = verticalAccuracy
                    cachedBeacon.timelag = timelag
                    cachedBeacon.detectedDistance = detectedDistance
                    val update = db.update(
                        "CachedBeacon",
                        CachedBeaconTable.getContentValues(cachedBeacon),
                        "_id = ?",
                        arrayOf(cachedBeacon.id.toString())
                    )
                    LogUtil.d(TAG, "Update count:$update")
                } else {
                    // With no match, the new row stores beaconId exactly as given, including a
                    // zero or negative value.
                    val newCachedBeacon =
                        LocalCachedBeacon()
                    newCachedBeacon.beaconId = beaconId
                    newCachedBeacon.uuid = uuid
                    newCachedBeacon.major = major
                    newCachedBeacon.minor = minor
                    newCachedBeacon.address = address
                    newCachedBeacon.rssi = rssi
                    newCachedBeacon.lastDetected = System.currentTimeMillis()
                    newCachedBeacon.latitude = latitude
                    newCachedBeacon.longitude = longitude
                    newCachedBeacon.altitude = altitude
                    newCachedBeacon.accuracy = accuracy
                    newCachedBeacon.verticalAccuracy = verticalAccuracy
                    newCachedBeacon.timelag = timelag
                    newCachedBeacon.detectedDistance = detectedDistance
                    db.insertOrThrow(
                        "CachedBeacon", null,
                        CachedBeaconTable.getContentValues(newCachedBeacon)
                    )
                }
                // Commits either the update or the insert. If insertOrThrow throws, this line is
                // skipped, endTransaction rolls back, and the exception leaves the method.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * The id argument is matched against beacon_id through getCachedBeacon(Long), and the matched
     * row is then rewritten by its _id with only lastDetected changed. With no match, the
     * transaction commits without any change.
     */
    internal fun updateCachedBeaconLastDetected(id: Long) {
        val cachedBeacon = getCachedBeacon(id)
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                if (cachedBeacon != null) {
                    cachedBeacon.lastDetected = System.currentTimeMillis()
                    val update = db.update(
                        "CachedBeacon",
                        CachedBeaconTable.getContentValues(cachedBeacon),
                        "_id = ?",
                        arrayOf(cachedBeacon.id.toString())
                    )
                    LogUtil.d(TAG, "Update count:$update")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Same as the overload above, except the row is found by an exact uuid, major, minor and
     * address match.
     */
    internal fun updateCachedBeaconLastDetected(
        uuid: String,
        major: Int,
        minor: Int,
        address: String
    ) {
        val cachedBeacon = getCachedBeacon(uuid, major, minor, address)
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                if (cachedBeacon != null) {
                    cachedBeacon.lastDetected = System.currentTimeMillis()
                    val update = db.update(
                        "CachedBeacon",
                        CachedBeaconTable.getContentValues(cachedBeacon),
                        "_id = ?",
                        arrayOf(cachedBeacon.id.toString())
                    )
                    LogUtil.d(TAG, "Update count:$update")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    internal fun updateCachedBeaconId(
        beaconId: Long,
        findUuid: String,
        findMajor: Int,
        findMinor: Int,
        findAddress: String,
        findLatitude: Double,
        findLongitude: Double
    ) {
        var cachedBeacon: LocalCachedBeacon? = null
        // With a known address, the row is found by an exact four-column match.
        if (findAddress != Define.UNKNOWN_BDADDRESS) {
            cachedBeacon = getCachedBeacon(findUuid, findMajor, findMinor, findAddress)
        } else {
            // Without a known address, pick the cached beacon closest to the given position
            val cachedBeacons =
                getCachedBeacon(findUuid, findMajor, findMinor)
            var distance_min = Double.MAX_VALUE
            // For example, with candidates at distances 120 and 40, the one at 40 is chosen. Rows
            // without latitude or longitude are skipped, and if none has them, cachedBeacon stays
            // null and nothing is written.
            for (beacon in cachedBeacons) {
                if (beacon.latitude != null && beacon.longitude != null) {
                    val distance = LibraryUtil.getDistance(
                        findLatitude,
                        findLongitude,
                        beacon.latitude!!,
                        beacon.longitude!!
                    )
                    // The strict less-than keeps the first of equally distant rows.
                    if (distance < distance_min) {
                        cachedBeacon = beacon
                        distance_min = distance
                    }
                }
            }
        }
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                // Only beaconId changes; every other column is written back with the value it was
                // read with.
                if (cachedBeacon != null) {
                    cachedBeacon.beaconId = beaconId
                    val update = db.update(
                        "CachedBeacon",
                        CachedBeaconTable.getContentValues(cachedBeacon),
                        "_id = ?",
                        arrayOf(cachedBeacon.id.toString())
                    )
                    LogUtil.d(TAG, "Update count:$update")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * Removes the one row with this _id, not every row sharing its beacon_id; the count is only
     * logged.
     */
    internal fun deleteCachedBeacon(id: Long) {
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                val delete = db.delete(
                    "CachedBeacon",
                    "_id = ?",
                    arrayOf(id.toString())
                )
                LogUtil.d(TAG, "Delete count:$delete")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
        }
    }

    /**
     * The arguments are positional and must follow LocalCachedBeacon's constructor order.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column name is missing from the
     * result.
     */
    private fun getLocalCachedBeaconInstance(c: Cursor): LocalCachedBeacon {
        return LocalCachedBeacon(
            c.getLong(c.getColumnIndexOrThrow("_id")),
            c.getString(c.getColumnIndexOrThrow("uuid")),
            c.getInt(c.getColumnIndexOrThrow("major")),
            c.getInt(c.getColumnIndexOrThrow("minor")),
            c.getString(c.getColumnIndexOrThrow("address")),
            c.getLong(c.getColumnIndexOrThrow("last_detected")),
            c.getInt(c.getColumnIndexOrThrow("rssi")),
            c.getDouble(c.getColumnIndexOrThrow("latitude")),
            c.getDouble(c.getColumnIndexOrThrow("longitude")),
            c.getDouble(c.getColumnIndexOrThrow("altitude")),
            c.getFloat(c.getColumnIndexOrThrow("accuracy")),
            c.getFloat(c.getColumnIndexOrThrow("vertical_accuracy")),
            c.getLong(c.getColumnIndexOrThrow("timelag")),
            c.getFloat(c.getColumnIndexOrThrow("detected_distance")),
            c.getLong(c.getColumnIndexOrThrow("beacon_id"))
        )
    }

    companion object {
        const val TAG = "CachedBeaconDao"

        private var instance: CachedBeaconDao? = null

        /**
         * Creates the instance lazily on the first call. The second null check inside the lock
         * stops two racing threads from each building one.
         */
        internal fun getInstance(): CachedBeaconDao {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = CachedBeaconDao()
                    }
                }
            }
            return instance!!
        }
    }
}
