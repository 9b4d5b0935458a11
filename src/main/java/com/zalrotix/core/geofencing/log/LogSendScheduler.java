/*
 * Schedules and cancels the periodic log-sending job that LogSendJobService runs. The job id is
 * remembered in SharedPreferences so that stop can cancel the job later, even from another
 * process.
 */
package com.zalrotix.core.geofencing.log;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.api.util.ScheduledLogSenderSettings;

/**
 * Schedules the periodic log sending as a job (LogSendJobService) under the app's job id.
 */
public final class LogSendScheduler {

    private static final String NAME = "com.zalrotix.log.scheduler";
    private static final String KEY_JOB_ID = "job_id";

    private LogSendScheduler() {
    }

    /**
     * @throws IllegalStateException when the job cannot be scheduled
     */
    public static void start(final Context context, final ScheduledLogSenderSettings settings) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job repeats at the settings' send interval and waits for any network connection.
        final JobInfo job = new JobInfo.Builder(settings.getJobId(), new ComponentName(context, LogSendJobService.class))
                .setPeriodic(settings.getSendInterval())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // A failed schedule throws before the id is saved, so stop is not pointed at a job that
        // was never scheduled.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("log sending could not be scheduled.");
        }
        // Only the latest id is kept, and stop cancels that one.
        preferences(context).edit().putInt(KEY_JOB_ID, settings.getJobId()).apply();
    }

    public static void stop(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // Without a saved id, stop does nothing. After cancelling, the id is removed, so a second
        // call does nothing as well.
        if (preferences.contains(KEY_JOB_ID)) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(preferences.getInt(KEY_JOB_ID, 0));
            preferences.edit().remove(KEY_JOB_ID).apply();
        }
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
