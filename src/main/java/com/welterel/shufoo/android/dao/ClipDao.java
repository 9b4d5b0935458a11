/*
 * Stores clipped flyer IDs in the SQLite table ClipTable, reached through ShufooDBAccessor; each
 * row holds an ID and a creation timestamp. Each write method calls ShufooDBAccessor.init with the
 * context and runs one compiled statement inside a transaction. It catches any exception from that
 * statement instead of throwing it, then reports the outcome to the optional ClipHolder. The
 * static readers selectAll and getClipedIDs do not call init, so they depend on ShufooDBAccessor
 * having been initialised earlier.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welterel.shufoo.android.entities.ClipData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * クリップデータクラス
 *
 */
public class ClipDao {

    /** クリップにインサート */
    private final static String INSERT = "INSERT INTO 'ClipTable' ( 'chirashiId', 'createDate' ) VALUES (?, ?);";

    /** 全件選択 */
    private final static String SELECT_ALL = "SELECT chirashiId, createDate FROM ClipTable ORDER BY _id DESC";

    /** チラシIDで選択 */
    private final static String SELECT_CHIRASHI_ID = "SELECT chirashiId, createDate FROM ClipTable WHERE chirashiId =?";

    /** 全件削除 */
    private final static String DELETE_ALL = "DELETE  FROM ClipTable";

    /** チラシIDで削除 */
    private final static String DELETE_CHIRASHI_ID = "DELETE  FROM ClipTable WHERE chirashiId =?";

    /** テーブル名 */
    public final static String TABLE_NAME = "ClipTable";

    public final static String ANDROID_ID = "_id";

    public final static String CHIRASHI_ID = "chirashiId";

    public final static String CREATE_DATE = "createDate";

    /**
     * _id autoincrements, so ordering by it descending in SELECT_ALL lists the newest clips first.
     * chirashiId has no unique constraint, so inserting the same ID twice creates two rows.
     */
    public final static String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME + " ("
                                            + ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                            + CHIRASHI_ID + " TEXT,"
                                            + CREATE_DATE + " TEXT" + ");";
    public final static String DROP_TABLE = "DROP TABLE "+ TABLE_NAME;

    /** クリップの挿入削除ホルダー */
    private ClipHolder mClipHolder;

    public ClipDao(ClipHolder holder) {
        mClipHolder = holder;
    }

    /**
     * チラシをクリップに挿入します
     *
     * @param chirashiId 挿入するチラシのID
     */
    public void insert(Context context, String chirashiId) {
        // Holds an exception thrown by the statement, so the transaction still ends and the holder
        // receives the exception in the finally step.
        Exception ex = null;
        ShufooDBAccessor.init(context);
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt =  db.compileStatement(INSERT);
            try {
                stmt.bindString(1, chirashiId);
                // The zero-padded 24-hour pattern makes the stored text sort in time order when
                // compared as strings.
                String currentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)).format(Calendar.getInstance().getTime());
                stmt.bindString(2, currentTime);
                stmt.executeUpdateDelete();
            } catch (Exception e) {
                ex = e;
            } finally {
                stmt.close();
            }
            // This runs even when the statement failed and ex was set, so the transaction is
            // marked successful; only an exception from compileStatement skips it and rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The callback sits in the finally block, so it runs after endTransaction. If
            // compileStatement throws, it is called with a null exception, and that exception then
            // leaves insert.
            if (mClipHolder != null) {
                mClipHolder.endClip(ex, true, chirashiId);
            }
        }
    }

    /**
     * クリップされた全てのクリップの情報を取得します
     *
     * @return クリップされた全てのクリップの情報
     */
    public final static ArrayList<ClipData> selectAll() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_ALL, null);
        ArrayList<ClipData> list = new ArrayList<ClipData>();
        // On an empty table moveToFirst returns false, so the loop never runs and an empty list is
        // returned.
        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
            ClipData clipData = new ClipData();
            clipData.setChirashiId(cursor.getString(0));
            clipData.setCreateDate(cursor.getString(1));
            list.add(clipData);
        }
        cursor.close();
        return list;
    }

    /**
     * チラシIDで検索を行う
     *
     * @param chirashiId
     * @return 該当するクリップ、無ければnull
     */
    public ClipData selectWithChirashiID(Context context, String chirashiId) {
        ShufooDBAccessor.init(context);
        ClipData clipData = null;
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_CHIRASHI_ID, new String[] {chirashiId});
        // Each matching row replaces clipData, so with duplicate IDs the last row read wins; with
        // no match the result stays null.
        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
            clipData = new ClipData();
            clipData.setChirashiId(cursor.getString(0));
            clipData.setCreateDate(cursor.getString(1));
        }
        cursor.close();
        return clipData;
    }

    /**
     * クリップを全て削除します
     *
     * @param context
     */
    public void deleteAll(Context context) {
        Exception ex = null;
        ShufooDBAccessor.init(context);
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt =  db.compileStatement(DELETE_ALL);
            try {
                stmt.executeUpdateDelete();
            } catch (Exception e) {
                ex = e;
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (mClipHolder != null) {
                // A full delete reports isInsert false and an empty ID instead of a flyer ID.
                mClipHolder.endClip(ex, false, "");
            }
        }
    }

    /**
     * チラシIDから削除を行う
     *
     * @param context
     * @param chirashiId
     */
    public void deleteWithChirashiID(Context context, String chirashiId) {
        Exception ex = null;
        ShufooDBAccessor.init(context);
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt =  db.compileStatement(DELETE_CHIRASHI_ID);
            try {
                stmt.bindString(1, chirashiId);
                stmt.executeUpdateDelete();
            } catch (Exception e) {
                ex = e;
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (mClipHolder != null) {
                mClipHolder.endClip(ex, false, chirashiId);
            }
        }
    }

    /**
     * 複数のチラシIDを削除する
     *
     * @param context
     * @param chirashiIds
     */
    public final void deleteWithChirashiIDs (Context context, ArrayList<String> chirashiIds) {
        // Each ID gets its own transaction and its own endClip call, so the holder hears once per
        // ID, and a caught statement failure for one ID does not stop the others.
        for (String s : chirashiIds) {
            deleteWithChirashiID(context, s);
        }
    }

    public static final ArrayList<String> getClipedIDs ()
    {
        // The IDs keep selectAll's order, newest clip first.
        ArrayList<ClipData> datas = selectAll();
        ArrayList<String> ids = new ArrayList<String>(datas.size());
        for (int i = 0, size = datas.size(); i < size; i++)
            ids.add(datas.get(i).getChirashiId());
        return ids;
    }

    /**
    * クリップ削除インターフェースクラス
    *
    */
    public interface ClipHolder {
        /**
         * shopNo receives the flyer ID given to insert or deleteWithChirashiID, or "" after
         * deleteAll; exception is null when the statement succeeded.
         */
        public void endClip (Exception exception, boolean isInsert, String shopNo);
    }
}
