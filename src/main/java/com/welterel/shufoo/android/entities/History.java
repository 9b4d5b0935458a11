/*
 * Maps rows of the SQLite table HistoryTable to and from flyer records. CREATE_TABLE defines the
 * schema, and insert() writes this object's public fields as one row. The static readers turn rows
 * into Chirashi objects or "id,dateString" strings, newest date_ first. Each method gets a
 * database from ShufooDBAccessor and hands it back when done: release() in most methods, close()
 * in count(). Column positions read by index in setCursor2Chirashi and getChirashiIDs follow the
 * order of ALL, so the array and those indices must change together.
 */
package com.welterel.shufoo.android.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable row holder whose public fields mirror the table columns one to one; insert() writes
 * it, while the readers build Chirashi objects rather than History.
 */
public class History implements Serializable {

	private static final long serialVersionUID = 1L;
    /**
     * Queries and ContentValues refer to columns only through these constants, so each must match
     * the name spelled out in CREATE_TABLE, trailing underscore included.
     */
    public static final String TABLE_NAME = "HistoryTable";
    public static final String SEARCH_TYPE = "searchType_";
    public static final String ANDROID_ID = "_id";
    public static final String SHOP_ID = "shopId_";
    public static final String SHOPNAME = "shopName_";
    public static final String SHOP_INDEX = "shopIndex_";
    public static final String GROUP_ID = "groupId_";
    public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_";
    public static final String DATE = "date_";
    public static final String DATE_STRING = "dateString_";
    public static final String DATETIME_STRING = "dateTimeString_";
    public static final String CATEGORY_ID = "categoryId_";
    public static final String NEWSHOP = "newShop_";
    public static final String COUPON = "coupon_";
    public static final String ID = "id_";
    public static final String TITLE = "title_";
    public static final String THUMB = "thumb_";
    public static final String CONTENT_URI = "contentURI_";
    public static final String CHIRAHSHI_INDEX = "chirashiIndex_";
    public static final String CONTENT_ID = "contentId_";
    public static final String TIME_SHOW_PERMIT = "timeShowPermit_";
    public static final String PUBLISH_START_TIME = "publishStartTime_";
    public static final String PUBLISH_END_TIME = "publishEndTime_";
    public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";
    public static final String TICKER = "ticker_";

    /**
     * _id is AUTOINCREMENT, so insert() leaves it out and SQLite assigns it; id_, not _id, is the
     * key used for replacement and deletion.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE HistoryTable (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "searchType_ TEXT," +
                    "shopId_ TEXT," +
                    "shopName_ TEXT," +
                    "shopIndex_ INTEGER," +
                    "groupId_ TEXT," +
                    "groupIdFirstShop_ INTEGER," +
                    "date_ INTEGER," +
                    "dateString_ TEXT," +
                    "dateTimeString_ TEXT," +
                    "categoryId_ TEXT," +
                    "newShop_ INTEGER," +
                    "coupon_ INTEGER," +
                    "id_ TEXT," +
                    "title_ TEXT," +
                    "thumb_ TEXT," +
                    "contentURI_ TEXT," +
                    "chirashiIndex_ INTEGER," +
                    "contentId_ TEXT," +
                    "timeShowPermit_ INTEGER," +
                    "publishStartTime_ TEXT," +
                    "publishEndTime_ TEXT," +
                    "publishDisplayTime_ TEXT," +
                    "ticker_ TEXT);";

    /**
     * Projection used by every reader here, with fixed positions: 0 is _id, 8 dateString_, 13 id_,
     * 23 ticker_; values are read by these positions, so reordering the array shifts every value
     * read.
     */
    public static String[] ALL = {   ANDROID_ID,
            SEARCH_TYPE,
            SHOP_ID,
            SHOPNAME,
            SHOP_INDEX,
            GROUP_ID,
            GROUP_ID_FIRST_SHOP,
            DATE,
            DATE_STRING,
            DATETIME_STRING,
            CATEGORY_ID,
            NEWSHOP,
            COUPON,
            ID,
            TITLE,
            THUMB,
            CONTENT_URI,
            CHIRAHSHI_INDEX,
            CONTENT_ID,
            TIME_SHOW_PERMIT,
            PUBLISH_START_TIME,
            PUBLISH_END_TIME,
            PUBLISH_DISPLAY_TIME,
            TICKER
    };

