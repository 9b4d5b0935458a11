/*
 * Stores and reads one SQLite search-history table: the constants name its columns and build its
 * CREATE statement, and an instance's public fields mirror one row. insert writes the fields as a
 * new row and, in the same transaction, trims the table to the twenty rows with the greatest date
 * values. Each read and delete gets a database from ShufooDBAccessor and closes it when done. The
 * exception is select, which leaves the database open and returns a cursor that the caller must
 * consume and close.
 */
package com.welterel.shufoo.android.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.util.DaoUtil;

public class SearchHistory
{
    public static final String TABLE_NAME = "SearchHistory";
    
    public static final String ANDROID_ID = "_id";

    public static final String TYPE = "type_";

    public static final String LAT = "lat_";

    public static final String LNG = "lng_";

    public static final String DIFF = "diff_";

    public static final String SHOPNAME = "shopName_";

    public static final String ZIPCODE = "zipcode_";

    public static final String SEARCH_ZIPCODE = "searchZipcode_";

    public static final String CATEGORY = "category_";

    public static final String PREFID = "prefId_";

    public static final String CITYCODE = "cityCode_";

    public static final String DATE = "date_";

    public static final String TEXT = "text_";

    public static final int MAX_LIMIT_NUMBER = 20;

    /**
     * _id is INTEGER PRIMARY KEY, so SQLite makes it an alias of the rowid. Every other column
     * except the type is TEXT, so lat, lng and diff are stored as text and read back with
     * getDouble. Ordering by date is by string comparison.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ANDROID_ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT," + TYPE + " INTEGER," + LAT + " TEXT," + LNG + " TEXT," + DIFF
        + " TEXT," + SHOPNAME + " TEXT," + ZIPCODE + " TEXT," + SEARCH_ZIPCODE + " TEXT," + CATEGORY + " TEXT,"
        + PREFID + " TEXT," + CITYCODE + " TEXT," + DATE + " TEXT," + TEXT + " TEXT);";

    /**
     * searchHistoryWithAndroidId reads columns by position 0 to 12, so this order must match those
     * reads.
     */
    public static final String[] ALL = new String[]
    {
        ANDROID_ID, TYPE, LAT, LNG, DIFF, SHOPNAME, ZIPCODE, SEARCH_ZIPCODE, CATEGORY, PREFID, CITYCODE, DATE, TEXT
    };

    /**
     * Narrower projection used by select: it leaves out DIFF, SEARCH_ZIPCODE, CATEGORY, PREFID and
     * CITYCODE, so cursors from select carry only these eight columns.
     */
    private static final String[] FROM =
    {
        ANDROID_ID, TYPE, LAT, LNG, SHOPNAME, ZIPCODE, DATE, TEXT
    };

    /**
     * Filled only by searchHistoryWithAndroidId; insert never writes it, since the database
     * assigns _id.
     */
    public int androidId_;

    public int type_;

    public double lat_;

    public double lng_;

    public double diff_;

    public String shopName_;

    public String zipcode_;

    public String searchZipcode_;

    public String category_;

    public String prefId_;

    public String cityCode_;

    public String date_;

    public String text_;

    /**
     * @return the _id of the row with the given rowid, or 0 if there is none
     */
    public Integer selectAndroidId(long rowId)
    {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Integer androidId = null;
        try
        {
            Cursor cursor =
                db.query(TABLE_NAME, new String[]
                {
                    ANDROID_ID
                }, "rowid = " + rowId, null, null, null, null);

            cursor.moveToFirst();

            // Because _id aliases rowid, a found row yields the same number as rowId. For example,
            // rowId 7 gives 7 while that row exists and 0 once it has been trimmed or deleted.
            if (cursor.getCount() != 0)
                androidId = DaoUtil.getInteger(cursor, ANDROID_ID);
            else
                androidId = 0;

            cursor.close();
        }
        finally
        {
            ShufooDBAccessor.close();
        }
        return androidId;
    }

