/*
 * Sends the collected track log when tracking is enabled, then reschedules itself through an
 * alarm. The static helpers share one request code and one private preferences file, so callers of
 * getPendingIntent with the same intent refer to a single alarm. The interval stored in those
 * preferences sets the gap until the next run. If tracking is disabled, the method returns before
 * sending or rescheduling, so no new alarm is set.
 */
package com.zalrotix.core.geofencing.tracking.log;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalrotix.api.internal.pending.PendingIntentHelper;
import com.zalrotix.api.internal.scheduling.AlarmScheduler;
import com.zalrotix.api.internal.scheduling.PreferenceStore;
import com.zalrotix.core.geofencing.tracking.TrackSettings;

public class SendTrackLogIntentService extends IntentService {

    static final String SETTINGS_INTERVAL_KEY = "settings_interval";
    /**
     * 1000 * 60 * 60 * 24 is 86,400,000, which still fits in an int before widening to long.
     */
    static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

    private static final int REQUEST_CODE = 999;

    private static final String PREFS_NAME = "com.zalrotix.core.geofencing.track.SendLogIntentService_pref";

    public static PendingIntent getPendingIntent(Context context, Intent intent, boolean retry) {

        // FLAG_NO_CREATE only looks up an existing matching PendingIntent and yields null when
        // none exists; with retry true, a new one is created or the existing one updated.
        PendingIntent pendingIntent
                = PendingIntentHelper.create(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);

        if (retry && pendingIntent == null) {
            pendingIntent
                    = PendingIntentHelper.create(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    public SendTrackLogIntentService() {
        super("SendLogIntentService");
    }

    static Intent createIntent(Context context) {
        return new Intent(context, SendTrackLogIntentService.class);
    }

    public static SharedPreferences getPrefs(Context context) {

        // With the application context, any context passed in, service or otherwise, reaches the
        // same preferences file.
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs
                = appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return prefs;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // インテントがなければ無視する.
        if (intent == null) {
            return;
        }

        TrackSettings settings = new TrackSettings(this);

        if (!settings.isEnabled()) {
            return;
        }

        TrackLogTask task = new TrackLogTask();

        TrackLogSender.send(this, task.execute(this));


        // reschedule
        SharedPreferences prefs = getPrefs(this);
        PreferenceStore sp = new PreferenceStore(prefs);

        long interval = sp.getLong(TrackLogSender.SETTINGS_INTERVAL_KEY);
        PendingIntent pendingIntent
                = getPendingIntent(this, createIntent(this), true);

        AlarmScheduler.withInterval(this, interval)
                .schedule(pendingIntent);
    }

}
