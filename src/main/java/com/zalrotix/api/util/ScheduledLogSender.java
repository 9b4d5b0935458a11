/*
 * Static entry points that check their arguments and then pass the start or stop of the periodic
 * log-send schedule to LogSendScheduler. start needs a settings object built by
 * ScheduledLogSenderSettings.Builder, and stop needs only a context.
 */
package com.zalrotix.api.util;

import android.content.Context;

import com.zalrotix.core.geofencing.log.LogSendScheduler;

public final class ScheduledLogSender {

    /**
     * Private so the class is used only through its static methods.
     */
    private ScheduledLogSender() {

    }

    /**
     * ログデータの定期送信を開始します。
     * @param context {@link Context}を指定します。
     * @param settings 起動したいログ送信ジョブの設定を指定します。
     * @throws IllegalArgumentException context/settingsが不正な場合
     */
    public static void start(Context context, ScheduledLogSenderSettings settings) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        // Both arguments have been checked by this point, so LogSendScheduler never receives null
        // from here.
        LogSendScheduler.start(context, settings);
    }

    /**
     * ログデータの定期送信を停止します。
     * @param context {@link Context}を指定します。
     * @throws IllegalArgumentException contextが不正な場合
     */
    public static void stop(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        LogSendScheduler.stop(context);
    }
}