    public static final String[] SQL_SELECT_COLUMN_ALL = {ANDROID_ID, SHOP_ID, DATE_STRING, CATEGORY_ID, NEWSHOP};

    /**
     * Both count queries return one row with one column; the second needs one selection argument
     * for its placeholder, e.g. count(COUNT_KEY_CHIRASHIID, new String[]{"abc"}) returns how many
     * rows have id_ "abc".
     */
    public static final String COUNT_ALL = "SELECT count(_id) FROM HistoryTable;";
    public static final String COUNT_KEY_CHIRASHIID = "SELECT count(_id) FROM HistoryTable WHERE id_ = ?;";
    /**
     * Filled from _id on read, but insert() never writes it.
     */
    public int    androidId_;
    public int    searchType_;
    public String shopId_;
    public String shopName_;
    public int    shopIndex_;
    /**
     * Sort key for both readers, which order by it descending so the largest value comes first.
     */
    public long   date_;
    public String groupId_;
    public String dateString_;
    public String dateTimeString_;
    public int    groupIdFirstShop_;
    public String categoryId_;
    public int    newShop_;
    public String id_;
    public int    coupon_;
    public String title_;
    public String thumb_;
    public String contentURI_;
    public int    chirashiIndex_;
    public String contentId_;
    public int    timeShowPermit_;
    public String publishStartTime_;
    public String publishEndTime_;
    public String publishDisplayTime_;
    public int    ticker_;

