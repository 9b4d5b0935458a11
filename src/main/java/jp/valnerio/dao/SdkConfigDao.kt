/*
 * Keeps a single row of SDK settings in the SdkConfig table and mirrors it in an in-memory cache.
 * getSdkConfig loads that row on first use, or inserts a row of defaults when the table is empty;
 * after that it returns the cached object without reading the database. The two save methods copy
 * settings from a server response onto the cached object, putting defaults in place of
 * non-positive values for some intervals. They then write the whole object back to the row with
 * the same _id. Database work runs while holding the SQLiteManager lock, and getInstance hands out
 * one shared instance.
 */
package jp.valnerio.dao

import android.database.Cursor
import jp.valnerio.entities.local.LocalSdkConfigData
import jp.valnerio.entities.sqlite.SdkConfigTable
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.LogUtil
import jp.valnerio.worker.api.apikey.ResponseData

class SdkConfigDao private constructor() {
    private val sqliteManager = SQLiteManager.getInstance()

    /**
     * Null until the first load. After that, every caller gets this same object, and the save
     * methods change it in place, so references obtained earlier also see the new values.
     */
    private var cache: LocalSdkConfigData? = null

    /**
     * Only the first call reaches the database; once cache is set, it is returned directly. The
     * result is either the stored row or, when the table had no rows, a fresh default object.
     */
    internal fun getSdkConfig(): LocalSdkConfigData {
        if (cache != null) {
            return cache as LocalSdkConfigData
        } else {
            synchronized(sqliteManager.lock) {
                val db = sqliteManager.open().writableDatabase!!
                // limit 1 reads only the first row, because this class treats the table as holding
                // a single configuration.
                val c = db.rawQuery("SELECT * from SdkConfig limit 1", null)
                LogUtil.d(TAG, "getSdkConfig count=${c.count}")
                try {
                    if (c.count > 0) {
                        // The cursor starts before the first row, so it must be moved before any
                        // column is read.
                        c.moveToFirst()
                        cache = getLocalSdkConfigInstance(c)
                    } else {
                        // No stored config yet: store one with default values
                        cache = LocalSdkConfigData()
                        val cv = SdkConfigTable.getContentValues(cache!!)
                        db.insertOrThrow("SdkConfig", null, cv)
                    }
                }catch (e: Exception){
                    // Errors are only logged. If the default insert throws, cache already holds
                    // the defaults, so the caller still gets them even though nothing was stored,
                    // and a later load with an empty cache would try the insert again.
                    LogUtil.d(TAG, "exception: $e")
                }
                c.close()
                db.close()
            }
        }
        return cache!!
    }

