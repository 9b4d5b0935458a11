/*
 * Static facade over the geofencing SDK and one shared GeofencingLogic. initialize() builds SDK
 * settings from a string resource and adds result listeners that only log. The start and stop
 * methods hand off to the shared logic instance. The two log-sending paths, periodic through
 * ScheduledLogSender or one-off through sendLog, both call setLogData first, so the SUID is
 * registered with the SDK before anything is scheduled or sent. Every SDK and scheduler call takes
 * the application context from the app singleton rather than from a passed context.
 */
package com.welterel.shufoo.android.helper;

import android.content.Context;
import android.util.Log;

import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GeofencingSdkSettings;
import com.zalrotix.api.SendLogCallback;
import com.zalrotix.api.task.OnCompleteListener;
import com.zalrotix.api.task.OnFailureListener;
import com.zalrotix.api.task.OnSuccessListener;
import com.zalrotix.api.task.Task;
import com.zalrotix.api.util.ScheduledLogSender;
import com.zalrotix.api.util.ScheduledLogSenderSettings;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.logic.GeofencingLogic;
import com.welterel.shufoo.android.util.Logger;

public class GeofencingHelper {
    /**
     * タグ名
     */
    private static final String TAG = "GeofencingHelper";
    /**
     * Geofencingロジック保持
     */
    private static final GeofencingLogic mGeofencingLogic = new GeofencingLogic();
    /**
     * ログ送信定期処理間隔（ミリ秒）
     */
    private static final int SEND_INTERVAL_IN_MILLIS = 60 * 60 * 1000 / 4;

    /**
     * ShufooApp取得
     *
     * @return ShufooApp
     */
    private static ShufooApp getInstance() {
        return ShufooApp.getInstance();
    }

    /**
     * Geofencingロジック取得
     *
     * @return Geofencingロジック
     */
    public static GeofencingLogic getGeofencingLogic() {
        return mGeofencingLogic;
    }

    /**
     * Geofencing機能を初期化
     */
    public static void initialize() {
        if (Constants.isDebug) {
            Log.d(TAG,"initialize()");
        }
        // The key comes from the application's resources via the singleton, because initialize
        // takes no context.
        final String apiKey = getInstance().getResources().getString(R.string.geofencingApiKey);
        GeofencingSdkSettings geofencingSdkSettings = new GeofencingSdkSettings.Builder()
                .setApiKey(apiKey)
                .setMaxLogCount(0)
                .build();

        // Initialization is asynchronous and this method returns at once. The listeners below only
        // log, so the caller never learns whether it failed.
        final Task task = GeofencingSdk.initialize(getInstance().getApplicationContext(), geofencingSdkSettings);
        // 結果確認
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.debug("Geofencing SDK 初期化成功");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                Logger.debug("Geofencing SDK 初期化失敗");
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.debug("Geofencing SDK 初期化完了");
            }
        });
    }

    /**
     * Geofencingを開始
     */
    public static void startGeofencing() {
        if (Constants.isDebug) {
            Log.d(TAG,"startGeofencing()");
        }
        mGeofencingLogic.startGeofencing();
    }

    /**
     * Geofencingを中止
     */
    public static void stopGeofencing() {
        mGeofencingLogic.stopGeofencing();
    }

    /**
     * ここちら設定がONの場合、Geofencingを開始する
     * @param context
     */
    public static void startGeofencingIfKokochiraOn(Context context) {
        // Starts only when PopinfoDao reports the setting as in use. When it is off nothing is
        // stopped, so a geofence already running is left as it is.
        if (PopinfoDao.getUsingPopinfo(context)) {
            startGeofencing();
        }
    }

    /**
     * Geofencingのログ送信を開始
     */
    public static void startAutoLogSender(Context context) {
        if (Constants.isDebug) {
            Log.d(TAG,"startAutoLogSender()");
        }
        // Registers the SUID with the SDK before the scheduler is started.
        setLogData(context);

        ScheduledLogSenderSettings settings = new ScheduledLogSenderSettings.Builder()
                .setSendInterval(SEND_INTERVAL_IN_MILLIS)// ログ送信定期処理起動間隔
                .setJobId(1000)
                .build();
        try {
            ScheduledLogSender.start(getInstance().getApplicationContext(), settings);
        } catch (IllegalStateException e) {
            Logger.debug("startAutoLogSender error: " + e.getMessage());
        }
    }

    /**
     * Geofencingのログ送信を停止
     */
    public static void stopAutoLogSender() {
        if (Constants.isDebug) {
            Log.d(TAG,"stopAutoLogSender()");
        }
        ScheduledLogSender.stop(getInstance().getApplicationContext());
    }

    /**
     * Sends logs once, right away, outside the 15-minute schedule. The callback only logs whether
     * the send succeeded.
     */
    public static void deliverLogSender(Context context) {
        setLogData(context);
        GeofencingSdk.getInstance().sendLog(new SendLogCallback() {
            @Override
            public void onComplete(boolean success) {
                Logger.debug("GeofencingHelper deliverLogSender onComplete: success ? " + success);
            }
        });
    }

    /**
     * Passes the device SUID as the first external log value and an empty string as the second,
     * through the SDK instance.
     */
    private static void setLogData(final Context context) {
        String suid = Common.getSUID(context);
        GeofencingSdk.getInstance().setExternalLogData(suid, "");
    }
}
