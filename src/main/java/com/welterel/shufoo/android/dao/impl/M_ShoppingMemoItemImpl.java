/*
 * Reads and writes the shopping-memo master table in SQLite: a CSV import, a bulk insert, a name
 * or kana search, a full read and a full wipe. csvImport drives the others in a fixed order: it
 * reads all rows, deletes them if any exist, parses the CSV, inserts the result, then saves the
 * CSV version number. Each method that touches the database calls ShufooDBAccessor.init, takes a
 * readable or writable database, and calls ShufooDBAccessor.release in a finally block. Entities
 * become ContentValues keyed by the column constants, and insert reads them back by those same
 * keys.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welterel.shufoo.android.dao.M_ShoppingMemoItemDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.ShoppingMemoMasterEntity;
import com.welterel.shufoo.android.logic.ShoppingMemoCSVParser;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 買い物メモ画面の商品マスタDaoimplClass
 * 商品マスタテーブルへのアクセスを行う
 */
public class M_ShoppingMemoItemImpl implements M_ShoppingMemoItemDao {

    /**
     * Table name shared by every SQL string below, so renaming it here renames the table in all
     * statements, but not in tables already created on a device.
     */
    public static final String S_TABLE_NAME = "M_ShoppingMemoMaster";
    public static final String S_ANDROID_ID = "_id";
    public static final String S_ITEM_ID = "item_id";
    public static final String S_ITEM_NAME = "name";
    public static final String S_ITEM_NAME_KANA = "kana";
    public static final String S_ITEM_Q_WORDS = "qwords";
    public static final String S_ITEM_COMMENT = "comment";
    public static final String S_ITEM_CATEGORY_1 = "category1";
    public static final String S_ITEM_CATEGORY_2 = "category2";
    public static final String S_ITEM_CATEGORY_3 = "category3";
    public static final String S_ITEM_CATEGORY_4 = "category4";
    public static final String S_ITEM_CATEGORY_5 = "category5";
    public static final String S_ITEM_FAVORITE = "favorite";
    public static final String S_ITEM_AUTO_SELECTOR = "autoselector";
    public static final String S_ITEM_ICON = "icon";
    public static final String S_ITEM_USER_DATA = "user_data";
    public static final String S_ITEM_STATUS = "status";
    public static final String S_ITEM_DISP_ORDER = "disp_order";
    public static final String S_ITEM_NUM_BOUGHT = "num_bought";
    public static final String S_ITEM_CREATE_DATE = "create_date";
    public static final String S_ITEM_MODIFY_DATE = "modify_date";

    /**
     * Every column except _id is TEXT, so even counts, orders and dates are stored and returned as
     * strings. The column names here are written out literally rather than built from the
     * constants, so a renamed constant must be changed here too.
     */
    public static final String S_SQL_CREATE_TABLE = "CREATE TABLE " +
            "" + S_TABLE_NAME + " " +
            "" +
            "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "item_id TEXT,name TEXT,kana TEXT,qwords TEXT,comment TEXT," +
            "category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT," +
            "category5 TEXT,favorite TEXT,autoselector TEXT,icon TEXT," +
            "user_data TEXT,status TEXT,disp_order TEXT,num_bought TEXT," +
            "create_date TEXT,modify_date TEXT" +
            ");";

    /**
     * Removes the table itself along with its schema, unlike SQL_DELETE, which keeps the table and
     * removes only its rows.
     */
    private final String SQL_DROP_TABLE = "DROP TABLE " + S_TABLE_NAME;

    /**
     * Twenty columns including _id. Both select methods look up each column by name with
     * getColumnIndex, so the order listed here does not affect how rows are read.
     */
    private final String COLUMN_ALL = "_id"
            + ", " + S_ITEM_ID
            + ", " + S_ITEM_NAME
            + ", " + S_ITEM_NAME_KANA
            + ", " + S_ITEM_Q_WORDS
            + ", " + S_ITEM_COMMENT
            + ", " + S_ITEM_CATEGORY_1
            + ", " + S_ITEM_CATEGORY_2
            + ", " + S_ITEM_CATEGORY_3
            + ", " + S_ITEM_CATEGORY_4
            + ", " + S_ITEM_CATEGORY_5
            + ", " + S_ITEM_FAVORITE
            + ", " + S_ITEM_AUTO_SELECTOR
            + ", " + S_ITEM_ICON
            + ", " + S_ITEM_USER_DATA
            + ", " + S_ITEM_STATUS
            + ", " + S_ITEM_DISP_ORDER
            + ", " + S_ITEM_NUM_BOUGHT
            + ", " + S_ITEM_CREATE_DATE
            + ", " + S_ITEM_MODIFY_DATE;