    /**
     * @return the newest entries, at most MAX_LIMIT_NUMBER, sorted by date descending
     */
    public static Cursor select(String selection)
    {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();

        // The database is not closed here, so the cursor stays usable and the caller owns it.
        // selection is raw WHERE text with no bound arguments, and a null selection matches every
        // row. The limit is passed as the string "20".
        return db.query(
            TABLE_NAME,
            FROM,
            selection,
            null,
            null,
            null,
            DATE + " DESC",
            String.valueOf(MAX_LIMIT_NUMBER));
    }

    /**
     * Looks up one row by _id, passing the id as a bound argument, and copies every column into a
     * new entry. Returns null when no row has that id.
     */
    public static SearchHistory searchHistoryWithAndroidId(String androidId)
    {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        SearchHistory value = new SearchHistory();
        try
        {
            // The id is bound through the ? placeholder, so the string is compared as a value and
            // is not spliced into the SQL.
            Cursor cursor = db.query(TABLE_NAME, ALL, ANDROID_ID + " = ?", new String[]
            {
                androidId
            }, null, null, null);

            // No matching row: closes the cursor and returns null, and the finally block still
            // closes the database.
            if (!cursor.moveToFirst())
            {
                cursor.close();
                return null;
            }

            // columns are read in the order of ALL
            value.androidId_ = cursor.getInt(0);
            value.type_ = cursor.getInt(1);
            value.lat_ = cursor.getDouble(2);
            value.lng_ = cursor.getDouble(3);
            value.diff_ = cursor.getDouble(4);
            value.shopName_ = cursor.getString(5);
            value.zipcode_ = cursor.getString(6);
            value.searchZipcode_ = cursor.getString(7);
            value.category_ = cursor.getString(8);
            value.prefId_ = cursor.getString(9);
            value.cityCode_ = cursor.getString(10);
            value.date_ = cursor.getString(11);
            value.text_ = cursor.getString(12);

            cursor.close();

        }
        finally
        {
            ShufooDBAccessor.close();

        }
        return value;
    }

    /**
     * Inserts this entry and removes the oldest entries beyond MAX_LIMIT_NUMBER.
     */
    public long insert()
    {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TYPE, type_);
        values.put(LAT, lat_);
        values.put(LNG, lng_);
        values.put(DIFF, diff_);
        values.put(SHOPNAME, shopName_);
        values.put(ZIPCODE, zipcode_);
        values.put(SEARCH_ZIPCODE, searchZipcode_);
        values.put(CATEGORY, category_);
        values.put(TEXT, text_);
        values.put(DATE, date_);
        values.put(PREFID, prefId_);
        values.put(CITYCODE, cityCode_);

        long rowId = 0;
        // The insert and the trim share one transaction. If either throws,
        // setTransactionSuccessful is skipped and endTransaction rolls both back, so a new row is
        // never kept without its trim.
        db.beginTransaction();
        try
        {
            rowId = db.insertOrThrow(TABLE_NAME, null, values);

            // Lists every _id, newest first, only to count rows: moveToPosition(20) succeeds only
            // when there are at least 21 rows.
            Cursor cursor =
                db.query(TABLE_NAME,
                         new String[]
                         {
                             ANDROID_ID
                         },
                         null,
                         null,
                         null,
                         null,
                         DATE + " DESC");

            cursor.moveToFirst();
            if (cursor.moveToPosition(MAX_LIMIT_NUMBER))
            {

                // LIMIT 20, -1 skips the first twenty rows by date and, because the count is
                // negative, takes all the rest. With 23 rows, positions 20 to 22 are deleted,
                // leaving 20.
                db.execSQL("delete from " + TABLE_NAME + " where " + ANDROID_ID + " in (select " + ANDROID_ID + " from "
                    + TABLE_NAME + " order by " + DATE + " DESC LIMIT " + MAX_LIMIT_NUMBER + ", -1);");
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            ShufooDBAccessor.release();
        }

        // This is the rowid from insertOrThrow, which equals the new row's _id; a failed insert
        // throws instead of returning.
        return rowId;
    }

    /**
     * Deletes the row whose _id equals the bound argument; an id that matches no row deletes
     * nothing and raises no error.
     */
    public static void delete(String androidId)
    {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

        db.execSQL("delete from " + TABLE_NAME + " where " + ANDROID_ID + " = ?;", new Object[]
        {
            androidId
        });

        ShufooDBAccessor.close();
    }

}
