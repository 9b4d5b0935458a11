/*
 * Keeps a log of shopping-memo entries in the T_ShoppingMemoLog SQLite table, each row holding a
 * numeric type, memo and base ids, memo data, a status and a date, all stored as TEXT. Rows are
 * added singly or in a batch, read back by type in insertion order, and removed by _id or all at
 * once. Every write runs a compiled statement inside a transaction that commits only if no
 * exception occurred. Failures are logged, printed and not rethrown, and each method ends by
 * calling ShufooDBAccessor.release. Each method traces its start, inputs, result and end through
 * Logger.debug.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.T_ShoppingMemoLogDao;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;

public class T_ShoppingMemoLogImpl implements T_ShoppingMemoLogDao {

    public static final String S_TABLE_NAME = "T_ShoppingMemoLog";
    public static final String S_ANDROID_ID = "_id";
    public static final String S_TYPE = "type";
    public static final String S_MEMO_ID = "memoId";
    public static final String S_BASE_ID = "baseId";
    public static final String S_MEMO_DATA = "memoData";
    public static final String S_STATUS = "status";
    public static final String S_DATE = "date";
    private final String SQL_DROP_TABLE = "DROP TABLE " + S_TABLE_NAME;
    private final String COLUMN_ALL = S_ANDROID_ID + ", "
            + S_TYPE + ", "
            + S_MEMO_ID + ", "
            + S_BASE_ID + ", "
            + S_MEMO_DATA + ", "
            + S_STATUS + ", "
            + S_DATE;
    /**
     * Every column except _id is TEXT, type included, so a type number is held as its decimal
     * text.
     */
    public static final String S_SQL_CREATE_TABLE = "CREATE TABLE " + S_TABLE_NAME + " ("
            + S_ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + S_TYPE + " TEXT,"
            + S_MEMO_ID + " TEXT,"
            + S_BASE_ID + " TEXT,"
            + S_MEMO_DATA + " TEXT,"
            + S_STATUS + " TEXT,"
            + S_DATE + " TEXT"
            + ");";

    private final String SQL_INSERT = "INSERT INTO '" + S_TABLE_NAME + "' ("
            + " '" + S_TYPE + "',"
            + " '" + S_MEMO_ID + "',"
            + " '" + S_BASE_ID + "',"
            + " '" + S_MEMO_DATA + "',"
            + " '" + S_STATUS + "',"
            + " '" + S_DATE + "' )"
            + "VALUES (?, ?, ?, ?, ?, ?);";
    /**
     * Ordering by the auto-increment key returns log rows in the order they were inserted.
     */
    private final String SQL_SELECT_TYPE = "SELECT " + COLUMN_ALL + " FROM " + S_TABLE_NAME
            + " WHERE " + S_TYPE + " = ?"
            + " ORDER BY " + S_ANDROID_ID + " ASC;";

    /*
     * 1件削除
     */
    private final String SQL_DELETE_ANDROID_ID = "DELETE FROM " + S_TABLE_NAME
            + " WHERE " + S_ANDROID_ID + " = ?;";

    /*
     * 全件削除
     */
    private final String SQL_DELETE_ALL = "DELETE FROM " + S_TABLE_NAME + ";";

    /**
     * Returns 1 after a committed insert and 0 when an exception rolls the transaction back. The
     * entity is used in the input log line before anything else, so a null entity throws to the
     * caller instead of returning 0.
     */
    @Override
    public long insert(ShoppingMemoLogEntity entity) {
        Logger.debug("start " + "[" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
        Logger.debug("input" + " - " + "type[" + entity.getType() + "]" + " " + "memoId[" + entity.getMemoId() + "]" + " " + "baseId[" + entity.getBaseId() + "]" + " " + "memoData[" + entity.getMemoData() + "]" + " " + "status[" + entity.getStatus() + "]" +
                " " + "date[" + entity.getDate() + "]");
        long count = 0;
        ContentValues cv = getContentValues(entity);
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_INSERT);
            try {
                // getAsString turns the integer type put by getContentValues into its decimal
                // text; type 2 is bound as "2", matching the String.valueOf lookup in select(int).
                statement.bindString(1, cv.getAsString(S_TYPE));
                statement.bindString(2, cv.getAsString(S_MEMO_ID));
                statement.bindString(3, cv.getAsString(S_BASE_ID));
                statement.bindString(4, cv.getAsString(S_MEMO_DATA));
                statement.bindString(5, cv.getAsString(S_STATUS));
                statement.bindString(6, cv.getAsString(S_DATE));
                statement.executeInsert();
                count = 1;
                statement.clearBindings();
                Logger.debug("success" + " - " + "処理結果:" + count + "(" + Logger.line() + ")");
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.debug("failure" + "(" + Logger.line() + ")");
            Logger.debug("abnormal end");
            e.printStackTrace();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        Logger.debug("nomal end");
        return count;
    }

    /**
     * Writes the whole list in one transaction, so a failure on any row rolls back every row and
     * returns 0. An empty list returns 0. list.size() runs outside the try, so a null list throws
     * to the caller.
     */
    @Override
    public long insert(ArrayList<ShoppingMemoLogEntity> list) {
        Logger.debug("start " + "[" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
        long cnt = 0;
        int listCnt = list.size();
        ContentValues[] cv = new ContentValues[listCnt];
        // ContentValues for every entity are built and logged before the database is opened, so a
        // null element throws before any transaction exists.
        for (int i = 0; i < listCnt; i++) {
            cv[i] = getContentValues(list.get(i));
            Logger.debug("input" + " - " + "type[" + list.get(i).getType() + "]" + " " + "memoId[" + list.get(i).getMemoId() + "]" + " " + "baseId[" + list.get(i).getBaseId() + "]" + " " + "memoData[" + list.get(i).getMemoData() + "]" + " " + "status[" + list.get(i).getStatus() + "]" +
                    " " + "date[" + list.get(i).getDate() + "]");
        }
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_INSERT);
            try {
                for (int i = 0; i < listCnt; i++) {
                    statement.bindString(1, cv[i].getAsString(S_TYPE));
                    statement.bindString(2, cv[i].getAsString(S_MEMO_ID));
                    statement.bindString(3, cv[i].getAsString(S_BASE_ID));
                    statement.bindString(4, cv[i].getAsString(S_MEMO_DATA));
                    statement.bindString(5, cv[i].getAsString(S_STATUS));
                    statement.bindString(6, cv[i].getAsString(S_DATE));
                    statement.executeInsert();
                    statement.clearBindings();
                    cnt++;
                }
                Logger.debug("success" + " - " + "処理結果:" + cnt + "(" + Logger.line() + ")");
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.debug("failure" + "(" + Logger.line() + ")");
            Logger.debug("abnormal end");
            e.printStackTrace();
            cnt = 0;
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        Logger.debug("normal end");
        return cnt;
    }

    /**
     * Returns all rows of the given type oldest first, never null. If reading a row throws, the
     * exception is logged and the list built so far is returned, holding only the rows read before
     * the failure.
     */
    @Override
    public ArrayList<ShoppingMemoLogEntity> select(int type) {
        Logger.debug("start " + "[" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
        ArrayList<ShoppingMemoLogEntity> list = null;
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        ShoppingMemoLogEntity entity = null;
        // The type is bound as text; 3 becomes "3", which equals the text stored by insert.
        Cursor cursor = db.rawQuery(SQL_SELECT_TYPE, new String[]{String.valueOf(type)});
        list = new ArrayList<ShoppingMemoLogEntity>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                entity = new ShoppingMemoLogEntity();
                // _id is read as a string, the form delete(String) takes.
                entity.setAndroidId(cursor.getString(cursor.getColumnIndex(S_ANDROID_ID)));
                // SQLite converts stored type text such as "3" back to the integer 3 for getInt.
                entity.setType(cursor.getInt(cursor.getColumnIndex(S_TYPE)));
                entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
                entity.setBaseId(cursor.getString(cursor.getColumnIndex(S_BASE_ID)));
                entity.setMemoData(cursor.getString(cursor.getColumnIndex(S_MEMO_DATA)));
                entity.setStatus(cursor.getString(cursor.getColumnIndex(S_STATUS)));
                entity.setDate(cursor.getString(cursor.getColumnIndex(S_DATE)));
                list.add(entity);
                Logger.debug("result" + " - " + "_id[" + entity.getAndroidId() + "]" + " " + "type[" + entity.getType() + "]" + " " + "memoId[" + entity.getMemoId() + "]" + " " + "baseId[" + entity.getBaseId() + "]" + " " + "memoData[" + entity.getMemoData() + "]" + " " + "status[" + entity.getStatus() + "]"
                        + " " + "date[" + entity.getDate() + "]");
            }
            Logger.debug("success" + " - " + "処理結果:" + list.size() + "(" + Logger.line() + ")");
        } catch (Exception e) {
            Logger.debug("failure" + "(" + Logger.line() + ")");
            Logger.debug("abnormal end");
            e.printStackTrace();
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        Logger.debug("nomal end");
        return list;
    }

    /**
     * Returns 1 whenever the statement executed, even if no row had that _id, because the count
     * from executeUpdateDelete is discarded. Returns 0 when an exception, such as binding a null
     * id, rolls the transaction back.
     */
    @Override
    public int delete(String androidId) {
        Logger.debug("start " + "[" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
        int count = 0;
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_DELETE_ANDROID_ID);
            try {
                // The id is bound as text, and SQLite applies the INTEGER affinity of _id to it,
                // so "5" matches the row whose _id is 5.
                statement.bindString(1, androidId);
                statement.executeUpdateDelete();
                count = 1;
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
            Logger.debug("success" + " - " + "処理結果:" + count + "(" + Logger.line() + ")");
        } catch (Exception e) {
            Logger.debug("failure" + "(" + Logger.line() + ")");
            Logger.debug("abnormal end");
            e.printStackTrace();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        Logger.debug("nomal end");
        return count;
    }

    /**
     * Removes every log row. Nothing is returned, so a failure shows only in the log and stack
     * trace, and the rollback leaves the table unchanged.
     */
    @Override
    public void delete() {
        Logger.debug("start " + "[" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(SQL_DELETE_ALL);
            try {
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
            Logger.debug("success" + " - " + "処理結果:" + 1 + "(" + Logger.line() + ")");
        } catch (Exception e) {
            Logger.debug("failure" + "(" + Logger.line() + ")");
            Logger.debug("abnormal end");
            e.printStackTrace();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        Logger.debug("nomal end");
    }

    /**
     * bindString throws for a null argument. The five text fields pass through
     * StringUtils.convFromNullString, while type is put unconverted as a number and reaches
     * bindString in its text form.
     */
    private ContentValues getContentValues(ShoppingMemoLogEntity entity) {
        ContentValues values = new ContentValues();
        values.put(S_TYPE, entity.getType());
        values.put(S_MEMO_ID, StringUtils.convFromNullString(entity.getMemoId()));
        values.put(S_BASE_ID, StringUtils.convFromNullString(entity.getBaseId()));
        values.put(S_MEMO_DATA, StringUtils.convFromNullString(entity.getMemoData()));
        values.put(S_STATUS, StringUtils.convFromNullString(entity.getStatus()));
        values.put(S_DATE, StringUtils.convFromNullString(entity.getDate()));
        return values;
    }
}
