/*
 * Keeps shopping memos in one SQLite table and serves the DAO interface with inserts, queries,
 * counts, shop links, status updates and deletes. Each method borrows a database from
 * ShufooDBAccessor, and most hand it back with ShufooDBAccessor.release() in a finally block. Rows
 * are written from a ShoppingMemoEntity through getContentValues. They are read back through
 * loadEntity or an identical inline block. A separate comma-joined list of shop ids, saved under
 * one preference key through ModelUtil, holds the display order of linked shops.
 * saveConnectedSortShopId moves a shop to its front, and selectShops prunes that list before
 * sorting by it.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.T_ShoppingMemoDao;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoShopEntity;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * メモ
 */
public class T_ShoppingMemoImpl implements T_ShoppingMemoDao {

    /**
     * Values for the memoType column. getContentValues writes MEMO_TYPE_RECIPE when the entity has
     * a non-empty recipe id and MEMO_TYPE_FREEWORD otherwise.
     */
    public static final int MEMO_TYPE_FREEWORD = 0;
    public static final int MEMO_TYPE_RECIPE = 1;
    /**
     * Column names of T_ShoppingMemo. The same constants serve as ContentValues keys, cursor
     * column names and SQL text, so renaming one changes the schema, the insert bindings and every
     * read together.
     */
    public static final String S_ANDROID_ID = "_id";
    public static final String S_CATEGORY = "category";
    public static final String S_FAVORITE_ID = "favoriteId";
    public static final String S_MEMO_AMOUNT = "memoAmount";
    public static final String S_MEMO_DATA = "memoData";
    public static final String S_MEMO_ID = "memoId";
    public static final String S_MEMO_TYPE = "memoType";
    public static final String S_RECIPE_ID = "recipeId";
    public static final String S_RECIPE_NAME = "recipeName";
    public static final String S_RECIPE_THUMBNAIL = "recipeThumbnail";
    public static final String S_SHOP_ID = "shopId";
    public static final String S_SHOP_NAME = "shopName";
    public static final String S_STATUS = "status";
    public static final String S_TABLE_NAME = "T_ShoppingMemo";

    /**
     * Schema for a fresh table. Any column that also has an ALTER statement below should keep the
     * same name and type here, so upgraded tables and newly created ones end up with the same
     * columns.
     */
    public static final String S_SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS T_ShoppingMemo "
            + "("
            + "_id"              + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "memoId"           + " TEXT,"
            + "favoriteId"       + " TEXT,"
            + "memoData"         + " TEXT,"
            + "status"           + " TEXT,"
            + S_MEMO_AMOUNT      + " TEXT,"
            + S_CATEGORY         + " INTEGER,"
            + S_SHOP_ID          + " TEXT,"
            + S_SHOP_NAME        + " TEXT,"
            + S_RECIPE_ID        + " INTEGER,"
            + S_RECIPE_NAME      + " TEXT,"
            + S_RECIPE_THUMBNAIL + " TEXT,"
            + S_MEMO_TYPE        + " INTEGER"
            + ");";

    /**
     * Statements that each add one column to an existing table. Running one against a table that
     * already has that column makes SQLite raise a duplicate-column error.
     */
    public static final String S_SQL_ADD_COLUMN_MEMO_AMOUNT
            = addTextColumnSql(S_MEMO_AMOUNT);

    public static final String S_SQL_ADD_COLUMN_CATEGORY
            = addColumnSql(S_CATEGORY, "INTEGER");

    public static final String S_SQL_ADD_COLUMN_SHOP_ID
            = addTextColumnSql(S_SHOP_ID);

    public static final String S_SQL_ADD_COLUMN_SHOP_NAME
            = addTextColumnSql(S_SHOP_NAME);

    public static final String S_SQL_ADD_COLUMN_RECIPE_ID
            = addColumnSql(S_RECIPE_ID, "INTEGER");

    public static final String S_SQL_ADD_COLUMN_RECIPE_NAME
            = addTextColumnSql(S_RECIPE_NAME);

    public static final String S_SQL_ADD_COLUMN_RECIPE_THUMBNAIL
            = addTextColumnSql(S_RECIPE_THUMBNAIL);

