/*
 * Stores and queries kokochira delivery records in one SQLite table of the shared database, whose
 * create statement ShufooDB also uses. Each method takes a database from ShufooDBAccessor, runs a
 * single query or statement, and in a finally block closes its cursor or statement and calls
 * ShufooDBAccessor.release. Only count initializes the accessor with a Context; the other methods
 * use it as already set up. Writes go through compiled statements inside a transaction, and reads
 * map cursor rows into KokochiraDeliveryInfoEntity by column name.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.T_KokochiraDeliveryInfoDao;
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;

public class T_KokochiraDeliveryInfoImpl implements T_KokochiraDeliveryInfoDao {

  public static final String S_TABLE_NAME = "t_kokochira_delivery_info";
  public static final String S_ANDROID_ID = "_id";
  public static final String S_KOKO_ID = "koko_id";
  public static final String S_SHOP_ID = "shop_id";
  public static final String S_SHOP_NAME = "shop_name";
  public static final String S_DELIVERY_TITLE = "delivery_title";
  public static final String S_DELIVERY_MESSAGE = "delivery_message";
  public static final String S_START_DATE = "start_date";
  public static final String S_END_DATE = "end_date";
  public static final String S_SHOP_LOGO_URL = "shop_logo_url";
  public static final String S_DELIVERY_DATE = "delivery_date";
  // DB再構築時用
  public static final String S_SQL_CREATE_TABLE =
    "create table " + S_TABLE_NAME
      + " (_id integer primary key autoincrement"
      + "," + S_KOKO_ID + " text unique not null default '0'"
      + "," + S_SHOP_ID + " text not null default '0'"
      + "," + S_SHOP_NAME + " text"
      + "," + S_DELIVERY_TITLE + " text"
      + "," + S_DELIVERY_MESSAGE + " text not null"
      + "," + S_START_DATE + " text not null"
      + "," + S_END_DATE + " text not null"
      + "," + S_SHOP_LOGO_URL + " text"
      + "," + S_DELIVERY_DATE + " text"
      + ");";
  public final String SQL_DROP_TABLE = "drop table " + S_TABLE_NAME;
  /**
   * Readers look columns up by name with getColumnIndex, so the order here only needs to list
   * every column they read.
   */
  private final String COLUMN_ALL = S_ANDROID_ID + ", " + S_KOKO_ID + ", " + S_SHOP_ID + ", " + S_SHOP_NAME + ", "
    + S_DELIVERY_TITLE + ", " + S_DELIVERY_MESSAGE + ", " + S_START_DATE + ", " + S_END_DATE + ", " + S_SHOP_LOGO_URL
    + ", " + S_DELIVERY_DATE;
  /**
   * Dates are text columns, so "desc" sorts them as strings, newest first only if every stored
   * date has the same fixed-width format.
   */
  private final String SQL_SELECT_AS_KOKO_LIST =
    "select " + COLUMN_ALL
      + " from " + S_TABLE_NAME
      + " order by " + S_DELIVERY_DATE + " desc;";
  private final String SQL_SELECT_BY_ID =
    "select " + COLUMN_ALL
      + " from " + S_TABLE_NAME
      + " where " + S_KOKO_ID + " = ?;";
  /**
   * Because koko_id is unique, this count is 0 or 1, which lets callers test for an existing id
   * before inserting.
   */
  private final String SQL_COUNT =
    "select count(" + S_KOKO_ID + ")"
      + " from " + S_TABLE_NAME
      + " where " + S_KOKO_ID + " = ?;";
  /**
   * _id is left out so the autoincrement key is assigned by SQLite. The nine placeholders are
   * bound by position in insert, in the column order listed here.
   */
  private final String SQL_INSERT =
    "insert into '" + S_TABLE_NAME + "'"
      + " ( '" + S_KOKO_ID + "', '" + S_SHOP_ID + "', '" + S_SHOP_NAME + "', '" + S_DELIVERY_TITLE
      + "', '" + S_DELIVERY_MESSAGE + "', '" + S_START_DATE + "', '" + S_END_DATE + "', '" + S_SHOP_LOGO_URL
      + "', '" + S_DELIVERY_DATE + "' )"
      + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
  /**
   * end_date is compared as text, so the caller's date must use the same format as stored values
   * for "older than" to hold.
   */
  private final String SQL_DELETE =
    "delete from " + S_TABLE_NAME
      + " where " + S_END_DATE + " < ?;";

  @Override
  public ArrayList<KokochiraDeliveryInfoEntity> selectAsKokoList() {
    SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
    Cursor c = db.rawQuery(SQL_SELECT_AS_KOKO_LIST, null);
    // The list is sized from the cursor's row count, so it holds one entity per row without
    // growing.
    ArrayList<KokochiraDeliveryInfoEntity> list = new ArrayList<>(c.getCount());
    try {
      KokochiraDeliveryInfoEntity entity;
      while (c.moveToNext()) {
        entity = new KokochiraDeliveryInfoEntity();
        entity.setKokoId(c.getString(c.getColumnIndex(S_KOKO_ID)));
        entity.setShopId(c.getString(c.getColumnIndex(S_SHOP_ID)));
        entity.setShopName(c.getString(c.getColumnIndex(S_SHOP_NAME)));
        entity.setDeliveryTitle(c.getString(c.getColumnIndex(S_DELIVERY_TITLE)));
        entity.setDeliveryMessage(c.getString(c.getColumnIndex(S_DELIVERY_MESSAGE)));
        entity.setStartDate(c.getString(c.getColumnIndex(S_START_DATE)));
        entity.setEndDate(c.getString(c.getColumnIndex(S_END_DATE)));
        entity.setShopLogoUrl(c.getString(c.getColumnIndex(S_SHOP_LOGO_URL)));
        entity.setDeliveryDate(c.getString(c.getColumnIndex(S_DELIVERY_DATE)));
        list.add(entity);
      }
    } finally {
      // Runs even if reading a row throws, so the cursor is closed and the accessor is released on
      // every path.
      c.close();
      ShufooDBAccessor.release();
    }
    return list;
  }

  @Override
  public KokochiraDeliveryInfoEntity selectById(String kokoId) {
    SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
    Cursor c = db.rawQuery(SQL_SELECT_BY_ID, new String[]{kokoId});
    // When no row matches, this fresh entity is returned with its fields unset rather than null.
    // The loop runs at most once because koko_id is unique.
    KokochiraDeliveryInfoEntity entity = new KokochiraDeliveryInfoEntity();
    try {
      while (c.moveToNext()) {
        entity.setKokoId(c.getString(c.getColumnIndex(S_KOKO_ID)));
        entity.setShopId(c.getString(c.getColumnIndex(S_SHOP_ID)));
        entity.setShopName(c.getString(c.getColumnIndex(S_SHOP_NAME)));
        entity.setDeliveryTitle(c.getString(c.getColumnIndex(S_DELIVERY_TITLE)));
        entity.setDeliveryMessage(c.getString(c.getColumnIndex(S_DELIVERY_MESSAGE)));
        entity.setStartDate(c.getString(c.getColumnIndex(S_START_DATE)));
        entity.setEndDate(c.getString(c.getColumnIndex(S_END_DATE)));
        entity.setShopLogoUrl(c.getString(c.getColumnIndex(S_SHOP_LOGO_URL)));
        entity.setDeliveryDate(c.getString(c.getColumnIndex(S_DELIVERY_DATE)));
      }
    } finally {
      c.close();
      ShufooDBAccessor.release();
    }
    return entity;
  }

  @Override
  public int count(Context context, String kokochiraId) {
    // Initializes the accessor with the Context before asking it for a database.
    ShufooDBAccessor.init(context);
    SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
    int count = 0;
    Cursor c = db.rawQuery(SQL_COUNT, new String[]{kokochiraId});
    try {
      if (c.moveToNext()) {
        // An aggregate query always yields one row; column 0 holds the count.
        count = c.getInt(0);
      }
    } finally {
      c.close();
      ShufooDBAccessor.release();
    }
    return count;
  }

  /**
   * 追加する
   *
   * @param entity  KokochiraDeliveryInfoEntityデータ
   * @return 登録したID
   */
  @Override
  public int insert(KokochiraDeliveryInfoEntity entity) {
    // The values come from getContentValues, where every field first goes through
    // convFromNullString, because bindString rejects null arguments.
    ContentValues val = getContentValues(entity);
    SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
    long ret = 0;
    db.beginTransaction();
    try {
      SQLiteStatement statement = db.compileStatement(SQL_INSERT);
      try {
        statement.bindString(1, val.getAsString(S_KOKO_ID));
        statement.bindString(2, val.getAsString(S_SHOP_ID));
        statement.bindString(3, val.getAsString(S_SHOP_NAME));
        statement.bindString(4, val.getAsString(S_DELIVERY_TITLE));
        statement.bindString(5, val.getAsString(S_DELIVERY_MESSAGE));
        statement.bindString(6, val.getAsString(S_START_DATE));
        statement.bindString(7, val.getAsString(S_END_DATE));
        statement.bindString(8, val.getAsString(S_SHOP_LOGO_URL));
        statement.bindString(9, val.getAsString(S_DELIVERY_DATE));
        // executeInsert returns the new row id; the binding order 1 to 9 must match the column
        // list in SQL_INSERT.
        ret = statement.executeInsert();
        statement.clearBindings();
      } finally {
        statement.close();
      }
      // The transaction is committed only when the insert completed. Otherwise endTransaction
      // rolls it back, and the method returns 0 after printing the exception, for example when a
      // duplicate koko_id breaks the unique column.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      ShufooDBAccessor.release();
    }
    // The long row id is narrowed to int by the cast.
    return (int) ret;
  }

  /**
   * 終了日が指定dateより過去のものを削除
   */
  @Override
  public int delete(String date) {
    SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
    int ret = 0;
    db.beginTransaction();
    try {
      SQLiteStatement statement = db.compileStatement(SQL_DELETE);
      try {
        statement.bindString(1, date);
        // Returns the number of rows removed, or 0 if the statement threw, because the catch
        // leaves ret unchanged.
        ret = statement.executeUpdateDelete();
      } finally {
        statement.close();
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      ShufooDBAccessor.release();
    }
    return ret;
  }

  /**
   * Copies the nine stored fields (all but _id) into ContentValues keyed by column name, so insert
   * can read them back by the same names.
   */
  private ContentValues getContentValues(KokochiraDeliveryInfoEntity entity) {
    ContentValues val = new ContentValues();
    val.put(S_KOKO_ID, StringUtils.convFromNullString(entity.getKokoId()));
    val.put(S_SHOP_ID, StringUtils.convFromNullString(entity.getShopId()));
    val.put(S_SHOP_NAME, StringUtils.convFromNullString(entity.getShopName()));
    val.put(S_DELIVERY_TITLE, StringUtils.convFromNullString(entity.getDeliveryTitle()));
    val.put(S_DELIVERY_MESSAGE, StringUtils.convFromNullString(entity.getDeliveryMessage()));
    val.put(S_START_DATE, StringUtils.convFromNullString(entity.getStartDate()));
    val.put(S_END_DATE, StringUtils.convFromNullString(entity.getEndDate()));
    val.put(S_SHOP_LOGO_URL, StringUtils.convFromNullString(entity.getShopLogoUrl()));
    val.put(S_DELIVERY_DATE, StringUtils.convFromNullString(entity.getDeliveryDate()));
    return val;
  }
}