    /**
     * Writes every field except androidId_ as a new row after removing rows with the same id_, so
     * inserting the same id_ twice leaves one row with a new _id.
     */
    public void insert() {

        final SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        ContentValues values = new ContentValues();

        // searchType_ is stored as whatever Common.changeSearchType returns, in a TEXT column,
        // while setCursor2Chirashi reads it back with getInt.
        values.put(SEARCH_TYPE, Common.changeSearchType(searchType_));
        values.put(SHOP_ID, shopId_);
        values.put(SHOPNAME, shopName_);
        values.put(SHOP_INDEX, shopIndex_);
        values.put(GROUP_ID, groupId_);
        values.put(GROUP_ID_FIRST_SHOP, groupIdFirstShop_);
        values.put(DATE, date_);
        values.put(DATE_STRING, dateString_);
        values.put(DATETIME_STRING, dateTimeString_);
        values.put(CATEGORY_ID, categoryId_);
        values.put(NEWSHOP, newShop_);
        values.put(COUPON, coupon_);
        values.put(ID, id_);
        values.put(TITLE, title_);
        values.put(THUMB, thumb_);
        values.put(CONTENT_URI, contentURI_);
        values.put(CHIRAHSHI_INDEX, chirashiIndex_);

        values.put(CONTENT_ID, contentId_);
        values.put(TIME_SHOW_PERMIT, timeShowPermit_);
        values.put(PUBLISH_START_TIME, publishStartTime_);
        values.put(PUBLISH_END_TIME, publishEndTime_);
        values.put(PUBLISH_DISPLAY_TIME, publishDisplayTime_);
        values.put(TICKER, ticker_);

        // Replace any existing entry for the same id
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[] {id_});
        // SQL's "=" never matches NULL, so when id_ is null the delete above removes nothing;
        // insertOrThrow throws SQLException if the row cannot be inserted.
        db.insertOrThrow(TABLE_NAME, null, values);
        ShufooDBAccessor.release();
    }

    /**
     * Removes every row whose id_ equals chirashiId; no matching row is not an error.
     */
    public static void deleteHistory(String chirashiId) {
        final SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[] {chirashiId});
        ShufooDBAccessor.release();
    }

    /**
     * Reads all rows, newest date_ first, into Chirashi objects; returns null rather than an empty
     * list when the table is empty, so callers must check for null.
     */
    public static ArrayList<Chirashi> createChirashiList() {
        final SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ALL, null, null, null, null, DATE + " DESC");

        if (cursor.getCount() < 1) {
            cursor.close();
            ShufooDBAccessor.release();
            return null;
        }
        final ArrayList<Chirashi> list = new ArrayList<Chirashi>(cursor.getCount());

        // moveToFirst succeeds here because the count is at least one, so the do-while reads the
        // first row before advancing.
        cursor.moveToFirst();
        do {
            list.add(setCursor2Chirashi(cursor));
        } while (cursor.moveToNext());

        cursor.close();
        ShufooDBAccessor.release();
        return list;
    }

    // Latest 30 entries as "id,dateString"
    public static ArrayList<String> getChirashiIDs() {
        final SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // The last argument is the SQL LIMIT, capping the result at 30 rows.
        Cursor cursor = db.query(TABLE_NAME, ALL, null, null, null, null, DATE + " DESC", "30");

        if (cursor.getCount() < 1) {
            cursor.close();
            ShufooDBAccessor.release();
            // Unlike createChirashiList, an empty table gives an empty list, not null.
            return new ArrayList<>();
        }
        final ArrayList<String> list = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        do {
            // Position 13 is id_ and 8 is dateString_ in ALL, so a row with id_ "x" and
            // dateString_ "y" gives "x,y"; a null value is formatted as "null".
            list.add(String.format("%s,%s", cursor.getString(13), cursor.getString(8)));
        } while (cursor.moveToNext());

        cursor.close();
        ShufooDBAccessor.release();
        return list;
    }

    /**
     * Copies one cursor row into a new Chirashi by position; the cursor must already sit on a row
     * and must come from a query with the ALL projection.
     */
    public static Chirashi setCursor2Chirashi(Cursor cursor) {
        Chirashi chirashi = new Chirashi();
        chirashi.androidId_ = cursor.getInt(0);
        chirashi.searchType_ = cursor.getInt(1);
        chirashi.shopId_ = cursor.getString(2);
        chirashi.shopName_ = cursor.getString(3);
        chirashi.shopIndex_ = cursor.getInt(4);
        chirashi.groupId_ = cursor.getString(5);
        chirashi.groupIdFirstShop_ = cursor.getInt(6);
        // Positions 7 to 9 (date_, dateString_, dateTimeString_) are not copied.
        chirashi.categoryId_ = cursor.getString(10);
        chirashi.newShop_ = cursor.getInt(11);
        chirashi.coupon_ = cursor.getInt(12);
        chirashi.id_ = cursor.getString(13);
        chirashi.title_ = cursor.getString(14);
        chirashi.thumb_ = cursor.getString(15);
        chirashi.contentURI_ = cursor.getString(16);
        // Takes the row's position in the cursor, not column 17, so in createChirashiList the
        // values run 0, 1, 2… in date-descending order.
        chirashi.chirashiIndex_ = cursor.getPosition();
        chirashi.contentId_ = cursor.getString(18);
        chirashi.timeShowPermit_ = cursor.getInt(19);
        chirashi.publishStartTime_ = cursor.getString(20);
        chirashi.publishEndTime_ = cursor.getString(21);
        chirashi.publishDisplayTime_ = cursor.getString(22);
        chirashi.ticker_ = cursor.getInt(23);
        return chirashi;
    }

    /**
     * Runs a raw count query and returns the integer in the first column of its last row;
     * selectionArgs fill the "?" placeholders and may be null when there are none.
     */
    public static int count(String countString, String[] selectionArgs) {
        final SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(countString, selectionArgs);
            // A count query yields exactly one row, so moving to the last row lands on it.
            c.moveToLast();
            return c.getInt(0);
        } finally {
            if (c != null)
                c.close();
            // The finally block runs after c.getInt(0) has produced the return value, closing the
            // cursor before the accessor.
            ShufooDBAccessor.close();
        }
    }
}
