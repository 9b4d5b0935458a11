package com.zalrotix.core.geofencing.log;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.SendLogCallback;

/**
 * The periodic log sending job: sends the stored logs through the initialized SDK, and asks for a
 * retry when sending failed.
 */
public final class LogSendJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final GeofencingSdk sdk;
        try {
            sdk = GeofencingSdk.getInstance();
        } catch (final IllegalStateException e) {
            return false;
        }
        sdk.sendLog(new SendLogCallback() {
            @Override
            public void onComplete(final boolean success) {
                jobFinished(params, !success);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return true;
    }
}
