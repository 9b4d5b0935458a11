/*
 * Stores memo records in one SQLite table, where rows with an empty or NULL meta ID are listed as
 * clips and rows with an empty or NULL content ID are listed as meta entries. Reads go through
 * select(), which runs a query and turns each row into a MetaMemo with cursorToMeta. Bulk writes
 * compile one statement and rebind it per row inside a single transaction. Most methods take a
 * database from ShufooDBAccessor and hand it back in a finally block. deleteBySortIndex depends on
 * getAll and updateMetaMemos to renumber the rows that remain after a delete.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.MetaMemoDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.util.DaoUtil;
import com.welterel.shufoo.android.entities.MetaMemo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * メタ情報を保存するDaoImpl
 * ************************************************************************************
 * クリップ: メタID無し(空文字またはnull)。
 * メタ情報: コンテンツID無し(空文字またはnull)。
 * ************************************************************************************
 *
 */
public class MetaMemoDaoImpl2 extends MetaMemoDao {

    private static final String TAG = "MetaMemoDaoImpl2";

    private static final String TABLE_NAME = "MetaMemoTable";
    /**
     * Highest sort index first; getListForMetaMemo and deleteBySortIndex reverse this order to get
     * ascending sort indexes.
     */
    private static final String NORMAL_SORT = COLUMN.SORT_INDEX + " DESC";

    /**
     * Already contains the six columns the ALTER statements add, so a table created from it must
     * not get those ALTERs, because SQLite rejects adding a duplicate column name.
     */
    static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + " (" + COLUMN.ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN.SORT_INDEX + " INTEGER,"
            + COLUMN.DELETE_FLG + " INTEGER,"
            + COLUMN.META_ID + " TEXT,"
            + COLUMN.SHOP_ID + " TEXT,"
            + COLUMN.NAME + " TEXT,"
            + COLUMN.PRICE + " TEXT,"
            + COLUMN.TAX_INCLUDED + " TEXT,"
            + COLUMN.SHOP_NAME + " TEXT,"
            + COLUMN.CONTENT_ID + " TEXT,"
            + COLUMN.TRIM_INDEX + " TEXT,"
            + COLUMN.START_TIME + " TEXT,"
            + COLUMN.END_TIME + " TEXT,"
            + COLUMN.NET_SHOP_FLG + " INTEGER);";

    /**
     * Each ALTER adds one later column to an older table; existing rows get NULL there, which is
     * why countMeta, listClips and listMetas test IS NULL as well as the empty string.
     */
    static final String ALTER_TABLE1 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.SHOP_NAME + " TEXT;";

    static final String ALTER_TABLE2 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.CONTENT_ID + " TEXT;";

    static final String ALTER_TABLE3 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.TRIM_INDEX + " TEXT;";

    static final String ALTER_TABLE4 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.START_TIME + " TEXT;";

    static final String ALTER_TABLE5 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.END_TIME + " TEXT;";

    static final String ALTER_TABLE6 = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN.NET_SHOP_FLG + " INTEGER;";

    /**
     * These strings are the stored column names, and some differ from the constant names
     * (SORT_INDEX is stored as "shortIndex_"); changing any of them stops queries matching columns
     * in existing tables.
     */
    private interface COLUMN {
        String ANDROID_ID = "_id";
        String SORT_INDEX = "shortIndex_";
        String DELETE_FLG = "deleteFlg_";
        String META_ID = "metaId_";
        String SHOP_ID = "shopId_";
        String NAME = "name";
        String PRICE = "price";
        String TAX_INCLUDED = "taxIncluded";
        String SHOP_NAME = "shopName_";
        String CONTENT_ID = "contentId_";
        String TRIM_INDEX = "trimIndex_";
        String START_TIME = "startTime_";
        String END_TIME = "endTime_";
        String NET_SHOP_FLG = "netShopFlg_";
    }

    /**
     * cursorToMeta looks up columns by name, and getColumnIndex returns -1 for a column missing
     * from the projection, so select and getByMetaIdAndShopId pass the full list.
     */
    public static final String[] ALL = {
            COLUMN.ANDROID_ID,
            COLUMN.SORT_INDEX,
            COLUMN.DELETE_FLG,
            COLUMN.META_ID,
            COLUMN.SHOP_ID,
            COLUMN.NAME,
            COLUMN.PRICE,
            COLUMN.TAX_INCLUDED,
            COLUMN.SHOP_NAME,
            COLUMN.CONTENT_ID,
            COLUMN.TRIM_INDEX,
            COLUMN.START_TIME,
            COLUMN.END_TIME,
            COLUMN.NET_SHOP_FLG};