    internal fun saveSdkConfigFromApiKey(data: ResponseData) {
        // Loading first gives the cache an object carrying the stored row's id. The cache?.
        // assignments and the update by _id below both depend on it.
        if (cache == null) getSdkConfig()

        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase!!
            db.let {
                it.beginTransaction()
                try {
                    // Flags arrive as integers, and only exactly 1 becomes true. So 0, 2 or -1 are
                    // all stored as false.
                    cache?.isDetectSharedBeacon = data.enableDetectSharedBeacon == 1
                    cache?.isSecurityMode = data.enableSecurityMode == 1
                    cache?.isAgreementNotRequired = data.agreementNotRequired == 1
                    cache?.disableBehaviorLog = data.disableBehaviorLog == 1

                    // These values are copied as given, with no default or range check, unlike the
                    // intervals handled below.
                    cache?.scanInterval = data.scanInterval
                    cache?.scanDuration = data.scanDuration
                    cache?.correctImm = data.correctImm
                    cache?.correctNear = data.correctNear
                    cache?.scan_by_distance_interval = data.scanByDistanceInterval

                    cache?.disableRealtimeSendlogs = data.disableRealtimeSendLogs == 1
                    // A zero or negative interval is replaced by a fixed default. For example, a
                    // locationLogInterval of -1 or 0 becomes 300, while 120 stays 120.
                    // getStatusInterval falls back to 600, geofenceInterval to 5 and
                    // geofenceDuration to 300.
                    cache?.locationLogInterval = if (data.locationLogInterval <= 0) 300 else data.locationLogInterval
                    cache?.getStatusInterval = if (data.getStatusInterval <= 0) 600 else data.getStatusInterval
                    cache?.geofenceInterval = if (data.geoFenceInterval <= 0) 5 else data.geoFenceInterval
                    cache?.geofenceDuration = if (data.geoFenceDuration <= 0) 300 else data.geoFenceDuration
                    cache?.maxNumberOfLogs = data.maxNumberOfLogs
                    cache?.disableLocationOnExitLog = data.disableLocationOnExitLog == 1
                    cache?.bleScanMode = data.bleScanMode

                    cache?.locationPriority = data.locationPriority
                    cache?.locationIntervalMillis = data.locationIntervalMillis
                    cache?.locationFastestIntervalMillis = data.locationFastestIntervalMillis
                    cache?.sendLogsInterval = data.sendLogsInterval
                    cache?.updateBeaconsInterval = data.updateBeaconsInterval
                    cache?.disableUnlistedBeaconInquiries = data.disableUnlistedBeaconInquiries == 1
                    // The same rule applies with Long values: 0L or less becomes 300L.
                    cache?.conditionalContentRequestInterval =
                        if (data.conditionalContentRequestInterval <= 0L) 300L else data.conditionalContentRequestInterval
                    cache?.conditionalContentLocationValidPeriod = data.conditionalContentLocationValidPeriod

                    // Writes every column of the cached object to the row whose _id equals
                    // cache.id. count is the number of rows changed, which is 0 when no row has
                    // that id. Fields not assigned above, such as the terms-agreed flag, are
                    // written back with their cached values.
                    val count = it.update(
                        "SdkConfig",
                        SdkConfigTable.getContentValues(cache!!),
                        "_id = ?",
                        arrayOf(cache!!.id.toString())
                    )

                    LogUtil.d(TAG, "Update count:$count")
                    // This line is reached only if update did not throw. Without it,
                    // endTransaction rolls the row back, while the cache keeps the values assigned
                    // above.
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
                it.close()
            }
        }
    }