    /**
     * Lists 19 columns without _id, which AUTOINCREMENT assigns, and 19 placeholders. Placeholder
     * n is bound from columnValue[n-1] in insert, so adding a column means changing this list, the
     * placeholder count, the array size and the bind calls together.
     */
    private final String SQL_INSERT = "INSERT INTO " +
            "'" + S_TABLE_NAME + "' " +
            "( " +
            "'" + S_ITEM_ID + "', "
            + "'" + S_ITEM_NAME + "', "
            + "'" + S_ITEM_NAME_KANA + "', "
            + "'" + S_ITEM_Q_WORDS + "', "
            + "'" + S_ITEM_COMMENT + "', "
            + "'" + S_ITEM_CATEGORY_1 + "', "
            + "'" + S_ITEM_CATEGORY_2 + "', "
            + "'" + S_ITEM_CATEGORY_3 + "', "
            + "'" + S_ITEM_CATEGORY_4 + "', "
            + "'" + S_ITEM_CATEGORY_5 + "', "
            + "'" + S_ITEM_FAVORITE + "', "
            + "'" + S_ITEM_AUTO_SELECTOR + "', "
            + "'" + S_ITEM_ICON + "', "
            + "'" + S_ITEM_USER_DATA + "', "
            + "'" + S_ITEM_STATUS + "', "
            + "'" + S_ITEM_DISP_ORDER + "', "
            + "'" + S_ITEM_NUM_BOUGHT + "', "
            + "'" + S_ITEM_CREATE_DATE + "', "
            + "'" + S_ITEM_MODIFY_DATE + "'"
            + " )" +
            "" +
            "" +
            "" +
            "" +
            "VALUES (" +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?, " +
            "?" +
            ");";

    /**
     * Reads every column with no WHERE or ORDER BY. The search method appends its own WHERE and
     * ORDER BY to this string, so it must stay free of a trailing semicolon.
     */
    private final String SQL_SELECT =
            "SELECT " +
                    "" + COLUMN_ALL + " " +
                    "FROM " + S_TABLE_NAME;

    /**
     * Empties the table but keeps it. Because _id uses AUTOINCREMENT, SQLite keeps its sequence,
     * so rows inserted later get ids after the largest id ever used, not starting again from 1.
     */
    private final String SQL_DELETE = "DELETE FROM "
            + S_TABLE_NAME +
            ";";


    /**
     * CSVファイルの中身を解析し、テーブルに一括追加する。
     *
     * @param context Context
     * @return 最後に挿入した商品マスタの_id
     */
    @Override
    public long csvImport(Context context) {
        // Stays 0 when the import is skipped because the version check fails, so callers get 0
        // both for "already imported" and for "nothing inserted".
        long rowId = 0;
        // The same parser instance is used for the version check, the parse and saving the
        // version, so all three work on the same CSV source.
        ShoppingMemoCSVParser shoppingMemoCSVParser = new ShoppingMemoCSVParser();
        // csvファイル から 商品マスタ情報を取得して品目マスタテーブルに挿入
        if (1 > shoppingMemoCSVParser.getCsvFileVersionNum(context)) {
            // 一度も読み込んでいなければInsert
            ArrayList<ShoppingMemoMasterEntity> arrayList = this.select(context);

            // 現在テーブルにデータがあれば全件削除してからinsert
            if (0 != arrayList.size()) {
                // Clears existing rows first so that the parsed CSV rows replace the table
                // contents instead of being added next to them.
                this.delete(context);
            }
            // The list read above is used only for the emptiness test; it is replaced here by the
            // parsed rows.
            arrayList = shoppingMemoCSVParser.parse(context);
            // Runs in its own transaction, separate from the delete above, so the delete is
            // already committed when this starts.
            rowId = this.insert(context, arrayList);
            // insert catches its own exceptions and returns normally, so this version number is
            // saved whether or not the rows were committed. Later calls compare the saved number
            // against 1 to decide whether to import again.
            shoppingMemoCSVParser.saveCsvFileVersionNum(context);
        }
        return rowId;
    }

