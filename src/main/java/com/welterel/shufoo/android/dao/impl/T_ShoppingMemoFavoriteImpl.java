/*
 * Stores and reads shopping-memo favorite rows in the T_ShoppingMemoFavorite SQLite table, each
 * row holding a favorite id, a memo id and a favorite data string. Writes run precompiled
 * statements inside a transaction that commits only if no exception occurred. Every method calls
 * ShufooDBAccessor.release at its end. Reads return rows in descending _id order. createFavoriteId
 * builds a new favorite id from the current minute plus a random suffix, calling select to skip
 * any suffix already stored.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.T_ShoppingMemoFavoriteDao;
import com.welterel.shufoo.android.entities.ShoppingMemoFavoriteEntity;
import com.welterel.shufoo.android.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * ショッピングメモお気に入り情報用
 */
@Deprecated
public class T_ShoppingMemoFavoriteImpl implements T_ShoppingMemoFavoriteDao {

    public static final String S_TABLE_NAME = "T_ShoppingMemoFavorite";
    public static final String S_ANDROID_ID = "_id";
    public static final String S_FAVORITE_MEMO_ID = "favoriteId";// お気に入りID
    public static final String S_MEMO_ID = "memoId";
    public static final String S_FAVORITE_DATA = "favoriteData";
    private final String SQL_DROP_TABLE = "DROP TABLE " + S_TABLE_NAME;
    private final String COLUMN_ALL = S_ANDROID_ID + ", "
            + S_FAVORITE_MEMO_ID + ", "
            + S_MEMO_ID + ", "
            + S_FAVORITE_DATA;
    /**
     * _id is an auto-incrementing integer key and the other columns are TEXT; nothing in the
     * schema stops two rows from sharing a favoriteId.
     */
    public static final String S_SQL_CREATE_TABLE = "CREATE TABLE " + S_TABLE_NAME + " ("
            + S_ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + S_FAVORITE_MEMO_ID + " TEXT,"
            + S_MEMO_ID + " TEXT,"
            + S_FAVORITE_DATA + " TEXT"
            + ");";

    private final String SQL_INSERT = "INSERT INTO '" + S_TABLE_NAME + "' ("
            + " '" + S_FAVORITE_MEMO_ID + "',"
            + " '" + S_MEMO_ID + "',"
            + " '" + S_FAVORITE_DATA + "' )"
            + "VALUES (?, ?, ?);";
    private final String SQL_SELECT = "SELECT " + COLUMN_ALL + " FROM " + S_TABLE_NAME
            + " WHERE " + S_FAVORITE_MEMO_ID + " = ?"
            + " ORDER BY " + S_ANDROID_ID + " DESC;";
    private final String SQL_SELECT_ALL = "SELECT " + COLUMN_ALL + " FROM " + S_TABLE_NAME
            + " ORDER BY " + S_ANDROID_ID + " DESC;";
    private final String SQL_DELETE = "DELETE FROM " + S_TABLE_NAME
            + " WHERE " + S_FAVORITE_MEMO_ID + " = ?;";

    /**
     * Returns 1 after a committed insert. Returns 0 for a null entity, or when any step throws; in
     * that case the exception is only printed, and endTransaction rolls back because
     * setTransactionSuccessful was never reached.
     */
    @Override
    public int insert(ShoppingMemoFavoriteEntity entity) {
        if (entity == null) {
            return 0;
        }
        int count = 0;
        // bindString throws for a null argument, and each field first passes through
        // StringUtils.convFromNullString.
        ContentValues cv = getContentValues(entity);
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_INSERT);
            try {
                statement.bindString(1, cv.getAsString(S_FAVORITE_MEMO_ID));
                statement.bindString(2, cv.getAsString(S_MEMO_ID));
                statement.bindString(3, cv.getAsString(S_FAVORITE_DATA));
                statement.executeInsert();
                statement.clearBindings();
                count = 1;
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
        return count;
    }