    /**
     * Applies the same field mapping and defaults as saveSdkConfigFromApiKey, taking the values
     * from the user status response instead. A setting added to one method must be added to the
     * other to keep both sources in step.
     */
    internal fun saveSdkConfigFromUserStatus(data: jp.valnerio.worker.api.userstatus.ResponseData) {
        if (cache == null) getSdkConfig()

        synchronized(sqliteManager.lock) {
            val db = sqliteManager.open().writableDatabase!!
            db.let {
                it.beginTransaction()
                try {
                    cache?.isDetectSharedBeacon = data.enableDetectSharedBeacon == 1
                    cache?.isSecurityMode = data.enableSecurityMode == 1
                    cache?.isAgreementNotRequired = data.agreementNotRequired == 1
                    cache?.disableBehaviorLog = data.disableBehaviorLog == 1

                    cache?.scanInterval = data.scanInterval
                    cache?.scanDuration = data.scanDuration
                    cache?.correctImm = data.correctImm
                    cache?.correctNear = data.correctNear
                    cache?.scan_by_distance_interval = data.scanByDistanceInterval

                    cache?.disableRealtimeSendlogs = data.disableRealtimeSendLogs == 1
                    cache?.locationLogInterval = if (data.locationLogInterval <= 0) 300 else data.locationLogInterval
                    cache?.getStatusInterval = if (data.getStatusInterval <= 0) 600 else data.getStatusInterval
                    cache?.geofenceInterval = if (data.geoFenceInterval <= 0) 5 else data.geoFenceInterval
                    cache?.geofenceDuration = if (data.geoFenceDuration <= 0) 300 else data.geoFenceDuration
                    cache?.maxNumberOfLogs = data.maxNumberOfLogs
                    cache?.disableLocationOnExitLog = data.disableLocationOnExitLog == 1
                    cache?.bleScanMode = data.bleScanMode

                    cache?.locationPriority = data.locationPriority
                    cache?.locationIntervalMillis = data.locationIntervalMillis
                    cache?.locationFastestIntervalMillis = data.locationFastestIntervalMillis
                    cache?.sendLogsInterval = data.sendLogsInterval
                    cache?.updateBeaconsInterval = data.updateBeaconsInterval
                    cache?.disableUnlistedBeaconInquiries = data.disableUnlistedBeaconInquiries == 1
                    cache?.conditionalContentRequestInterval =
                        if (data.conditionalContentRequestInterval <= 0L) 300L else data.conditionalContentRequestInterval
                    cache?.conditionalContentLocationValidPeriod = data.conditionalContentLocationValidPeriod

                    val count = it.update(
                        "SdkConfig",
                        SdkConfigTable.getContentValues(cache!!),
                        "_id = ?",
                        arrayOf(cache!!.id.toString())
                    )

                    LogUtil.d(TAG, "Update count:$count")
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
                it.close()
            }
        }
    }

    /**
     * Reads the cursor's current row by column name; getColumnIndexOrThrow throws if a column is
     * absent. Integer columns stored as 0/1 become booleans, and any value other than 1 is read as
     * false. Values are passed by position, so their order must match the LocalSdkConfigData
     * constructor's parameters.
     */
    private fun getLocalSdkConfigInstance(c: Cursor): LocalSdkConfigData {
        return LocalSdkConfigData(
            c.getInt(c.getColumnIndexOrThrow("_id")),
            c.getInt(c.getColumnIndexOrThrow("is_security_mode")) == 1,
            c.getInt(c.getColumnIndexOrThrow("is_detect_shared_beacon")) == 1,
            c.getInt(c.getColumnIndexOrThrow("is_terms_agreed")) == 1,
            c.getInt(c.getColumnIndexOrThrow("is_agreement_not_required")) == 1,
            c.getInt(c.getColumnIndexOrThrow("disable_behavior_log")) == 1,
            c.getInt(c.getColumnIndexOrThrow("scan_duration")),
            c.getInt(c.getColumnIndexOrThrow("scan_interval")),
            c.getInt(c.getColumnIndexOrThrow("geofence_duration")),
            c.getInt(c.getColumnIndexOrThrow("geofence_interval")),
            c.getInt(c.getColumnIndexOrThrow("locationlog_interval")),
            c.getDouble(c.getColumnIndexOrThrow("correct_imm")),
            c.getDouble(c.getColumnIndexOrThrow("correct_near")),
            c.getLong(c.getColumnIndexOrThrow("scan_by_distance_interval")),
            c.getInt(c.getColumnIndexOrThrow("get_status_interval")),
            c.getInt(c.getColumnIndexOrThrow("disable_realtime_sendlogs")) == 1,
            c.getInt(c.getColumnIndexOrThrow("max_number_of_logs")),
            c.getInt(c.getColumnIndexOrThrow("disable_location_on_exitlog")) == 1,
            c.getInt(c.getColumnIndexOrThrow("ble_scan_mode")),
            c.getInt(c.getColumnIndexOrThrow("location_priority")),
            c.getLong(c.getColumnIndexOrThrow("location_interval_millis")),
            c.getLong(c.getColumnIndexOrThrow("location_fastest_interval_millis")),
            c.getLong(c.getColumnIndexOrThrow("send_logs_interval")),
            c.getLong(c.getColumnIndexOrThrow("update_beacons_interval")),
            c.getInt(c.getColumnIndexOrThrow("disable_unlisted_beacon_inquiries")) == 1,
            c.getLong(c.getColumnIndexOrThrow("conditional_content_request_interval")),
            c.getInt(c.getColumnIndexOrThrow("conditional_content_location_valid_period")),
            )
    }

    companion object {
        const val TAG = "SdkConfigDao"
        private var instance: SdkConfigDao? = null

        /**
         * Double-checked creation: the second null check inside the lock keeps two threads that
         * both saw null from building two instances.
         */
        internal fun getInstance(): SdkConfigDao = instance ?: synchronized(this) {
            instance ?: SdkConfigDao().also {
                instance = it
            }
        }
    }
}