    /**
     * 商品マスタを挿入する
     *
     * @param context      Context
     * @param shoppingMemo 品目マスタ情報 ArrayList
     * @return 最後に挿入した商品マスタの_id
     */
    @Override
    public long insert(Context context, ArrayList<ShoppingMemoMasterEntity> shoppingMemo) {
        // Returned unchanged for a null or empty list, since the loop then never runs
        // executeInsert.
        long rowId = 0;
        if (null == shoppingMemo) {
            return rowId;
        }

        SQLiteStatement sqLiteStatement;
        SQLiteDatabase sqLiteDatabase;
        ContentValues contentValues;
        String[] columnValue;
        // Every entity is converted before the database is opened, so the conversion work happens
        // outside the transaction.
        int dataCount = shoppingMemo.size();
        ContentValues[] contentValuesGroup = new ContentValues[dataCount];
        for (int i = 0; i < dataCount; i++) {
            contentValuesGroup[i] = getContentValues(shoppingMemo.get(i));
        }

        int insertCount = 0;

        // init must come before getWritableDatabase. The matching release is in the outer finally,
        // so it runs even if an insert fails.
        ShufooDBAccessor.init(context);
        sqLiteDatabase = ShufooDBAccessor.getWritableDatabase();
        // One transaction wraps every row, so either all rows of this call are committed or none
        // are. On an exception, endTransaction rolls back without the success mark, and rowId
        // still holds whatever the last successful executeInsert returned.
        sqLiteDatabase.beginTransaction();
        try {
            // Compiled once and reused for every row; only the bindings change between iterations.
            sqLiteStatement = sqLiteDatabase.compileStatement(SQL_INSERT);
            try {
                while (insertCount < dataCount) {
                    // A new array of 19 entries per row, one for each placeholder in SQL_INSERT,
                    // filled by column name in the same order as the INSERT column list.
                    columnValue = new String[19];
                    contentValues = contentValuesGroup[insertCount];

                    columnValue[0] = contentValues.getAsString(S_ITEM_ID);
                    columnValue[1] = contentValues.getAsString(S_ITEM_NAME);
                    columnValue[2] = contentValues.getAsString(S_ITEM_NAME_KANA);
                    columnValue[3] = contentValues.getAsString(S_ITEM_Q_WORDS);
                    columnValue[4] = contentValues.getAsString(S_ITEM_COMMENT);
                    columnValue[5] = contentValues.getAsString(S_ITEM_CATEGORY_1);
                    columnValue[6] = contentValues.getAsString(S_ITEM_CATEGORY_2);
                    columnValue[7] = contentValues.getAsString(S_ITEM_CATEGORY_3);
                    columnValue[8] = contentValues.getAsString(S_ITEM_CATEGORY_4);
                    columnValue[9] = contentValues.getAsString(S_ITEM_CATEGORY_5);
                    columnValue[10] = contentValues.getAsString(S_ITEM_FAVORITE);
                    columnValue[11] = contentValues.getAsString(S_ITEM_AUTO_SELECTOR);
                    columnValue[12] = contentValues.getAsString(S_ITEM_ICON);
                    columnValue[13] = contentValues.getAsString(S_ITEM_USER_DATA);
                    columnValue[14] = contentValues.getAsString(S_ITEM_STATUS);
                    columnValue[15] = contentValues.getAsString(S_ITEM_DISP_ORDER);
                    columnValue[16] = contentValues.getAsString(S_ITEM_NUM_BOUGHT);
                    columnValue[17] = contentValues.getAsString(S_ITEM_CREATE_DATE);
                    columnValue[18] = contentValues.getAsString(S_ITEM_MODIFY_DATE);

                    // Bind indexes start at 1, so index n takes columnValue[n-1]. For example,
                    // index 19 takes columnValue[18], the modify date. bindString rejects null, so
                    // every value reaching here must be non-null.
                    sqLiteStatement.bindString(1, columnValue[0]);
                    sqLiteStatement.bindString(2, columnValue[1]);
                    sqLiteStatement.bindString(3, columnValue[2]);
                    sqLiteStatement.bindString(4, columnValue[3]);
                    sqLiteStatement.bindString(5, columnValue[4]);
                    sqLiteStatement.bindString(6, columnValue[5]);
                    sqLiteStatement.bindString(7, columnValue[6]);
                    sqLiteStatement.bindString(8, columnValue[7]);
                    sqLiteStatement.bindString(9, columnValue[8]);
                    sqLiteStatement.bindString(10, columnValue[9]);
                    sqLiteStatement.bindString(11, columnValue[10]);
                    sqLiteStatement.bindString(12, columnValue[11]);
                    sqLiteStatement.bindString(13, columnValue[12]);
                    sqLiteStatement.bindString(14, columnValue[13]);
                    sqLiteStatement.bindString(15, columnValue[14]);
                    sqLiteStatement.bindString(16, columnValue[15]);
                    sqLiteStatement.bindString(17, columnValue[16]);
                    sqLiteStatement.bindString(18, columnValue[17]);
                    sqLiteStatement.bindString(19, columnValue[18]);

                    // Keeps only the latest id. With three rows inserted as ids 7, 8 and 9, the
                    // method returns 9. Android's executeInsert returns -1 when a row is not
                    // inserted.
                    rowId = sqLiteStatement.executeInsert();

                    // Clears this row's values before the next iteration binds its own.
                    sqLiteStatement.clearBindings();
                    insertCount++;
                }
            } finally {
                // Closes the statement even when an insert throws, and does so before the outer
                // finally ends the transaction.
                sqLiteStatement.close();
            }
            // Reached only after the loop has finished every row, so a failure part way through
            // skips it and the whole batch is rolled back.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
            ShufooDBAccessor.release();
        }
        return rowId;
    }

