/*
 * Stores one settings row in each of the BbSettings, SdkConfig and UserStatus SQLite tables,
 * appends rows to a BeaconLog table, and maps cursor rows of several tables into entity objects.
 * Each settings getter returns the entity held in cachedEntity. On a cache miss it reads the
 * table's first row under the helper's syncLock, or inserts a default row when the table is empty,
 * and caches the result. The companion update functions first fill the cache through the matching
 * getter. They then write each non-null field both into the cached object and into an UPDATE keyed
 * by the cached _id, so later getter calls see the change without a read. Every method that
 * touches the database opens a writable handle, runs one transaction, ends it in finally and
 * closes the handle, all while holding syncLock.
 */
package app.geo.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import com.google.android.gms.internal.measurement.E1_2
import com.google.android.gms.internal.measurement.i2_2
import common.AppConfigStore
import common.BeaconLogMapper
import constant.ApiKeyAuthStatus
import constant.BeaconCategory
import constant.BeaconEvent
import app.geo.model.AppConfig
import app.geo.model.LocalBbSettings
import jp.valnerio.entities.local.LocalBeaconLog
import app.geo.model.LocalContentsLog
import app.geo.model.LocalLocationLog
import app.geo.model.LocalSdkConfigData
import app.storage.BeaconDbProvider

/**
 * An instance caches one entity in a single untyped field, and each getter and update function
 * casts that field to its own type. A given instance is therefore usable with only one of the
 * three settings tables, because a value of another type fails the cast.
 */
