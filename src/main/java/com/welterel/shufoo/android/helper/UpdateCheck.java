/*
 * Decides at startup whether the installed app version is older than the version the server
 * publishes and, if so, shows an update dialog that opens the market page. The constructor starts
 * the whole chain: it saves the installed versionCode to the default SharedPreferences to detect
 * the first launch after an upgrade, then (unless the no-service flag is set) starts
 * APIShufooUpdate, whose endShufooUpdate callback requests the server time, whose
 * serverTimeDidLoad callback runs checkVersionName. Each path that shows no dialog ends in
 * UpdateCheckCallback.endUpdateCheck; with the optional dialog that call comes from its later
 * button, and the mandatory dialog never makes it.
 */
package com.welterel.shufoo.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.api.APIShufooUpdate;
import com.welterel.shufoo.android.dao.AppsFlyerDao;
import com.welterel.shufoo.android.entities.UpdateInfoBean;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * バージョンアップ判定.
 * <p>
 *     チェラシィバージョンアップ判定.<br/>
 *     本体のバージョンアップ有り無しの判定を行う.<br/>
 */
public class UpdateCheck implements APIShufooUpdate.APIShufooUpdateHolder, APIServerTime.ServerTimeHolder {

    /** 親画面コールバック関数. */
    public interface UpdateCheckCallback {
        /**
         * バージョンアップ判定終了.
         *
         * @param serverDate サーバー時刻
         * @param favoriteCountFlag お気に入りのカウント表示用フラグ
         * @param firstRun 初回起動フラグ
         */
        void endUpdateCheck(Date serverDate, boolean favoriteCountFlag, boolean firstRun);
    }
    /** 親画面コールバック関数. */
    private UpdateCheckCallback mCallback;
    /** アプリケーション/アクティビティのコンテキスト. */
    private Context mContext;
    /** パッケージ情報. */
    private PackageInfo mPackageInfo;
    /** サーバ時刻. */
    private Date mServerDate;
    /** 初回起動フラグ. */
    private boolean mUpdateFirstRunFlag;
    /** お気に入りデータをカウントの表示判定.<br/>
     * お気に入り画面で必要 false:表示しない true:表示する */
    private boolean mIsFavoriteCountFlg = false;
    /** アップデート情報. */
    private List<UpdateInfoBean> mUpdateInfoBeanList;
    /** アラートダイアログ. */
    private AlertDialog mAlertDialog;
    /** マーケットアプリアップデートURL. */
    private static final String MARKET_URL = "market://details?id=com.welterel.shufoo.android";


    /**
     * コンストラクタ.
     * 本体のバージョン情報保持、バージョンアップ情報取得、
     * 前回インストール時のVersionCodeの保持。
     *
     * @param context　コンテキスト
     * @param callback コールバック
     */
    public UpdateCheck(Context context, UpdateCheckCallback callback) {
        mContext = context;
        mCallback = callback;
        // Starts false; appVersionInfoRetention sets it to true only when the stored versionCode
        // is lower than the installed one.
        mUpdateFirstRunFlag = false;
        // バージョン情報の保持
        appVersionInfoRetention();
        // バージョン最新入手確認
        getShufooVersionInfo();
    }

    /**
     * 本体のバージョン確認.
     */
    private void appVersionInfoRetention() {
        // アプリログ用　パッケージ情報を保持　/ チェックの為バージョン情報を保存する
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = preferences.edit();
        // A stored value of 0 means no versionCode was saved yet, so any value below 1 is treated
        // as a first launch further down.
        int versionPrefer = preferences.getInt("VersionCode", 0);
        Logger.debug("VersionCode(preference) =" + String.valueOf(versionPrefer));
        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // mPackageInfo is needed again later, where checkVersionName reads versionName.
        Logger.debug("VersionCode =" + String.valueOf(mPackageInfo.versionCode));
        // バージョン情報を保存
        editor.putInt("VersionCode", mPackageInfo.versionCode);
        editor.commit();

        final AppsFlyerDao af = new AppsFlyerDao(mContext);
        // 初回起動判定
        if (versionPrefer < 1) {
            // On a first launch the post-upgrade flag stays false and no tracking trigger is
            // recorded.
            return;
        }
        // バージョンアップ判定
        final boolean update = mPackageInfo.versionCode > versionPrefer;
        if (update) {
            af.updateTrackingTrigger(update);
            mUpdateFirstRunFlag = true;
        } else {
            // In this branch the flag ends up false whatever the stored trigger says, because it
            // was reset in the constructor.
            if (af.getTrackingTrigger()) {
                mUpdateFirstRunFlag = false;
            }
        }
    }

