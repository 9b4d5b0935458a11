/*
 * Defines the schema of the SDK's local SQLite database and brings older database files up to the
 * current version. onCreate builds every table in its version-1 layout and then runs the same
 * migration steps that onUpgrade uses, so a new database and an upgraded one end with the same
 * columns. The single shared helper comes from getInstance, which SQLiteManager.open calls before
 * each access.
 */
package jp.valnerio.manager.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.valnerio.utils.LogUtil

/**
 * SQLiteOpenHelper opens or creates the file named SQLiteManager.DB_NAME on first use. It compares
 * the file's stored version with DB_VERSION to choose between onCreate and onUpgrade. The null
 * argument selects the default cursor factory.
 */
class BbDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    SQLiteManager.DB_NAME,
    null,
    SQLiteManager.DB_VERSION
), AutoCloseable {
    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet. Afterwards the stored
     * version is set to DB_VERSION, so onUpgrade does not also run for this database.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // データベースの作成
        db.execSQL("CREATE TABLE BbSettings (_id INTEGER PRIMARY KEY,apiKey TEXT,agreementTimeStamp INTEGER,userId INTEGER,extra1 TEXT,extra2 TEXT,realmDataMigrated INTEGER)")
        db.execSQL("CREATE TABLE UserStatus (_id INTEGER PRIMARY KEY,last_lon REAL,last_lat REAL,last_alt REAL,last_accuracy REAL,location_time INTEGER,range_id INTEGER,beacon_update_lon REAL,beacon_update_lat REAL,last_location_request_time INTEGER,last_scan_start_time INTEGER,last_check_exit_time INTEGER,last_check_user_status_time INTEGER,last_beacon_list_update_time INTEGER,user_status INTEGER,apikey_authorized INTEGER,last_verticalAccuracy REAL,last_send_logs_time INTEGER,location_distance_threshold REAL,mask_beacon_id INTEGER,mask_rssi INTEGER,location_digits INTEGER,attribute_params TEXT,updating_beaconlist INTEGER,last_sdk_version TEXT,last_geofence_start_time INTEGER,sendlog_error_count INTEGER,appset_id TEXT,changed_extra INTEGER)")
        db.execSQL("CREATE TABLE SdkConfig (_id INTEGER PRIMARY KEY,is_security_mode INTEGER,is_detect_shared_beacon INTEGER,is_terms_agreed INTEGER,is_agreement_not_required INTEGER,disable_behavior_log INTEGER,scan_duration INTEGER,scan_interval INTEGER,geofence_duration INTEGER,geofence_interval INTEGER,locationlog_interval INTEGER,correct_imm REAL,correct_near REAL,scan_by_distance_interval INTEGER,get_status_interval INTEGER,disable_realtime_sendlogs INTEGER,max_number_of_logs INTEGER,disable_location_on_exitlog INTEGER,ble_scan_mode INTEGER,location_priority INTEGER,location_interval_millis INTEGER,location_fastest_interval_millis INTEGER,send_logs_interval INTEGER,update_beacons_interval INTEGER,disable_unlisted_beacon_inquiries INTEGER)")
        db.execSQL("CREATE TABLE TargetBeaconInfo (_id INTEGER PRIMARY KEY,wildcard_id INTEGER,name TEXT,uuid TEXT,major INTEGER,minor INTEGER,latitude REAL,longitude REAL,altitude REAL,address TEXT,proximity TEXT,last_detected INTEGER,priority INTEGER,target_beacon INTEGER,content_popup_ng INTEGER,group_ids TEXT,attributes_json TEXT,wildcard_detected INTEGER)")
        db.execSQL("CREATE TABLE GeofenceInfo (_id INTEGER PRIMARY KEY,name TEXT,latitude REAL,longitude REAL,altitude REAL,address REAL,proximity INTEGER,last_detected INTEGER,priority INTEGER,target_beacon INTEGER,group_ids TEXT)")
        db.execSQL("CREATE TABLE BeaconGroup (_id INTEGER PRIMARY KEY,name TEXT,type TEXT,extra_info TEXT,content_id_list TEXT,usergroup_id_list TEXT)")
        db.execSQL("CREATE TABLE UserGroup (_id INTEGER PRIMARY KEY,name TEXT,extra_info TEXT,group_id INTEGER,content_id_list TEXT)")
        db.execSQL("CREATE TABLE Contents (_id INTEGER PRIMARY KEY,content_url TEXT,content_rich_url TEXT,content_image_url TEXT,content_title TEXT,content_message TEXT,content_thumbnail_rect TEXT,content_popup_interval INTEGER,content_popup_event INTEGER,content_pub_from TEXT,content_pub_to TEXT)")
        db.execSQL("CREATE TABLE ContentSendSetting (_id INTEGER PRIMARY KEY,contents_id INTEGER,popup_day TEXT,popup_start_time TEXT,popup_end_time TEXT,is_nopop_natlholiday INTEGER,nopop_date TEXT)")
        db.execSQL("CREATE TABLE CachedBeacon (_id INTEGER PRIMARY KEY,uuid TEXT,major INTEGER,minor INTEGER,address TEXT,last_detected INTEGER,rssi INTEGER,latitude REAL,longitude REAL,altitude REAL,accuracy REAL,vertical_accuracy REAL,timelag INTEGER,detected_distance REAL,beacon_id INTEGER)")
        // Holiday has no _id key, so nothing here stops the same date from being stored more than
        // once.
        db.execSQL("CREATE TABLE Holiday (date TEXT)")
        db.execSQL("CREATE TABLE BeaconLog (_id INTEGER PRIMARY KEY,log_kind INTEGER,event_kind INTEGER,date_time INTEGER,beacon_id INTEGER,noticed INTEGER,latitude REAL,longitude REAL,accuracy_horizontal REAL,accuracy_vertical REAL,timelag INTEGER,uuid TEXT,major INTEGER,minor INTEGER,address TEXT,altitude REAL,timezone TEXT,rssi INTEGER,group_ids TEXT,debug TEXT,wildcard_beacon_id INTEGER,detected_distance REAL)")
        db.execSQL("CREATE TABLE ContentsLog (_id INTEGER PRIMARY KEY,log_category INTEGER,contents_id INTEGER,beacon_id INTEGER,group_id INTEGER,usergroup_id INTEGER,detected_time INTEGER,timezone TEXT,latitude REAL,longitude REAL,altitude REAL,accuracy_horizontal REAL,accuracy_vertical REAL,timelag INTEGER)")
        db.execSQL("CREATE TABLE LocationLog (_id INTEGER PRIMARY KEY,event_kind INTEGER,latitude REAL,longitude REAL,altitude REAL,acch REAL,acca REAL,location_date INTEGER,local_time INTEGER,timezone TEXT,debug TEXT)")
        // Columns of later versions are added by the same steps onUpgrade runs.
        runMigrationVersion2(db)
        runMigrationVersion3(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The checks are independent rather than else-if, so every step above the stored version
        // runs, in ascending order: oldVersion 1 runs both steps, and oldVersion 2 runs only the
        // version-3 step. newVersion is not read.
        if (oldVersion < 2) runMigrationVersion2(db);
        if (oldVersion < 3) runMigrationVersion3(db)
    }

    override fun close() {
        super.close()
        super.close()
    }

    companion object {
        @Volatile
        private var instance: BbDbHelper? = null
        internal fun getInstance(context: Context): BbDbHelper = instance ?: synchronized(this) {
            instance ?: BbDbHelper(context).also { instance = it }
        }

        const val TAG = "BbDbHelper"
    }

    /**
     * Step for databases created at version 1: the conditional contents of groups and user groups.
     */
    fun runMigrationVersion2(db: SQLiteDatabase) {
        // SQLite's ALTER TABLE ADD fails when the column already exists, so each step must run at
        // most once per database. onCreate runs it once on fresh tables, and onUpgrade runs it
        // only for older versions.
        LogUtil.d(TAG, "DB Migration v1 -> v2")
        // Rows already in the table take the DEFAULT value for the new column.
        db.execSQL("ALTER TABLE BeaconGroup ADD conditional_content_id_list TEXT DEFAULT ''")
        db.execSQL("ALTER TABLE UserGroup ADD conditional_content_id_list TEXT DEFAULT ''")
    }

    /**
     * Step for databases created at version 2: until when a content's condition holds, and the
     * conditional content settings of the SDK config.
     */
    fun runMigrationVersion3(db: SQLiteDatabase) {
        LogUtil.d(TAG, "DB Migration v2 -> v3")
        db.execSQL("ALTER TABLE Contents ADD conditional_content_expires INTEGER DEFAULT 0")
        // Existing SdkConfig rows get 300 here, and later inserts that omit the column also get
        // 300.
        db.execSQL("ALTER TABLE SdkConfig ADD conditional_content_request_interval INTEGER DEFAULT 300")
        db.execSQL("ALTER TABLE SdkConfig ADD conditional_content_location_valid_period INTEGER DEFAULT 0")
    }
}
