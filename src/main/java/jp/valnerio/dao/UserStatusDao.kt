/*
 * Keeps one UserStatus row in SQLite and mirrors it in an in-memory LocalUserStatus cache.
 * getInstance hands out a single shared DAO. getUserStatus loads the first row on first use, or
 * inserts a default row when the table is empty, and after that returns the cached object without
 * reading the database. setUserStatus applies only its non-null arguments, writing each one to the
 * cache and into a single UPDATE of the cached row's _id. All database work runs under
 * sqliteManager.lock, and each access opens the database and closes it when done.
 */
package jp.valnerio.dao

import android.content.ContentValues
import android.database.Cursor
import android.location.Location
import android.os.Build
import jp.valnerio.entities.local.LocalUserStatus
import jp.valnerio.entities.sqlite.UserStatusTable
import jp.valnerio.enumurate.Authorized
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.LogUtil

/**
 * ユーザステータス用 data access object
 *
 * UserStatusテーブルを操作する
 *
 */
class UserStatusDao private constructor() {
    /**
     * Shared manager whose lock serializes every read and write in this class.
     */
    private val sqliteManager = SQLiteManager.getInstance()
    /**
     * Stays null until getUserStatus succeeds. Once set, getUserStatus returns this same object,
     * so callers holding it see the in-place changes made by setUserStatus. Changes made to the
     * table outside this class are not reloaded.
     */
    private var cache: LocalUserStatus? = null

    companion object {
        const val TAG = "UserStatusDao"
        private var instance: UserStatusDao? = null
        internal fun getInstance(): UserStatusDao {
            // Fast path taken without locking once the instance exists.
            instance.takeIf { it != null }?.let {
                return it
            }
            // Locks on the companion object and checks again, so threads that raced past the first
            // check create only one instance.
            synchronized(this) {
                instance.takeIf { it != null }?.let {
                    return it
                }
                instance = UserStatusDao()
                return instance!!
            }
        }
    }

