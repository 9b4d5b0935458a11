/*
 * Job scheduler entry point that runs a background BLE fetch on a new thread when fine location
 * permission is granted, then logs its outcome. Every BleGeofencingService found through
 * ServiceLoader is then notified of the fetch before the job is finished. Unlike the intent
 * service, it neither checks nor resets the scan state.
 */
package com.zalrotix.core.geofencing.blemesh;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zalrotix.api.internal.common.LogWriter;
import com.zalrotix.api.internal.extension.BleGeofencingService;
import com.zalrotix.api.internal.permission.Permissions;
import com.zalrotix.api.internal.platform.DeviceIdentifier;
import com.zalrotix.api.internal.startup.StartupLogBuilder;

import java.util.ServiceLoader;

public class BackgroundBleFetchJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        DeviceIdentifier.onComponentStarted(this, getClass());

        final StartupLogBuilder startupLogBuilder = new StartupLogBuilder();
        startupLogBuilder.setTitle("バックグラウンドフェッチ jobService");
        startupLogBuilder.setComponentType("job");
        startupLogBuilder.setLaunchType(8);

        // Without permission the job ends at once, and returning false tells the scheduler that no
        // work remains.
        if (!Permissions.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startupLogBuilder.setMessage("パーミッションがないため、キャンセルされました");
            LogWriter.write(this, startupLogBuilder);
            return false;
        }

        // onStartJob runs on the main thread, so the fetch runs on its own thread and the job
        // stays active until jobFinished is called.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Uses the same outcome priority as the intent service: error first, then
                // exception, and only then a non-null result is handled.
                BackgroundBleFetcher.FetchResult backgroundFetchResult = BackgroundBleFetcher.fetch(jobService, startupLogBuilder);
                if (backgroundFetchResult.error != null) {
                    startupLogBuilder.setMessage("BackgroundFetch error:" + backgroundFetchResult.error);
                } else if (backgroundFetchResult.exception != null) {
                    startupLogBuilder.setMessage("BackgroundFetch exception:" + backgroundFetchResult.exception);
                } else if (backgroundFetchResult.result != null) {
                    BackgroundBleFetcher.handle(jobService, backgroundFetchResult.result);
                }
                LogWriter.write(jobService, startupLogBuilder);

                // 追加モジュールにもバックグラウンドフェッチを通知する
                for (BleGeofencingService geofencingService : ServiceLoader.load(BleGeofencingService.class)) {
                    // Each extension works with the same builder, and the log is written again
                    // after each one.
                    geofencingService.onBackgroundFetch(jobService, startupLogBuilder);
                    LogWriter.write(jobService, startupLogBuilder);
                }

                // Passing false asks the scheduler not to reschedule. This call comes only after
                // all extensions have been notified.
                jobService.jobFinished(jobParameters, false);
            }

            // Captures the outer service so that run() can pass it as the context and call
            // jobFinished on it.
            private final BackgroundBleFetchJobService jobService = BackgroundBleFetchJobService.this;
        }).start();
        // Returning true tells the scheduler that work continues on the thread until jobFinished
        // is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters args) {
        // Returning false means a stopped job is not rescheduled. The worker thread is not
        // interrupted here.
        return false;
    }

}
