/*
 * Defines and migrates the app's on-device SQLite schema through the Android open-helper
 * lifecycle. The constructor passes the newest schema version to the helper. The helper then calls
 * onCreate when no database file exists yet, or onUpgrade when the stored version is lower.
 * onCreate builds every current table in one pass. onUpgrade replays only the steps whose version
 * is above the stored one. Any schema change must therefore be made in both methods, so fresh
 * installs and upgraded installs end with the same tables and columns.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShufooDB extends SQLiteOpenHelper {

  /**
   * File name of the database; changing it makes the helper open a new, empty database through
   * onCreate instead of migrating the existing one.
   */
  public static final String DATABASE_NAME = "Shufoo.db";
  /**
   * Schema versions rise by one per step; onUpgrade compares the stored version against these, so
   * a new schema step needs a new, higher constant that is also passed to the constructor.
   */
  public static final int DATABASE_1_5_1_VERSION = 33;
  public static final int DATABASE_3_0_0_VERSION = 34;
  public static final int DATABASE_3_2_4_VERSION = 35;
  public static final int DATABASE_4_X_X_VERSION = 36;
  private static final int DATABASE_5_0_0_VERSION = 37;
  private static final int DATABASE_5_5_0_VERSION = 38;
  private static final int DATABASE_7_0_0_VERSION = 39;
  private static final int DATABASE_7_3_0_VERSION = 40;
  private static final int DATABASE_7_4_0_VERSION = 41;
  private static final int DATABASE_7_7_0_VERSION = 42;
  private static final int DATABASE_8_0_0_VERSION = 43;
  private static final int DATABASE_8_0_1_VERSION = 44;
  private static final int DATABASE_8_0_2_VERSION = 45;
  private static final int DATABASE_10_0_X_VERSION = 46;

  public ShufooDB(Context context) {
    // The helper compares this version with the one stored in the file, so the newest constant
    // must be used here or the latest onUpgrade steps never run.
    super(context, DATABASE_NAME, null, DATABASE_10_0_X_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Builds the final schema directly, including the columns that onUpgrade adds with ALTER
    // statements on older installs, so the two paths must be edited together.
    db.execSQL("CREATE TABLE ChirashiTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,searchType_ TEXT,shopId_ TEXT,shopName_ TEXT,shopIndex_ INTEGER,groupId_ TEXT,groupIdFirstShop_ INTEGER,categoryId_ TEXT,newShop_ INTEGER,coupon_ INTEGER,id_ TEXT,title_ TEXT,thumb_ TEXT,contentURI_ TEXT,chirashiIndex_ INTEGER,contentId_ TEXT,timeShowPermit_ INTEGER,publishStartTime_ TEXT,publishEndTime_ TEXT,publishDisplayTime_ TEXT,ticker_ TEXT);");
    db.execSQL("CREATE TABLE Category (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_ TEXT,name_ TEXT,hit_ INTEGER);");
    db.execSQL("CREATE TABLE HistoryTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,searchType_ TEXT,shopId_ TEXT,shopName_ TEXT,shopIndex_ INTEGER,groupId_ TEXT,groupIdFirstShop_ INTEGER,date_ INTEGER,dateString_ TEXT,dateTimeString_ TEXT,categoryId_ TEXT,newShop_ INTEGER,coupon_ INTEGER,id_ TEXT,title_ TEXT,thumb_ TEXT,contentURI_ TEXT,chirashiIndex_ INTEGER,contentId_ TEXT,timeShowPermit_ INTEGER,publishStartTime_ TEXT,publishEndTime_ TEXT,publishDisplayTime_ TEXT,ticker_ TEXT);");
    db.execSQL("CREATE TABLE SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,type_ INTEGER,lat_ TEXT,lng_ TEXT,diff_ TEXT,shopName_ TEXT,zipcode_ TEXT,searchZipcode_ TEXT,category_ TEXT,prefId_ TEXT,cityCode_ TEXT,date_ TEXT,text_ TEXT);");
    db.execSQL("CREATE TABLE FavoriteTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,shopName_ TEXT,categoryId_ TEXT,index_ INTEGER,address_ TEXT);");
    db.execSQL("CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);");
    db.execSQL("CREATE TABLE ClipTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,chirashiId TEXT,createDate TEXT);");
    db.execSQL("CREATE TABLE IF NOT EXISTS T_ShoppingMemo (_id INTEGER PRIMARY KEY AUTOINCREMENT,memoId TEXT,favoriteId TEXT,memoData TEXT,status TEXT,memoAmount TEXT,category INTEGER,shopId TEXT,shopName TEXT,recipeId INTEGER,recipeName TEXT,recipeThumbnail TEXT,memoType INTEGER);");
    db.execSQL("CREATE TABLE T_ShoppingMemoFavorite (_id INTEGER PRIMARY KEY AUTOINCREMENT,favoriteId TEXT,memoId TEXT,favoriteData TEXT);");
    db.execSQL("CREATE TABLE T_ShoppingMemoLog (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,memoId TEXT,baseId TEXT,memoData TEXT,status TEXT,date TEXT);");
    db.execSQL("CREATE TABLE M_ShoppingMemoMaster (_id INTEGER PRIMARY KEY AUTOINCREMENT,item_id TEXT,name TEXT,kana TEXT,qwords TEXT,comment TEXT,category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT,category5 TEXT,favorite TEXT,autoselector TEXT,icon TEXT,user_data TEXT,status TEXT,disp_order TEXT,num_bought TEXT,create_date TEXT,modify_date TEXT);");
    // The kokochira delivery table uses the shared statement from its DAO, so onCreate and
    // onUpgrade cannot drift apart for that table.
    db.execSQL(T_KokochiraDeliveryInfoImpl.S_SQL_CREATE_TABLE);
    db.execSQL("CREATE TABLE MetaMemoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shortIndex_ INTEGER,deleteFlg_ INTEGER,metaId_ TEXT,shopId_ TEXT,name TEXT,price TEXT,taxIncluded TEXT,shopName_ TEXT,contentId_ TEXT,trimIndex_ TEXT,startTime_ TEXT,endTime_ TEXT,netShopFlg_ INTEGER);");
    db.execSQL("CREATE TABLE IF NOT EXISTS content_bookmark (_id INTEGER PRIMARY KEY,shopId TEXT,contentCategory TEXT NOT NULL ,contentId INTEGER NOT NULL,title TEXT,thumbnail TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The steps are independent if-blocks, not else-ifs, so an old install runs every block it is
    // behind on, in ascending version order; for example, stored version 38 runs the 39, 40, 41,
    // MetaMemoTable and 46 steps.
    if (oldVersion < DATABASE_5_0_0_VERSION) {
      // Clears the rows of SearchHistory but keeps the table, while the obsolete tables below are
      // dropped; IF EXISTS keeps the drops from failing when a table was never created.
      db.execSQL("DELETE FROM SearchHistory");

      // 不要になったテーブルを削除
      db.execSQL("DROP TABLE IF EXISTS CityTable");
      db.execSQL("DROP TABLE IF EXISTS TodayChirashiTable");
      db.execSQL("DROP TABLE IF EXISTS TodayChirashiShopTable");
      db.execSQL("DROP TABLE IF EXISTS CheckChirashiTable");
      db.execSQL("DROP TABLE IF EXISTS AllCategory");
    }
    if (oldVersion < DATABASE_5_5_0_VERSION) {
      // クロス広告(CrossAdTable)を追加
      db.execSQL("CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);");
    }
    if (oldVersion < DATABASE_7_0_0_VERSION) {
      // クリップ(ClipTable)を追加
      db.execSQL("CREATE TABLE ClipTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,chirashiId TEXT,createDate TEXT);");
    }
    if (oldVersion < DATABASE_7_3_0_VERSION) {
      // お買い物メモ連携　メモ情報(T_ShoppingMemo)を追加
      db.execSQL("CREATE TABLE IF NOT EXISTS T_ShoppingMemo (_id INTEGER PRIMARY KEY AUTOINCREMENT,memoId TEXT,favoriteId TEXT,memoData TEXT,status TEXT,memoAmount TEXT,category INTEGER,shopId TEXT,shopName TEXT,recipeId INTEGER,recipeName TEXT,recipeThumbnail TEXT,memoType INTEGER);");
      // お買い物メモ連携　お気に入り情報(T_ShoppingMemoFavorite)を追加
      db.execSQL("CREATE TABLE T_ShoppingMemoFavorite (_id INTEGER PRIMARY KEY AUTOINCREMENT,favoriteId TEXT,memoId TEXT,favoriteData TEXT);");
      // お買い物メモ連携　メモログ情報(T_ShoppingMemoLog)を追加
      db.execSQL("CREATE TABLE T_ShoppingMemoLog (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,memoId TEXT,baseId TEXT,memoData TEXT,status TEXT,date TEXT);");
      // お買い物メモ連携　マスタ情報(M_ShoppingMemoMaster)を追加
      db.execSQL("CREATE TABLE M_ShoppingMemoMaster (_id INTEGER PRIMARY KEY AUTOINCREMENT,item_id TEXT,name TEXT,kana TEXT,qwords TEXT,comment TEXT,category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT,category5 TEXT,favorite TEXT,autoselector TEXT,icon TEXT,user_data TEXT,status TEXT,disp_order TEXT,num_bought TEXT,create_date TEXT,modify_date TEXT);");
    }
    if (oldVersion < DATABASE_7_4_0_VERSION) {
      // ここチラ情報(T_KokochiraDeliveryInfo)を追加
      db.execSQL(T_KokochiraDeliveryInfoImpl.S_SQL_CREATE_TABLE);
    }
    // These MetaMemoTable branches test exact versions first. Stored 43 only lacks netShopFlg_.
    // Stored 42 lacks six columns. Anything below 42 has no table, so it gets the full current
    // definition in one statement.
    if (oldVersion == DATABASE_8_0_0_VERSION) {
      // MetaMemoTableにカラム追加
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN netShopFlg_ INTEGER;");
    } else if (oldVersion == DATABASE_7_7_0_VERSION) {
      // MetaMemoTableにカラム追加
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN shopName_ TEXT;");
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN contentId_ TEXT;");
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN trimIndex_ TEXT;");
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN startTime_ TEXT;");
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN endTime_ TEXT;");
      db.execSQL("ALTER TABLE MetaMemoTable ADD COLUMN netShopFlg_ INTEGER;");
    } else if (oldVersion < DATABASE_7_7_0_VERSION) {
      // MetaMemoTableを追加
      db.execSQL("CREATE TABLE MetaMemoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shortIndex_ INTEGER,deleteFlg_ INTEGER,metaId_ TEXT,shopId_ TEXT,name TEXT,price TEXT,taxIncluded TEXT,shopName_ TEXT,contentId_ TEXT,trimIndex_ TEXT,startTime_ TEXT,endTime_ TEXT,netShopFlg_ INTEGER);");
    }
    // The bookmark table uses IF NOT EXISTS, so rerunning this step against a database that
    // already has it does not fail.
    if (oldVersion < DATABASE_10_0_X_VERSION) {
      // コンテンツブックマークテーブル作成
      db.execSQL("CREATE TABLE IF NOT EXISTS content_bookmark (_id INTEGER PRIMARY KEY,shopId TEXT,contentCategory TEXT NOT NULL ,contentId INTEGER NOT NULL,title TEXT,thumbnail TEXT)");
      // T_ShoppingMemoが旧定義で既に存在する場合のみカラムを追加する
      if (oldVersion >= DATABASE_7_3_0_VERSION) {
        // お買い物メモ　カラム追加
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_MEMO_AMOUNT);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_CATEGORY);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_SHOP_ID);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_SHOP_NAME);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_RECIPE_ID);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_RECIPE_NAME);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_RECIPE_THUMBNAIL);
        db.execSQL(T_ShoppingMemoImpl.S_SQL_ADD_COLUMN_MEMO_TYPE);
      }
    }
  }

}