    /**
     * The whole list goes in one transaction, so it is all or nothing: if the third of five rows
     * throws, the two already inserted are rolled back and 0 is returned, not 2. An empty list
     * returns 0. A null element makes getContentValues throw before the transaction begins, and
     * that exception reaches the caller.
     */
    @Override
    public int insert(ArrayList<ShoppingMemoFavoriteEntity> list) {
        if (list == null) {
            return 0;
        }
        int count = 0;
        int listCnt = list.size();
        ContentValues[] cv = new ContentValues[listCnt];
        for (int i = 0; i < listCnt; i++) {
            cv[i] = getContentValues(list.get(i));
        }
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            // One compiled statement is reused for every row; clearBindings resets its three
            // parameters between executions.
            SQLiteStatement statement = db.compileStatement(SQL_INSERT);
            try {
                for (int i = 0; i < listCnt; i++) {
                    statement.bindString(1, cv[i].getAsString(S_FAVORITE_MEMO_ID));
                    statement.bindString(2, cv[i].getAsString(S_MEMO_ID));
                    statement.bindString(3, cv[i].getAsString(S_FAVORITE_DATA));
                    statement.executeInsert();
                    statement.clearBindings();
                    count++;
                }
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        return count;

    }

    /**
     * Always returns a new entity, never null. When no row matches, its fields keep whatever a
     * fresh ShoppingMemoFavoriteEntity holds, and createFavoriteId treats an empty favorite id as
     * "not found". With several matching rows, each one overwrites the entity, so with the DESC
     * order the lowest _id wins.
     */
    @Override
    public ShoppingMemoFavoriteEntity select(String favoriteId) {
        ShoppingMemoFavoriteEntity entity = null;
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery(SQL_SELECT, new String[]{favoriteId});
        entity = new ShoppingMemoFavoriteEntity();
        try {
            while (cursor.moveToNext()) {
                entity.setFavoriteId(cursor.getString(cursor.getColumnIndex(S_FAVORITE_MEMO_ID)));
                entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
                entity.setFavoriteData(cursor.getString(cursor.getColumnIndex(S_FAVORITE_DATA)));
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }

        return entity;
    }

    /**
     * Returns every row newest first, or an empty list for an empty table. getCount runs the
     * query, so the list is presized to the exact row count.
     */
    @Override
    public ArrayList<ShoppingMemoFavoriteEntity> select() {
        ArrayList<ShoppingMemoFavoriteEntity> list = null;
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        ShoppingMemoFavoriteEntity entity = null;
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL, null);
        list = new ArrayList<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                entity = new ShoppingMemoFavoriteEntity();
                entity.setFavoriteId(cursor.getString(cursor.getColumnIndex(S_FAVORITE_MEMO_ID)));
                entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
                entity.setFavoriteData(cursor.getString(cursor.getColumnIndex(S_FAVORITE_DATA)));
                list.add(entity);
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return list;
    }

    @Override
    public long count() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, S_TABLE_NAME);
        } finally {
            ShufooDBAccessor.release();
        }
    }

    /**
     * Returns 1 whenever the statement executed, however many rows matched, because the result of
     * executeUpdateDelete is ignored. All rows with that favorite id are removed. Returns 0 when
     * an exception, such as binding a null id, rolls the transaction back.
     */
    @Override
    public int delete(String favoriteId) {
        int count = 0;
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_DELETE);
            try {
                statement.bindString(1, favoriteId);
                statement.executeUpdateDelete();
                count = 1;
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
        return count;
    }

    /**
     * Counts the ids processed, not the rows removed. A null list fails at size() inside the try,
     * so it rolls back and returns 0, like any other exception.
     */
    @Override
    public int delete(ArrayList<ShoppingMemoFavoriteEntity> list) {
        int cnt = 0;
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_DELETE);
            try {
                int listCnt = list.size();
                for (int i = 0; i < listCnt; i++) {
                    statement.bindString(1, list.get(i).getFavoriteId());
                    statement.executeUpdateDelete();
                    cnt++;
                }
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            cnt = 0;
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        return cnt;
    }

    private ContentValues getContentValues(ShoppingMemoFavoriteEntity entity) {
        ContentValues values = new ContentValues();
        values.put(S_FAVORITE_MEMO_ID, StringUtils.convFromNullString(entity.getFavoriteId()));
        values.put(S_MEMO_ID, StringUtils.convFromNullString(entity.getMemoId()));
        values.put(S_FAVORITE_DATA, StringUtils.convFromNullString(entity.getFavoriteData()));
        return values;
    }

    /**
     * The result is twelve digits of local time to the minute, an underscore, then a zero-padded
     * random suffix; a draw of 42 gives "0042". sb holds only the prefix until a free candidate is
     * found, so each check is the prefix plus the current suffix. Each lookup opens and releases
     * the database through select.
     */
    @Override
    public String createFavoriteId() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE);
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(cal.getTime()));
        sb.append("_");
        boolean loopFg = true;
        ShoppingMemoFavoriteEntity data;
        String idStr;
        // 既存のIDと重複しない乱数サフィックスが見つかるまで繰り返す
        while (loopFg) {
            long rand = random();
            idStr = String.format(Locale.JAPANESE, "%1$04d", rand);
            data = select(sb.toString() + idStr);
            if (TextUtils.isEmpty(data.getFavoriteId())) {
                sb.append(idStr);
                loopFg = false;
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Math.random is in [0, 1), so the product is in [0, 10000) and rounding yields 0 through
     * 10000 inclusive. A product of 9999.7 gives 10000, which %04d leaves at five digits.
     */
    private long random() {
        double ran = Math.random() * 10000d;
        return Math.round(ran);
    }
}