    /**
     * 検索文字列に合致する商品マスタに紐付く商品リスト全てを取得する
     *
     * @param context Context
     * @param query   検索文字
     * @return 合致した商品リスト
     */
    @Override
    public ArrayList<ShoppingMemoMasterEntity> select(Context context, String query) {
        // Searches for rows whose name or kana contains the query as a substring, sorted by kana
        // in ascending order.
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor;
        ShufooDBAccessor.init(context);
        sqLiteDatabase = ShufooDBAccessor.getReadableDatabase();
        // The query is pasted into an SQL string literal, so each single quote is doubled first.
        // For example, O'Neil becomes O''Neil. A null query fails here, because Pattern.matcher
        // does not accept null.
        String queryString = escapeSingleToDouble(query);
        // Only quotes are escaped, so % and _ inside the query keep their LIKE wildcard meaning.
        // An empty query produces LIKE '%%', which matches every non-null name or kana.
        cursor = sqLiteDatabase.rawQuery(SQL_SELECT + " WHERE "
                + S_ITEM_NAME + " LIKE '%" + queryString + "%'"
                + " OR "
                + S_ITEM_NAME_KANA + " LIKE '%" + queryString + "%'"
                + " ORDER BY "
                + S_ITEM_NAME_KANA + " ASC" + ";", null);
        // getCount gives the number of rows found and is used to size the list, so it does not
        // grow while it is filled.
        ArrayList<ShoppingMemoMasterEntity> shoppingMemoMasterEntityArrayList
                = new ArrayList<ShoppingMemoMasterEntity>(cursor.getCount());
        try {
            // A new cursor sits before its first row, so the first moveToNext moves to row one,
            // and an empty result skips the loop and returns an empty list.
            while (cursor.moveToNext()) {
                ShoppingMemoMasterEntity shoppingMemoMasterEntity = new ShoppingMemoMasterEntity();
                // Each column is looked up by name from the column constants, so the order in
                // COLUMN_ALL does not matter here; _id is selected but never copied into the
                // entity.
                shoppingMemoMasterEntity.setItemId(cursor.getString(cursor.getColumnIndex(S_ITEM_ID)));
                shoppingMemoMasterEntity.setItemName(cursor.getString(cursor.getColumnIndex(S_ITEM_NAME)));
                shoppingMemoMasterEntity.setItemKana(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_NAME_KANA)));
                shoppingMemoMasterEntity.setQwords(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_Q_WORDS)));
                shoppingMemoMasterEntity.setComment(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_COMMENT)));
                shoppingMemoMasterEntity.setCategory1(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_1)));
                shoppingMemoMasterEntity.setCategory2(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_2)));
                shoppingMemoMasterEntity.setCategory3(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_3)));
                shoppingMemoMasterEntity.setCategory4(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_4)));
                shoppingMemoMasterEntity.setCategory5(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_5)));
                shoppingMemoMasterEntity.setFavorite(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_FAVORITE)));
                shoppingMemoMasterEntity.setAutoselector(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_AUTO_SELECTOR)));
                shoppingMemoMasterEntity.setIcon(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_ICON)));
                shoppingMemoMasterEntity.setUserData(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_USER_DATA)));
                shoppingMemoMasterEntity.setStatus(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_STATUS)));
                shoppingMemoMasterEntity.setDispOrder(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_DISP_ORDER)));
                shoppingMemoMasterEntity.setNumBought(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_NUM_BOUGHT)));
                shoppingMemoMasterEntity.setCreateDate(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CREATE_DATE)));
                shoppingMemoMasterEntity.setModifyDate(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_MODIFY_DATE)));
                shoppingMemoMasterEntityArrayList.add(shoppingMemoMasterEntity);
            }
        } finally {
            // Closes the cursor and releases the accessor once the loop ends, including when
            // reading a row throws.
            cursor.close();
            ShufooDBAccessor.release();
        }
        return shoppingMemoMasterEntityArrayList;
    }

    /**
     * Doubles every single quote so the text can sit inside a single-quoted SQL literal. A new
     * Pattern is compiled on each call. The replacement "''" has no $ or backslash, so replaceAll
     * inserts it as plain text. For example, a'b'c becomes a''b''c.
     */
    private String escapeSingleToDouble(String str) {
        Matcher matcher;
        Pattern pattern;

        pattern = Pattern.compile("'");
        matcher = pattern.matcher(str);
        str = matcher.replaceAll("''");

        return str;

    }

    /**
     * 商品マスタを全件取得する
     *
     * @param context Context
     * @return 商品マスターEntityのリスト
     */
    @Override
    public ArrayList<ShoppingMemoMasterEntity> select(Context context) {
        // Reads every row with the same column-to-entity mapping as the search, but without
        // filtering or sorting. csvImport uses it only to check whether the table has any rows.
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor;
        ShufooDBAccessor.init(context);
        sqLiteDatabase = ShufooDBAccessor.getReadableDatabase();
        // SQL_SELECT has no ORDER BY, so SQLite does not define the order of the returned rows.
        cursor = sqLiteDatabase.rawQuery(SQL_SELECT, null);
        ArrayList<ShoppingMemoMasterEntity> shoppingMemoMasterEntityArrayList
                = new ArrayList<ShoppingMemoMasterEntity>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                ShoppingMemoMasterEntity shoppingMemoMasterEntity = new ShoppingMemoMasterEntity();
                shoppingMemoMasterEntity.setItemId(cursor.getString(cursor.getColumnIndex(S_ITEM_ID)));
                shoppingMemoMasterEntity.setItemName(cursor.getString(cursor.getColumnIndex(S_ITEM_NAME)));
                shoppingMemoMasterEntity.setItemKana(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_NAME_KANA)));
                shoppingMemoMasterEntity.setQwords(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_Q_WORDS)));
                shoppingMemoMasterEntity.setComment(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_COMMENT)));
                shoppingMemoMasterEntity.setCategory1(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_1)));
                shoppingMemoMasterEntity.setCategory2(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_2)));
                shoppingMemoMasterEntity.setCategory3(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_3)));
                shoppingMemoMasterEntity.setCategory4(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_4)));
                shoppingMemoMasterEntity.setCategory5(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CATEGORY_5)));
                shoppingMemoMasterEntity.setFavorite(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_FAVORITE)));
                shoppingMemoMasterEntity.setAutoselector(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_AUTO_SELECTOR)));
                shoppingMemoMasterEntity.setIcon(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_ICON)));
                shoppingMemoMasterEntity.setUserData(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_USER_DATA)));
                shoppingMemoMasterEntity.setStatus(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_STATUS)));
                shoppingMemoMasterEntity.setDispOrder(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_DISP_ORDER)));
                shoppingMemoMasterEntity.setNumBought(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_NUM_BOUGHT)));
                shoppingMemoMasterEntity.setCreateDate(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_CREATE_DATE)));
                shoppingMemoMasterEntity.setModifyDate(cursor.getString(cursor.getColumnIndex(
                        S_ITEM_MODIFY_DATE)));
                shoppingMemoMasterEntityArrayList.add(shoppingMemoMasterEntity);
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        // Empty, not null, when the table has no rows.
        return shoppingMemoMasterEntityArrayList;
    }

    /**
     * 商品マスタテーブル全てを削除する
     *
     * @param context Context
     * @return 削除件数
     */
    @Override
    public int delete(Context context) {
        // Removes all rows inside a transaction and reports how many were removed.
        SQLiteStatement sqLiteStatement;
        SQLiteDatabase sqLiteDatabase;
        // Stays 0 if the table is already empty or if an exception is thrown before
        // executeUpdateDelete returns.
        int deleteCount = 0;
        ShufooDBAccessor.init(context);
        sqLiteDatabase = ShufooDBAccessor.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteStatement = sqLiteDatabase.compileStatement(SQL_DELETE);
            try {
                // executeUpdateDelete returns the number of rows the DELETE affected. For example,
                // an import CSV of 120 rows deleted later yields 120.
                deleteCount = sqLiteStatement.executeUpdateDelete();
            } finally {
                sqLiteStatement.close();
            }
            // Reached only when the delete succeeded. Otherwise endTransaction rolls the delete
            // back and the table keeps its rows.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
            // Runs after endTransaction, so the accessor is released only after the transaction is
            // closed, on success and on failure.
            ShufooDBAccessor.release();
        }
        return deleteCount;
    }

    /**
     * 保存用にContentValuesを作成
     *
     * @param shoppingMemoMasterEntity 品目マスタ entity
     * @return 列に対応する値を保持するContentValues
     */
    private ContentValues getContentValues(ShoppingMemoMasterEntity shoppingMemoMasterEntity) {
        // Builds one entry per column except _id, keyed by the same constants insert uses to read
        // them back. A key spelled differently here would make insert read null for that column.
        ContentValues contentValues = new ContentValues();
        // Each getter result goes through convFromNullString before being stored, because insert
        // passes every one of these values to bindString, which rejects null.
        contentValues.put(S_ITEM_ID, StringUtils.convFromNullString(shoppingMemoMasterEntity.getItemId()));
        contentValues.put(S_ITEM_NAME, StringUtils.convFromNullString(shoppingMemoMasterEntity.getItemName()));
        contentValues.put(S_ITEM_NAME_KANA, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getItemKana()));
        contentValues.put(S_ITEM_Q_WORDS, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getQwords()));
        contentValues.put(S_ITEM_COMMENT, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getComment()));
        contentValues.put(S_ITEM_CATEGORY_1, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCategory1()));
        contentValues.put(S_ITEM_CATEGORY_2, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCategory2()));
        contentValues.put(S_ITEM_CATEGORY_3, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCategory3()));
        contentValues.put(S_ITEM_CATEGORY_4, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCategory4()));
        contentValues.put(S_ITEM_CATEGORY_5, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCategory5()));
        contentValues.put(S_ITEM_FAVORITE, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getFavorite()));
        contentValues.put(S_ITEM_AUTO_SELECTOR, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getAutoselector()));
        contentValues.put(S_ITEM_ICON, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getIcon()));
        contentValues.put(S_ITEM_USER_DATA, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getUserData()));
        contentValues.put(S_ITEM_STATUS, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getStatus()));
        contentValues.put(S_ITEM_DISP_ORDER, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getDispOrder()));
        contentValues.put(S_ITEM_NUM_BOUGHT, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getNumBought()));
        contentValues.put(S_ITEM_CREATE_DATE, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getCreateDate()));
        contentValues.put(S_ITEM_MODIFY_DATE, StringUtils.convFromNullString(
                shoppingMemoMasterEntity.getModifyDate()));
        return contentValues;
    }


}