class BeaconDao(kind: Int) {
    /**
     * Supplies the lock that serializes the database work here, and through
     * BeaconDbProvider.getDatabase the database handle itself.
     */
    @JvmField
    val dbHelper: BeaconDbProvider
    /**
     * Stays null until a settings getter loads or creates a row. After that, getters return it
     * without touching the database, and the update functions change its fields in place so it
     * tracks the stored row.
     */
    @JvmField
    var cachedEntity: Any? = null
    init {
        // Each DAO gets its helper from BeaconDbProvider.create(), and the locking below only
        // serializes callers that hold the same syncLock object.
        this.dbHelper = BeaconDbProvider.create()
        if (kind == 1) {
            this.cachedEntity = null
        }
    }
    /**
     * Returns the single BbSettings row, creating it on first use. The cache check runs before
     * taking the lock. On a miss, the row is mapped with toBbSettings, or a default entity with id
     * 1, empty strings, zero timestamps and realmDataMigrated false is cached and inserted.
     */
    fun getBbSettings(): LocalBbSettings {
        // A null field passes this nullable cast, so an empty cache falls through to the database.
        val cached = this.cachedEntity as LocalBbSettings?
        if (cached != null) {
            return cached
        }
        // Holding the lock across open, transaction and close stops another call on the same lock
        // from closing the shared database while this one still uses it.
        synchronized(this.dbHelper.syncLock) {
            // Declared outside the try, so finally and the close can reach it. If getDatabase
            // throws, it stays null and both calls are skipped.
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                // The read and the possible default insert run as one transaction.
                db.beginTransaction()
                // The limit keeps the cursor to at most one row, even if the table somehow holds
                // more.
                val cursor = db.rawQuery("SELECT * from BbSettings limit 1", null)
                val countText = "getBbSettings count=${cursor.count}"
                val tag = "BbSettingsDao"
                try {
                    if (cursor.count > 0) {
                        // With limit 1 the loop body runs exactly once, and the cache ends up
                        // holding that row's entity.
                        while (cursor.moveToNext()) {
                            this.cachedEntity = toBbSettings(cursor)
                        }
                    } else {
                        // The ContentValues below leave out _id, so the stored key comes from the
                        // table. The cached id 1 is what the later "_id = ?" updates use.
                        val newEntity = LocalBbSettings(1, "", 0, 0, "", "", false)
                        this.cachedEntity = newEntity

                        val values = ContentValues()
                        values.put("apiKey", newEntity.apiKey)
                        values.put("agreementTimeStamp", newEntity.agreementTimeStamp)
                        values.put("userId", newEntity.userId)
                        values.put("extra1", newEntity.extra1)
                        values.put("extra2", newEntity.extra2)
                        // The Boolean is stored as an integer, which toBbSettings turns back into
                        // a Boolean by comparing with 1.
                        values.put("realmDataMigrated", newEntity.realmDataMigrated)
                        // The cache is set before this insert. If the insert throws, the inner
                        // catch takes the error and the default entity stays cached even though no
                        // row was stored.
                        db.insertOrThrow("BbSettings", null, values)
                    }
                } catch (ex: Exception) {
                    // a failed read or insert still commits the transaction
                    val errorText = "exception: $ex"
                }
                // The inner catch takes every mapping and insert error, so once rawQuery has
                // returned, this close and the commit below are always reached.
                cursor.close()
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                // Catches failures of getDatabase, beginTransaction or rawQuery. The method then
                // returns whatever the cache holds.
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                // Runs whether or not an exception occurred, so no transaction is left open. It
                // commits only when setTransactionSuccessful ran, and otherwise rolls back.
                db?.endTransaction()
            }
            // Sits outside finally but still runs after a caught exception, because the catch
            // above only logs.
            db?.close()
        }
        // Throws NullPointerException when the query failed before anything was cached, for
        // example when rawQuery itself threw.
        return (this.cachedEntity as LocalBbSettings?)!!
    }
    /**
     * Same flow as getBbSettings over the SdkConfig table. A single moveToFirst replaces the loop,
     * and an empty table gets a default LocalSdkConfigData that is cached before its insert.
     */
    fun getSdkConfig(): LocalSdkConfigData {
        val cached = this.cachedEntity as LocalSdkConfigData?
        if (cached != null) {
            return cached
        }
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                val cursor = db.rawQuery("SELECT * from SdkConfig limit 1", null)
                val countText = "getSdkConfig count=${cursor.count}"
                val tag = "SdkConfigDao"
                try {
                    if (cursor.count > 0) {
                        // count > 0 guarantees the cursor has a row to move to.
                        cursor.moveToFirst()
                        this.cachedEntity = toSdkConfig(cursor)
                    } else {
                        // Read in the parameter order that toSdkConfig uses, these defaults give
                        // isTermsAgreed true, scanDuration 20, scanInterval 5, geofenceDuration
                        // 300, geofenceInterval 5, locationLogInterval 300, getStatusInterval 600,
                        // maxNumberOfLogs 1000, locationIntervalMillis 180000,
                        // locationFastestIntervalMillis 120000 and an empty beaconListJson.
                        val newEntity = LocalSdkConfigData(1, false, false, true, false, false, 20, 5, 300, 5, 300, 0.0, 0.0, 0, 600, false, 1000, false, 0, 104, 180000, 120000, 0, 0, false, 0, 0, 0, "", 0.0, 0)
                        this.cachedEntity = newEntity
                        // As in getBbSettings, the cache already holds the default entity if this
                        // insert throws.
                        db.insertOrThrow("SdkConfig", null, E1_2.q(newEntity))
                    }
                } catch (ex: Exception) {
                    // a failed read or insert still commits the transaction
                    val errorText = "exception: $ex"
                }
                cursor.close()
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
        return (this.cachedEntity as LocalSdkConfigData?)!!
    }
    /**
     * Same flow again for the UserStatus table. Its cached AppConfig is the object that
     * updateUserStatus later changes in place.
     */
    fun getUserStatus(): AppConfig {
        val cached = this.cachedEntity as AppConfig?
        if (cached != null) {
            return cached
        }
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                val cursor = db.rawQuery("SELECT * from UserStatus limit 1", null)
                val countText = "getUserStatus count=${cursor.count}"
                val tag = "UserStatusDao"
                try {
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        this.cachedEntity = toUserStatus(cursor)
                    } else {
                        // Read in toUserStatus's order, last_lon, last_lat, last_alt,
                        // beacon_update_lon and beacon_update_lat start at -1.0,
                        // location_distance_threshold starts at 185.4, and every timestamp,
                        // counter and flag starts at zero or false.
                        val newEntity = AppConfig(1, -1.0, -1.0, -1.0, 0.0f, 0, 0, -1.0, -1.0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 185.4, 0, 0, 0, "", false, "", 0L, 0, "", false, 0L, 0)
                        this.cachedEntity = newEntity
                        // If this insert throws, the default AppConfig stays cached without a
                        // stored row, the same as in the other getters.
                        db.insertOrThrow("UserStatus", null, i2_2.h(newEntity))
                    }
                } catch (ex: Exception) {
                    // a failed read or insert still commits the transaction
                    val errorText = "exception: $ex"
                }
                cursor.close()
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
        return (this.cachedEntity as AppConfig?)!!
    }
    /**
     * Appends one BeaconLog row for a detected beacon, identified by beaconId, with optional
     * location, signal, group and distance data. Parameters it does not name keep LocalBeaconLog's
     * own defaults. A failure is only logged and rolled back, so the caller gets no sign that the
     * row was not written.
     */
    fun insertDetectedBeaconLog(targetBeaconFlg: BeaconCategory, beaconEvent: BeaconEvent, dateTime: Long, beaconId: Long, address: String, noticed: Int, latitude: Double?, longitude: Double?, altitude: Double?, accuracyHorizontal: Float?, accuracyVertical: Float?, timeLag: Long, rssi: Int?, groupIds: String, wildcardBeaconId: Long, detectedDistance: Float) {
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                // The two enums are stored as their int value(), which toBeaconLog reads back from
                // log_kind and event_kind.
                val newEntity = LocalBeaconLog(logKind = targetBeaconFlg.value(), eventKind = beaconEvent.value(), dateTime = dateTime, beaconId = beaconId, noticed = noticed, latitude = latitude, longitude = longitude, accuracyHorizontal = accuracyHorizontal, accuracyVertical = accuracyVertical, timelag = timeLag, address = address, altitude = altitude, rssi = rssi, groupIds = groupIds, wildcardBeaconId = wildcardBeaconId, detectedDistance = detectedDistance)
                val values = BeaconLogMapper.toContentValues(newEntity)
                // insertOrThrow raises on failure. The catch below then skips
                // setTransactionSuccessful, and the insert is rolled back.
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
    }
    /**
     * Variant of insertDetectedBeaconLog that identifies the beacon by uuid, major and minor
     * instead of beaconId. It sets no noticed, groupIds or wildcardBeaconId.
     */
    fun insertBeaconUuidLog(targetBeaconFlg: BeaconCategory, beaconEvent: BeaconEvent, dateTime: Long, uuid: String, major: Int, minor: Int, address: String, latitude: Double?, longitude: Double?, altitude: Double?, accuracyHorizontal: Float?, accuracyVertical: Float?, timeLag: Long, rssi: Int?, detectedDistance: Float) {
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                val newEntity = LocalBeaconLog(logKind = targetBeaconFlg.value(), eventKind = beaconEvent.value(), dateTime = dateTime, latitude = latitude, longitude = longitude, accuracyHorizontal = accuracyHorizontal, accuracyVertical = accuracyVertical, timelag = timeLag, uuid = uuid, major = major, minor = minor, address = address, altitude = altitude, rssi = rssi, detectedDistance = detectedDistance)
                val values = BeaconLogMapper.toContentValues(newEntity)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
    }
    /**
     * Group variant. It takes non-null location values and groupIds, and leaves address, rssi,
     * uuid and distance at the entity's defaults.
     */
    fun insertGroupLog(targetBeaconFlag: BeaconCategory, beaconEvent: BeaconEvent, dateTime: Long, beaconId: Long, noticed: Int, latitude: Double, longitude: Double, altitude: Double, accuracyHorizontal: Float, accuracyVertical: Float, timeLag: Long, groupIds: String) {
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                val newEntity = LocalBeaconLog(logKind = targetBeaconFlag.value(), eventKind = beaconEvent.value(), dateTime = dateTime, beaconId = beaconId, noticed = noticed, latitude = latitude, longitude = longitude, accuracyHorizontal = accuracyHorizontal, accuracyVertical = accuracyVertical, timelag = timeLag, altitude = altitude, groupIds = groupIds)
                val values = BeaconLogMapper.toContentValues(newEntity)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
    }

    /**
     * Writes only the kind, event, time and the message into the debug column. All location and
     * beacon fields keep the entity's defaults.
     */
    fun insertErrorLog(targetBeaconFlg: BeaconCategory, beaconEvent: BeaconEvent, dateTime: Long, errorMessage: String) {
        synchronized(this.dbHelper.syncLock) {
            var db: SQLiteDatabase? = null
            try {
                db = BeaconDbProvider.getDatabase(this.dbHelper).writableDatabase
                db.beginTransaction()
                val newEntity = LocalBeaconLog(logKind = targetBeaconFlg.value(), eventKind = beaconEvent.value(), dateTime = dateTime, debug = errorMessage)
                val values = BeaconLogMapper.toContentValues(newEntity)
                db.insertOrThrow("BeaconLog", null, values)
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                db?.endTransaction()
            }
            db?.close()
        }
    }

    /**
     * Holds shared objects, the row-to-entity mappers, and the partial-update functions that take
     * the DAO explicitly so they can use its cache and helper.
     */
    companion object {
        @JvmField
        val resultMapper: ReversedList = ReversedList()
        @JvmField
        val converter: SendLogEnqueueTask = SendLogEnqueueTask()
        @JvmField
        var primaryInstance: BeaconDao? = null
        @JvmField
        val queryBuilder: ApiKeyEnqueueTask = ApiKeyEnqueueTask()
        @JvmField
        val stateLock: AppConfigStore = AppConfigStore(29)
        @JvmField
        var secondaryInstance: BeaconDao? = null
        @JvmField
        var tertiaryInstance: BeaconDao? = null
        @JvmField
        var quaternaryInstance: BeaconDao? = null

        /**
         * Looks up columns by name, so the column order of the query does not matter. A missing
         * column makes getColumnIndexOrThrow throw IllegalArgumentException. realmDataMigrated is
         * true only when the stored integer is exactly 1.
         */
        @JvmStatic
        fun toBbSettings(cursor: Cursor): LocalBbSettings {
            return LocalBbSettings(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("apiKey")),
                cursor.getLong(cursor.getColumnIndexOrThrow("agreementTimeStamp")),
                cursor.getLong(cursor.getColumnIndexOrThrow("userId")),
                cursor.getString(cursor.getColumnIndexOrThrow("extra1")),
                cursor.getString(cursor.getColumnIndexOrThrow("extra2")),
                cursor.getInt(cursor.getColumnIndexOrThrow("realmDataMigrated")) == 1
            )
        }

        /**
         * Passes arguments by position, so their order must follow LocalBeaconLog's constructor.
         * Columns with snake_case names are matched here to the entity fields that
         * insertDetectedBeaconLog and the other insert methods fill.
         */
        @JvmStatic
        fun toBeaconLog(cursor: Cursor): LocalBeaconLog {
            return LocalBeaconLog(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("log_kind")),
                cursor.getInt(cursor.getColumnIndexOrThrow("event_kind")),
                cursor.getLong(cursor.getColumnIndexOrThrow("date_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("beacon_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("noticed")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_horizontal")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_vertical")),
                cursor.getLong(cursor.getColumnIndexOrThrow("timelag")),
                cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                cursor.getInt(cursor.getColumnIndexOrThrow("major")),
                cursor.getInt(cursor.getColumnIndexOrThrow("minor")),
                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                cursor.getInt(cursor.getColumnIndexOrThrow("rssi")),
                cursor.getString(cursor.getColumnIndexOrThrow("group_ids")),
                cursor.getString(cursor.getColumnIndexOrThrow("debug")),
                cursor.getLong(cursor.getColumnIndexOrThrow("wildcard_beacon_id")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("detected_distance"))
            )
        }

        /**
         * Maps the current row of a contents-log cursor by column name into LocalContentsLog, in
         * the constructor's positional order. The cursor must already sit on a row.
         */
        @JvmStatic
        fun toContentsLog(cursor: Cursor): LocalContentsLog {
            return LocalContentsLog(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("log_category")),
                cursor.getLong(cursor.getColumnIndexOrThrow("contents_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("beacon_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("group_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("usergroup_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("detected_time")),
                cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_horizontal")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy_vertical")),
                cursor.getLong(cursor.getColumnIndexOrThrow("timelag")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("battery_level"))
            )
        }

        /**
         * Same name-based, positional mapping for a location-log row. The columns acch and acca
         * are read as floats, in that order.
         */
        @JvmStatic
        fun toLocationLog(cursor: Cursor): LocalLocationLog {
            return LocalLocationLog(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("event_kind")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("acch")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("acca")),
                cursor.getLong(cursor.getColumnIndexOrThrow("location_date")),
                cursor.getLong(cursor.getColumnIndexOrThrow("local_time")),
                cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                cursor.getString(cursor.getColumnIndexOrThrow("debug"))
            )
        }

        /**
         * Reads each column into a named local and then builds the entity. Eight columns become
         * Booleans by comparing with 1, while enable_debug_mode and record_useragent_flg stay as
         * ints.
         */
        @JvmStatic
        fun toSdkConfig(cursor: Cursor): LocalSdkConfigData {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val isSecurityMode = cursor.getInt(cursor.getColumnIndexOrThrow("is_security_mode")) == 1
            val isDetectSharedBeacon = cursor.getInt(cursor.getColumnIndexOrThrow("is_detect_shared_beacon")) == 1
            val isTermsAgreed = cursor.getInt(cursor.getColumnIndexOrThrow("is_terms_agreed")) == 1
            val isAgreementNotRequired = cursor.getInt(cursor.getColumnIndexOrThrow("is_agreement_not_required")) == 1
            val disableBehaviorLog = cursor.getInt(cursor.getColumnIndexOrThrow("disable_behavior_log")) == 1
            val scanDuration = cursor.getInt(cursor.getColumnIndexOrThrow("scan_duration"))
            val scanInterval = cursor.getInt(cursor.getColumnIndexOrThrow("scan_interval"))
            val geofenceDuration = cursor.getInt(cursor.getColumnIndexOrThrow("geofence_duration"))
            val geofenceInterval = cursor.getInt(cursor.getColumnIndexOrThrow("geofence_interval"))
            val locationLogInterval = cursor.getInt(cursor.getColumnIndexOrThrow("locationlog_interval"))
            val correctImm = cursor.getDouble(cursor.getColumnIndexOrThrow("correct_imm"))
            val correctNear = cursor.getDouble(cursor.getColumnIndexOrThrow("correct_near"))
            val scanByDistanceInterval = cursor.getLong(cursor.getColumnIndexOrThrow("scan_by_distance_interval"))
            val getStatusInterval = cursor.getInt(cursor.getColumnIndexOrThrow("get_status_interval"))
            val disableRealtimeSendLogs = cursor.getInt(cursor.getColumnIndexOrThrow("disable_realtime_sendlogs")) == 1
            val maxNumberOfLogs = cursor.getInt(cursor.getColumnIndexOrThrow("max_number_of_logs"))
            val disableLocationOnExitLog = cursor.getInt(cursor.getColumnIndexOrThrow("disable_location_on_exitlog")) == 1
            val bleScanMode = cursor.getInt(cursor.getColumnIndexOrThrow("ble_scan_mode"))
            val locationPriority = cursor.getInt(cursor.getColumnIndexOrThrow("location_priority"))
            val locationIntervalMillis = cursor.getLong(cursor.getColumnIndexOrThrow("location_interval_millis"))
            val locationFastestIntervalMillis = cursor.getLong(cursor.getColumnIndexOrThrow("location_fastest_interval_millis"))
            val sendLogsInterval = cursor.getLong(cursor.getColumnIndexOrThrow("send_logs_interval"))
            val updateBeaconsInterval = cursor.getLong(cursor.getColumnIndexOrThrow("update_beacons_interval"))
            val disableUnlistedBeaconInquiries = cursor.getInt(cursor.getColumnIndexOrThrow("disable_unlisted_beacon_inquiries")) == 1
            val conditionalContentRequestInterval = cursor.getLong(cursor.getColumnIndexOrThrow("conditional_content_request_interval"))
            val conditionalContentLocationValidPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("conditional_content_location_valid_period"))
            val locationMinUpdateDistanceMeters = cursor.getDouble(cursor.getColumnIndexOrThrow("location_min_update_distance_meters"))
            val enableDebugMode = cursor.getInt(cursor.getColumnIndexOrThrow("enable_debug_mode"))
            // The explicit String type makes Kotlin reject a null from getString here, so a NULL
            // beacon_list_json makes the whole mapping throw.
            val beaconListJson: String = cursor.getString(cursor.getColumnIndexOrThrow("beacon_list_json"))
            val recordUserAgentFlg = cursor.getInt(cursor.getColumnIndexOrThrow("record_useragent_flg"))
            // beaconListJson is passed before locationMinUpdateDistanceMeters, the reverse of the
            // order in which they were read. This follows the constructor order shown by
            // getSdkConfig's default entity.
            return LocalSdkConfigData(id, isSecurityMode, isDetectSharedBeacon, isTermsAgreed, isAgreementNotRequired, disableBehaviorLog, scanDuration, scanInterval, geofenceDuration, geofenceInterval, locationLogInterval, correctImm, correctNear, scanByDistanceInterval, getStatusInterval, disableRealtimeSendLogs, maxNumberOfLogs, disableLocationOnExitLog, bleScanMode, locationPriority, locationIntervalMillis, locationFastestIntervalMillis, sendLogsInterval, updateBeaconsInterval, disableUnlistedBeaconInquiries, conditionalContentRequestInterval, conditionalContentLocationValidPeriod, enableDebugMode, beaconListJson, locationMinUpdateDistanceMeters, recordUserAgentFlg)
        }

        /**
         * Maps a UserStatus row by column name. Of these columns, updateUserStatus never writes
         * range_id, last_check_exit_time or updating_beaconlist, so they keep whatever the row
         * already holds.
         */
        @JvmStatic
        fun toUserStatus(cursor: Cursor): AppConfig {
            return AppConfig(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("last_lon")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("last_lat")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("last_alt")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("last_accuracy")),
                cursor.getLong(cursor.getColumnIndexOrThrow("location_time")),
                cursor.getInt(cursor.getColumnIndexOrThrow("range_id")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("beacon_update_lon")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("beacon_update_lat")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_location_request_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_scan_start_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_check_exit_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_check_user_status_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_beacon_list_update_time")),
                cursor.getInt(cursor.getColumnIndexOrThrow("user_status")),
                cursor.getInt(cursor.getColumnIndexOrThrow("apikey_authorized")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("last_verticalAccuracy")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_send_logs_time")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("location_distance_threshold")),
                cursor.getInt(cursor.getColumnIndexOrThrow("mask_beacon_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("mask_rssi")),
                cursor.getInt(cursor.getColumnIndexOrThrow("location_digits")),
                cursor.getString(cursor.getColumnIndexOrThrow("attribute_params")),
                cursor.getInt(cursor.getColumnIndexOrThrow("updating_beaconlist")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("last_sdk_version")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_geofence_start_time")),
                cursor.getInt(cursor.getColumnIndexOrThrow("sendlog_error_count")),
                cursor.getString(cursor.getColumnIndexOrThrow("appset_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("changed_extra")) == 1,
                cursor.getLong(cursor.getColumnIndexOrThrow("downloadgroups_expires")),
                cursor.getInt(cursor.getColumnIndexOrThrow("content_send_limit_expires"))
            )
        }

        /**
         * Partial update of the UserStatus row. A column is written only when its value is
         * non-null after masking, and each written value is also copied into the cached AppConfig.
         * Two columns take fixed values rather than parameters, last_sdk_version and
         * content_send_limit_expires. For example, mask 0x200801 with userStatus 2 and every other
         * argument null writes only user_status. With mask 0 the same call also writes both fixed
         * columns.
         */
        @JvmStatic
        fun updateUserStatus(dao: BeaconDao, locationDistanceThreshold: Double?, maskBeaconId: Int?, maskRssi: Int?, locationDigits: Int?, attributeParams: String?, userStatus: Int?, lastCheckUserStatusTime: Long?, lastGeofenceStartTime: Long?, location: Location?, lastLocationRequestTime: Long?, apiKeyAuthorized: ApiKeyAuthStatus?, beaconUpdateLon: Double?, beaconUpdateLat: Double?, lastBeaconListUpdateTime: Long?, sendlogErrorCount: Int?, lastSendLogsTime: Long?, lastScanStartTime: Long?, appsetId: String?, changedExtra: Boolean?, downloadgroupsExpires: Long?, mask: Int) {
            // each set bit in mask leaves the matching column unchanged
            val locationDistanceThreshold = if (mask and 0x1 != 0) null else locationDistanceThreshold
            val maskBeaconId = if (mask and 0x2 != 0) null else maskBeaconId
            val maskRssi = if (mask and 0x4 != 0) null else maskRssi
            val locationDigits = if (mask and 0x8 != 0) null else locationDigits
            val attributeParams = if (mask and 0x10 != 0) null else attributeParams
            val userStatus = if (mask and 0x20 != 0) null else userStatus
            val lastCheckUserStatusTime = if (mask and 0x40 != 0) null else lastCheckUserStatusTime
            val lastGeofenceStartTime = if (mask and 0x80 != 0) null else lastGeofenceStartTime
            // One bit covers the whole location, so setting 0x100 skips all six location columns
            // together.
            val location = if (mask and 0x100 != 0) null else location
            val lastLocationRequestTime = if (mask and 0x200 != 0) null else lastLocationRequestTime
            val apiKeyAuthorized = if (mask and 0x400 != 0) null else apiKeyAuthorized
            // Without bit 0x800, every call stamps this same fixed string literal into
            // last_sdk_version.
            val lastSdkVersion: String? = if (mask and 0x800 != 0) null else "1.7.48"
            val beaconUpdateLon = if (mask and 0x1000 != 0) null else beaconUpdateLon
            val beaconUpdateLat = if (mask and 0x2000 != 0) null else beaconUpdateLat
            val lastBeaconListUpdateTime = if (mask and 0x4000 != 0) null else lastBeaconListUpdateTime
            val sendlogErrorCount = if (mask and 0x8000 != 0) null else sendlogErrorCount
            val lastSendLogsTime = if (mask and 0x10000 != 0) null else lastSendLogsTime
            val lastScanStartTime = if (mask and 0x20000 != 0) null else lastScanStartTime
            val appsetId = if (mask and 0x40000 != 0) null else appsetId
            val changedExtra = if (mask and 0x80000 != 0) null else changedExtra
            val downloadgroupsExpires = if (mask and 0x100000 != 0) null else downloadgroupsExpires
            // Without bit 0x200000, every call resets content_send_limit_expires to 0.
            val contentSendLimitExpires: Int? = if (mask and 0x200000 != 0) null else 0
            // Fills the cache first, inserting the default row if the table is empty, so the
            // update below has an _id to target.
            if ((dao.cachedEntity as AppConfig?) == null) {
                dao.getUserStatus()
            }
            // Captured before the lock is taken. This same object is changed in place inside the
            // transaction.
            val userStatusEntity = dao.cachedEntity as AppConfig?
            synchronized(dao.dbHelper.syncLock) {
                var db: SQLiteDatabase? = null
                try {
                    db = BeaconDbProvider.getDatabase(dao.dbHelper).writableDatabase
                    db.beginTransaction()
                    val contentValues = ContentValues()
                    // Zero and negative thresholds are ignored just like null. A call passing 0.0
                    // leaves the stored value, for example the default 185.4, unchanged.
                    if (locationDistanceThreshold != null && locationDistanceThreshold > 0.0) {
                        contentValues.put("location_distance_threshold", locationDistanceThreshold as Double)
                        if (userStatusEntity != null) {
                            userStatusEntity.locationDistanceThreshold = locationDistanceThreshold.toDouble()
                        }
                    }
                    if (maskBeaconId != null) {
                        contentValues.put("mask_beacon_id", maskBeaconId as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.maskBeaconId = maskBeaconId.toInt()
                        }
                    }
                    if (maskRssi != null) {
                        contentValues.put("mask_rssi", maskRssi as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.maskRssi = maskRssi.toInt()
                        }
                    }
                    if (locationDigits != null) {
                        contentValues.put("location_digits", locationDigits as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.locationDigits = locationDigits.toInt()
                        }
                    }
                    if (attributeParams != null) {
                        contentValues.put("attribute_params", attributeParams)
                        if (userStatusEntity != null) {
                            userStatusEntity.attributeParams = attributeParams
                        }
                    }
                    if (userStatus != null) {
                        contentValues.put("user_status", userStatus as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.userStatus = userStatus.toInt()
                        }
                    }
                    if (lastCheckUserStatusTime != null) {
                        contentValues.put("last_check_user_status_time", lastCheckUserStatusTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastCheckUserStatusTime = lastCheckUserStatusTime.toLong()
                        }
                    }
                    if (lastGeofenceStartTime != null) {
                        contentValues.put("last_geofence_start_time", lastGeofenceStartTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastGeofenceStartTime = lastGeofenceStartTime.toLong()
                        }
                    }
                    // longitude goes to last_lon and latitude to last_lat, the same pairing that
                    // toUserStatus reads back.
                    if (location != null) {
                        contentValues.put("last_lon", location.longitude)
                        contentValues.put("last_lat", location.latitude)
                        contentValues.put("last_alt", location.altitude)
                        contentValues.put("last_accuracy", location.accuracy)
                        contentValues.put("location_time", location.time)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastLon = location.longitude
                        }
                        if (userStatusEntity != null) {
                            userStatusEntity.lastLat = location.latitude
                        }
                        if (userStatusEntity != null) {
                            userStatusEntity.lastAlt = location.altitude
                        }
                        if (userStatusEntity != null) {
                            userStatusEntity.lastAccuracy = location.accuracy
                        }
                        if (userStatusEntity != null) {
                            userStatusEntity.locationTime = location.time
                        }
                        // Location.getVerticalAccuracyMeters exists only from API 26. Older
                        // devices store -1.0f instead.
                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                            contentValues.put("last_verticalAccuracy", location.verticalAccuracyMeters)
                            if (userStatusEntity != null) {
                                userStatusEntity.lastVerticalAccuracy = location.verticalAccuracyMeters
                            }
                        } else {
                            contentValues.put("last_verticalAccuracy", -1.0f)
                            if (userStatusEntity != null) {
                                userStatusEntity.lastVerticalAccuracy = -1.0f
                            }
                        }
                    }
                    if (lastLocationRequestTime != null) {
                        contentValues.put("last_location_request_time", lastLocationRequestTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastLocationRequestTime = lastLocationRequestTime.toLong()
                        }
                    }
                    if (apiKeyAuthorized != null) {
                        // Stored as the enum's int value(), which toUserStatus reads back as
                        // apikey_authorized.
                        contentValues.put("apikey_authorized", apiKeyAuthorized.value())
                        if (userStatusEntity != null) {
                            userStatusEntity.apikeyAuthorized = apiKeyAuthorized.value()
                        }
                    }
                    if (lastSdkVersion != null) {
                        contentValues.put("last_sdk_version", lastSdkVersion)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastSdkVersion = lastSdkVersion
                        }
                    }
                    if (beaconUpdateLon != null) {
                        contentValues.put("beacon_update_lon", beaconUpdateLon as Double)
                        if (userStatusEntity != null) {
                            userStatusEntity.beaconUpdateLon = beaconUpdateLon.toDouble()
                        }
                    }
                    if (beaconUpdateLat != null) {
                        contentValues.put("beacon_update_lat", beaconUpdateLat as Double)
                        if (userStatusEntity != null) {
                            userStatusEntity.beaconUpdateLat = beaconUpdateLat.toDouble()
                        }
                    }
                    if (lastBeaconListUpdateTime != null) {
                        contentValues.put("last_beacon_list_update_time", lastBeaconListUpdateTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastBeaconListUpdateTime = lastBeaconListUpdateTime.toLong()
                        }
                    }
                    if (sendlogErrorCount != null) {
                        contentValues.put("sendlog_error_count", sendlogErrorCount as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.sendlogErrorCount = sendlogErrorCount.toInt()
                        }
                    }
                    if (lastSendLogsTime != null) {
                        contentValues.put("last_send_logs_time", lastSendLogsTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastSendLogsTime = lastSendLogsTime.toLong()
                        }
                    }
                    if (lastScanStartTime != null) {
                        contentValues.put("last_scan_start_time", lastScanStartTime as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.lastScanStartTime = lastScanStartTime.toLong()
                        }
                    }
                    if (appsetId != null) {
                        contentValues.put("appset_id", appsetId)
                        if (userStatusEntity != null) {
                            userStatusEntity.appsetId = appsetId
                        }
                    }
                    if (changedExtra != null) {
                        // The Boolean is stored as an integer, which toUserStatus reads back by
                        // comparing changed_extra with 1.
                        contentValues.put("changed_extra", changedExtra as Boolean)
                        if (userStatusEntity != null) {
                            userStatusEntity.changedExtra = changedExtra
                        }
                    }
                    if (downloadgroupsExpires != null) {
                        contentValues.put("downloadgroups_expires", downloadgroupsExpires as Long)
                        if (userStatusEntity != null) {
                            userStatusEntity.downloadgroupsExpires = downloadgroupsExpires.toLong()
                        }
                    }
                    if (contentSendLimitExpires != null) {
                        contentValues.put("content_send_limit_expires", contentSendLimitExpires as Int)
                        if (userStatusEntity != null) {
                            userStatusEntity.contentSendLimitExpires = contentSendLimitExpires.toInt()
                        }
                    }
                    // If the cache is still null because getUserStatus failed, this !! throws. The
                    // catch below logs it, and no update runs.
                    val arrayOfString = arrayOf(java.lang.String.valueOf(userStatusEntity!!.id))
                    // The cache fields above are changed before this runs, so if it throws, the
                    // cached AppConfig keeps the new values while the row keeps the old ones. With
                    // every field null or masked, the values are empty and SQLiteDatabase.update
                    // throws, which is caught and logged.
                    val rowsAffected = db!!.update("UserStatus", contentValues, "_id = ?", arrayOfString)
                    val tag = "UserStatusDao"
                    val valuesText = "values:$contentValues"
                    val countText = "Update count:$rowsAffected"
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    db?.endTransaction()
                }
                db?.close()
            }
        }

        /**
         * Partial update of the BbSettings row through writeBbSettings. apiKey and
         * realmDataMigrated are not parameters: they get a fixed string literal and true unless
         * bits 2 and 32 are set. For example, mask 34 with userId 42 and every other argument null
         * writes only userId.
         */
        @JvmStatic
        fun updateBbSettings(dao: BeaconDao, userId: Long?, agreementTimeStamp: Long?, extra1: String?, extra2: String?, mask: Int) {
            // each set bit in mask leaves the matching column unchanged
            var userId = userId
            // Set from a fixed literal rather than from a parameter, so every call without bit 2
            // writes this same string.
            var apiKey: String? = "YOUR_API_KEY"
            var agreementTimeStamp = agreementTimeStamp
            var extra1 = extra1
            var extra2 = extra2
            // Every call without bit 32 marks realmDataMigrated as true.
            var realmDataMigrated: Boolean? = true
            if (mask and 1 != 0) {
                userId = null
            }
            if (mask and 2 != 0) {
                apiKey = null
            }
            if (mask and 4 != 0) {
                agreementTimeStamp = null
            }
            if (mask and 8 != 0) {
                extra1 = null
            }
            if (mask and 16 != 0) {
                extra2 = null
            }
            if (mask and 32 != 0) {
                realmDataMigrated = null
            }
            writeBbSettings(dao, userId, apiKey, agreementTimeStamp, extra1, extra2, realmDataMigrated)
        }

        /**
         * Same fill-cache-then-update pattern as updateUserStatus, applied to the single
         * BbSettings row.
         */
        @JvmStatic
        private fun writeBbSettings(dao: BeaconDao, userId: Long?, apiKey: String?, agreementTimeStamp: Long?, extra1: String?, extra2: String?, realmDataMigrated: Boolean?) {
            if ((dao.cachedEntity as LocalBbSettings?) == null) {
                dao.getBbSettings()
            }
            val bbSettingsData = dao.cachedEntity as LocalBbSettings?
            synchronized(dao.dbHelper.syncLock) {
                var db: SQLiteDatabase? = null
                try {
                    db = BeaconDbProvider.getDatabase(dao.dbHelper).writableDatabase
                    db.beginTransaction()
                    val values = ContentValues()
                    if (userId != null) {
                        values.put("userId", userId)
                        if (bbSettingsData != null) {
                            bbSettingsData.userId = userId
                        }
                    }
                    // An empty apiKey is skipped like null, so it can never clear the stored key.
                    if (apiKey != null && apiKey.isNotEmpty()) {
                        values.put("apiKey", apiKey)
                        if (bbSettingsData != null) {
                            bbSettingsData.apiKey = apiKey
                        }
                    }
                    if (agreementTimeStamp != null) {
                        values.put("agreementTimeStamp", agreementTimeStamp)
                        if (bbSettingsData != null) {
                            bbSettingsData.agreementTimeStamp = agreementTimeStamp
                        }
                    }
                    if (extra1 != null) {
                        values.put("extra1", extra1)
                        if (bbSettingsData != null) {
                            bbSettingsData.extra1 = extra1
                        }
                    }
                    if (extra2 != null) {
                        values.put("extra2", extra2)
                        if (bbSettingsData != null) {
                            bbSettingsData.extra2 = extra2
                        }
                    }
                    if (realmDataMigrated != null) {
                        // The Boolean is stored as an integer, which toBbSettings reads back by
                        // comparing with 1.
                        values.put("realmDataMigrated", realmDataMigrated)
                        if (bbSettingsData != null) {
                            bbSettingsData.realmDataMigrated = realmDataMigrated
                        }
                    }
                    // Throws inside the try when getBbSettings left the cache empty. The catch
                    // then logs it, and the update is skipped.
                    val whereArgs = arrayOf(java.lang.String.valueOf(bbSettingsData!!.id))
                    // Targets the cached id, which is 1 when the row was created by
                    // getBbSettings's default path.
                    val rowsAffected = db!!.update("BbSettings", values, "_id = ?", whereArgs)
                    val tag = "BbSettingsDao"
                    val valuesText = "values:$values"
                    val countText = "Update count:$rowsAffected"
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    android.util.Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    db?.endTransaction()
                }
                db?.close()
            }
        }
    }
}
