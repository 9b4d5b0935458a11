/*
 * Decides which screen to open for a shop. callViewer fetches the shop through APIShop, then reads
 * stored flyers for search type 37 from the local database. If a matching flyer is found and
 * APIContents loads it, the viewer opens; on every failure path handleError opens the shop screen
 * instead. The steps pass through delayed posts (100 ms before the shop request, 200 ms after it
 * ends). The fields set at the start of callViewer are read later by handleError and finish, so a
 * second call on the same instance overwrites the first call's activity, shop ID, finish flag and
 * dialog.
 */
package com.welterel.shufoo.android.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.viewer.ViewerActivity;
import com.welterel.shufoo.android.viewparts.ChirashiViewHolder;

import java.net.MalformedURLException;

/**
 * ショップの配信チラシが存在するかどうか判定して、表示するActivityを決定する
 */
public class ShopInfoOrViewer {
    private Activity mActivity;
    private String mShopId;
    /**
     * When true, the calling activity is finished after navigation and no progress dialog is
     * shown.
     */
    private boolean mFinish;
    private ProgressDialog mProgressDialog;
    private APIShop apiShop_;
    private APIContents apiContents_;

    /**
     * @param activity　起動元のActivityのInstance
     * @param shopId　　ショップID
     * @param contentsId　起動したいチラシのchirashiID
     * @param finish　　trueなら完了後に自分のActivityを終える。falseなら終えない。
     * @throws NullPointerException
     */
    public void callViewer(final Activity activity, final String shopId,
                           final String contentsId,
                           final boolean finish) throws NullPointerException, Exception {
        mActivity = activity;
        mShopId = shopId;
        mFinish = finish;
        // The progress dialog appears only when the caller stays open.
        if (!finish) {
            mProgressDialog = Common.showProgressDialog(activity);
        }
        // This Handler is bound to the activity's main looper, so the shop request starts on the
        // main thread after 100 ms.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                apiShop_ = new APIShop(activity, new APIShop.APIShopHolder() {
                    @Override
                    public void endAPIShop(final APIShop api, final Exception e) {
                        // new Handler() takes the looper of the thread running this callback; the
                        // result is handled 200 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Success means no exception and a non-null shop name on the
                                // stored APIShop. Any other outcome opens the shop screen with
                                // isMultipleChirashi false.
                                if ((e == null) && (apiShop_.shopName_ != null)) {
                                    Cursor cursor = createCursor();
                                    if (cursor != null && cursor.moveToFirst()) {
                                        // Without a contentsId the first row is used. With one,
                                        // rows are scanned until column 15 equals it, which leaves
                                        // the cursor on that row for createChirashi.
                                        if (!TextUtils.isEmpty(contentsId)) {
                                            boolean found = false;
                                            Logger.debug("opening viewer directlly with chirashiID:" + contentsId + " cursour count:" + cursor.getCount());
                                            do {
                                                String cid = cursor.getString(15);
                                                if (contentsId.equals(cid)) {
                                                    Logger.debug("found contentsId:" + contentsId);
                                                    found = true;
                                                    break;
                                                }
                                            } while (cursor.moveToNext());
                                            // No row matched, so the cursor is closed and the shop
                                            // screen opens instead of the viewer.
                                            if (!found) { // 指定のチラシが見つからない
                                                cursor.close();
                                                handleError(null, true);
                                                return;
                                            }
                                        }
                                        // The flyer is built from the current row, so the cursor
                                        // must not move between the scan and this call; it is
                                        // closed right after.
                                        Chirashi chirashi = Chirashi.createChirashi(cursor);
                                        cursor.close();
                                        apiContents_ = new APIContents(new ChirashiViewHolder() {
                                            @Override
                                            public void contentsDidLoad(Object object, Exception exception, Object extendedInformation) {
                                                if (exception != null) {
                                                    handleError(exception, true);
                                                } else {
                                                    // finish true opens BaseFragmentActivity and false
                                                    // opens ViewerActivity. Both get the same extras,
                                                    // including the loaded APIContents and the shop ID.
                                                    Class cls = finish ? BaseFragmentActivity.class : ViewerActivity.class;
                                                    Intent i = new Intent(activity, cls);
                                                    i.putExtra("Activity", 6);
                                                    i.putExtra("SearchType", 37);
                                                    i.putExtra("shopid", shopId);
                                                    i.putExtra("APIContents", apiContents_);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    i.putExtra("skip_bt_check", true);
                                                    // The new screen starts first, then the caller is
                                                    // finished if requested, and the dialog is ended
                                                    // last.
                                                    activity.startActivityForResult(i, 0);
                                                    finish();
                                                    mProgressDialog = Common.endProgressDialog(mProgressDialog);
                                                }
                                            }

                                            @Override
                                            public void onChirashiTimeOver() {
                                                // A time-over is handled like a load error and opens
                                                // the shop screen.
                                                handleError(e, true);
                                            }
                                        }, chirashi);
                                        try {
                                            apiContents_.start();
                                        } catch (MalformedURLException ignored) {
                                        }
                                    } else {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        // An empty or null cursor means no stored flyer for this
                                        // search type.
                                        handleError(null, true);
                                    }
                                } else { // error handling
                                    handleError(e, false);
                                }
                            }
                        }, 200);
                    }
                }, shopId, 37);
                try {
                    apiShop_.start();
                } catch (MalformedURLException ignored) {
                }
            }
        }, 100);
    }

    private Cursor createCursor() {
        // Reads every column in Chirashi.ALL for rows with searchType_ 37, ordered by _id, so the
        // first row has the lowest _id.
        Cursor cursor = ShufooDBAccessor.getReadableDatabase().query("ChirashiTable", Chirashi.ALL,
                String.format("searchType_ = %d", 37),
                null, null, null, "_id");
        return cursor;
    }

    private void handleError(Exception e, boolean isMultipleChirashi) {
        // The exception is only printed when present. Both error kinds lead to the same shop
        // screen.
        if (e != null) {
            e.printStackTrace();
        }

        // Opens BaseFragmentActivity with Activity extra 4 and the stored shop ID, then finishes
        // the caller if requested and ends the dialog.
        Intent i = new Intent(mActivity, BaseFragmentActivity.class);
        i.putExtra("Activity", 4);
        i.putExtra("shopid", mShopId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("skip_bt_check", true);
        mActivity.startActivityForResult(i, 0);
        finish();
        mProgressDialog = Common.endProgressDialog(mProgressDialog);
    }

    /**
     * mFinishがtrueならmActivityに対しfinishする。
     */
    private void finish() {
        if (mFinish) {
            mActivity.finish();
        }
    }
}