    /**
     * Counts the matching rows with queryNumEntries instead of loading them, and treats any count
     * above zero as present.
     */
    @Override
    public boolean hasContent(String shopId, String metaId) {

        /* 指定shopIdおよびmetaIdで、1件以上のデータが存在しているかを確認します。 */
        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();

        String wheres = COLUMN.SHOP_ID + " = ? AND " + COLUMN.META_ID + " = ?";
        long sqlCount = DatabaseUtils.queryNumEntries(database, TABLE_NAME, wheres, new String[]{shopId, metaId});

        return sqlCount > 0;
    }

    /**
     * Counts every row, including ones whose delete flag is set, by loading the whole table into a
     * cursor; canInsertNew relies on this total.
     */
    @Override
    public int count() {

        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, ALL, null, null, null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
            ShufooDBAccessor.close();
        }
    }

    @Override
    public int countMeta() {

        // Counts rows with no trim index, e.g. rows with trim indexes "", NULL and "3" give 2.
        String wheres = COLUMN.TRIM_INDEX + " = '' OR " + COLUMN.TRIM_INDEX + " IS NULL";

        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();

        long metaCount = DatabaseUtils.queryNumEntries(database, TABLE_NAME, wheres, null);

        return (int) metaCount;
    }

    @Override
    public void bulkInsert(ArrayList<MetaMemo> metaMemos) {

        /* 一括インサートを用います。バインド部分だけを再利用して効率化します。 */
        MetaMemoDaoImpl2.bulkInsertInner(metaMemos);
    }

    /**
     * Static synchronized, so concurrent bulk inserts from any instance run one at a time. All
     * rows share one transaction: if the third of five rows throws, the exception is only printed,
     * setTransactionSuccessful is skipped, endTransaction rolls back all five, and the caller sees
     * no error.
     */
    private static synchronized void bulkInsertInner(ArrayList<MetaMemo> metaMemos) {

        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

        int len = metaMemos.size();
        ContentValues[] vs = new ContentValues[len];
        for (int i = 0; i < len; i++) {
            vs[i] = getContentValues(metaMemos.get(i));
        }

        /* Reuse the SQLiteStatement here */
        db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            // _id is left out so AUTOINCREMENT assigns it; the 13 placeholders match the 13 bind
            // calls below, in the same order.
            final String sql = "INSERT INTO '" + TABLE_NAME
                    + "' ('"
                    + COLUMN.SORT_INDEX + "', '"
                    + COLUMN.DELETE_FLG + "', '"
                    + COLUMN.META_ID + "', '"
                    + COLUMN.SHOP_ID + "', '"
                    + COLUMN.NAME + "', '"
                    + COLUMN.PRICE + "', '"
                    + COLUMN.TAX_INCLUDED + "', '"
                    + COLUMN.SHOP_NAME + "', '"
                    + COLUMN.CONTENT_ID + "', '"
                    + COLUMN.TRIM_INDEX + "', '"
                    + COLUMN.START_TIME + "', '"
                    + COLUMN.END_TIME + "', '"
                    + COLUMN.NET_SHOP_FLG + "') VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            statement = db.compileStatement(sql);
            for (int i = 0; i < len; i++) {
                // Every value, including sort index and flags, is bound as text and converted by
                // the INTEGER column affinity; if a column is absent from the ContentValues,
                // getAsString returns null and bindString throws, which rolls back the whole
                // batch.
                statement.bindString(1, vs[i].getAsString(COLUMN.SORT_INDEX));
                statement.bindString(2, vs[i].getAsString(COLUMN.DELETE_FLG));
                statement.bindString(3, vs[i].getAsString(COLUMN.META_ID));
                statement.bindString(4, vs[i].getAsString(COLUMN.SHOP_ID));
                statement.bindString(5, vs[i].getAsString(COLUMN.NAME));
                statement.bindString(6, vs[i].getAsString(COLUMN.PRICE));
                statement.bindString(7, vs[i].getAsString(COLUMN.TAX_INCLUDED));
                statement.bindString(8, vs[i].getAsString(COLUMN.SHOP_NAME));
                statement.bindString(9, vs[i].getAsString(COLUMN.CONTENT_ID));
                statement.bindString(10, vs[i].getAsString(COLUMN.TRIM_INDEX));
                statement.bindString(11, vs[i].getAsString(COLUMN.START_TIME));
                statement.bindString(12, vs[i].getAsString(COLUMN.END_TIME));
                statement.bindString(13, vs[i].getAsString(COLUMN.NET_SHOP_FLG));

                statement.executeInsert();
                // Clearing stops any value from one row staying bound for the next.
                statement.clearBindings();
            }

            db.setTransactionSuccessful();

            Log.d("メモDB", "MetaMemoTable: " + len + "件登録");

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (statement != null) {
                statement.close();
            }
            // Commits only if setTransactionSuccessful was reached; otherwise every row inserted
            // in this call is discarded.
            db.endTransaction();

            ShufooDBAccessor.release();
        }
    }

    /**
     * Maps each entity field to its column; _id is not set, so inserts get a new id.
     */
    private static ContentValues getContentValues(MetaMemo metaMemo) {

        ContentValues values = new ContentValues();
        DaoUtil.put(values, COLUMN.SORT_INDEX, metaMemo.getSortIndex());
        DaoUtil.put(values, COLUMN.DELETE_FLG, metaMemo.getDeleteFlg());
        DaoUtil.put(values, COLUMN.META_ID, metaMemo.getMetaId());
        DaoUtil.put(values, COLUMN.SHOP_ID, metaMemo.getShopId());
        DaoUtil.put(values, COLUMN.NAME, metaMemo.getName());
        DaoUtil.put(values, COLUMN.PRICE, metaMemo.getPrice());
        DaoUtil.put(values, COLUMN.TAX_INCLUDED, metaMemo.getTaxIncluded());
        DaoUtil.put(values, COLUMN.SHOP_NAME, metaMemo.getShopName());
        DaoUtil.put(values, COLUMN.CONTENT_ID, metaMemo.getContentId());
        DaoUtil.put(values, COLUMN.TRIM_INDEX, metaMemo.getTrimIndex());
        DaoUtil.put(values, COLUMN.START_TIME, metaMemo.getStartTime());
        DaoUtil.put(values, COLUMN.END_TIME, metaMemo.getEndTime());
        DaoUtil.put(values, COLUMN.NET_SHOP_FLG, metaMemo.getNetShopFlg());
        return values;
    }

    @Override
    public MetaMemo getByMetaIdAndShopId(String metaId, String shopId) {

        // Rows without a meta ID (clips) cannot be found this way, because the lookup stops here
        // before querying.
        if (TextUtils.isEmpty(metaId)) {
            /* 空データの場合はnullを返す */
            return null;
        }

        /* 該当するメタ 情報を返します。 */
        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();

        Cursor cursor = null;
        try {
            // If several rows share the meta ID and shop ID, NORMAL_SORT makes the row with the
            // highest sort index the one returned.
            cursor = database.query(TABLE_NAME, ALL, COLUMN.META_ID + "=? AND " + COLUMN.SHOP_ID + "=?", new String[]{metaId, shopId}, null, null, NORMAL_SORT);

            if (cursor == null || cursor.getCount() == 0)
                return null;

            // Moves from before the first row to the first one; the count check above ensures that
            // row exists.
            cursor.moveToNext();

            return cursorToMeta(cursor);

        } finally {
            if (cursor != null)
                cursor.close();
            ShufooDBAccessor.close();
        }
    }

    @Override
    public ArrayList<MetaMemo> getAll() {

        return this.select(ALL, null, null, null, null, NORMAL_SORT);
    }

    @Override
    public ArrayList<MetaMemo> listClips() {

        /* 抽出条件：メタIDがnullまたは空文字 */
        String wheres = String.format("%s = '' OR %s IS NULL", COLUMN.META_ID, COLUMN.META_ID);
        // Casting sorts trim indexes numerically, e.g. "10" before "9", whereas text order would
        // put "9" first.
        String order = String.format("CAST(%s AS INTEGER) DESC", COLUMN.TRIM_INDEX);
        return this.select(ALL, wheres, null, null, null, order);
    }

    @Override
    public ArrayList<MetaMemo> listMetas() {

        /* 抽出条件：コンテンツIDがnullまたは空文字 */
        String wheres = String.format("%s = '' OR %s IS NULL", COLUMN.CONTENT_ID, COLUMN.CONTENT_ID);
        // Newest insert first, since _id is assigned in increasing order.
        return this.select(ALL, wheres, null, null, null, "_id DESC");
    }

    @Override
    public ArrayList<MetaMemo> getListForMetaMemo() {

        /* 店舗IDごとにグルーピングし、グループの並びは最初に現れた順、
         * グループ内はソートインデックスの昇順に並べます。 */

        ArrayList<MetaMemo> results = new ArrayList<>();
        // Rows arrive highest sort index first, so shop groups appear in the order of each group's
        // highest sort index. Example: (5,A), (4,B), (3,A), (2,B), (1,A) gives A1, A3, A5, B2, B4.
        // The inner loop rescans all rows once per distinct shop.
        ArrayList<MetaMemo> orders = this.getAll();
        ArrayList<MetaMemo> memos = new ArrayList<>(orders.size());

        HashSet<String> set = new HashSet<>();

        for (MetaMemo memo : orders) {

            if (set.contains(memo.getShopId())) {
                continue;
            }

            set.add(memo.getShopId());

            // addAll copied this group's references into results, so clearing the buffer for the
            // next shop leaves the collected results unchanged.
            memos.clear();

            for (MetaMemo m : orders) {
                if (m.getShopId().equals(memo.getShopId())) {
                    memos.add(m);
                }
            }

            Collections.reverse(memos);
            results.addAll(memos);
        }

        if (Constants.isDebug) {
            Log.d(TAG, "getListForMetaMemo: " + Arrays.toString(results.toArray(new MetaMemo[results.size()])));
        }

        return results;
    }

    @Override
    public void setDeleteFlgOn(String sortIndex, boolean isDeleted) {

        /* 指定ソートインデックスのdeleteフラグを設定します（true:1, false:0）。 */
        SQLiteDatabase database = ShufooDBAccessor.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            DaoUtil.put(values, COLUMN.DELETE_FLG, isDeleted ? 1 : 0);
            // Updates every row carrying this sort index; the value is bound as text and compared
            // with the INTEGER column through its affinity.
            database.update(TABLE_NAME, values, COLUMN.SORT_INDEX + " =?", new String[]{sortIndex});
        } finally {
            ShufooDBAccessor.close();
        }
    }

    @Override
    public int deleteBySortIndex(ArrayList<String> sortIndexes) {

        // Counts each given sort index whether or not a row matched, since the result of
        // executeUpdateDelete is not used.
        int historyCount = 0;

        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

        db.beginTransaction();
        try {
            final String sql = "DELETE FROM MetaMemoTable WHERE " + COLUMN.SORT_INDEX + "=?;";
            SQLiteStatement statement = db.compileStatement(sql);
            try {
                for (String item : sortIndexes) {

                    statement.bindString(1, item);
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                    historyCount++;
                }

                Log.d("メモDB", "MetaMemoTable: " + historyCount + "件削除");

            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } finally {
            // If any delete threw, no setTransactionSuccessful happened and every delete from this
            // call is rolled back before the renumbering below.
            db.endTransaction();
            ShufooDBAccessor.close();
        }

        /* DELETE済みのリストデータに対し、ソートインデックスを1から振り直します。 */
        ArrayList<MetaMemo> allDatas = this.getAll();
        // Reversing gives ascending order, so renumbering keeps relative order and closes gaps:
        // remaining indexes 2, 4, 7 become 1, 2, 3.
        Collections.reverse(allDatas);
        for (int i = 0; i < allDatas.size(); i++) {
            allDatas.get(i).setSortIndex(i + 1);
        }

        // Rows are matched by meta ID, shop ID and trim index, so two rows sharing all three all
        // end up with the sort index of whichever comes last.
        this.updateMetaMemos(allDatas);

        return historyCount;
    }

    @Override
    public void updateMetaMemos(ArrayList<MetaMemo> memos) {

        /* バインド部分だけを再利用して一括更新します。 */
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

        db.beginTransaction();
        try {
            // Only these seven columns change; delete flag, shop name and content ID keep their
            // stored values.
            final String sql = "UPDATE " + TABLE_NAME
                    + " SET "
                    + COLUMN.SORT_INDEX + "=?, "
                    + COLUMN.NAME + "=?, "
                    + COLUMN.PRICE + "=?, "
                    + COLUMN.TAX_INCLUDED + "=?, "
                    + COLUMN.START_TIME + "=?, "
                    + COLUMN.END_TIME + "=?, "
                    + COLUMN.NET_SHOP_FLG + "=? "
                    + "WHERE "
                    + COLUMN.META_ID + "=? AND "
                    + COLUMN.SHOP_ID + "=? AND "
                    + COLUMN.TRIM_INDEX + "=?;";
            SQLiteStatement statement = db.compileStatement(sql);

            try {
                for (MetaMemo item : memos) {

                    // Sort index and net shop flag are bound as numbers; the other values are
                    // bound as strings.
                    statement.bindLong(1, item.getSortIndex());
                    statement.bindString(2, item.getName());
                    statement.bindString(3, item.getPrice());
                    statement.bindString(4, item.getTaxIncluded());
                    statement.bindString(5, item.getStartTime());
                    statement.bindString(6, item.getEndTime());
                    statement.bindLong(7, item.getNetShopFlg());

                    statement.bindString(8, item.getMetaId());
                    statement.bindString(9, item.getShopId());
                    statement.bindString(10, item.getTrimIndex());

                    statement.executeUpdateDelete();
                    statement.clearBindings();
                }

                Log.d("メモDB", "MetaMemoTable: " + memos.size() + "件更新");

            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.close();
        }
    }

    @Override
    public boolean canInsertNew() {
        /* 保存上限数のチェックをします。 */
        return this.count() < MAX_META_MEMOS;
    }

    /**
     * テーブル格納の1個分を抽出します。
     */
    private MetaMemo cursorToMeta(Cursor cursor) {

        MetaMemo meta = new MetaMemo();

        Integer androidId = DaoUtil.getInteger(cursor, COLUMN.ANDROID_ID);
        // A NULL _id becomes 0.
        meta.setAndroidId(androidId == null ? 0 : androidId);
        // A NULL in an integer column reads as 0, so rows added before NET_SHOP_FLG existed come
        // back with flag 0.
        meta.setSortIndex(cursor.getInt(cursor.getColumnIndex(COLUMN.SORT_INDEX)));
        meta.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN.DELETE_FLG)));
        meta.setMetaId(DaoUtil.getString(cursor, COLUMN.META_ID));
        meta.setShopId(DaoUtil.getString(cursor, COLUMN.SHOP_ID));
        meta.setName(DaoUtil.getString(cursor, COLUMN.NAME));
        meta.setPrice(DaoUtil.getString(cursor, COLUMN.PRICE));
        meta.setTaxIncluded(DaoUtil.getString(cursor, COLUMN.TAX_INCLUDED));
        meta.setShopName(DaoUtil.getString(cursor, COLUMN.SHOP_NAME));
        meta.setContentId(DaoUtil.getString(cursor, COLUMN.CONTENT_ID));
        meta.setTrimIndex(DaoUtil.getString(cursor, COLUMN.TRIM_INDEX));
        meta.setStartTime(DaoUtil.getString(cursor, COLUMN.START_TIME));
        meta.setEndTime(DaoUtil.getString(cursor, COLUMN.END_TIME));
        meta.setNetShopFlg(cursor.getInt(cursor.getColumnIndex(COLUMN.NET_SHOP_FLG)));

        if (Constants.isDebug)
            Log.d(TAG, "cursorToMeta: " + meta.toString());

        return meta;
    }

    /**
     * メタメモテーブルを指定された条件で取得します。（共通処理）
     */
    private ArrayList<MetaMemo> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        ArrayList<MetaMemo> metas = new ArrayList<>();

        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);

            Log.d("メモDB", "MetaMemoTable: " + cursor.getCount() + "件取得");

            // Visits each row once starting before the first; an empty result gives an empty list,
            // not null.
            while (cursor.moveToNext()) {

                /* MetaMemoクラスの作成 */
                MetaMemo meta = cursorToMeta(cursor);
                metas.add(meta);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            ShufooDBAccessor.close();
        }
        return metas;
    }

}