    /**
     * Only memoType gets a default, so rows that existed before the column was added read back as
     * MEMO_TYPE_FREEWORD. The result is ALTER TABLE T_ShoppingMemo ADD COLUMN memoType INTEGER
     * DEFAULT '0';
     */
    public static final String S_SQL_ADD_COLUMN_MEMO_TYPE
            = addColumnSql(S_MEMO_TYPE, "INTEGER", String.valueOf(MEMO_TYPE_FREEWORD));

    private static String addTextColumnSql(String columnName) {
        return addColumnSql(columnName, "TEXT");
    }

    /**
     * A null defaultVal leaves out the DEFAULT clause, and a non-null one is wrapped in single
     * quotes as given. For example, (recipeId, INTEGER, null) gives ALTER TABLE T_ShoppingMemo ADD
     * COLUMN recipeId INTEGER;
     */
    private static String addColumnSql(String columnName, String type, String defaultVal) {
        String result = "ALTER TABLE " + S_TABLE_NAME + " ADD COLUMN " + columnName + " " + type;
        if (defaultVal != null) {
            result += " DEFAULT '" + defaultVal + "'";
        }

        // Runs during class initialization, because the static fields above call this method.
        Logger.debug("addColumnSql: " + result);

        return result + ";";
    }

    private static String addColumnSql(String columnName, String type) {
        return addColumnSql(columnName, type, null);
    }

    private final String SQL_DROP_TABLE = "DROP TABLE " + S_TABLE_NAME;

    /**
     * Columns read by every SELECT below. favoriteId and memoType are not in it, so entities built
     * from a query never carry those two values.
     */
    private final String COLUMN_ALL = S_ANDROID_ID + ", "
            + S_MEMO_ID + ", "
            + S_MEMO_DATA + ", "
            + S_STATUS + ", "
            + S_MEMO_AMOUNT + ", "
            + S_CATEGORY + ", "
            + S_SHOP_ID + ", "
            + S_SHOP_NAME + ", "
            + S_RECIPE_ID + ", "
            + S_RECIPE_NAME + ", "
            + S_RECIPE_THUMBNAIL;

    /**
     * Twelve positional parameters, bound by index in insert in exactly this column order. Adding
     * a column needs a name here, one more ?, and a matching bindString index in both insert
     * methods.
     */
    private final String SQL_INSERT = "INSERT INTO '" + S_TABLE_NAME + "' ( '"
            + S_MEMO_ID + "', '"
            + S_FAVORITE_ID + "', '"
            + S_MEMO_DATA + "', '"
            + S_STATUS + "', '"
            + S_MEMO_AMOUNT + "', '"
            + S_CATEGORY + "', '"
            + S_SHOP_ID + "', '"
            + S_SHOP_NAME + "', '"
            + S_RECIPE_ID + "', '"
            + S_RECIPE_NAME + "', '"
            + S_RECIPE_THUMBNAIL + "', '"
            + S_MEMO_TYPE
            + "' )VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * All rows for one memo id, oldest first by _id.
     */
    private final String SQL_SELECT = "SELECT " + COLUMN_ALL + " FROM " + S_TABLE_NAME
            + " WHERE " + S_MEMO_ID + " = ?"
            + " ORDER BY _id ASC;";

    /**
     * Every memo, newest first by _id.
     */
    private final String SQL_SELECT_ALL = "SELECT "
            + COLUMN_ALL
            + " FROM " + S_TABLE_NAME
            + " ORDER BY _id DESC;";

    /**
     * Recipe rows: any non-empty recipeId. A NULL recipeId makes != '' evaluate to NULL, so those
     * rows are left out as well.
     */
    private final String SQL_SELECT_ALL_RECIPES = "SELECT " + COLUMN_ALL
            + " FROM " + S_TABLE_NAME + " WHERE "
            + S_RECIPE_ID + " != '' "
            + "ORDER BY _id, " + S_RECIPE_ID;

    /**
     * No ORDER BY, so rows come back in whatever order SQLite chooses.
     */
    private final String SQL_SELECT_RECIPES = "SELECT " + COLUMN_ALL
            + " FROM " + S_TABLE_NAME + " WHERE "
            + S_RECIPE_ID + " = ?";

