/*
 * Defines the SQLite schema for the beacon store and brings older databases up to schema version
 * 8. SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the stored
 * version is lower than the constructor's version. A fresh install therefore never runs the
 * migration steps, and an upgraded install never runs onCreate, so both paths must end at the same
 * tables and columns. One shared helper is kept in the companion and is created lazily by
 * BeaconDbProvider.getDatabase while holding openLock.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.beacon.AppUtils

/**
 * All constructor arguments pass straight to SQLiteOpenHelper. The version argument decides which
 * onUpgrade steps run on an existing database.
 */
class BeaconDbHelper(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version), AutoCloseable {

  companion object {
    /**
     * Shared helper that BeaconDbProvider.getDatabase reads and assigns inside
     * synchronized(openLock). It stays null until the first getDatabase call.
     */
    var instance: BeaconDbHelper? = null
    /**
     * Serves as the monitor object that guards instance.
     */
    val openLock = AppUtils(12)
  }

  override fun close() {
    super.close()
    super.close()
  }

  /**
   * Creates the latest schema in one pass, including every column that the onUpgrade steps add,
   * for example record_useragent_flg and battery_threshold. Any new column must be added both here
   * and as a new upgrade step.
   */
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE BbSettings (_id INTEGER PRIMARY KEY,apiKey TEXT,agreementTimeStamp INTEGER,userId INTEGER,extra1 TEXT,extra2 TEXT,realmDataMigrated INTEGER)")
    db.execSQL("CREATE TABLE UserStatus (_id INTEGER PRIMARY KEY,last_lon REAL,last_lat REAL,last_alt REAL,last_accuracy REAL,location_time INTEGER,range_id INTEGER,beacon_update_lon REAL,beacon_update_lat REAL,last_location_request_time INTEGER,last_scan_start_time INTEGER,last_check_exit_time INTEGER,last_check_user_status_time INTEGER,last_beacon_list_update_time INTEGER,user_status INTEGER,apikey_authorized INTEGER,last_verticalAccuracy REAL,last_send_logs_time INTEGER,location_distance_threshold REAL,mask_beacon_id INTEGER,mask_rssi INTEGER,location_digits INTEGER,attribute_params TEXT,updating_beaconlist INTEGER,last_sdk_version TEXT,last_geofence_start_time INTEGER,sendlog_error_count INTEGER,appset_id TEXT,changed_extra INTEGER,downloadgroups_expires INTEGER,content_send_limit_expires INTEGER)")
    db.execSQL("CREATE TABLE SdkConfig (_id INTEGER PRIMARY KEY,is_security_mode INTEGER,is_detect_shared_beacon INTEGER,is_terms_agreed INTEGER,is_agreement_not_required INTEGER,disable_behavior_log INTEGER,scan_duration INTEGER,scan_interval INTEGER,geofence_duration INTEGER,geofence_interval INTEGER,locationlog_interval INTEGER,correct_imm REAL,correct_near REAL,scan_by_distance_interval INTEGER,get_status_interval INTEGER,disable_realtime_sendlogs INTEGER,max_number_of_logs INTEGER,disable_location_on_exitlog INTEGER,ble_scan_mode INTEGER,location_priority INTEGER,location_interval_millis INTEGER,location_fastest_interval_millis INTEGER,send_logs_interval INTEGER,update_beacons_interval INTEGER,disable_unlisted_beacon_inquiries INTEGER,conditional_content_request_interval INTEGER,conditional_content_location_valid_period INTEGER,enable_debug_mode INTEGER,beacon_list_json TEXT,location_min_update_distance_meters REAL,record_useragent_flg INTEGER)")
    db.execSQL("CREATE TABLE TargetBeaconInfo (_id INTEGER PRIMARY KEY,wildcard_id INTEGER,name TEXT,uuid TEXT,major INTEGER,minor INTEGER,latitude REAL,longitude REAL,altitude REAL,address TEXT,proximity TEXT,last_detected INTEGER,priority INTEGER,target_beacon INTEGER,content_popup_ng INTEGER,group_ids TEXT,attributes_json TEXT,wildcard_detected INTEGER,downloadgroup_beacon INTEGER)")
    db.execSQL("CREATE TABLE GeofenceInfo (_id INTEGER PRIMARY KEY,name TEXT,latitude REAL,longitude REAL,altitude REAL,address REAL,proximity INTEGER,last_detected INTEGER,priority INTEGER,target_beacon INTEGER,group_ids TEXT)")
    db.execSQL("CREATE TABLE BeaconGroup (_id INTEGER PRIMARY KEY,name TEXT,type TEXT,extra_info TEXT,content_id_list TEXT,usergroup_id_list TEXT,conditional_content_id_list TEXT)")
    // The composite key lets rows share an _id as long as their group_id differs. It is the same
    // key that the version-4 migration builds.
    db.execSQL("CREATE TABLE UserGroup (_id INTEGER,name TEXT,extra_info TEXT,group_id INTEGER,content_id_list TEXT,conditional_content_id_list TEXT,PRIMARY KEY(_id, group_id))")
    db.execSQL("CREATE TABLE Contents (_id INTEGER PRIMARY KEY,content_url TEXT,content_rich_url TEXT,content_image_url TEXT,content_title TEXT,content_message TEXT,content_thumbnail_rect TEXT,content_popup_interval INTEGER,content_popup_event INTEGER,content_pub_from TEXT,content_pub_to TEXT,conditional_content_expires INTEGER,battery_threshold REAL)")
    db.execSQL("CREATE TABLE ContentSendSetting (_id INTEGER PRIMARY KEY,contents_id INTEGER,popup_day TEXT,popup_start_time TEXT,popup_end_time TEXT,is_nopop_natlholiday INTEGER,nopop_date TEXT)")
    db.execSQL("CREATE TABLE CachedBeacon (_id INTEGER PRIMARY KEY,uuid TEXT,major INTEGER,minor INTEGER,address TEXT,last_detected INTEGER,rssi INTEGER,latitude REAL,longitude REAL,altitude REAL,accuracy REAL,vertical_accuracy REAL,timelag INTEGER,detected_distance REAL,beacon_id INTEGER)")
    // Holiday and ExceededLimitContent have no primary key, so the same value can be stored more
    // than once.
    db.execSQL("CREATE TABLE Holiday (date TEXT)")
    db.execSQL("CREATE TABLE BeaconLog (_id INTEGER PRIMARY KEY,log_kind INTEGER,event_kind INTEGER,date_time INTEGER,beacon_id INTEGER,noticed INTEGER,latitude REAL,longitude REAL,accuracy_horizontal REAL,accuracy_vertical REAL,timelag INTEGER,uuid TEXT,major INTEGER,minor INTEGER,address TEXT,altitude REAL,timezone TEXT,rssi INTEGER,group_ids TEXT,debug TEXT,wildcard_beacon_id INTEGER,detected_distance REAL)")
    db.execSQL("CREATE TABLE ContentsLog (_id INTEGER PRIMARY KEY,log_category INTEGER,contents_id INTEGER,beacon_id INTEGER,group_id INTEGER,usergroup_id INTEGER,detected_time INTEGER,timezone TEXT,latitude REAL,longitude REAL,altitude REAL,accuracy_horizontal REAL,accuracy_vertical REAL,timelag INTEGER,battery_level REAL)")
    db.execSQL("CREATE TABLE LocationLog (_id INTEGER PRIMARY KEY,event_kind INTEGER,latitude REAL,longitude REAL,altitude REAL,acch REAL,acca REAL,location_date INTEGER,local_time INTEGER,timezone TEXT,debug TEXT)")
    db.execSQL("CREATE TABLE ExceededLimitContent (exceededLimitContentId INTEGER)")
  }

  /**
   * Each block tests oldVersion on its own rather than using else-if, so every step above the
   * stored version runs in ascending order. For example, oldVersion 5 runs the <6, <7 and <8
   * blocks, and oldVersion 1 runs all seven. SQLiteOpenHelper runs this inside a transaction, so
   * an exception from any step rolls back every step, and the stored version keeps its old value.
   */
  override fun onUpgrade(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int
  ) {
    val oldVersion2 = oldVersion
    if (oldVersion2 < 2) {
      // ADD with a DEFAULT fills rows that already exist with an empty string instead of NULL.
      db.execSQL("ALTER TABLE BeaconGroup ADD conditional_content_id_list TEXT DEFAULT ''")
      db.execSQL("ALTER TABLE UserGroup ADD conditional_content_id_list TEXT DEFAULT ''")
    }
    if (oldVersion2 < 3) {
      db.execSQL("ALTER TABLE Contents ADD conditional_content_expires INTEGER DEFAULT 0")
      db.execSQL("ALTER TABLE SdkConfig ADD conditional_content_request_interval INTEGER DEFAULT 0")
      db.execSQL("ALTER TABLE SdkConfig ADD conditional_content_location_valid_period INTEGER DEFAULT 0")
    }
    // SQLite's ALTER TABLE cannot add a primary key, so UserGroup is copied out, dropped,
    // recreated with the composite key and refilled.
    if (oldVersion2 < 4) {
      val cursor = db.rawQuery("SELECT * FROM UserGroup", arrayOf())
      val oldCount = "元レコード数: ${cursor.count}"
      while (cursor.moveToNext()) {
        cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        cursor.getLong(cursor.getColumnIndexOrThrow("group_id"))
        cursor.getString(cursor.getColumnIndexOrThrow("name"))
        cursor.getString(cursor.getColumnIndexOrThrow("extra_info"))
        cursor.getString(cursor.getColumnIndexOrThrow("content_id_list"))
      }
      cursor.close()
      // Rebuild UserGroup with a composite primary key
      db.execSQL("CREATE TABLE UserGroup_temp (_id INTEGER,name TEXT,extra_info TEXT,group_id INTEGER,content_id_list TEXT,conditional_content_id_list TEXT)")
      // The SELECT names conditional_content_id_list, which the <2 step adds. The steps must
      // therefore keep this order.
      db.execSQL("INSERT INTO UserGroup_temp SELECT _id, name, extra_info, group_id, content_id_list, conditional_content_id_list FROM UserGroup")
      db.execSQL("DROP TABLE IF EXISTS UserGroup")
      // If the old table holds two rows with the same (_id, group_id) pair, the copy back violates
      // the key and aborts the whole upgrade.
      db.execSQL("CREATE TABLE UserGroup (_id INTEGER,name TEXT,extra_info TEXT,group_id INTEGER,content_id_list TEXT,conditional_content_id_list TEXT,PRIMARY KEY(_id, group_id))")
      db.execSQL("INSERT INTO UserGroup SELECT _id, name, extra_info, group_id, content_id_list, conditional_content_id_list FROM UserGroup_temp")
      db.execSQL("DROP TABLE IF EXISTS UserGroup_temp")
      val cursor2 = db.rawQuery("SELECT * FROM UserGroup", arrayOf())
      val newCount = "新レコード数: ${cursor2.count}"
      while (cursor2.moveToNext()) {
        cursor2.getLong(cursor2.getColumnIndexOrThrow("_id"))
        cursor2.getLong(cursor2.getColumnIndexOrThrow("group_id"))
        cursor2.getString(cursor2.getColumnIndexOrThrow("name"))
        cursor2.getString(cursor2.getColumnIndexOrThrow("extra_info"))
        cursor2.getString(cursor2.getColumnIndexOrThrow("content_id_list"))
      }
      cursor2.close()
    }
    if (oldVersion2 < 5) {
      db.execSQL("ALTER TABLE UserStatus ADD downloadgroups_expires INTEGER DEFAULT 0")
      db.execSQL("ALTER TABLE TargetBeaconInfo ADD downloadgroup_beacon INTEGER DEFAULT 0")
      db.execSQL("ALTER TABLE UserStatus ADD content_send_limit_expires INTEGER DEFAULT 0")
      // This matches the table that onCreate builds. A database created fresh never reaches this
      // line, so the table is never created twice.
      db.execSQL("CREATE TABLE ExceededLimitContent (exceededLimitContentId INTEGER)")
    }
    if (oldVersion2 < 6) {
      db.execSQL("ALTER TABLE SdkConfig ADD enable_debug_mode INTEGER DEFAULT 0")
      db.execSQL("ALTER TABLE SdkConfig ADD beacon_list_json TEXT DEFAULT ''")
      db.execSQL("ALTER TABLE SdkConfig ADD location_min_update_distance_meters REAL DEFAULT 0.0")
    }
    if (oldVersion2 < 7) {
      db.execSQL("ALTER TABLE Contents ADD battery_threshold REAL DEFAULT 0.0")
      db.execSQL("ALTER TABLE ContentsLog ADD battery_level REAL DEFAULT 0.0")
    }
    if (oldVersion2 < 8) {
      // This is the last step. Its number must match the version that BeaconDbProvider passes to
      // the helper.
      db.execSQL("ALTER TABLE SdkConfig ADD record_useragent_flg INTEGER DEFAULT 0")
    }
  }
}
