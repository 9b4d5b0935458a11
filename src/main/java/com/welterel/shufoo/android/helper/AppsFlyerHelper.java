/*
 * initialize replaces the singleton and registers its ConversionListener with the AppsFlyer SDK.
 * getAppsFlyerParam then starts tracking, saves the AppsFlyer UID and posts a 3000 ms timer. The
 * shared volatile flag mFlyerDataLoadedEndFlg is set by whichever comes first: conversion success,
 * conversion failure or the timer. As a result, callers polling isFlyerDataLoadedEndFlg stop
 * waiting about 3 seconds after starting at most. On success, conversion values are saved through
 * AppsFlyerDao and passed to AnalyticsLogger.
 */
package com.welterel.shufoo.android.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.AppsFlyerDao;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.Logger;

import java.util.Map;

/**
 * AppsFlyerの初期化, インストール計測データ(pid, af_sub1〜5, af_status)の保存と計測.
 */
public class AppsFlyerHelper {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /** Start-up does not wait longer than this for the conversion data. */
    private static final long CONVERSION_WAIT_MS = 3000;

    /**
     * Never null. initialize swaps in the instance whose inner listener writes this instance's
     * flag, so getInstance should be read after initialize.
     */
    private static AppsFlyerHelper sInstance = new AppsFlyerHelper();

    /**
     * Written by SDK callbacks and a main-looper timer and read by pollers. volatile makes each
     * write visible across threads.
     */
    private volatile boolean mFlyerDataLoadedEndFlg;

    public static void initialize(Context context) {
        sInstance = new AppsFlyerHelper();
        // Only the application context is kept, so the listener holds no Activity.
        final Context app = context.getApplicationContext();
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, sInstance.new ConversionListener(app), app);
    }

    public static AppsFlyerHelper getInstance() {
        return sInstance;
    }

    /**
     * 計測を開始する. The conversion data arrives later through the listener.
     *
     * @return true when the data has already arrived
     */
    public boolean getAppsFlyerParam(Context context) {
        final Context app = context.getApplicationContext();
        AppsFlyerLib.getInstance().start(app);
        // The UID is saved again on every call.
        new AppsFlyerDao(app).saveAFID(AppsFlyerLib.getInstance().getAppsFlyerUID(app));
        // Fallback if no conversion callback arrives: the flag is set after CONVERSION_WAIT_MS
        // anyway, and each call posts another timer.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlyerDataLoadedEndFlg = true;
            }
        }, CONVERSION_WAIT_MS);
        // Usually false on the first call, since both the callbacks and the timer come later.
        return mFlyerDataLoadedEndFlg;
    }

    public boolean isFlyerDataLoadedEndFlg() {
        return mFlyerDataLoadedEndFlg;
    }

    /** スキームURLのimidを保存する. */
    public void getImid(Context context, String mediaUrl) {
        String imid = Uri.parse(mediaUrl).getQueryParameter("imid");
        // A missing or empty imid leaves any stored value unchanged.
        if (!TextUtils.isEmpty(imid)) {
            new AppsFlyerDao(context).saveIMID(imid);
        }
    }

    /**
     * DMPトラッキングページを外部ブラウザで開く.
     *
     * @param finishActivity true to close the activity once the page is open
     * @return true when the page was opened
     */
    public boolean startDmpTrackingPage(Activity activity, boolean finishActivity) {
        String url = String.format(Constants.URL_DMP_TRACKING, Common.getSUID(activity));
        try {
            // If no app can open the URL, this throws; false is returned and the activity stays
            // open.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            return false;
        }
        if (finishActivity) activity.finish();
        return true;
    }

    private class ConversionListener implements AppsFlyerConversionListener {
        private final Context mContext;

        ConversionListener(Context context) {
            mContext = context;
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            AppsFlyerDao dao = new AppsFlyerDao(mContext);
            String status = string(data, "af_status");
            String pid = string(data, "media_source");
            dao.saveStatus(status);
            dao.savePID(pid);
            // Size 6, so af_subN sits at index N; index 0 stays null and unused.
            String[] subs = new String[6];
            for (int i = 1; i <= 5; i++) {
                subs[i] = string(data, "af_sub" + i);
                // Empty values are not saved, so an earlier stored value survives. They still
                // reach AnalyticsLogger as empty strings.
                if (!TextUtils.isEmpty(subs[i])) dao.saveAfSub("af_sub" + i, subs[i]);
            }
            AnalyticsLogger.setAppsFlyerStatus(mContext, status);
            AnalyticsLogger.setAppsFlyerAfPid(mContext, pid);
            AnalyticsLogger.setAppsFlyerPidAfSub134(mContext, pid, subs[1], subs[3], subs[4]);
            AnalyticsLogger.setAppsFlyerAfSub2(mContext, subs[2]);
            AnalyticsLogger.setAppsFlyerAfSub5(mContext, subs[5]);
            // False for a missing key or a non-Boolean value such as the text "true", so no
            // install log is sent in those cases.
            if (Boolean.TRUE.equals(data.get("is_first_launch"))) {
                AnalyticsLogger.sendAppsflyerInstallLog(mContext, pid, string(data, "campaign"), status);
            }
            // Set after the data is saved. The timer may already have set it earlier.
            mFlyerDataLoadedEndFlg = true;
        }

        @Override
        public void onConversionDataFail(String error) {
            Logger.debug("AppsFlyer conversion failed: " + error);
            // A failure also ends the wait, with nothing saved.
            mFlyerDataLoadedEndFlg = true;
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {
        }

        @Override
        public void onAttributionFailure(String error) {
        }

        private String string(Map<String, Object> data, String key) {
            Object value = data.get(key);
            // Missing keys and null values become "", so the DAO and logger always receive
            // non-null strings.
            return value == null ? "" : value.toString();
        }
    }
}