    /**
     * アプリバージョン取得.
     * webAPIによりアプリバージョンを取得する.
     */
    private void getShufooVersionInfo() {
        // This can call back before the constructor returns, with a null server date and a
        // favourite-count flag of false, because neither has been set yet.
        if (AndroidUtil.getNoServiceFlag(mContext)) {
            // ネットワークエラーの場合は飛ばす
            mCallback.endUpdateCheck(mServerDate, mIsFavoriteCountFlg, mUpdateFirstRunFlag);
            return;
        }
        // WebApiからアップデート情報取得
        new APIShufooUpdate(this);
    }

    /**
     * weｂサービスコール終了.
     * バージョンアップの情報のみ取得したら、サーバ時刻を取得に行く
     *
     * @param list アップデート情報
     * @param e エラー
     */
    @Override
    public void endShufooUpdate(List<UpdateInfoBean> list, final boolean isFavoriteCountFlg, Exception e) {
        // On failure the API's favourite flag is passed through without being stored, and the
        // server date is still null.
        if (e != null || list == null) {
            // ThreadWebAPI エラー.
            mCallback.endUpdateCheck(mServerDate, isFavoriteCountFlg, mUpdateFirstRunFlag);
        } else {
            mIsFavoriteCountFlg = isFavoriteCountFlg;
            // The list is copied so the loop in checkVersionName works on a list that the caller
            // can no longer change.
            mUpdateInfoBeanList = new ArrayList<>(list);
            APIServerTime.getServerTime(this);
        }
    }

    /** WEBサービスコール終了. (サーバー時間取得).
     */
    @Override
    public void serverTimeDidLoad(Exception e, Date date) {
        // The date is stored even when e is set, so every later endUpdateCheck reports whatever
        // date arrived.
        mServerDate = date;
        checkVersionName(e, date);
    }

