/*
 * Lists the setting entries (full data reset, my area, favourite shops, notifications) and, on a
 * tap, opens the matching screen or a confirmation dialog. mProhibitClick blocks repeated taps: a
 * tap or a pause sets it, and it is cleared on resume, when the reset dialog is dismissed, or one
 * second after a back stack change. Confirming the reset runs InitializeTask in the background.
 * The task first sends a push initialisation request that must return HTTP 200, then deletes
 * cached files, the database, preferences and other stored data while keeping the AppsFlyer
 * values, and finally restarts the app from LaunchActivity. If any step fails, a retry dialog
 * offers to start a fresh task.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.api.SaijiSplashDiscCache;
import com.welterel.shufoo.android.dao.AppsFlyerDao;
import com.welterel.shufoo.android.dao.CompatibleDao;
import com.welterel.shufoo.android.dao.MyAreaDao;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.viewer.TrimController;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * 設定一覧クラス
 */
public class SettingFragment extends ShufooBaseFragment implements
        BaseFragmentActivity.PageAttachmentInterface,
        FragmentManager.OnBackStackChangedListener {
    /**
     * The reset confirmation dialog, kept so its "いいえ" button can cancel it.
     */
    private AlertDialog mAlert;
    private Handler mHandler = new Handler();
    /**
     * When true, SettingOnClickListener ignores taps; it is set by any accepted tap and by
     * onPause.
     */
    private boolean mProhibitClick = false;
    private Thread mThreadViewPagerCheck;
    /*
     * XMLからView群を生成したRootに相当するView
     * このフラグメントはView#addView/removeViewを呼び出さないので
     * 1インスタンスに対しViewもonCreateViewでonDestroyViewまで共通。
     */
    private View mView;
    public boolean mFragmentFirstLoading = false;

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);
        if (appBarHandler != null) {
            appBarHandler.setupBackCloseAppBar("設定");
        }
    }

    /** 画面生成処理。 */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // すべてのUI制御はこのレイアウトオブジェクトをルートとする
        mView = inflater.inflate(R.layout.setting_fragment_view,
                container, false);
        // リスナー設定
        SettingOnClickListener listener = new SettingOnClickListener();
        // キャッシュクリア
        mView.findViewById(R.id.layoutCacheClear)
                .setOnClickListener(listener);
        // マイエリア設定
        mView.findViewById(R.id.myAreaSetting)
                .setOnClickListener(listener);
        // お気に入り設定
        mView.findViewById(R.id.favSetting)
                .setOnClickListener(listener);
        mView.findViewById(R.id.notificationSetting)
                .setOnClickListener(listener);
        checkFirstActivation();
        return mView;
    }

    /**
     * 初回読み込みフラグを立てる
     */
    private void checkFirstActivation() {
        mFragmentFirstLoading = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the runtime for a garbage collection; the runtime may ignore the request.
        System.gc();
    }

    @Override
    protected void setHierarchy() {
        // Sets the base class hierarchy label for this screen.
        hierarchy = "third_";
    }

    @Override
    public void onBackStackChanged() {
        // Returning from a screen opened here changes the back stack; taps are allowed again one
        // second later. If taps are not blocked, nothing happens.
        if (mProhibitClick) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProhibitClick = false;
                }
            }, 1000);
        }
    }

    /**
     * アプリを終了し、起動画面から再起動する
     */
    private void activityFinish(Activity activity) {
        // A throwaway WebView is made only to call clearCache(true), which also removes the
        // WebView's disk cache files. The activity is then finished and LaunchActivity is started
        // from it, so the app comes up again from its launch screen after the reset.
        WebView view = new WebView(activity);
        view.clearHistory();
        view.clearCache(true);
        activity.finish();
        System.gc();
        activity.startActivity(new Intent(activity, LaunchActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Taps stay blocked while another screen is in front. The listener is removed here and
        // added again in onResume, so it is registered only while this screen is resumed.
        mProhibitClick = true;
        /**
         * 遷移後OnStackChangedListener除去、遷移先のonBackStackChanged
         * が呼ばれないためmProhibitClickがおかしくなるのを防ぐ
         */
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
        // The fragment's low-memory callback is run directly on every pause.
        onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the front always clears the tap block, even if no back stack change
        // follows.
        mProhibitClick = false;
        AnalyticsLogger.sendSettingScreenLog(getActivity());
        /**
         *遷移後遷移元クラスに戻ってきた際にonBackStackChangedを呼ばせることで、
         *onBackStackChangedの時点でmProhibitClickを解除する
         */
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the view's lifetime that began in onCreateView; mView is null from here until the
        // next onCreateView.
        AndroidUtil.cleanupView(mView);
        mView = null;
    }

    @Override
    public void pictureUpdateDidLoad() {
    }

    /**
     * Runs the full reset off the UI thread and returns the exception it caught (null on success)
     * instead of throwing, so onPostExecute can choose between retrying and restarting.
     */
    private class InitializeTask extends AsyncTask<Void, Void, Exception> {
        private ProgressDialog progressDialog_;
        // The activity at the start: the fragment may be detached (the screen rotated or left)
        // before the task ends, and the reset still runs and restarts the app through it.
        private final Activity activity;

        InitializeTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // UI スレッド上で実行
            progressDialog_ = Common.showProgressDialog(
                    activity, null, "設定中です", null);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception error = null;
            try {
                // The push request runs first, so a missing network, an empty registration ID or a
                // non-200 reply throws before any local data is deleted.
                restrainPush();
                // Deletes the DAO data, clears the preferences and recursively removes the files
                // under the cache directory.
                fileClear(activity.getCacheDir());
                // DBの初期化
                ShufooDBAccessor.reInitialize();
                // DB削除
                File dbFile = activity.getDatabasePath("Shufoo.db");
                // The database file is deleted by name after the accessor has been reinitialised.
                dbFile.delete();

                // These four flags are written after fileClear cleared the default preferences, so
                // they are set to true after the reset; each commit writes to disk synchronously.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                prefs.edit().putBoolean("key_initialized_", true).commit();
                prefs.edit().putBoolean("key_first_activation_", true).commit();
                prefs.edit().putBoolean("key_initialization_execution_", true).commit();
                prefs.edit().putBoolean("key_receipt_camera_first_visible", true).commit();
                // Search history, cookies and geofencing are reset last, after the files and
                // preferences.
                ShufooApp.sShopSearchHistoryLogic().deleteAll();
                CookieHelper.initializeCookie();
                GeofencingHelper.stopGeofencing();
            } catch (Exception e) {
                // Any exception skips the steps after the one that threw, while deletions already
                // done stay done.
                error = e;
                e.printStackTrace();
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // UI スレッド上で実行
            progressDialog_ = Common.endProgressDialog(progressDialog_);
            // A non-null result shows a retry dialog whose button starts a new task with the same
            // activity, running the whole sequence again from the push request. Null finishes the
            // app and restarts it.
            if (result != null) {
                // 初期化失敗
                Common.showRetry(activity,
                        "初期化できませんでした", false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new InitializeTask(activity)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
            } else {
                // アプリを終了する
                activityFinish(activity);
            }
        }

        // プッシュ通信の止め
        private void restrainPush() throws Exception {
            // ネットワーク接続がない場合は初期化しない
            if (AndroidUtil.getNoServiceFlag(activity)) {
                throw new Exception("ネットワーク接続がありません");
            } else {
                // regIdの取得と実行確認
                String regId = PushDeliveryTimeDao.getRegId(ShufooApp.getInstance());
                String TAG = "shufoo";
                // TextUtils.isEmpty treats both null and "" as empty, so either one fails the
                // reset.
                if (TextUtils.isEmpty(regId)) {
                    Log.e(TAG, "registrationIDが取得出来ません");
                    throw new Exception("NO reg ID!");
                }
                // 端末登録通信の実行とstatusの検査
                int statusCode = Common
                        .sendPostRequestForInitPush(
                                Common.getAppVer(activity),
                                regId,
                                Common.getSUID(activity))
                        .getStatusLine().getStatusCode();
                // Only exactly 200 counts as success; for example, a 204 reply also throws.
                if (HttpURLConnection.HTTP_OK != statusCode) {
                    Log.w(TAG, "status: " + statusCode);
                    throw new Exception("通信に失敗しました");
                }
            }
        }

        //キャッシュファイル削除
        private void fileClear(File dir) {
            //最近チラシの保存データの削除
            CompatibleDao.TodayChirashiFileDao.delete(activity);

            // マイエリア情報初期化
            MyAreaDao.deleteMyArea(activity);
            //サイジ用画像の初期化
            new SaijiSplashDiscCache(activity).clearCache();

            // AppsFlyer用の保存データ
            AppsFlyerDao appsFlyer = new AppsFlyerDao(activity);
            //初期化しない値を退避
            String PID = appsFlyer.getPID();
            String AFID = appsFlyer.getAFID();
            String sub1 = appsFlyer.getAfSub("af_sub1");
            String sub2 = appsFlyer.getAfSub("af_sub2");
            String sub3 = appsFlyer.getAfSub("af_sub3");
            String sub4 = appsFlyer.getAfSub("af_sub4");
            String sub5 = appsFlyer.getAfSub("af_sub5");
            String IMID = appsFlyer.getIMID();
            // その他の状態保持用設定を削除
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The default preferences are cleared completely, and afterwards only "myareaset" is
            // written back here; the AppsFlyer values read above are restored after the clear.
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.putBoolean("myareaset", true);
            // commit writes synchronously on this background thread before the delivery time
            // preferences are cleared.
            edit.commit();
            // 配達時間設定情報を削除
            activity.getSharedPreferences("DeliveryTime_Name", Context.MODE_PRIVATE)
                    .edit().clear().commit();
            //初期化しなかった値を戻す
            appsFlyer.savePID(PID);
            appsFlyer.saveAFID(AFID);
            appsFlyer.saveAfSub("af_sub1", sub1);
            appsFlyer.saveAfSub("af_sub2", sub2);
            appsFlyer.saveAfSub("af_sub3", sub3);
            appsFlyer.saveAfSub("af_sub4", sub4);
            appsFlyer.saveAfSub("af_sub5", sub5);
            appsFlyer.saveIMID(IMID);

            // スクラップ商品も無効にするためトリミングを削除
            TrimController.deleteAllTrim(activity);

            // If dir.list() returns null (not a directory, or an I/O error), the loop throws, and
            // doInBackground returns that as the error.
            String[] list = dir.list();
            for (String s : list) {
                File target = new File(dir.getPath() + "/" + s);
                // Only files are deleted; folders are entered but stay in place, emptied.
                if (!target.isDirectory()) {
                    target.delete();    // ファイル削除
                } else {
                    // The recursive call repeats every step above (the DAO deletes and the
                    // preference clear and restore) once for each subdirectory, before that
                    // folder's files are deleted.
                    fileClear(target); // フォルダなら再起対象
                }
            }
        }
    }

    private class SettingOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // クリック連続防止
            if (mProhibitClick) {
                return;
            }
            mProhibitClick = true;
            int id = v.getId();
            //キャッシュクリアボタンの処理
            if (id == R.id.layoutCacheClear) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("すべてのデータを初期化します");
                builder.setMessage("よろしいですか？");
                // The positive button, labelled "いいえ", cancels the dialog; the negative button,
                // labelled "はい", runs the reset. DialogBtnListener switches on these button
                // constants.
                builder.setPositiveButton("いいえ", new DialogBtnListener());
                builder.setNegativeButton("はい", new DialogBtnListener());
                mAlert = builder.create();
                mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProhibitClick = false;
                    }
                });
                mAlert.show();
                DialogLogic.addReference(mAlert);
            //マイエリアボタンの処理
            } else if (id == R.id.myAreaSetting) {
                goMyareaSetting();
            //お気に入り設定ボタンの処理
            } else if (id == R.id.favSetting) {
                goFavShopSetting();
            //通知設定ボタンの処理
            } else if (id == R.id.notificationSetting) {
                goNoticeSetting();
            }
        }
    }

    private class DialogBtnListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // The task is given the activity now, so it keeps working and can restart the app
                // even if this fragment is detached before it ends.
                case AlertDialog.BUTTON_NEGATIVE:
                    // 初期化実行
                    new InitializeTask(getActivity())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case AlertDialog.BUTTON_POSITIVE:
                    // ダイアログを閉じて何もしない
                    mAlert.cancel();
                    break;
                default:
                    break;
            }
        }
    }

    private void goMyareaSetting() {
        // Each of these navigation methods does nothing when the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        // The my area screen is added into the no-footer container through the shared helper.
        TransitionHelper.addMyAreaFragment(getActivity().getSupportFragmentManager(), R.id.noFooterFragmentRoot);
    }

    private void goFavShopSetting() {
        if (getActivity() == null) {
            return;
        }
        ((BaseFragmentActivity) getActivity()).goEditFavFromSetting();
    }

    private void goNoticeSetting() {
        if (getActivity() == null) {
            return;
        }
        // The notification settings screen is pushed with changeFragment, so the back key returns
        // here.
        changeFragment(AllNoticeSettingFragment.newInstance());
    }


    /**
     * 画面遷移処理 (スタックあり)
     *
     * @param fragmentClass 遷移先のフラグメント
     */
    private void changeFragment(Fragment fragmentClass) {
        // Adds, rather than replaces, the new fragment into the no-footer container, so this
        // screen stays underneath. The back stack entry and the tag are both the class name. The
        // four animations cover enter, exit, pop-enter and pop-exit.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .addToBackStack(fragmentClass.getClass().getName())
                .add(R.id.noFooterFragmentRoot, fragmentClass,
                        fragmentClass.getClass().getName())
                .commit();
    }
}
