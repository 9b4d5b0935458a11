/*
 * Keeps favorite shops in a local SQLite table and coordinates adding or removing favorites with
 * server requests. Static helpers count, list, reorder and update rows directly. The instance
 * insert and delete methods first send a PushDeliveryTimeDao or APIFavoriteShopEdit request and
 * change the local table only when that request reports no error and MyPageLogic says the user is
 * not logged in. Results go back to whichever callback the constructor supplied: FavoriteHolder,
 * FavoriteListener or FavoriteListener2. index_ holds a display position used for ordering.
 */
package com.welterel.shufoo.android.entities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIFavoriteShopEdit;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.dao.util.DaoUtil;
import com.welterel.shufoo.android.logic.MyPageLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Favorite {
    public static final String TABLE_NAME = "FavoriteTable";

    public static final String ANDROID_ID = "_id";
    public static final String SHOP_ID = "shopId_";
    public static final String SHOP_NAME = "shopName_";
    public static final String CATEGORY_ID = "categoryId_";
    public static final String INDEX = "index_";
    public static final String ADDRESS = "address_";

    /**
     * index_ is the only INTEGER data column. Queries sort on it to get display order, while _id
     * gives insertion order.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SHOP_ID + " TEXT,"
            + SHOP_NAME + " TEXT,"
            + CATEGORY_ID + " TEXT,"
            + INDEX + " INTEGER,"
            + ADDRESS + " TEXT);";

    /**
     * There is no WHERE clause, so this removes every row. deleteAll runs it.
     */
    private static final String DELETE_ALL = "DELETE  FROM " + TABLE_NAME;

    /**
     * Projection used by the shop id listing queries; only SHOP_ID is read back from it.
     */
    public static final String[] ALL = {ANDROID_ID, SHOP_ID, SHOP_NAME, CATEGORY_ID, INDEX, ADDRESS};

    public int androidId_;
    public String shopId_;
    public String shopName_;
    public String categoryId_;
    public int index_;
    public String address_;

    private String mPageName;
    private FavoriteListener2 mFavoriteListener2;
    private FavoriteListener mFavoriteListener;
    private FavoriteHolder mFavoriteHolder;
    /**
     * mAdd and mShopId are only handed back unchanged to the FavoriteHolder or FavoriteListener
     * callbacks. mAdd stays false unless the four-argument constructor sets it.
     */
    private boolean mAdd;
    private String mShopId;

    public static final String SORT_OPTION_DESC = " DESC";

    /**
     * Counts the cursor rows rather than using COUNT. The result is true only when no row has this
     * shopId.
     */
    public static boolean canInsert(String shopId) {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + ANDROID_ID + " from " + TABLE_NAME + " where " + SHOP_ID + " = ?;", new String[] {shopId});
        boolean canInsert;
        {
            canInsert = (cursor.getCount() == 0);
        }
        cursor.close();
        ShufooDBAccessor.close();
        return canInsert;
    }

    /**
     * Loads only the _id column and takes the cursor's row count, which is the number of rows in
     * the table.
     */
    public static int count() {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        String query = ""
                + "select " + ANDROID_ID + " from " + TABLE_NAME
        ;
        Cursor cursor = db.rawQuery(query, null);

        int count;
        {
            count = cursor.getCount();
        }
        cursor.close();
        ShufooDBAccessor.close();

        return count;
    }

    /**
     * The shop id is a bound argument. The result is the number of rows stored for that shop.
     */
    public static int count(String shopId) {
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        String query = ""
                + "select " + ANDROID_ID + " from " + TABLE_NAME
                + " where " + SHOP_ID + " = ?"
        ;
        Cursor cursor = db.rawQuery(query, new String[] {shopId});

        int count;
        {
            count = cursor.getCount();
        }
        cursor.close();
        ShufooDBAccessor.close();

        return count;
    }

    /**
     * Builds an unsaved Favorite; index_ stays 0 until an insert sets it. The address is a fixed
     * prefix character, postCode, a space, then positionCode. positionName and positionFloor are
     * appended with no separator and skipped when null or empty. For example, postCode "100",
     * positionCode "A", positionName "" and positionFloor "2F" give prefix + "100 A2F".
     */
    public static Favorite create(String shopId, String shopName, String categoryId, String postCode, String positionCode, String positionName, String positionFloor) {
        Favorite f = new Favorite();
        f.shopId_ = shopId;
        f.shopName_ = shopName;
        f.categoryId_ = categoryId;
        f.address_ = "\u3012" + postCode + " ";
        f.address_ += positionCode;

        if (!TextUtils.isEmpty(positionName)) {
            f.address_ += positionName;
        }

        if (!TextUtils.isEmpty(positionFloor)) {
            f.address_ += positionFloor;
        }
        return f;
    }

    public Favorite() {
    }

    public Favorite(String pageName) {
        mPageName = pageName;
    }

    public Favorite(FavoriteHolder holder, String pageName) {
        mFavoriteHolder = holder;
        mPageName = pageName;
    }

    /**
     * shopId_ is set here as well as mShopId, because insert and insertNoAlert send shopId_ to the
     * server.
     */
    public Favorite(FavoriteListener listener, String pageName, boolean add, String shopId) {
        mFavoriteListener = listener;
        mPageName = pageName;
        mAdd = add;
        mShopId = shopId;
        shopId_ = shopId;
    }

    public Favorite(FavoriteListener2 listener) {
        mFavoriteListener2 = listener;
    }

    /**
     * Shows a progress dialog and sends every shop id in one server request. endRead then either
     * shows an error dialog or, for a logged-out user, inserts every favorite locally. onExit
     * receives the error on every path, even while a retry dialog is still open.
     */
    public static void insertMulti(Context context, List<Favorite> list, Function1<Exception, Unit> onExit) {
        ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null, "\u8a2d\u5b9a\u4e2d\u3067\u3059", null);
        new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception error) {
                Common.dismissProgressDialog(pdLoad);

                if (error != null) {
                    if (error instanceof PushDeliveryTimeDao.FavoriteMaxExceedException) {

                        // A NullPointerException from building or showing the dialog is swallowed,
                        // so onExit below still runs.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("\u304a\u6c17\u306b\u5165\u308a\u767b\u9332\u4e0a\u9650\u306e100\u4ef6\u306b\u9054\u3057\u305f\u305f\u3081\u304a\u6c17\u306b\u5165\u308a\u5e97\u8217\u3092\u8ffd\u52a0\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\u9078\u629e\u3057\u305f\u5e97\u8217\u3092\u5168\u3066\u767b\u9332\u3059\u308b\u306b\u306f\u3001[\u304a\u6c17\u306b\u5165\u308a\u5e97\u8217\u306e\u7ba1\u7406]\u3067\u4ed6\u306e\u5e97\u8217\u3092\u89e3\u9664\u3057\u305f\u4e0a\u3067\u3001\u5e97\u8217\u3092\u691c\u7d22\u3057\u3066\u304a\u6c17\u306b\u5165\u308a\u306b\u767b\u9332\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                                    .setPositiveButton("\u9589\u3058\u308b", null)
                                    .create()
                                    .show();
                        } catch (NullPointerException ignored) {
                        }

                    } else {
                        // The retry button repeats the whole call, including a new progress dialog
                        // and server request, with the same list and onExit.
                        Common.showSettingError(context, "\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", false, (dialog, which) -> insertMulti(context, list, onExit));
                    }
                } else {
                    MyPageLogic logic = new MyPageLogic(context);
                    // When the user is logged in, the local table is left unchanged.
                    if (!logic.isLogin()) {
                        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
                        for (Favorite fav : list) {
                            String query = ""
                                    + "select " + ANDROID_ID + " from " + TABLE_NAME
                            ;
                            Cursor cursor = db.rawQuery(query, null);
                            // The count is read again on each pass, so each new row gets the next
                            // position. With 3 existing rows and 2 favorites, they get 4 and 5.
                            int index = cursor.getCount() + 1;
                            cursor.close();

                            ContentValues value = new ContentValues();
                            value.put(SHOP_ID, fav.shopId_);
                            value.put(SHOP_NAME, fav.shopName_);
                            value.put(CATEGORY_ID, fav.categoryId_);
                            value.put(INDEX, index);
                            value.put(ADDRESS, fav.address_);

                            db.insertOrThrow(TABLE_NAME, null, value);
                        }
                        // The database is closed once, after all rows are inserted. If
                        // insertOrThrow throws partway, the rows already inserted stay.
                        ShufooDBAccessor.close();
                    }
                }

                onExit.invoke(error);
            }
        }.updateServerDeliveryTimeWithShopIds(context, new ArrayList<>(list.stream().map(f -> f.shopId_).collect(Collectors.toList())));
    }

    /**
     * Works like insert but shows no progress or error dialog. The error reaches only the holder
     * or listener.
     */
    public void insertNoAlert(Context context) {
        new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception error) {
                if (error == null) {
                    MyPageLogic logic = new MyPageLogic(context);
                    if (!logic.isLogin()) {
                        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
                        String query = ""
                                + "select " + ANDROID_ID + " from " + TABLE_NAME
                        ;
                        Cursor cursor = db.rawQuery(query, null);
                        // index_ on this object becomes the row count plus one: 0 rows give 1, 4
                        // rows give 5.
                        index_ = cursor.getCount();
                        index_ += 1;
                        cursor.close();

                        ContentValues value = new ContentValues();
                        value.put(SHOP_ID, shopId_);
                        value.put(SHOP_NAME, shopName_);
                        value.put(CATEGORY_ID, categoryId_);
                        value.put(INDEX, index_);
                        value.put(ADDRESS, address_);

                        db.insertOrThrow(TABLE_NAME, null, value);
                        ShufooDBAccessor.close();
                    }
                }

                // The holder is checked first and the listener only when no holder is set. The
                // listener always receives a null buttonId here.
                if (mFavoriteHolder != null) {
                    mFavoriteHolder.endFavorite(error, mAdd);

                } else if (mFavoriteListener != null) {
                    mFavoriteListener.endFavorite(error, mAdd, mShopId, null);
                }

            }
        }.updateServerDeliveryTimeWithShopId(context, shopId_);
    }

    /**
     * Shows a progress dialog, asks the server to add shopId_, then handles the result in endRead:
     * a limit alert, a retry dialog, or a local insert for a logged-out user.
     */
    public void insert(Context context) {
        ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null, "\u8a2d\u5b9a\u4e2d\u3067\u3059", null);
        new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception error) {
                Common.dismissProgressDialog(pdLoad);

                if (error != null) {
                    if (error instanceof PushDeliveryTimeDao.FavoriteMaxExceedException) {

                        // A NullPointerException while showing the alert is swallowed, so the
                        // callbacks below still run.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("\u304a\u6c17\u306b\u5165\u308a\u767b\u9332\u4e0a\u9650\u306e100\u4ef6\u306b\u9054\u3057\u307e\u3057\u305f\u3002\n\u3053\u306e\u5e97\u8217\u3092\u767b\u9332\u3059\u308b\u306b\u306f\u3001[\u304a\u6c17\u306b\u5165\u308a\u5e97\u8217\u306e\u7ba1\u7406]\u3067\u4ed6\u306e\u5e97\u8217\u3092\u89e3\u9664\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                                    .setPositiveButton("\u9589\u3058\u308b", null)
                                    .create()
                                    .show();
                        } catch (NullPointerException ignored) {
                        }

                    } else {
                        Common.showSettingError(context, "\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying reruns insert from the start, with a new progress
                                // dialog and server request.
                                insert(context);
                            }
                        });
                    }

                } else {
                    MyPageLogic logic = new MyPageLogic(context);
                    if (!logic.isLogin()) {
                        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
                        String query = ""
                                + "select " + ANDROID_ID + " from " + TABLE_NAME
                        ;
                        Cursor cursor = db.rawQuery(query, null);
                        index_ = cursor.getCount();
                        index_ += 1;
                        cursor.close();

                        ContentValues value = new ContentValues();
                        value.put(SHOP_ID, shopId_);
                        value.put(SHOP_NAME, shopName_);
                        value.put(CATEGORY_ID, categoryId_);
                        value.put(INDEX, index_);
                        value.put(ADDRESS, address_);

                        db.insertOrThrow(TABLE_NAME, null, value);
                        ShufooDBAccessor.close();
                    }
                }
                if (mFavoriteHolder != null) {
                    mFavoriteHolder.endFavorite(error, mAdd);

                } else if (mFavoriteListener != null) {
                    // Also runs after an error, before the user answers any retry dialog.
                    mFavoriteListener.endFavorite(error, mAdd, mShopId, null);
                }
            }
        }.updateServerDeliveryTimeWithShopId(context, shopId_);
    }

    /**
     * Wraps the single id in a mutable list so it takes the same confirmation and server path as
     * deleteMulti.
     */
    public void delete(Context context, String shopId) {
        var list = new ArrayList<String>(Collections.singletonList(shopId));
        deleteMulti(context, list);
    }

    public void deleteMulti(Context context, ArrayList<String> list) {
        // The deletion runs only after runFreewordMemoConfirmed allows it.
        runFreewordMemoConfirmed(context, list, () -> deleteMultiNoConfirm(context, list));
    }

    /**
     * Skips the memo confirmation and asks the server to remove the listed shops. On success,
     * updateDatabase changes the memo and local table.
     */
    public void deleteMultiNoConfirm(Context context, ArrayList<String> list){
        ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null, "\u8a2d\u5b9a\u4e2d\u3067\u3059", null);
        new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception error) {
                Common.dismissProgressDialog(pdLoad);

                if (error != null) {
                    Common.showSettingError(context, "\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry goes through deleteMulti, so the memo confirmation can
                            // appear again.
                            deleteMulti(context, list);
                        }
                    });

                } else {
                    updateDatabase(context, list);
                }

                // The callbacks run on both outcomes; on error they fire while the retry dialog is
                // still showing.
                if (mFavoriteHolder != null) {
                    mFavoriteHolder.endFavorite(error, mAdd);

                } else if (mFavoriteListener != null) {
                    mFavoriteListener.endFavorite(error, mAdd, mShopId, null);
                }
            }
        }.updateServerDeliveryTimeWithoutShopIds(context, list);
    }

    /**
     * Same confirmation as deleteMulti, but the removal goes through APIFavoriteShopEdit instead
     * of PushDeliveryTimeDao.
     */
    public void deleteMulti2(Context context, ArrayList<String> list) {
        runFreewordMemoConfirmed(context, list, () -> deleteMulti2NoConfirm(context, list));
    }

    public void deleteMulti2NoConfirm(Context context, ArrayList<String> list) {

        ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null, "\u8a2d\u5b9a\u4e2d\u3067\u3059", null);
        MyPageLogic myPageLogic = new MyPageLogic(context);
        // The auth value from MyPageLogic is passed to the edit request along with the "del"
        // action and the ids.
        String pntAuthFromJS = myPageLogic.makePntAuthForAPI();
        new APIFavoriteShopEdit(new APIFavoriteShopEdit.APIFavoriteShopEditListener() {
            @Override
            public void endAPIFavoriteShopEditListener(APIFavoriteShopEdit api, Exception e, boolean isDuplicate) {
                Common.dismissProgressDialog(pdLoad);

                // Local data changes only when there is no exception and isDuplicate is true. Any
                // other result shows an error with no retry.
                if (e != null || !isDuplicate) {
                    Common.showErrorNoTitle(context, "\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", false);

                } else {
                    updateDatabase(context, list);
                }

                // FavoriteListener2, when set, is told the outcome in every case.
                if (mFavoriteListener2 != null) {
                    mFavoriteListener2.endFavorite(e, isDuplicate);
                }
            }
        }).start("del", list, pntAuthFromJS);
    }

    /**
     * When the shopping memo references any listed shop, the user must confirm first. Cancel does
     * nothing, so r never runs and nothing is deleted. Otherwise r runs at once.
     */
    private void runFreewordMemoConfirmed(Context context, List<String> list, Runnable r) {
        if (new T_ShoppingMemoImpl().hasAnyShop(list)) {
            Common.showConfirmDialog(context,
                    context.getString(R.string.title_delete_confirm_freeword_memo_fav_shop),
                    context.getString(R.string.message_delete_confirm_freeword_memo_fav_shop),
                    context.getString(R.string.dialog_positive_label),
                    context.getString(R.string.dialog_label_cancel),
                    (a, b) -> r.run(),
                    (a, b) -> {}
            );
        }
        else {
            r.run();
        }
    }

    /**
     * The shops are cleared from the shopping memo whether or not the user is logged in. Only for
     * a logged-out user are the rows deleted and the remaining positions renumbered.
     */
    private void updateDatabase(Context context, ArrayList<String> list) {
        new T_ShoppingMemoImpl().clearShops(list);

        MyPageLogic logic = new MyPageLogic(context);
        if (!logic.isLogin()) {
            SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
            String whereClause = getWhereClause(list);
            String query = ""
                    + "delete from " + TABLE_NAME
                    + " where " + SHOP_ID + " in (" + whereClause + ");"
            ;
            // getWhereClause gives one placeholder per id, matching the bound array. For example,
            // 3 ids give "?,?,?".
            db.execSQL(query, list.toArray(new String[list.size()]));

            String query2 = ""
                    + "select " + SHOP_ID + " from " + TABLE_NAME
                    + " order by " + INDEX + ";"
            ;
            // Reading the remaining rows in index_ order keeps their relative order while they are
            // renumbered.
            Cursor cs = db.rawQuery(query2, null);
            // Positions are rewritten from 0 upward with no gaps. For example, remaining indexes
            // 2, 5, 7 become 0, 1, 2.
            int newIndex = 0;
            while (cs.moveToNext()) {
                query = ""
                        + "update " + TABLE_NAME
                        + " set " + INDEX + " = %d"
                        + " where " + SHOP_ID + " = ?;"
                ;
                // The integer position is formatted into the SQL; the shop id is bound.
                db.execSQL(String.format(query, newIndex), new Object[] {cs.getString(0)});
                newIndex += 1;
            }
            cs.close();
            ShufooDBAccessor.close();
        }
    }

    /**
     * Returns true only if the delete statement ran without an exception. An exception is
     * swallowed, but the transaction is still marked successful and committed.
     */
    public static final boolean deleteAll(final Context context) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();

        boolean success = false;
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement(DELETE_ALL);

            try {
                stmt.executeUpdateDelete();
                success = true;
            } catch (Exception e) {
                // なにもしない
            } finally {
                stmt.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Returns shop id and name for rows with startIndex <= INDEX <= endIndex, inclusive and in
     * order: startIndex=0, endIndex=9 yields at most 10 rows. The caller closes the cursor.
     */
    public static Cursor createCursor(int startIndex, int endIndex, SQLiteDatabase db) {
        // The indexes are ints, so %d formats them straight into the SQL with no bound arguments.
        String query = String.format("select " + SHOP_ID + ", " + SHOP_NAME
                        + " from " + TABLE_NAME
                        + " where %d <= " + INDEX + " and " + INDEX + " <= %d order by " + INDEX + ";"
                , startIndex, endIndex);
        return db.rawQuery(query, null);
    }

    public static int update(Context context, ContentValues values, String whereClause, String[] whereArgs) {
        // The accessor is initialised with the context before use, so this works even when no
        // earlier call has done it.
        ShufooDBAccessor.init(context);
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();

        try {
            // Returns the number of rows changed. The finally block closes the accessor even when
            // update throws.
            return db.update(TABLE_NAME, values, whereClause, whereArgs);

        } finally {
            ShufooDBAccessor.close();
        }
    }

    public static void updateIndex(String shopId, int newIndex) {
        SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
        // newIndex is concatenated into the SQL and shopId is bound. Every row with that shop id
        // gets the new position.
        db.execSQL("update " + TABLE_NAME + " set " + INDEX + " = " + newIndex + " where " + SHOP_ID + " = ?;", new Object[] {shopId});
        ShufooDBAccessor.close();
    }

    /**
     * Ids come back in _id order, which is insertion order. An empty table gives an empty list.
     */
    public static ArrayList<String> getFavoriteShopIDs() {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, ALL, null, null, null, null, ANDROID_ID);
            for (boolean start = cursor.moveToFirst(); start; start = cursor.moveToNext()) {
                list.add(DaoUtil.getString(cursor, SHOP_ID));
            }

        } finally {
            // The cursor can still be null if query threw, so only an opened cursor is closed.
            if (cursor != null) {
                cursor.close();
            }
            ShufooDBAccessor.close();
        }
        return list;
    }

    public static ArrayList<String> getFavoriteShopIDsOrderByIndexDesc() {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            // INDEX + " DESC" puts the highest position first.
            cursor = db.query(TABLE_NAME, ALL, null, null, null, null, INDEX + SORT_OPTION_DESC);
            for (boolean start = cursor.moveToFirst(); start; start = cursor.moveToNext()) {
                list.add(DaoUtil.getString(cursor, SHOP_ID));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ShufooDBAccessor.close();
        }
        return list;
    }

    /**
     * Appends shopId after the stored ids without checking whether it is already there.
     */
    public static ArrayList<String> getFavoriteShopIDsWith(String shopId) {
        ArrayList<String> list = getFavoriteShopIDs();
        list.add(shopId);
        return list;
    }

    /**
     * ArrayList.remove(Object) drops only the first matching id and leaves the list unchanged when
     * the id is absent.
     */
    public static ArrayList<String> getFavoriteShopIDsWithout(String shopId) {
        ArrayList<String> list = getFavoriteShopIDs();
        list.remove(shopId);
        return list;
    }

    /**
     * Joins the stored ids in _id order. For example, ids a, b, c with "," give "a,b,c"; an empty
     * table gives "".
     */
    public static String getShopIds(String divider) {
        return getListElemJoin(getFavoriteShopIDs(), divider);
    }

    /**
     * The divider goes only between elements. For example, ["x"] gives "x" and an empty list gives
     * "".
     */
    private static String getListElemJoin(List<String> list, String divider) {
        StringBuilder sb = new StringBuilder(list.size());

        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i != list.size() - 1) {
                sb.append(divider);
            }
        }

        return sb.toString();
    }

    /**
     * Builds a comma-separated list of "?" placeholders, one per element, for binding inside an
     * SQL IN (...) clause.
     */
    private static String getWhereClause(List<String> list) {
        List<String> qList = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            qList.add("?");
        }
        return getListElemJoin(qList, ",");
    }

    /**
     * Receives the request error, the add flag and the shop id. The shown code always passes null
     * as buttonId.
     */
    public interface FavoriteListener {
        void endFavorite(Exception error, boolean add, String shopId, String buttonId);
    }

    public interface FavoriteListener2 {
        /**
         * error is the exception from APIFavoriteShopEdit, or null. isDuplicate is the flag that
         * decides whether local data was updated.
         */
        void endFavorite(Exception error, boolean isDuplicate);
    }

    public interface FavoriteHolder {
        /**
         * Receives the request error, null on success, and the add flag from construction.
         */
        void endFavorite(Exception error, boolean add);
    }
}
