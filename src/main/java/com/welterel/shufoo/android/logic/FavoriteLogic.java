/*
 * Decides whether favorite shops come from the local store or from the server, based on login
 * state. On the server path, the local list is first pushed to the server through
 * PushDeliveryLogic.push when MyPageLogic reports favorites as not yet synced.
 * addFavoriteOnBookmark checks for a duplicate (and, when logged out, the 100-item cap), then
 * fetches shop details with APIShop and inserts a Favorite, reporting one AddFavoriteResult.
 * AddFavorite runs a similar add for screens that already hold search content or flyer lists, and
 * uses those lists to skip the shop request when they contain the shop. A static flag lets only
 * one AddFavorite run at a time.
 */
package com.welterel.shufoo.android.logic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.Logger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class FavoriteLogic {

    // ローカルにあるお気に入りリストを取得します。
    public static List<String> getLocalFavListAsc() {
        return Favorite.getFavoriteShopIDs();
    }

    /**
     * The callback's exception argument is null on every path here. Failure is signalled instead
     * by a null list, which callers can tell apart from an empty server list.
     */
    public static void fetchFavListLocalOrServer(Context context, FavoriteLogicCallback callback) {
        MyPageLogic logic = new MyPageLogic(context);
        boolean isLogin = logic.isLogin();

        // 未ログインの場合は、ローカル
        if (!isLogin) {
            List<String> favoriteIds = getLocalFavListAsc();
            callback.onFetchedFavList(null, favoriteIds);
            return;
        }

        // ログイン後はサーバーを参照
        getServerFavList(context, new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList values, Exception exception) {
                // サーバーから有効な値が取得できなかった場合は空で通知
                if (exception != null || values == null) {
                    // Both a request error and a missing response collapse to (null, null), so the
                    // cause of the failure is not passed on.
                    callback.onFetchedFavList(null, null);
                    return;
                }
                List<String> favoriteIds = new ArrayList<>();
                // Server order is kept, one id per shopList entry.
                for (APIFavoriteShopList.ShopListBean bean : values.shopList) {
                    favoriteIds.add(bean.shopId);
                }
                callback.onFetchedFavList(null, favoriteIds);
            }
        });
    }

    public interface FavoriteLogicCallback {
        void onFetchedFavList(Exception ex, List<String> favList);
    }

    // 同期済みならサーバーから取得し、未同期ならローカルをサーバーへ同期してから取得する
    public static void getServerFavList(Context context, final APIFavoriteShopList.APIFavoriteShopListListener listener) {
        // The sync flag is set to true by FavoriteShopPushLogic after a successful upload while
        // logged in. Once set, reads go straight to the server list.
        boolean isFavList = new MyPageLogic(context).getFavSyncStatus();
        if (isFavList) {
            getServerFavoriteList(context, listener);
        } else {
            trySyncServerFavList(context, listener);
        }
    }

    /**
     * Wraps the caller's listener so that a null listener is allowed. The request only begins at
     * start().
     */
    private static void getServerFavoriteList(Context context, final APIFavoriteShopList.APIFavoriteShopListListener listener) {
        // APIFavoriteShopListオブジェクト化
        APIFavoriteShopList apiFavoriteShopList = new APIFavoriteShopList(context, new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList values, Exception exception) {
                if (listener != null) {
                    listener.endAPIFavoriteShopListListener(values, exception);
                }
            }
        });
        apiFavoriteShopList.start();
    }

    /**
     * Calls back with the same (values, exception) shape as a failed fetch, so callers of
     * getServerFavList handle every outcome in one place.
     */
    private static void trySyncServerFavList(final Context context, final APIFavoriteShopList.APIFavoriteShopListListener listener) {

        // ローカルからサーバーにデータを転送する

        // トークンが取得できない場合は処理しない。
        String token = MyFirebaseMessagingService.getToken(context);
        // With no token the listener gets null values and an exception, as on a failed push.
        if (TextUtils.isEmpty(token)) {
            if (listener != null) {
                listener.endAPIFavoriteShopListListener(null, new Exception("Registration ID 取得前"));
            }
            return;
        }

        // The server list is read only after the push succeeds. On failure the push exception is
        // forwarded with null values, and no fetch is made.
        PushDeliveryLogic.push(context, new PushDeliveryLogic.PushDeliveryListener() {
            @Override
            public void endRead(Exception exception) {
                if (exception == null)  { // 成功時だけサーバーから取得する。
                    getServerFavoriteList(context, listener);
                    return;
                }
                if (listener != null) {
                    listener.endAPIFavoriteShopListListener(null, exception);
                }
            }
        });
    }

    /**
     * The logged-out path checks for a local duplicate and the local count before adding. The
     * logged-in path checks only the server list for a duplicate. Its cap is seen only as a
     * FavoriteMaxExceedException during the insert, which is mapped to UpperLimit.
     */
    public static void addFavoriteOnBookmark(Context context, String shopId, BiConsumer<AddFavoriteResult, Exception> result) {
        MyPageLogic logic = new MyPageLogic(context);

        // ログインしていない場合・・・
        if (!logic.isLogin()) {
            // ローカルに存在するかどうか
            boolean canInsert = Favorite.canInsert(shopId);
            if (!canInsert) {
                result.accept(AddFavoriteResult.Duplicate, null);
                return;
            }

            // 上限を超える場合
            int count = Favorite.count();
            // The cap is 100. With 99 stored favorites, the count is 99, the check fails and the
            // add proceeds. With 100 stored, 99 < 100 gives UpperLimit.
            if (99 < count) {
                result.accept(AddFavoriteResult.UpperLimit, null);
                return;
            }

            runAddFavoriteOnBookmark(context, shopId, result);
            return;
        }

        // ログインしている場合
        APIFavoriteShopList api = new APIFavoriteShopList(context, (values, exception) -> {
            // On success values is dereferenced without a null check, so this relies on the API
            // giving a non-null result whenever the exception is null.
            if (exception != null) {
                result.accept(AddFavoriteResult.Failure, exception);
                return;
            }

            // サーバーに存在するかどうか
            List<String> currentList = values.shopList.stream().map(f -> f.shopId).collect(Collectors.toList());
            if (currentList.contains(shopId)) {
                result.accept(AddFavoriteResult.Duplicate, null);
                return;
            }

            runAddFavoriteOnBookmark(context, shopId, result);
            return;
        });
        api.start();
    }

    /**
     * Reports exactly one AddFavoriteResult for each path that reaches the listener or holder:
     * Failure on a shop-request error, otherwise the insert outcome.
     */
    private static void runAddFavoriteOnBookmark(Context context, String shopId, BiConsumer<AddFavoriteResult, Exception> result) {

        // 登録結果を通知する
        Favorite.FavoriteListener listener = (exception, isTick, shopId_, reason) -> {
            if (exception != null) {
                // Only the max-exceeded exception from the DAO counts as UpperLimit; every other
                // insert error is Failure.
                AddFavoriteResult addResult = exception instanceof PushDeliveryTimeDao.FavoriteMaxExceedException ? AddFavoriteResult.UpperLimit : AddFavoriteResult.Failure;
                result.accept(addResult, exception);
                return;
            }
            result.accept(AddFavoriteResult.Success, null);
        };

        // APIShopオブジェクト化
        APIShop.APIShopHolder holder = (shopData, exception) -> {
            if (exception != null) {
                result.accept(AddFavoriteResult.Failure, exception);
                return;
            }

            // An empty page name is passed here, where AddFavorite passes its screen name.
            // insertNoAlert is used so that no dialog needs an Activity.
            Favorite favorite = new Favorite(listener, "", true, shopData.shopId_);
            favorite.shopId_ = shopData.shopId_;
            favorite.shopName_ = shopData.shopName_;
            favorite.categoryId_ = shopData.categoryId_;
            favorite.address_ = shopData.address_;

            favorite.insertNoAlert(context);
        };
        // The trailing 13 is passed as-is, the same value AddFavorite.saveFavorite uses for its
        // network request.
        APIShop api = new APIShop(context, holder, shopId, 13);

        try {
            api.start();
        } catch (MalformedURLException ex) {
        }
    }

    /**
     * Outcome passed to addFavoriteOnBookmark's consumer, always together with the exception or
     * null.
     */
    public enum AddFavoriteResult {
        Success,
        UpperLimit,
        Duplicate,
        Failure
    }

    /**
     * Acts as its own APIShop holder and Favorite listener. The call flow is execute, then
     * saveFavorite, then endAPIShop, then Favorite.insert, then endFavorite. Call the setters
     * before execute, because saveFavorite reads the lists and the listener when it runs.
     */
    public static class AddFavorite implements APIShop.APIShopHolder, Favorite.FavoriteListener {
        /**
         * Static, so it is shared by every instance. A second execute anywhere in the process is
         * ignored until endFavorite or an API error clears the flag.
         */
        private static boolean sRunningAddFavorite = false;

        //コンテント一覧
        private ArrayList<Content> mContentList;
        //チラシ一覧
        private ArrayList<Chirashi> mChirashiList;

        private Listener mListener;

        private Activity mActivity;
        private String mPageName;

        public AddFavorite() {
        }

        public void setContentList(ArrayList<Content> list) {
            mContentList = list;
        }

        public void setChirashiList(ArrayList<Chirashi> list) {
            mChirashiList = list;
        }

        public void setListener(final Listener listener) {
            mListener = listener;
        }

        /**
         * The Activity is stored for the cap dialog, the retry dialog and the insert. endAPIShop
         * does nothing if the Activity is null.
         */
        public void execute(final String shopId , final String pageName, final Activity activity) {
            if (sRunningAddFavorite == true) {
                //すでに登録処理中なので何もしない
                Logger.debug("AddFavorite already running");
                return;
            }
            if (true == TextUtils.isEmpty(shopId)) {
                // shopIdがブランク
                Logger.debug("shop idにブランクは不可です");
                return;
            }
            mActivity = activity;
            mPageName = pageName;

            // 店舗がお気に入り登録済みの場合
            if (!Favorite.canInsert(shopId)) {
                // A shop that is already a favorite is reported as a finished add with a null
                // exception. The running flag was never set on this path, so nothing needs
                // clearing.
                if (null != mListener) {
                    mListener.onEndAddFavorite(null, shopId);
                }
                return;
            }

            if (sRunningAddFavorite) {
                return;
            }

            int count = Favorite.count();
            // Same cap as addFavoriteOnBookmark: with 100 or more stored, a dialog is shown and
            // the flag stays unset.
            if (99 < count) {
                AlertDialog listDlg = new AlertDialog.Builder(mActivity)
                        .setMessage("お気に入り登録上限の100件に達しました。\nこの店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。")
                        .setPositiveButton("閉じる", null)
                        .create();
                listDlg.show();
                return;
            }

            // The flag is set before saveFavorite because the list paths call endAPIShop
            // synchronously. Setting it after could let a nested execute slip through.
            sRunningAddFavorite = true;

            saveFavorite(shopId);
        }

        private void saveFavorite(final String shopId) {
            if (Constants.isDebug) Log.d("saveFavorite", "content:"+mContentList+" chirashi:"+mChirashiList);
            // Lookup order is the content list first, then the flyer list, then the network. The
            // first matching shop wins and ends the search.
            if (mContentList != null && mContentList.size() != 0) {
                // 検索のコンテントリストから取得
                for (Content c : mContentList) {
                    List<Content.ContentShop> shopList = c.getShopList();
                    for (Content.ContentShop s : shopList) {
                        //shopIdがある場所
                        if (!s.getId().equals(shopId)) {
                            continue;
                        }
                        //APIにアクセスしないで手動で作成する
                        APIShop api = new APIShop(null, null, shopId, 0);
                        api.shopId_ = shopId;
                        api.shopName_ = s.getName();
                        api.categoryId_ = s.getCategoryId();
                        endAPIShop(api, null);
                        return;
                    }
                }
            }
            if (mChirashiList != null && mChirashiList.size() != 0) {
                for (Chirashi c : mChirashiList) {
                    if (!c.shopId_.equals(shopId)) {
                        continue;
                    }
                    //APIにアクセスしないで手動で作成する
                    APIShop api = new APIShop(null, null, shopId, 0);
                    api.shopId_ = shopId;
                    api.shopName_ = c.shopName_;
                    api.categoryId_ = c.categoryId_;
                    endAPIShop(api, null);
                    return;
                }
            }

            //APIShopオブジェクト化
            APIShop api = new APIShop(mActivity, this, shopId, 13);
            try {
                api.start();
            } catch (MalformedURLException ex) {
            }
        }

        @Override
        public void endAPIShop(final APIShop apiShop, Exception exception) {
            if (mActivity == null) return;
            if (exception!=null) {

                // Retry calls saveFavorite directly with the id the request was made for, skipping
                // execute's checks. The running flag is cleared just after the dialog is shown.
                Common.showRetry(mActivity, "設定できませんでした", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //再度保存する
                                saveFavorite(apiShop.searchShopId_);
                            }
                        }
                );
                sRunningAddFavorite = false;
                return;
            }
            // The insert result arrives separately through endFavorite on this object, which is
            // passed as the listener. onEndAPIShop below fires as soon as insert has been called.
            Favorite favorite = new Favorite(this, mPageName, true, apiShop.shopId_);
            favorite.shopId_ = apiShop.shopId_;
            favorite.shopName_ = apiShop.shopName_;
            favorite.categoryId_ = apiShop.categoryId_;
            favorite.address_ = apiShop.address_;
            favorite.insert(mActivity);

            if (mListener!=null) {
                mListener.onEndAPIShop(apiShop, null);
            }
        }

        @Override
        public void endFavorite(Exception exception, boolean isTick, String shopId, String reason) {
            // Clearing the flag here lets the next execute run, whether the insert succeeded or
            // failed.
            sRunningAddFavorite = false;

            if (null!=mListener) {
                mListener.onEndAddFavorite(exception, shopId);
            }
        }

        public interface Listener {
            void onEndAPIShop(APIShop apiShop, Exception exception);
            void onEndAddFavorite(Exception exception, String shopId);
        }
    }

}
