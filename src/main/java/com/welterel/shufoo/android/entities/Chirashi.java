/*
 * Stores flyer records in ChirashiTable: the string constants name its columns, CREATE_TABLE
 * defines them, and each public field holds one column's value. insert() writes this object as a
 * single row, bulkInsert writes a list through one compiled statement, and updateChirashi rewrites
 * the row matched by androidId_; the last two build their ContentValues through getContentValues.
 * createChirashi goes the other way and rebuilds an object from a cursor whose columns follow ALL.
 * Each of the three writers takes the database from ShufooDBAccessor.getWritableDatabase, wraps
 * its work in a transaction and calls ShufooDBAccessor.release in its finally block.
 */
package com.welterel.shufoo.android.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.util.DaoUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Chirashi implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "ChirashiTable";

	public static final String ANDROID_ID = "_id";

	public static final String SEARCH_TYPE = "searchType_";

	public static final String SHOP_ID = "shopId_";

	public static final String SHOPNAME = "shopName_";

	public static final String SHOP_INDEX = "shopIndex_";

	public static final String GROUP_ID = "groupId_";

	public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_";

	public static final String CATEGORY_ID = "categoryId_";

	public static final String NEWSHOP = "newShop_";

	public static final String COUPON = "coupon_";

	// 基本的なチラシId
	public static final String ID = "id_";

	// チラシタイトル
	public static final String TITLE = "title_";

	// とりあえずではthumb用
	public static final String THUMB = "thumb_";

	public static final String CONTENT_URI = "contentURI_";

	//チラシ画像の順番
	public static final String CHIRAHSHI_INDEX = "chirashiIndex_";

	// コンテンツID
	public static final String CONTENT_ID = "contentId_";

	public static final String TIME_SHOW_PERMIT = "timeShowPermit_";

	// 公開開始日時
	public static final String PUBLISH_START_TIME = "publishStartTime_";

	// 公開終了日時
	public static final String PUBLISH_END_TIME = "publishEndTime_";

	// 公開表示日時
	public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";

	public static final String TICKER = "ticker_";

	// オブジェクト自身の持つカラム
	@SuppressWarnings("unused")
	public int androidId_;

	public int searchType_;

	public String shopId_;

	public String shopName_;

	public int shopIndex_;

	public String groupId_;

	public int groupIdFirstShop_;

	public String categoryId_;

	public int newShop_;

	public int coupon_;

	public String id_;

	public String title_;

	public String thumb_;

	public String contentURI_;

	public int chirashiIndex_;

	public String contentId_;

	public int timeShowPermit_;

	public String publishStartTime_;

	public String publishEndTime_;

	public String publishDisplayTime_;

	public int ticker_;

	public int minichira_;

	/**
	 * _id is the only key; columns added here also need entries in ALL, BULK_INSERT,
	 * getContentValues and createChirashi to be written and read.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + //
			ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEARCH_TYPE + " TEXT," + //
			SHOP_ID + " TEXT," + SHOPNAME + " TEXT," + SHOP_INDEX + " INTEGER,"//
			+ GROUP_ID + " TEXT," + GROUP_ID_FIRST_SHOP + " INTEGER,"//
			+ CATEGORY_ID + " TEXT," + NEWSHOP + " INTEGER," + COUPON + " INTEGER," //
			+ ID + " TEXT," + TITLE + " TEXT," //
			+ THUMB + " TEXT," + CONTENT_URI + " TEXT," + CHIRAHSHI_INDEX + " INTEGER,"//
			+ CONTENT_ID + " TEXT," + TIME_SHOW_PERMIT + " INTEGER," //
			+ PUBLISH_START_TIME + " TEXT," + PUBLISH_END_TIME + " TEXT," //
			+ PUBLISH_DISPLAY_TIME + " TEXT," + TICKER + " TEXT" + ");";

	/**
	 * Writes this object as one new row in its own transaction while holding locker_. _id is not
	 * put, so SQLite's AUTOINCREMENT assigns it. The display period is normalized first and stored
	 * back into publishDisplayTime_, so the call changes this object as well as the table.
	 */
	public void insert() {
		// Dateオブジェクトとしてあつかわずとりあえずは文字列のまま
		if (1 != timeShowPermit_) {
			publishDisplayTime_ = "";
		} else {
			// Only when the permit is 1 and no display text was given is the text built: the first
			// ten characters of the start time, then Common.kara() between spaces, then the first
			// ten characters of the end time. This path needs publishDisplayTime_ to be non-null
			// and both publish times to be at least ten characters long, or it throws.
			if (publishDisplayTime_.length() <= 0) {
				publishDisplayTime_ = publishStartTime_.substring(0, 10) + " " + Common.kara() + " "
						+ publishEndTime_.substring(0, 10);
			}
		}

		ContentValues cv = new ContentValues();
		cv.put(TITLE, title_);
		cv.put(SHOPNAME, shopName_);
		cv.put(NEWSHOP, newShop_);
		cv.put(CATEGORY_ID, categoryId_);
		cv.put(TICKER, ticker_);
		cv.put(THUMB, thumb_);
		cv.put(CHIRAHSHI_INDEX, chirashiIndex_);
		cv.put(SHOP_INDEX, shopIndex_);
		cv.put(PUBLISH_START_TIME, publishStartTime_);
		cv.put(GROUP_ID_FIRST_SHOP, groupIdFirstShop_);
		cv.put(TIME_SHOW_PERMIT, timeShowPermit_);
		cv.put(CONTENT_ID, contentId_);
		cv.put(PUBLISH_DISPLAY_TIME, publishDisplayTime_);
		cv.put(SHOP_ID, shopId_);
		cv.put(ID, id_);
		cv.put(PUBLISH_END_TIME, publishEndTime_);
		cv.put(GROUP_ID, groupId_);
		// getContentValues stores searchType_ as it is, but this path first passes it through
		// Common.changeSearchType.
		cv.put(SEARCH_TYPE, Common.changeSearchType(searchType_));
		cv.put(CONTENT_URI, contentURI_);
		cv.put(COUPON, coupon_);

		synchronized (locker_) {
			SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
			try {
				db.beginTransaction();
				// insertOrThrow raises SQLException on failure. setTransactionSuccessful is then
				// skipped, so endTransaction rolls the row back and the exception reaches the
				// caller after release.
				db.insertOrThrow(TABLE_NAME, null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				ShufooDBAccessor.release();
			}
		}
	}

	/**
	 * Lock that insert() holds around its database work; bulkInsert and updateChirashi do not take
	 * it.
	 */
	public static Object locker_ = new Object();

	/**
	 * Projection order that createChirashi reads by position: the trailing numbers are the cursor
	 * indices it uses. Adding, removing or reordering a column here needs the same change there.
	 */
	public static String[] ALL = { ANDROID_ID, // 0
			SEARCH_TYPE, // 1
			SHOP_ID, // 2
			SHOPNAME, // 3
			SHOP_INDEX, // 4
			GROUP_ID, // 5
			GROUP_ID_FIRST_SHOP, // 6
			CATEGORY_ID, //7
			NEWSHOP, //8 
			COUPON, //9
			ID, //10
			TITLE,//11 
			THUMB, //12 
			CONTENT_URI, //13
			CHIRAHSHI_INDEX, //14
			CONTENT_ID, //15
			TIME_SHOW_PERMIT, //16
			PUBLISH_START_TIME, //17
			PUBLISH_END_TIME, //18
			PUBLISH_DISPLAY_TIME, //19
			TICKER, //20
	};

	/**
	 * Parameterized insert of the 20 columns after _id, which is left to AUTOINCREMENT. The
	 * placeholders follow the column order listed here, and the stmtBind indices 1 to 20 in
	 * bulkInsert must match it.
	 */
	private static final String BULK_INSERT = "INSERT INTO '" + TABLE_NAME + "' ( " //
			+ "'" + SEARCH_TYPE + "', " //
			+ "'" + SHOP_ID + "', " //
			+ "'" + SHOPNAME + "', " //
			+ "'" + SHOP_INDEX + "', " //
			+ "'" + GROUP_ID + "', " //
			+ "'" + GROUP_ID_FIRST_SHOP + "', " //
			+ "'" + CATEGORY_ID + "', " //
			+ "'" + NEWSHOP + "', " //
			+ "'" + COUPON + "', " //
			+ "'" + ID + "', " //
			+ "'" + TITLE + "', " //
			+ "'" + THUMB + "', " //
			+ "'" + CONTENT_URI + "', " //
			+ "'" + CHIRAHSHI_INDEX + "', " //
			+ "'" + CONTENT_ID + "', " //
			+ "'" + TIME_SHOW_PERMIT + "', " //
			+ "'" + PUBLISH_START_TIME + "', " //
			+ "'" + PUBLISH_END_TIME + "', " //
			+ "'" + PUBLISH_DISPLAY_TIME + "', " //
			+ "'" + TICKER + "' " //
			+ ")VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	/**
	 * Inserts each element of values in one transaction through a single compiled statement,
	 * holding the Chirashi class monitor rather than locker_. If any row fails, the exception is
	 * printed and not rethrown. The transaction is then left unmarked, so endTransaction rolls
	 * back the whole batch. An empty list commits an empty transaction, and a null list throws at
	 * size().
	 */
	public static synchronized void bulkInsert(ArrayList<Chirashi> values) {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

		int length = values.size();
		ContentValues[] cvs = new ContentValues[ length ];

		for (int i = 0; i < cvs.length; i++) {
			// Each object is mapped by column name here, so the binds below can pick fields by key
			// without caring about the order in getContentValues.
			cvs[ i ] = Chirashi.getContentValues(values.get(i));
		}

		db.beginTransaction();
		SQLiteStatement statement = null;
		try {
			statement = db.compileStatement(BULK_INSERT);

			for (int i = 0; i < length; i++) {
				// Every value is bound as text from getAsString. A null field is bound as NULL, as
				// insert() stores it.
				DaoUtil.stmtBind(statement, 1, cvs[ i ].getAsString(SEARCH_TYPE));
				DaoUtil.stmtBind(statement, 2, cvs[ i ].getAsString(SHOP_ID));
				DaoUtil.stmtBind(statement, 3, cvs[ i ].getAsString(SHOPNAME));
				DaoUtil.stmtBind(statement, 4, cvs[ i ].getAsString(SHOP_INDEX));
				DaoUtil.stmtBind(statement, 5, cvs[ i ].getAsString(GROUP_ID));
				DaoUtil.stmtBind(statement, 6, cvs[ i ].getAsString(GROUP_ID_FIRST_SHOP));
				DaoUtil.stmtBind(statement, 7, cvs[ i ].getAsString(CATEGORY_ID));
				DaoUtil.stmtBind(statement, 8, cvs[ i ].getAsString(NEWSHOP));
				DaoUtil.stmtBind(statement, 9, cvs[ i ].getAsString(COUPON));
				DaoUtil.stmtBind(statement, 10, cvs[ i ].getAsString(ID));
				DaoUtil.stmtBind(statement, 11, cvs[ i ].getAsString(TITLE));
				DaoUtil.stmtBind(statement, 12, cvs[ i ].getAsString(THUMB));
				DaoUtil.stmtBind(statement, 13, cvs[ i ].getAsString(CONTENT_URI));
				DaoUtil.stmtBind(statement, 14, cvs[ i ].getAsString(CHIRAHSHI_INDEX));
				DaoUtil.stmtBind(statement, 15, cvs[ i ].getAsString(CONTENT_ID));
				DaoUtil.stmtBind(statement, 16, cvs[ i ].getAsString(TIME_SHOW_PERMIT));
				DaoUtil.stmtBind(statement, 17, cvs[ i ].getAsString(PUBLISH_START_TIME));
				DaoUtil.stmtBind(statement, 18, cvs[ i ].getAsString(PUBLISH_END_TIME));
				DaoUtil.stmtBind(statement, 19, cvs[ i ].getAsString(PUBLISH_DISPLAY_TIME));
				DaoUtil.stmtBind(statement, 20, cvs[ i ].getAsString(TICKER));

				statement.executeInsert();
				// clearBindings resets every parameter so that values from this row cannot carry
				// over to the next one.
				statement.clearBindings();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The caller gets no signal that the batch was rolled back.
			e.printStackTrace();
		} finally {
			// statement stays null only when compileStatement itself threw; it is closed before
			// the transaction ends.
			if (statement != null) {
				statement.close();
			}
			db.endTransaction();
			ShufooDBAccessor.release();
		}

	}

	/**
	 * Overwrites the row whose _id equals uChirashi.androidId_ with every mapped field, inside its
	 * own transaction. If no row has that id, nothing changes and no error is raised. _id is also
	 * written, with the same value it is matched on. This method takes neither locker_ nor the
	 * class monitor.
	 */
	public static void updateChirashi(Chirashi uChirashi) {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		String whereArgs[] = new String[ 1 ];
		String SEP = "=?";
		// The id is bound as text; SQLite applies numeric affinity when comparing it with the
		// INTEGER _id column, so a value such as 7 still matches.
		whereArgs[ 0 ] = uChirashi.androidId_ + "";
		ContentValues cvs = getContentValues(uChirashi);

		db.beginTransaction();
		try {
			// The number of updated rows that update returns is not checked.
			db.update("ChirashiTable", cvs, ANDROID_ID + SEP, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			ShufooDBAccessor.release();
		}

	}

	/**
	 * Maps all 21 columns, including _id. Each int field boxes to the Integer overload of
	 * DaoUtil.put, so it is kept as an integer value, and getAsString in bulkInsert turns it into
	 * its decimal text.
	 */
	private static ContentValues getContentValues(Chirashi chirashi) {

		ContentValues values = new ContentValues();

		DaoUtil.put(values, TITLE, chirashi.title_);
		DaoUtil.put(values, SHOPNAME, chirashi.shopName_);
		DaoUtil.put(values, NEWSHOP, chirashi.newShop_);
		DaoUtil.put(values, ANDROID_ID, chirashi.androidId_);
		DaoUtil.put(values, CATEGORY_ID, chirashi.categoryId_);
		DaoUtil.put(values, CHIRAHSHI_INDEX, chirashi.chirashiIndex_);
		DaoUtil.put(values, CONTENT_ID, chirashi.contentId_);
		DaoUtil.put(values, CONTENT_URI, chirashi.contentURI_);
		DaoUtil.put(values, COUPON, chirashi.coupon_);
		DaoUtil.put(values, GROUP_ID, chirashi.groupId_);
		DaoUtil.put(values, GROUP_ID_FIRST_SHOP, chirashi.groupIdFirstShop_);
		DaoUtil.put(values, ID, chirashi.id_);
		DaoUtil.put(values, PUBLISH_DISPLAY_TIME, chirashi.publishDisplayTime_);
		DaoUtil.put(values, PUBLISH_END_TIME, chirashi.publishEndTime_);
		DaoUtil.put(values, PUBLISH_START_TIME, chirashi.publishStartTime_);
		DaoUtil.put(values, SEARCH_TYPE, chirashi.searchType_);
		DaoUtil.put(values, SHOP_ID, chirashi.shopId_);
		DaoUtil.put(values, SHOP_INDEX, chirashi.shopIndex_);
		DaoUtil.put(values, THUMB, chirashi.thumb_);
		DaoUtil.put(values, TICKER, chirashi.ticker_);
		DaoUtil.put(values, TIME_SHOW_PERMIT, chirashi.timeShowPermit_);

		return values;
	}

	/**
	 * Reads fields by fixed position, so the cursor must come from a query whose projection is ALL
	 * and must already be on a row. The method neither moves nor closes the cursor.
	 */
	public static Chirashi createChirashi(Cursor cursor) {
		Chirashi chirashi = new Chirashi();
		chirashi.androidId_ = cursor.getInt(0);
		chirashi.searchType_ = cursor.getInt(1);
		chirashi.shopId_ = cursor.getString(2);
		chirashi.shopName_ = cursor.getString(3);
		chirashi.shopIndex_ = cursor.getInt(4);
		chirashi.groupId_ = cursor.getString(5);
		chirashi.groupIdFirstShop_ = cursor.getInt(6);
		chirashi.categoryId_ = cursor.getString(7);
		chirashi.newShop_ = cursor.getInt(8);
		chirashi.coupon_ = cursor.getInt(9);
		chirashi.id_ = cursor.getString(10);
		chirashi.title_ = cursor.getString(11);
		chirashi.thumb_ = cursor.getString(12);
		chirashi.contentURI_ = cursor.getString(13);
		chirashi.chirashiIndex_ = cursor.getInt(14);
		chirashi.contentId_ = cursor.getString(15);

		chirashi.timeShowPermit_ = cursor.getInt(16);

		chirashi.publishStartTime_ = cursor.getString(17);
		chirashi.publishEndTime_ = cursor.getString(18);
		chirashi.publishDisplayTime_ = cursor.getString(19);
		chirashi.ticker_ = cursor.getInt(20);
		return chirashi;
	}

	public String getId() {
		return id_;
	}

}