    /**
     * Complement of SQL_SELECT_ALL_RECIPES: rows whose recipeId is empty or NULL, which are the
     * free-word memos.
     */
    private final String SQL_SELECT_ALL_TEXTS = "SELECT " + COLUMN_ALL
            + " FROM " + S_TABLE_NAME
            + " WHERE " + S_RECIPE_ID + " = ''"
            + " OR " + S_RECIPE_ID + " IS NULL"
            + " ORDER BY _id, " + S_RECIPE_ID;

    /**
     * One row per distinct (shopId, shopName) pair among linked memos. A shop id stored with two
     * different names shows up twice.
     */
    private final String SQL_SELECT_SHOPS = "SELECT DISTINCT "
            + S_SHOP_ID + ", "
            + S_SHOP_NAME
            + " FROM " + S_TABLE_NAME
            + " WHERE "
            + S_SHOP_ID + " != '' AND "
            + S_SHOP_ID + " IS NOT NULL";

    private final String SQL_UPDATE_STATUS
            = "UPDATE " + S_TABLE_NAME + " SET " + S_STATUS + " = ? WHERE " + S_MEMO_ID + " = ?;";

    private final String SQL_DELETE
            = "DELETE FROM " + S_TABLE_NAME + " WHERE " + S_MEMO_ID + " = ?;";

    @Override
    public boolean hasAnyShop(List<String> shopIds) {
        // generateBindings supplies one ? per id, so the ids are bound as parameters rather than
        // spliced into the SQL. For example, three ids give shopId IN (?,?,?).
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(
                db,
                S_TABLE_NAME,
                S_SHOP_ID + " IN (" + generateBindings(shopIds.size()) + ")",
                shopIds.toArray(new String[0])
        ) > 0;
    }

    @Override
    public boolean clearShops(List<String> shopIds) {
        // Blanks shopId and shopName on every memo linked to any of the given shops. Returns false
        // only if the update throws.
        return removeShops(
                S_SHOP_ID + " IN (" + generateBindings(shopIds.size()) + ")",
                shopIds.toArray(new String[0])
        );
    }

    @Override
    public boolean clearRecipes() {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        try {
            // Removes recipe memos but keeps any whose recipeId matches LIKE '11__________', which
            // is 11 followed by exactly ten more characters. Free-word rows with an empty or NULL
            // recipeId fail the != '' test and are kept.
            int affected = db.delete(S_TABLE_NAME,
                    S_RECIPE_ID + " != ''" + " AND " + S_RECIPE_ID + " NOT LIKE '11__________'",
                    null);
            Log.d("メモDB", S_TABLE_NAME + ": " + affected + "件削除");

            // True only when at least one row was deleted.
            return affected > 0;
        } finally {
            ShufooDBAccessor.release();
        }
    }