    /**
     * バージョンアップ情報のチェックを行う.
     * <p>
     *     端末の最低バージョンと、アプリバージョンの情報から必須アップデートの判定を行う。<br/>
     *     アプリのバージョンアップ情報と、アプリのバージョンから必須アップデートの判定を行う。<br/>
     * </p>
     *  @param e webAPIコール時Exception
     * @param serverDate サーバー時刻
     */
    private void checkVersionName(Exception e, Date serverDate) {
        // Without a usable server time no start date can be checked, so the check ends and no
        // dialog is shown.
        if (e != null || serverDate == null) {
            mCallback.endUpdateCheck(mServerDate, mIsFavoriteCountFlg, mUpdateFirstRunFlag);
            return;
        }

        // システム時刻とサーバー時刻のずれを保存
        Common.setTimeGap(mContext, serverDate);
        // シューフー本体のバージョン
        String appVersion = mPackageInfo.versionName;
        // Limit 0 drops trailing empty parts, e.g. "3.1.2" gives ["3","1","2"]; each part is later
        // parsed as an int.
        String[] appVersions = appVersion.split("\\.", 0);
        UpdateInfoBean beforeUpdateInfoBean = null;
        boolean beforeMustUpdate = false;

        // List order matters: the first entry that passes both filters becomes the baseline, and
        // its device minimum and version decide whether a dialog appears; later entries can only
        // switch the dialog to mandatory.
        for (UpdateInfoBean info : mUpdateInfoBeanList) {
            if (TextUtils.isEmpty(info.getVersion())) {
                // バージョンが空の場合はチェックを行わない
                continue;
            }
            // Entries whose start time is later than the server time are not in effect yet and are
            // ignored.
            if (info.getUpdateStartDate().getTime() > serverDate.getTime()) {
                // スタート時刻が現在時刻よりあとの場合はチェックを行わない
                continue;
            }
            if (beforeUpdateInfoBean != null) {
                String[] beforeUpdates = info.getVersion().split("\\.", 0);
                // より最新のアップデート情報のチェック
                boolean isUpdate = false;
                // Compares part by part and treats missing app parts as 0. Example: app "3.1"
                // against "3.1.2" compares 3=3, 1=1, 0<2, so this is an update; app "3.2" against
                // "3.1.5" stops at 2>1 with no update; equal versions run out with isUpdate false.
                for (int checkCount = 0; checkCount < beforeUpdates.length; checkCount++) {
                    int appPart = checkCount < appVersions.length ? Integer.parseInt(appVersions[checkCount]) : 0;
                    if (appPart <= Integer.parseInt(beforeUpdates[checkCount])) {
                        // アップデートあり
                        if (appPart < Integer.parseInt(beforeUpdates[checkCount])) {
                            // バージョンが上がった場合はアップデートありに設定
                            isUpdate = true;
                            break;
                        }
                    } else {
                        // アップデートなし
                        break;
                    }
                }
                if (isUpdate) {
                    // SO情報が設定されている場合は最新SOの必須アップデート情報を利用する
                    boolean mustUpdate = Boolean.valueOf(info.getMustUpdate());
                    // The must flag is only ever raised here, never lowered, so one newer
                    // mandatory entry makes the final dialog mandatory.
                    if (mustUpdate) {
                        beforeMustUpdate = mustUpdate;
                    }
                }
            } else {
                //------------------------------------------------------------
                // システムのバージョン確認.
                //------------------------------------------------------------
                int version = info.getMinimumDeviceVersion();
                // 最低バージョンを満たさない場合、本体バージョンチェックせず、アップデートなしとする
                if (Build.VERSION.SDK_INT < version) {
                    // If the device SDK is below the first eligible entry's minimum, the remaining
                    // entries are skipped and no dialog is shown.
                    mCallback.endUpdateCheck(mServerDate, mIsFavoriteCountFlg, mUpdateFirstRunFlag);
                    return;
                }
                // SO情報が空の場合がアップデート情報ありの場合がある
                beforeMustUpdate = Boolean.valueOf(info.getMustUpdate());
                beforeUpdateInfoBean = info;
            }
        }

        if (beforeUpdateInfoBean != null) {
            // Same part-by-part comparison, now against the baseline. Example: baseline "2.0" with
            // app "1.9" gives 1<2, so the dialog is shown.
            String[] beforeUpdates = beforeUpdateInfoBean.getVersion().split("\\.", 0);
            // ダイアログ表示判定
            for (int checkCount = 0; checkCount < beforeUpdates.length; checkCount++) {
                // ダイアログ表示あり
                int appPart = checkCount < appVersions.length ? Integer.parseInt(appVersions[checkCount]) : 0;
                if (appPart <= Integer.parseInt(beforeUpdates[checkCount])) {
                    // アップデートあり
                    if (appPart < Integer.parseInt(beforeUpdates[checkCount])) {
                        // アップデートの種別でダイアログの表示制御を行う
                        // 最新バージョンの必須アップデート情報を利用する
                        updateDialogShow(beforeMustUpdate);
                        // アップデートあり
                        return;
                    }
                } else {
                    // ダイアログ表示なし
                    break;
                }
            }
        }

        // アップデートなし
        mCallback.endUpdateCheck(mServerDate, mIsFavoriteCountFlg, mUpdateFirstRunFlag);
    }

    /**
     * アップデートアラート表示判定.
     *
     * @param mustUpdate 必須アップデート (true: ON/ false: OFF)
     */
    private void updateDialogShow(boolean mustUpdate) {

        // A dialog that is still showing is kept, and no callback is made for this call.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            // 既にダイアログ表示済みの場合、新しいダイアログを出さない
            return;
        }
        // The mandatory dialog has only the update button and can't be cancelled, so the app flow
        // does not continue past it.
        if (mustUpdate) {
            // 必須アップデート
            mAlertDialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_message_app_update_must)
                    .setNegativeButton(R.string.dialog_label_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startMarket();
                        }
                    }).create();
        } else {
            mAlertDialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_message_app_update)
                    .setPositiveButton(R.string.dialog_label_afterwards, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing later resumes the caller's flow with the values gathered so
                            // far.
                            mCallback.endUpdateCheck(mServerDate, mIsFavoriteCountFlg, mUpdateFirstRunFlag);
                        }
                    })
                    .setNegativeButton(R.string.dialog_label_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startMarket();
                        }
                    }).create();
        }
        mAlertDialog.setOnDismissListener(null);
        // Back and outside touches can't close the dialog, so it closes only through its buttons.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        // Registering it lets DialogLogic.dismissAll close it later without keeping it from being
        // garbage collected.
        DialogLogic.addReference(mAlertDialog);
    }

    /**
     * アップデートアプリ選択.
     * アップデートアプリ選択アプリ選択を行う
     */
    private void startMarket() {
        final Uri uri = Uri.parse(MARKET_URL);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required when mContext is not an Activity, which is allowed here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
