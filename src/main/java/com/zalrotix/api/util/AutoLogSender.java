/*
 * Sends the SDK log repeatedly through an alarm and a broadcast. start() registers a receiver for
 * an action unique to this instance and schedules the alarm. Each broadcast calls
 * GeofencingSdk.sendLog, and that send's completion, whether it succeeded or not, schedules the
 * same PendingIntent again. stop() cancels and releases the alarm and unregisters the receiver,
 * and the started flag, read under one lock, ends the chain.
 */
package com.zalrotix.api.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrotix.internal.util.alarm.AlarmScheduler;
import com.zalrotix.internal.util.alarm.AlarmSchedulerFactory;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.SendLogCallback;

import java.util.concurrent.TimeUnit;

/**
 * ログを定期的に送信するクラスです.
 */
public final class AutoLogSender {

    private static final String TAG = AutoLogSender.class.getName();
    /**
     * Every instance uses this request code, but the PendingIntents differ because their intents
     * carry per-instance actions.
     */
    private static final int REQUEST_CODE = 10000;

    private Context context;
    private AlarmScheduler alarm;
    private PendingIntent pendingIntent;
    private BroadcastReceiver receiver;

    /**
     * Guards started, alarm and pendingIntent, which the send-completion callback also reads.
     */
    private final Object lock;
    private boolean started;
    private final long intervalMillis;

    /**
     * インスタンスを生成します.
     *
     * @param context         アプリケーションContext
     * @param intervalSeconds 送信間隔(秒)
     * @throws IllegalArgumentException contextがnull、もしくはintervalSecondsが0以下の場合
     */
    public AutoLogSender(Context context, int intervalSeconds) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        if (intervalSeconds <= 0) {
            throw new IllegalArgumentException("interval must be greater than or equal to 1 sec.");
        }

        this.context = context;
        // For example, 60 seconds becomes 60000 ms, the value handed to AlarmSchedulerFactory.
        intervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
        lock = new Object();
    }

    /**
     * ログ送信を開始します.
     */
    public void start() {
        synchronized (lock) {

            // A second start() does nothing, so a running instance never registers a second
            // receiver.
            if (started) {
                return;
            }

            started = true;

            // インスタンスごとに異なるアクションを作成しBroadcastReceiverで受信する
            final String action = TAG + "_" + this.hashCode();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            final Intent intent = new Intent(action);
            // Limits the broadcast to this app's own package.
            intent.setPackage(context.getPackageName());

            alarm = AlarmSchedulerFactory.create(context, intervalMillis);
            pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            receiver = new LogSendReceiver();
            // The receiver is registered before the first schedule, so the first broadcast already
            // has a receiver.
            context.registerReceiver(receiver, filter);

            alarm.schedule(pendingIntent);
        }
    }

    /**
     * ログ送信を停止します.
     */
    public void stop() {
        synchronized (lock) {

            if (!started) {
                return;
            }

            started = false;

            // The alarm is cancelled while the scheduler is still live; only then is the scheduler
            // released and the receiver removed.
            alarm.cancel(pendingIntent);
            alarm.release();
            context.unregisterReceiver(receiver);
        }
    }

    private class LogSendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final GeofencingSdk sdk = GeofencingSdk.getInstance();

            sdk.sendLog(new SendLogCallback() {
                @Override
                public void onComplete(boolean succeeded) {
                    // Uses the same lock as stop(). If stop() ran while the log was being sent,
                    // started is false and the chain ends here instead of scheduling again.
                    synchronized (lock) {
                        if (!started) {
                            return;
                        }
                        alarm.schedule(pendingIntent);
                    }
                }
            });
        }
    }
}