    @Override
    public int insert(ShoppingMemoEntity entity) {
        // Every text field has already been passed through StringUtils.convFromNullString here.
        ContentValues values = getContentValues(entity);

        // レコード挿入
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        // Commits only if setTransactionSuccessful is reached. If anything throws first,
        // endTransaction rolls the insert back.
        db.beginTransaction();

        boolean result = false;
        try {
            SQLiteStatement stmt = db.compileStatement(SQL_INSERT);

            try {
                // bindString throws IllegalArgumentException for a null value. That exception
                // lands in the catch below, so nothing is stored and 0 is returned.
                stmt.bindString(1, values.getAsString(S_MEMO_ID));
                stmt.bindString(2, values.getAsString(S_FAVORITE_ID));
                stmt.bindString(3, values.getAsString(S_MEMO_DATA));
                stmt.bindString(4, values.getAsString(S_STATUS));
                stmt.bindString(5, values.getAsString(S_MEMO_AMOUNT));
                stmt.bindString(6, values.getAsString(S_CATEGORY));
                stmt.bindString(7, values.getAsString(S_SHOP_ID));
                stmt.bindString(8, values.getAsString(S_SHOP_NAME));
                stmt.bindString(9, values.getAsString(S_RECIPE_ID));
                stmt.bindString(10, values.getAsString(S_RECIPE_NAME));
                stmt.bindString(11, values.getAsString(S_RECIPE_THUMBNAIL));
                // memoType was put as an Integer, and getAsString turns it into "0" or "1". The
                // INTEGER column affinity stores it as a number again.
                stmt.bindString(12, values.getAsString(S_MEMO_TYPE));
                stmt.executeInsert();
                stmt.clearBindings();
                result = true;
                Log.d("メモDB", S_TABLE_NAME + ": " + 1 + "件登録");
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }

        // Returns 1 when the insert ran and 0 when anything threw. The new _id from executeInsert
        // is discarded.
        return result ? 1 : 0;
    }

    @Override
    public int insert(ArrayList<ShoppingMemoEntity> list) {
        // All entities are converted before the transaction opens.
        ContentValues[] arrValue = new ContentValues[list.size()];
        for (int i = 0; i < arrValue.length; i++) {
            arrValue[i] = getContentValues(list.get(i));
        }
        // レコード挿入
        int affected = 0;
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        // All rows share one transaction. If any row throws, none are kept and affected is reset
        // to 0, so the result is either list.size() or 0. An empty list commits nothing and
        // returns 0.
        try {
            SQLiteStatement stmt = db.compileStatement(SQL_INSERT);

            try {
                for (ContentValues values : arrValue) {
                    stmt.bindString(1, values.getAsString(S_MEMO_ID));
                    stmt.bindString(2, values.getAsString(S_FAVORITE_ID));
                    stmt.bindString(3, values.getAsString(S_MEMO_DATA));
                    stmt.bindString(4, values.getAsString(S_STATUS));
                    stmt.bindString(5, values.getAsString(S_MEMO_AMOUNT));
                    stmt.bindString(6, values.getAsString(S_CATEGORY));
                    stmt.bindString(7, values.getAsString(S_SHOP_ID));
                    stmt.bindString(8, values.getAsString(S_SHOP_NAME));
                    stmt.bindString(9, values.getAsString(S_RECIPE_ID));
                    stmt.bindString(10, values.getAsString(S_RECIPE_NAME));
                    stmt.bindString(11, values.getAsString(S_RECIPE_THUMBNAIL));
                    stmt.bindString(12, values.getAsString(S_MEMO_TYPE));
                    stmt.executeInsert();
                    // Clears the previous row's values before the next pass binds all twelve
                    // parameters again.
                    stmt.clearBindings();
                    affected++;
                }
                Log.d("メモDB", S_TABLE_NAME + ": " + affected + "件登録");
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            affected = 0;
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }

        return affected;
    }

    @Override
    public ShoppingMemoEntity select(String memoId) {
        // Always returns a non-null entity. When no row matches, its fields stay as a new
        // ShoppingMemoEntity has them, and createMemoId relies on this by checking for an empty
        // memo id.
        String where = memoId;
        String sql = SQL_SELECT;
        String[] params = {where};

        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, params);

        ShoppingMemoEntity entity = new ShoppingMemoEntity();
        try {
            // Each matching row overwrites the same entity. If several rows share the memo id, the
            // one with the highest _id is what gets returned.
            while (cursor.moveToNext()) {
                entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
                entity.setMemoData(cursor.getString(cursor.getColumnIndex(S_MEMO_DATA)));
                entity.setStatus(cursor.getString(cursor.getColumnIndex(S_STATUS)));
                entity.setMemoAmount(cursor.getString(cursor.getColumnIndex(S_MEMO_AMOUNT)));
                entity.setCategory(cursor.getString(cursor.getColumnIndex(S_CATEGORY)));
                entity.setShopId(cursor.getString(cursor.getColumnIndex(S_SHOP_ID)));
                entity.setShopName(cursor.getString(cursor.getColumnIndex(S_SHOP_NAME)));
                entity.setRecipeId(cursor.getString(cursor.getColumnIndex(S_RECIPE_ID)));
                entity.setRecipeName(cursor.getString(cursor.getColumnIndex(S_RECIPE_NAME)));
                entity.setRecipeThumbnail(cursor.getString(cursor.getColumnIndex(S_RECIPE_THUMBNAIL)));
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return entity;
    }

    @Override
    public ArrayList<ShoppingMemoEntity> select() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL, null);
        Log.d("メモDB", S_TABLE_NAME + ": " + cursor.getCount() + "件取得");
        // Sized to the row count; getCount runs the query at this point.
        ArrayList<ShoppingMemoEntity> list = new ArrayList<>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                // Same field mapping as loadEntity, so neither favoriteId nor memoType is filled.
                ShoppingMemoEntity entity = new ShoppingMemoEntity();
                entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
                entity.setMemoData(cursor.getString(cursor.getColumnIndex(S_MEMO_DATA)));
                entity.setStatus(cursor.getString(cursor.getColumnIndex(S_STATUS)));
                entity.setMemoAmount(cursor.getString(cursor.getColumnIndex(S_MEMO_AMOUNT)));
                entity.setCategory(cursor.getString(cursor.getColumnIndex(S_CATEGORY)));
                entity.setShopId(cursor.getString(cursor.getColumnIndex(S_SHOP_ID)));
                entity.setShopName(cursor.getString(cursor.getColumnIndex(S_SHOP_NAME)));
                entity.setRecipeId(cursor.getString(cursor.getColumnIndex(S_RECIPE_ID)));
                entity.setRecipeName(cursor.getString(cursor.getColumnIndex(S_RECIPE_NAME)));
                entity.setRecipeThumbnail(cursor.getString(cursor.getColumnIndex(S_RECIPE_THUMBNAIL)));

                list.add(entity);
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return list;
    }

    @Override
    public List<ShoppingMemoEntity> selectFreewordTexts() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Free-word memos only, oldest first.
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL_TEXTS, null);
        Log.d("メモDB", S_TABLE_NAME + ": フリーワード" + cursor.getCount() + "件取得");
        List<ShoppingMemoEntity> list = new ArrayList<>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                list.add(loadEntity(cursor));
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return list;
    }

    @Override
    public List<ShoppingMemoShopEntity> selectShops() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Distinct linked shops. The saved order is trimmed to these shops and then applied to
        // them before returning.
        Cursor cursor = db.rawQuery(SQL_SELECT_SHOPS, null);
        Log.d("メモDB", S_TABLE_NAME + ": 店舗" + cursor.getCount() + "件取得");
        List<ShoppingMemoShopEntity> list = new ArrayList<>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                ShoppingMemoShopEntity shop = new ShoppingMemoShopEntity(
                        cursor.getString(cursor.getColumnIndex(S_SHOP_ID)),
                        cursor.getString(cursor.getColumnIndex(S_SHOP_NAME))
                );

                list.add(shop);
            }

            // Drops entries from the saved order for shops that no memo links to any more, then
            // reads the trimmed order back.
            resetConnectedSortShopIds(
                    ShufooApp.getInstance(),
                    list.stream().map(ShoppingMemoShopEntity::getShopId).collect(Collectors.toList())
            );
            List<String> shopIds = readConnectedSortShopIds(ShufooApp.getInstance());
            // Sorts by position in the saved order. indexOf gives -1 for a shop never saved, so
            // such shops sort ahead of every ordered shop, and List.sort is stable so they keep
            // query order among themselves. For example, saved order B,A with queried shops A,B,C
            // gives C,B,A.
            list.sort((o1, o2) -> Integer.valueOf(shopIds.indexOf(o1.getShopId())).compareTo(shopIds.indexOf(o2.getShopId())));
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return list;
    }

    @Override
    public List<ShoppingMemoEntity> selectRecipes() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Ordered by _id, so rows of the same recipe are not grouped together.
        Cursor cursor = db.rawQuery(SQL_SELECT_ALL_RECIPES, null);
        Log.d("メモDB", S_TABLE_NAME + ": レシピ" + cursor.getCount() + "件取得");
        List<ShoppingMemoEntity> list = new ArrayList<>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                list.add(loadEntity(cursor));
            }
        } finally {
            cursor.close();
            ShufooDBAccessor.release();
        }
        return list;
    }

    @Override
    public List<ShoppingMemoEntity> selectRecipe(String recipeId) {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Matches every row with this recipeId. The result is empty when none match.
        Cursor cursor = db.rawQuery(SQL_SELECT_RECIPES, new String[]{ recipeId });
        Log.d("メモDB", S_TABLE_NAME + ": レシピ" + cursor.getCount() + "件取得");
        List<ShoppingMemoEntity> list = new ArrayList<>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                list.add(loadEntity(cursor));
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
            // Counts every row, free-word and recipe alike.
            return DatabaseUtils.queryNumEntries(db, S_TABLE_NAME);
        } finally {
            ShufooDBAccessor.release();
        }
    }

    @Override
    public long countTextMemo() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Counts free-word memos with the same empty-or-NULL test as SQL_SELECT_ALL_TEXTS.
        return DatabaseUtils.queryNumEntries(
                db,
                S_TABLE_NAME,
                S_RECIPE_ID + " IS NULL OR " + S_RECIPE_ID + " = ''"
        );
    }

    public boolean hasRecipe(String recipeId) {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // True when at least one memo carries this recipe id.
        return DatabaseUtils.queryNumEntries(
                db,
                S_TABLE_NAME,
                S_RECIPE_ID + " = ?",
                new String[]{ recipeId }
        ) > 0;
    }

    public long countRecipeMemo() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        // Counts distinct recipes, not rows. The inner query collapses rows that share a recipeId,
        // and the outer WHERE drops the empty and NULL values. For example, recipe ids 5, 5, 7, ''
        // and NULL give 2.
        List<String> sql = new ArrayList<>();
        sql.add("SELECT COUNT(*)");
        sql.add("FROM (");
        sql.add("SELECT DISTINCT " + S_RECIPE_ID);
        sql.add("FROM " + S_TABLE_NAME + ")");
        sql.add("WHERE " + S_RECIPE_ID + " != '' AND " + S_RECIPE_ID + " IS NOT NULL");
        return DatabaseUtils.longForQuery(db, String.join(" ", sql), null);
    }

    @Override
    public boolean disconnectAllShop() {
        // A null condition makes the update apply to every row, so all memos lose their shop link.
        return removeShops(null, null);
    }

    @Override
    public boolean disconnectShop(String shopId, List<String> memoIds) {
        // Clears the shop fields on the listed memos, matched by memo id.
        return removeShops(
                S_MEMO_ID + " IN (" + generateBindings(memoIds.size()) + ")",
                memoIds.toArray(new String[0])
        );
    }

    @Override
    public boolean connectShop(List<String> memoIds, String shopId, String shopName) {
        // Gives every listed memo the same shop id and name. Returns true even when no row
        // matched, and false only if the update throws.
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(S_SHOP_ID, shopId);
            values.put(S_SHOP_NAME, shopName);
            db.update(
                    S_TABLE_NAME,
                    values,
                    S_MEMO_ID + " IN (" + generateBindings(memoIds.size()) + ")",
                    memoIds.toArray(new String[0])
            );
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ShufooDBAccessor.release();
        }
        return false;
    }

    @Override
    public int updateStasu(String memoId, String mode) {

        // レコード更新
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        // Sets the status on every row with this memo id. Returns 1 whenever the statement ran,
        // even if nothing matched. Returns 0 if it threw, for example on a null mode or memoId,
        // which bindString rejects.
        db.beginTransaction();
        boolean result = false;
        try {
            SQLiteStatement stmt = db.compileStatement(SQL_UPDATE_STATUS);

            try {
                stmt.bindString(1, mode);
                stmt.bindString(2, memoId);
                stmt.executeUpdateDelete();
                result = true;
                Log.d("メモDB", S_TABLE_NAME + ": " + 1 + "件更新");
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }

        return result ? 1 : 0;
    }

    /**
     * Sets the favourite id of the memo; returns the number of rows changed.
     */
    public int updateFavoriteId(String memoId, String favoriteId) {
        // There is no transaction and no catch here, so an exception reaches the caller after the
        // finally releases the accessor.
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(S_FAVORITE_ID, favoriteId);
            return db.update(S_TABLE_NAME, values, S_MEMO_ID + " = ?", new String[]{memoId});
        } finally {
            ShufooDBAccessor.release();
        }
    }

    @Override
    public int deleteRecipe(String recipeId) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        try {
            // Returns the number of rows removed, which is every memo carrying that recipe id.
            return db.delete(S_TABLE_NAME, S_RECIPE_ID + " = ?", new String[] { recipeId });
        } finally {
            ShufooDBAccessor.release();
        }
    }

    @Override
    public int delete(ArrayList<ShoppingMemoEntity> list) {

        // レコード削除
        int affected = 0;
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes by each entity's memo id, all inside one transaction.
            SQLiteStatement stmt = db.compileStatement(SQL_DELETE);

            try {
                for (int i = 0, len = list.size(); i < len; i++) {
                    ShoppingMemoEntity entity = list.get(i);
                    stmt.bindString(1, entity.getMemoId());
                    stmt.executeUpdateDelete();
                    // Counts statements run, not rows removed. An entity whose memo id matches
                    // nothing still adds 1, and one matching several rows adds only 1.
                    affected++;
                }

                Log.d("メモDB", S_TABLE_NAME + ": " + affected + "件削除");
            } finally {
                stmt.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure rolls back every delete in the batch and reports 0.
            affected = 0;
        } finally {
            db.endTransaction();
            ShufooDBAccessor.release();
        }
        return affected;
    }

    /**
     * 更新のためのコンテントバリュー取得
     *
     * @param entity メモ
     * @return コンテントバリュー
     */
    private ContentValues getContentValues(ShoppingMemoEntity entity) {

        ContentValues values = new ContentValues();
        // Each field goes through StringUtils.convFromNullString before it is stored.
        values.put(S_MEMO_ID, StringUtils.convFromNullString(entity.getMemoId()));
        values.put(S_FAVORITE_ID, StringUtils.convFromNullString(entity.getFavoriteId()));
        values.put(S_MEMO_DATA, StringUtils.convFromNullString(entity.getMemoData()));
        values.put(S_STATUS, StringUtils.convFromNullString(entity.getStatus()));
        values.put(S_MEMO_AMOUNT, StringUtils.convFromNullString(entity.getMemoAmount()));
        values.put(S_CATEGORY, StringUtils.convFromNullString(entity.getCategory()));
        values.put(S_SHOP_ID, StringUtils.convFromNullString(entity.getShopId()));
        values.put(S_SHOP_NAME, StringUtils.convFromNullString(entity.getShopName()));
        values.put(S_RECIPE_ID, StringUtils.convFromNullString(entity.getRecipeId()));
        values.put(S_RECIPE_NAME, StringUtils.convFromNullString(entity.getRecipeName()));
        values.put(S_RECIPE_THUMBNAIL, StringUtils.convFromNullString(entity.getRecipeThumbnail()));
        // memoType is derived rather than copied. It tests the raw recipe id from the getter, so a
        // null or empty id marks the row MEMO_TYPE_FREEWORD.
        values.put(
                S_MEMO_TYPE,
                (!TextUtils.isEmpty(entity.getRecipeId()))? MEMO_TYPE_RECIPE : MEMO_TYPE_FREEWORD
        );

        return values;
    }

    @Override
    public String createMemoId() {
        // Ids are the current time to the minute, an underscore, and a zero-padded random suffix.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE);

        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(cal.getTime()));
        sb.append("_");

        // 重複していない値を作成する
        boolean loop = true;
        while (loop) {
            // random() rounds Math.random() * 10000, so it yields 0 to 10000 inclusive, and 0 and
            // 10000 each come up half as often as other values. %04d prints 10000 as five digits,
            // so the suffix is usually four digits but can be five.
            String random = String.format(Locale.JAPANESE, "%1$04d", random());
            // Retries until select finds no memo with this candidate id. Each try costs one query,
            // and only ids made within the same minute can collide.
            ShoppingMemoEntity entity = select(sb.toString() + random);
            if (TextUtils.isEmpty(entity.getMemoId())) {
                sb.append(random);
                loop = false;
            }
        }
        return sb.toString();
    }

    @Override
    public void saveConnectedSortShopId(Context context, String shopId) {
        // Moves shopId to the front of the saved order and drops any earlier copy, so it appears
        // once. For example, saved C,A,B with shop A gives A,C,B, and with nothing saved it stores
        // just A.
        List<String> shopIds = readConnectedSortShopIds(context);
        if (shopIds.isEmpty()) {
            ModelUtil.saveString(context, "key_freeword_connected_shop_ids", shopId);
            return;
        }
        shopIds.remove(shopId);
        shopIds.add(0, shopId);
        ModelUtil.saveString(context, "key_freeword_connected_shop_ids", String.join(",", shopIds));
    }

    /**
     * メモID生成用ランダム値の取得
     *
     * @return ランダム値(0～10000の間)
     */
    private long random() {
        // 0～1の値を10000で乗算し四捨五入
        return Math.round(Math.random() * (10000));
    }

    /**
     * Copies the ten selected columns other than _id from the cursor's current row. The caller
     * must have already moved the cursor onto a row.
     */
    private ShoppingMemoEntity loadEntity(Cursor cursor) {
        ShoppingMemoEntity entity = new ShoppingMemoEntity();
        entity.setMemoId(cursor.getString(cursor.getColumnIndex(S_MEMO_ID)));
        entity.setMemoData(cursor.getString(cursor.getColumnIndex(S_MEMO_DATA)));
        entity.setStatus(cursor.getString(cursor.getColumnIndex(S_STATUS)));
        entity.setMemoAmount(cursor.getString(cursor.getColumnIndex(S_MEMO_AMOUNT)));
        entity.setCategory(cursor.getString(cursor.getColumnIndex(S_CATEGORY)));
        entity.setShopId(cursor.getString(cursor.getColumnIndex(S_SHOP_ID)));
        entity.setShopName(cursor.getString(cursor.getColumnIndex(S_SHOP_NAME)));
        entity.setRecipeId(cursor.getString(cursor.getColumnIndex(S_RECIPE_ID)));
        entity.setRecipeName(cursor.getString(cursor.getColumnIndex(S_RECIPE_NAME)));
        entity.setRecipeThumbnail(cursor.getString(cursor.getColumnIndex(S_RECIPE_THUMBNAIL)));
        return entity;
    }

    /**
     * Writes empty strings rather than NULL. SQL_SELECT_SHOPS treats these rows as unlinked
     * through its != '' test. Returns true whenever the update ran, even if no row matched.
     */
    private boolean removeShops(String condition, String[] bindings) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(S_SHOP_ID, "");
            values.put(S_SHOP_NAME, "");

            int affected = db.update(S_TABLE_NAME, values, condition, bindings);
            Log.d("メモDB", S_TABLE_NAME + ": " + affected + "件更新");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ShufooDBAccessor.release();
        }
        return true;
    }

    /**
     * Keeps in the saved order only ids still in shopIds. For example, saved A,B,C with current
     * shops C,A leaves A,C. When shopIds is empty the order is blanked first, and the later steps
     * then read and write an empty list.
     */
    private void resetConnectedSortShopIds(Context context, List<String> shopIds) {
        if (shopIds.isEmpty()) {
            ModelUtil.saveString(context, "key_freeword_connected_shop_ids", "");
        }
        List<String> clean = readConnectedSortShopIds(context)
                .stream()
                .filter(o -> !shopIds.contains(o))
                .collect(Collectors.toList());
        removeConnectedSortShopIds(context, clean);
    }

    /**
     * Removes each listed id from the saved order and stores the rest comma-joined, or an empty
     * string when none remain.
     */
    private void removeConnectedSortShopIds(Context context, List<String> shops) {
        List<String> shopIds = readConnectedSortShopIds(context);
        shopIds.removeIf(shops::contains);
        if (shopIds.isEmpty()) {
            ModelUtil.saveString(context, "key_freeword_connected_shop_ids", "");
        } else {
            ModelUtil.saveString(context, "key_freeword_connected_shop_ids", String.join(",", shopIds));
        }
    }

    private List<String> readConnectedSortShopIds(Context context) {
        // Returns a new mutable list on each call, empty when nothing is saved. The empty check
        // matters because splitting an empty string yields one empty element, not none.
        if (TextUtils.isEmpty(ModelUtil.readString(context, "key_freeword_connected_shop_ids", ""))) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(
                ModelUtil.readString(context, "key_freeword_connected_shop_ids", "").split(",")
        ));
    }

    /**
     * Joins size question marks with commas, so 3 gives ?,?,? and 0 gives an empty string.
     */
    private String generateBindings(int size) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add("?");
        }
        return String.join(",", list);
    }
}