    /**
     * Returns the cache when it is set. Otherwise it reads under the lock and fills the cache from
     * the existing row, or from a freshly inserted default row.
     */
    internal fun getUserStatus(): LocalUserStatus {
        return cache ?: synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            // Only the first row is ever used, so the table is treated as holding a single status
            // row.
            val cursor = db.rawQuery("SELECT * from UserStatus limit 1", null)
            LogUtil.d(TAG, "getUserStatus count=${cursor.count}")
            try {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    // If a column is missing, getLocalUserStatusInstance throws. The catch below
                    // only logs it, cache stays null, and the final return then throws a
                    // NullPointerException.
                    cache = getLocalUserStatusInstance(cursor)
                } else {
                    // ステータスが元から無い場合は初期値を挿入する
                    // 初期値の設定をしたいときは、LocalUserStatusのデフォルト値を設定すれば良いです
                    cache = LocalUserStatus()
                    // The default object is cached before the insert, so it is still returned if
                    // insertOrThrow fails and the failure is only logged.
                    db.insertOrThrow("UserStatus", null, UserStatusTable.getContentValues(cache!!))
                }
            } catch (e: Exception) {
                LogUtil.d(TAG, "exception: $e")
            }
            // Cursor and database are closed after the try rather than in a finally, so they are
            // released only when no exception escapes the try.
            cursor.close()
            db.close()
            return cache!!
        }
    }

    /**
     * Forces the status row to be loaded, or created if the table is empty, ahead of later reads
     * and writes.
     */
    internal fun initializeUserStatus() {
        getUserStatus()
    }

    /**
     * Each argument left null means the column and cache field stay unchanged. For example,
     * setUserStatus(maskRssi = -80) builds ContentValues {mask_rssi=-80}, sets cache.mask_rssi to
     * -80, and updates the row whose _id equals cache._id.
     */
    internal fun setUserStatus(
        locationDistanceThreshold: Double? = null,
        maskBeaconId: Int? = null,
        maskRssi: Int? = null,
        locationDigits: Int? = null,
        attributeParams: String? = null,
        status: Int? = null,
        lastCheckUserStatusTime: Long? =null, // サーバにステータスを確認した時間
        lastGeofenceStartTime: Long? = null, // 位置情報監視開始時間
        location: Location? = null,
        lastLocationRequestTime: Long? = null, // 位置情報の取得をリクエストした時間
        authorized: Authorized? = null,
        lastSdkVersion: String? = null,
        beaconUpdateLongitude: Double? = null,
        beaconUpdateLatitude: Double? = null,
        lastBeaconListUpdateTime: Long? = null,
        sendlogErrorCount: Int? = null,
        lastSendLogTime: Long? = null,
        lastScanStartTime: Long? = null, // 最後にスキャンを開始した時間
        appsetId: String? = null,
        changedExtra: Boolean? =null, // UserStatusのExtraが変更されたかどうか
    ) {
        // The cache must be loaded first because its _id selects the row to update.
        if (cache == null) {
            getUserStatus()
        }
        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase
            db.beginTransaction()
            try {
                val cv = ContentValues()
                locationDistanceThreshold?.let {
                    // Only positive thresholds are stored. A value of 0.0 or a negative value is
                    // ignored without any message.
                    if (it > 0) {
                        cv.put("location_distance_threshold", it)
                        cache?.let { status -> status.location_distance_threshold = it }
                    }
                }
                maskBeaconId?.let {
                    cv.put("mask_beacon_id", it)
                    cache?.let { status -> status.mask_beacon_id = it }
                }
                maskRssi?.let {
                    cv.put("mask_rssi", it)
                    cache?.let { status -> status.mask_rssi = it }
                }
                locationDigits?.let {
                    cv.put("location_digits", it)
                    cache?.let { status -> status.location_digits = it }
                }
                attributeParams?.let {
                    cv.put("attribute_params", it)
                    cache?.let { status -> status.attribute_params = it }
                }
                // Inside the inner lambda, status names the cached object and it is the new Int,
                // so the parameter status is shadowed there.
                status?.let {
                    cv.put("user_status", it)
                    cache?.let { status -> status.user_status = it }
                }
                lastCheckUserStatusTime?.let {
                    cv.put("last_check_user_status_time", it)
                    cache?.let { status -> status.last_check_user_status_time = it }
                }
                lastGeofenceStartTime?.let {
                    cv.put("last_geofence_start_time", it)
                    cache?.let { status -> status.last_geofence_start_time = it}
                }
                // One Location fills six columns: longitude, latitude, altitude, accuracy, time
                // and vertical accuracy.
                location?.let {
                    cv.put("last_lon", it.longitude)
                    cv.put("last_lat", it.latitude)
                    cv.put("last_alt", it.altitude)
                    cv.put("last_accuracy", it.accuracy)
                    cv.put("location_time", it.time)
                    cache?.let { status -> status.last_lon = it.longitude }
                    cache?.let { status -> status.last_lat = it.latitude }
                    cache?.let { status -> status.last_alt = it.altitude }
                    cache?.let { status -> status.last_accuracy = it.accuracy }
                    cache?.let { status -> status.location_time = it.time }
                    // verticalAccuracyMeters exists only from API 26 (O). On older devices -1.0f
                    // is stored in its place.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        cv.put("last_verticalAccuracy", it.verticalAccuracyMeters)
                        cache?.let { status -> status.last_verticalAccuracy = it.verticalAccuracyMeters
                        }
                    } else {
                        cv.put("last_verticalAccuracy", -1.0f)
                        cache?.let { status -> status.last_verticalAccuracy = -1.0f }
                    }
                }
                lastLocationRequestTime?.let {
                    cv.put("last_location_request_time", it)
                    cache?.let { status -> status.last_location_request_time = it }
                }
                authorized?.let {
                    // The enum's status value is what gets stored, not the enum itself.
                    cv.put("apikey_authorized", it.status)
                    cache?.let { status -> status.apikey_authorized = it.status }
                }
                lastSdkVersion?.let {
                    cv.put("last_sdk_version", it)
                    cache?.let { status -> status.last_sdk_version = it }
                }
                beaconUpdateLongitude?.let {
                    cv.put("beacon_update_lon", it)
                    cache?.let { status -> status.beacon_update_lon = it }
                }
                beaconUpdateLatitude?.let {
                    cv.put("beacon_update_lat", it)
                    cache?.let { status -> status.beacon_update_lat = it }
                }
                lastBeaconListUpdateTime?.let {
                    cv.put("last_beacon_list_update_time", it)
                    cache?.let { status -> status.last_beacon_list_update_time = it }
                }
                sendlogErrorCount?.let {
                    cv.put("sendlog_error_count", it)
                    cache?.let { status -> status.sendlog_error_count = it }
                }
                lastSendLogTime?.let {
                    cv.put("last_send_logs_time", it)
                    cache?.let { status -> status.last_send_logs_time = it }
                }
                lastScanStartTime?.let {
                    cv.put("last_scan_start_time", it)
                    cache?.let { status -> status.last_scan_start_time = it }
                }
                appsetId?.let {
                    cv.put("appset_id", it)
                    cache?.let { status -> status.appset_id = it }
                }
                changedExtra?.let {
                    cv.put("changed_extra", it)
                    cache?.let { status -> status.changed_extra = it }
                }
                // When every argument is null, cv is empty and SQLiteDatabase.update throws
                // IllegalArgumentException. In that case the transaction is never marked
                // successful, and the exception reaches the caller after the finally block. Cache
                // fields changed above are not rolled back with the transaction.
                val update = db.update("UserStatus", cv , "_id = ?" , arrayOf(cache!!._id.toString()))
                LogUtil.d(TAG, "values:$cv")
                LogUtil.d(TAG, "Update count:$update")
                // Reached only when the update did not throw, so the commit happens only on
                // success.
                db.setTransactionSuccessful()
            } finally {
                // Ends the transaction (committing or rolling back) and closes the database even
                // when an exception is thrown.
                db.endTransaction()
                db.close()
            }
        }
    }

    /**
     * Builds the cache object from the current cursor row by column name. The arguments are
     * positional, so their order must match the LocalUserStatus constructor. getColumnIndexOrThrow
     * throws IllegalArgumentException for any missing column, and updating_beaconlist becomes true
     * only when it stores 1.
     */
    private fun getLocalUserStatusInstance(c: Cursor): LocalUserStatus {
        return LocalUserStatus(c.getInt(c.getColumnIndexOrThrow("_id")),
            c.getDouble(c.getColumnIndexOrThrow("last_lon")),
            c.getDouble(c.getColumnIndexOrThrow("last_lat")),
            c.getDouble(c.getColumnIndexOrThrow("last_alt")),
            c.getFloat(c.getColumnIndexOrThrow("last_accuracy")),
            c.getLong(c.getColumnIndexOrThrow("location_time")),
            c.getInt(c.getColumnIndexOrThrow("range_id")),
            c.getDouble(c.getColumnIndexOrThrow("beacon_update_lon")),
            c.getDouble(c.getColumnIndexOrThrow("beacon_update_lat")),
            c.getLong(c.getColumnIndexOrThrow("last_location_request_time")),
            c.getLong(c.getColumnIndexOrThrow("last_scan_start_time")),
            c.getLong(c.getColumnIndexOrThrow("last_check_exit_time")),
            c.getLong(c.getColumnIndexOrThrow("last_check_user_status_time")),
            c.getLong(c.getColumnIndexOrThrow("last_beacon_list_update_time")),
            c.getInt(c.getColumnIndexOrThrow("user_status")),
            c.getInt(c.getColumnIndexOrThrow("apikey_authorized")),
            c.getFloat(c.getColumnIndexOrThrow("last_verticalAccuracy")),
            c.getLong(c.getColumnIndexOrThrow("last_send_logs_time")),
            c.getDouble(c.getColumnIndexOrThrow("location_distance_threshold")),
            c.getInt(c.getColumnIndexOrThrow("mask_beacon_id")),
            c.getInt(c.getColumnIndexOrThrow("mask_rssi")),
            c.getInt(c.getColumnIndexOrThrow("location_digits")),
            c.getString(c.getColumnIndexOrThrow("attribute_params")),
            c.getInt(c.getColumnIndexOrThrow("updating_beaconlist")) == 1,
            c.getString(c.getColumnIndexOrThrow("last_sdk_version")),
            c.getLong(c.getColumnIndexOrThrow("last_geofence_start_time")),
            c.getInt(c.getColumnIndexOrThrow("sendlog_error_count")),
        )
    }
}
