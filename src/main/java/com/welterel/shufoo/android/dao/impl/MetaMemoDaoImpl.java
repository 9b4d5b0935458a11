/*
 * Stores memo entries in one SQLite table and reads them back as MetaMemo objects. Each memo is
 * keyed by meta id and carries a shop id, name, price, tax flag, delete flag and sort index. Every
 * working method opens its own database handle through ShufooDBAccessor and hands it back in a
 * finally block, so calls share no open cursor or transaction. Reads return the highest sort index
 * first. getListForMetaMemo regroups that list by shop, and deleteBySortIndex rewrites the
 * remaining sort indexes through updateMetaMemos after deleting.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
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

@Deprecated
public class MetaMemoDaoImpl extends MetaMemoDao {

    private static final String TAG = "MetaMemoDaoImpl";

    private static final String TABLE_NAME = "MetaMemoTable";

    /**
     * Schema with an autoincrement row id plus one column per memo field; sort index and delete
     * flag are INTEGER, every other field is TEXT.
     */
    static final String CREATE_TABLE = ""
            + "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN.SORT_INDEX + " INTEGER,"
            + COLUMN.DELETE_FLG + " INTEGER,"
            + COLUMN.META_ID + " TEXT,"
            + COLUMN.SHOP_ID + " TEXT,"
            + COLUMN.NAME + " TEXT,"
            + COLUMN.PRICE + " TEXT,"
            + COLUMN.TAX_INCLUDED + " TEXT"
            + ");";

    /**
     * Rewrites sort index, name, price and tax flag of every row matching a meta id; shop id and
     * delete flag are left as they are.
     */
    private static final String UPDATE = ""
            + "UPDATE " + TABLE_NAME + " SET "
            + COLUMN.SORT_INDEX + "=?, "
            + COLUMN.NAME + "=?, "
            + COLUMN.PRICE + "=?, "
            + COLUMN.TAX_INCLUDED + "=? "
            + "WHERE " + COLUMN.META_ID + "=?;";

    /**
     * Seven placeholders, bound in this column order by bulkInsertInner.
     */
    private static final String BULK_INSERT = "INSERT INTO '" + TABLE_NAME + "'"
            + " (" +
            "'" + COLUMN.SORT_INDEX + "', " +
            "'" + COLUMN.DELETE_FLG + "', " +
            "'" + COLUMN.META_ID + "', " +
            "'" + COLUMN.SHOP_ID + "', " +
            "'" + COLUMN.NAME + "', " +
            "'" + COLUMN.PRICE + "', " +
            "'" + COLUMN.TAX_INCLUDED + "'" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?);";

    private static final String DELETE = "DELETE FROM " + TABLE_NAME + " WHERE "
            + COLUMN.META_ID + "=?;";

    /**
     * Projection used by every query here, so cursorToMeta can look up each column by name.
     */
    public static final String[] ALL = {BaseColumns._ID, COLUMN.SORT_INDEX, COLUMN.DELETE_FLG, COLUMN.META_ID,
            COLUMN.SHOP_ID, COLUMN.NAME, COLUMN.PRICE, COLUMN.TAX_INCLUDED};

    /**
     * Highest sort index first.
     */
    private static final String NORMAL_SORT = COLUMN.SORT_INDEX + " DESC";

    private interface COLUMN {
        String SORT_INDEX = "shortIndex_";
        String DELETE_FLG = "deleteFlg_";
        String META_ID = "metaId_";
        String SHOP_ID = "shopId_";
        String NAME = "name";
        String PRICE = "price";
        String TAX_INCLUDED = "taxIncluded";
        String ANDROID_ID = "_id";
    }

    @Override
    public int count() {
        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Loads every row and column only to read the cursor's row count.
            cursor = database.query(TABLE_NAME, ALL, null, null, null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ShufooDBAccessor.close();
        }
    }

    @Override
    public void bulkInsert(ArrayList<MetaMemo> metaList) {
        bulkInsertInner(metaList);
    }

    /**
     * Static and synchronized, so bulk inserts lock on the class and never interleave, even across
     * instances. All memos are first converted to ContentValues, then inserted inside one
     * transaction with a single compiled statement reused for each row.
     */
    private synchronized static void bulkInsertInner(ArrayList<MetaMemo> metaList) {
        SQLiteDatabase database = ShufooDBAccessor.getWritableDatabase();
        ContentValues[] downloadedArray = new ContentValues[metaList.size()];
        for (int i = 0; i < downloadedArray.length; i++) {
            downloadedArray[i] = getContentValues(metaList.get(i));
        }
        database.beginTransaction();
        SQLiteStatement s = null;
        try {
            s = database.compileStatement(BULK_INSERT);
            for (int i = 0; i < downloadedArray.length; i++) {
                // Every value, including sort index and delete flag, is bound as text; bindString
                // throws on a null value.
                s.bindString(1, downloadedArray[i].getAsString(COLUMN.SORT_INDEX));
                s.bindString(2, downloadedArray[i].getAsString(COLUMN.DELETE_FLG));
                s.bindString(3, downloadedArray[i].getAsString(COLUMN.META_ID));
                s.bindString(4, downloadedArray[i].getAsString(COLUMN.SHOP_ID));
                s.bindString(5, downloadedArray[i].getAsString(COLUMN.NAME));
                s.bindString(6, downloadedArray[i].getAsString(COLUMN.PRICE));
                s.bindString(7, downloadedArray[i].getAsString(COLUMN.TAX_INCLUDED));
                s.executeInsert();
                s.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure skips setTransactionSuccessful, so endTransaction rolls back every row
            // of the batch and the caller sees no exception.
            e.printStackTrace();
        } finally {
            if (s != null) {
                s.close();
            }
            database.endTransaction();
            ShufooDBAccessor.release();
        }
    }

    private static ContentValues getContentValues(MetaMemo meta) {
        ContentValues values = new ContentValues();
        DaoUtil.put(values, COLUMN.SORT_INDEX, meta.getSortIndex());
        DaoUtil.put(values, COLUMN.DELETE_FLG, meta.getDeleteFlg());
        DaoUtil.put(values, COLUMN.META_ID, meta.getMetaId());
        DaoUtil.put(values, COLUMN.SHOP_ID, meta.getShopId());
        DaoUtil.put(values, COLUMN.NAME, meta.getName());
        DaoUtil.put(values, COLUMN.PRICE, meta.getPrice());
        DaoUtil.put(values, COLUMN.TAX_INCLUDED, meta.getTaxIncluded());
        return values;
    }

    @Override
    public boolean hasContent(String metaId, String shopId) {
        return false;
    }

    @Override
    public MetaMemo getByMetaIdAndShopId(String metaId, String shopId) {
        // A null or empty meta id returns null without touching the database.
        if (TextUtils.isEmpty(metaId)) {
            return null;
        }
        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only the meta id filters the rows; shopId does not narrow the query. When several
            // rows match, the one with the highest sort index is returned.
            cursor = database.query(TABLE_NAME, ALL, COLUMN.META_ID + "=?",
                    new String[]{"" + metaId}, null, null, NORMAL_SORT);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            // Moves from before the first row onto the first row, which the count check above
            // proved exists.
            cursor.moveToNext();
            return cursorToMeta(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ShufooDBAccessor.close();
        }
    }

    @Override
    public ArrayList<MetaMemo> getAll() {
        ArrayList<MetaMemo> list = new ArrayList<MetaMemo>();
        SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            // An empty table yields an empty list, not null.
            cursor = database.query(TABLE_NAME, ALL, null, null, null, null, NORMAL_SORT);
            while (cursor.moveToNext()) {
                list.add(cursorToMeta(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ShufooDBAccessor.close();
        }
        return list;
    }

    @Override
    public ArrayList<MetaMemo> getListForMetaMemo() {
        // getAll is sorted by sort index descending, so shops appear in the order of their
        // highest-indexed memo, and each shop's memos are then reversed into ascending order.
        // Example: rows 5(A), 4(B), 3(A), 2(B), 1(A) yield A1, A3, A5, B2, B4.
        ArrayList<MetaMemo> rawList = getAll();
        ArrayList<MetaMemo> list = new ArrayList<MetaMemo>(rawList.size());
        HashSet<String> shopIdSet = new HashSet<String>();
        for (MetaMemo meta : rawList) {
            // The set marks shops already emitted, so each shop's group is added exactly once.
            if (shopIdSet.contains(meta.getShopId())) {
                continue;
            }
            shopIdSet.add(meta.getShopId());
            ArrayList<MetaMemo> shopList = new ArrayList<MetaMemo>();
            // Rescans the whole list for each new shop, so the work grows with the number of shops
            // times the number of memos.
            for (MetaMemo extractedMeta : rawList) {
                if (extractedMeta.getShopId().equals(meta.getShopId())) {
                    shopList.add(extractedMeta);
                }
            }
            Collections.reverse(shopList);
            list.addAll(shopList);
        }
        if (Constants.isDebug) {
            Log.d(TAG, "getListForMetaMemo: " + Arrays.toString(list.toArray(new MetaMemo[list.size()])));
        }
        return list;
    }

    @Override
    public void setDeleteFlgOn(String clipId, boolean isOn) {
        SQLiteDatabase database = ShufooDBAccessor.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            // Stores 1 for on and 0 for off; clipId is matched against the meta id column, and
            // every row with that id is updated.
            DaoUtil.put(contentValues, COLUMN.DELETE_FLG, isOn ? 1 : 0);
            database.update(TABLE_NAME, contentValues, COLUMN.META_ID + " =?", new String[]{clipId});
        } finally {
            ShufooDBAccessor.close();
        }
    }

    @Override
    public int deleteBySortIndex(ArrayList<String> metaIdList) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        int countDeleted = 0;
        try {
            SQLiteStatement statement = db.compileStatement(DELETE);
            try {
                // Each id is counted once its delete has run, whether or not a row matched, so the
                // return value is the number of ids processed rather than rows removed. An
                // exception ends the transaction without success, rolling back all deletes.
                for (String clipId : metaIdList) {
                    statement.bindString(1, clipId);
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                    countDeleted++;
                }
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.close();
        }
        // Renumber the remaining memos from 1 in ascending order
        ArrayList<MetaMemo> metaList = getAll();
        // getAll returns descending order, so reversing gives ascending. For example, remaining
        // indexes 7, 4, 2 become 2, 4, 7 and are renumbered 1, 2, 3, which keeps their relative
        // order and closes the gaps. This runs in a separate transaction after the delete has
        // committed.
        Collections.reverse(metaList);
        for (int i = 0; i < metaList.size(); i++) {
            MetaMemo meta = metaList.get(i);
            meta.setSortIndex(i + 1);
        }
        updateMetaMemos(metaList);
        return countDeleted;
    }

    @Override
    public boolean canInsertNew() {
        // MAX_META_MEMOS comes from MetaMemoDao; this returns false once the row count reaches it.
        return count() < MAX_META_MEMOS;
    }

    @Override
    public int countMeta() {
        return 0;
    }

    /**
     * Sort index and delete flag are read as integers, and every other field goes through
     * DaoUtil.getString.
     */
    private MetaMemo cursorToMeta(Cursor cursor) {
        MetaMemo meta = new MetaMemo();
        meta.setSortIndex(cursor.getInt(cursor.getColumnIndex(COLUMN.SORT_INDEX)));
        meta.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN.DELETE_FLG)));
        meta.setMetaId(DaoUtil.getString(cursor, COLUMN.META_ID));
        meta.setShopId(DaoUtil.getString(cursor, COLUMN.SHOP_ID));
        meta.setName(DaoUtil.getString(cursor, COLUMN.NAME));
        meta.setPrice(DaoUtil.getString(cursor, COLUMN.PRICE));
        meta.setTaxIncluded(DaoUtil.getString(cursor, COLUMN.TAX_INCLUDED));
        if (Constants.isDebug) {
            Log.d(TAG, "cursorToMeta: " + meta.toString());
        }
        return meta;
    }

    @Override
    public void updateMetaMemos(ArrayList<MetaMemo> registList) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        // All updates share one transaction and one reused statement. An exception on any row
        // propagates after endTransaction rolls back the whole batch. A meta id that matches no
        // row changes nothing, and bindString throws if name, price, tax flag or meta id is null.
        db.beginTransaction();
        try {
            SQLiteStatement s = db.compileStatement(UPDATE);
            try {
                for (MetaMemo meta : registList) {
                    s.bindLong(1, meta.getSortIndex());
                    s.bindString(2, meta.getName());
                    s.bindString(3, meta.getPrice());
                    s.bindString(4, meta.getTaxIncluded());
                    s.bindString(5, meta.getMetaId());
                    s.executeUpdateDelete();
                    s.clearBindings();
                }
            } finally {
                s.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.close();
        }
    }

    @Override
    public ArrayList<MetaMemo> listClips() {
        return null;
    }

    @Override
    public ArrayList<MetaMemo> listMetas() {
        return null;
    }

}
