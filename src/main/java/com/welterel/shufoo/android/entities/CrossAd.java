/*
 * Stores ad records in a SQLite table whose columns the public fields mirror. insert writes the
 * current field values as a new row, isSameCrossAd checks whether a row with the same advId_
 * already exists, and deleteExpirationAd removes rows by end time. Each method takes the database
 * from ShufooDBAccessor and hands it back with release or close before it returns.
 */
package com.welterel.shufoo.android.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;

public class CrossAd {
    public static final String TABLE_NAME = "CrossAdTable";

    public static final String ANDROID_ID = "_id";
    public static final String SHOP_ID = "shopId_";
    public static final String ADV_ID = "advId_";
    public static final String IMAGE_URL = "imageUrl_";
    public static final String LINK_URL = "linkUrl_";
    public static final String PUBLISH_START_TIME = "publishStartTime_";
    public static final String PUBLISH_END_TIME = "publishEndTime_";

    /**
     * Every column except the autoincrement key is TEXT, so publish times are stored, and later
     * compared, as plain strings.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SHOP_ID + " TEXT,"
            + ADV_ID + " TEXT,"
            + IMAGE_URL + " TEXT,"
            + LINK_URL + " TEXT,"
            + PUBLISH_START_TIME + " TEXT,"
            + PUBLISH_END_TIME + " TEXT);";

    public int androidId_;
    public String shopId_;
    public String advId_;
    public String imageUrl_;
    public String linkUrl_;
    public String publishStartTime_;
    public String publishEndTime_;

    /**
     * androidId_ is never written, so SQLite assigns _id. If insertOrThrow throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the insert back. The finally
     * block still releases the accessor, and the exception still reaches the caller.
     */
    public void insert() {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(SHOP_ID, shopId_);
        value.put(ADV_ID, advId_);
        value.put(IMAGE_URL, imageUrl_);
        value.put(LINK_URL, linkUrl_);
        value.put(PUBLISH_START_TIME, publishStartTime_);
        value.put(PUBLISH_END_TIME, publishEndTime_);

        db.beginTransaction();
        try {
            db.insertOrThrow(TABLE_NAME, null, value);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
    }

    public boolean isSameCrossAd() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // count() always yields exactly one row, so moveToLast lands on it. For example, two
        // stored rows with this advId_ give 2, which makes isSame true.
        Cursor cursor = db.rawQuery("select count(" + ANDROID_ID + ") from " + TABLE_NAME + " where " + ADV_ID + " = ?;", new String[] {advId_});
        cursor.moveToLast();

        boolean isSame;
        {
            isSame = (cursor.getInt(0) != 0);
        }
        cursor.close();
        ShufooDBAccessor.close();

        return isSame;
    }

    /**
     * The column is TEXT, so "<" compares strings character by character. compareDate must use the
     * same format as the stored end times for the comparison to follow time order.
     */
    public void deleteExpirationAd(String compareDate) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + PUBLISH_END_TIME + " < ?;", new String[] {compareDate});
        ShufooDBAccessor.release();
    }
}
