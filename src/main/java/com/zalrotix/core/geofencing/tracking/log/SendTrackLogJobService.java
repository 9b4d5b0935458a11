package com.zalrotix.core.geofencing.tracking.log;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SendTrackLogJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {

        // onStartJob runs on the main thread, so the task and the send move to their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                TrackLogTask task = new TrackLogTask();

                TrackLogSender.send(SendTrackLogJobService.this, task.execute(SendTrackLogJobService.this));

                // Tell the JobScheduler that the work is done.
                jobFinished(params, false);
            }
        }).start();

        // Return true because the service needs to run its own thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // false means a stopped job is not rescheduled. The running thread is not interrupted
        // here.
        return false;
    }
}
