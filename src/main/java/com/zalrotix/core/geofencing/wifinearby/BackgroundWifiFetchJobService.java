/*
 * A JobService version of the background Wi-Fi fetch: it loads the cached Wi-Fi list on the
 * calling thread, then does the fetch, cache save and logging on a new thread and ends the job
 * from there. Unlike the IntentService version, it does not check for an IDLE state or reset it.
 * After the first log is recorded, every WifiGeofencingService found through ServiceLoader
 * receives the same log entry, which is recorded again after each one.
 */
package com.zalrotix.core.geofencing.wifinearby;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zalrotix.api.internal.model.Hints;
import com.zalrotix.api.internal.model.LogEntry;
import com.zalrotix.api.internal.model.WifiData;
import com.zalrotix.api.internal.model.function.Transform;
import com.zalrotix.api.internal.plugin.WifiGeofencingService;
import com.zalrotix.api.internal.runtime.LogRecorder;
import com.zalrotix.api.internal.trace.ComponentTracer;

import java.util.List;
import java.util.ServiceLoader;

public class BackgroundWifiFetchJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        ComponentTracer.traceStart(this, getClass());

        final LogEntry logBuilder = new LogEntry();
        logBuilder.setTitle("バックグラウンドフェッチ");
        logBuilder.setCategory("job");
        logBuilder.setLevel(4);

        WifiNearbyFactory wifiHelper = new WifiNearbyFactory();

        final HintsClient client = wifiHelper.createClient(this);

        // The cache is loaded before the thread starts; the final list is shared with the worker
        // thread.
        final List<WifiData> wifis = client.execute(new Transform<List<WifiData>, Hints>() {
            @Override
            public List<WifiData> apply(Hints hints) {
                return hints.getWifiCache().load();
            }
        });

        // onStartJob runs on the main thread, so the work is moved to its own thread; returning
        // true tells the system the job is still running until jobFinished is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BackgroundStateStore stateStore = new BackgroundStateStore(BackgroundWifiFetchJobService.this);
                BackgroundWifiFetcher.fetch(BackgroundWifiFetchJobService.this, wifis, stateStore);
                // Hintsへのデータの保存
                client.execute(new Transform<Void, Hints>() {
                    @Override
                    public Void apply(Hints hints) {
                        hints.getWifiCache().save(wifis);
                        return null;
                    }
                });

                LogRecorder.record(BackgroundWifiFetchJobService.this, logBuilder);

                for (WifiGeofencingService service : ServiceLoader.load(WifiGeofencingService.class)) {
                    service.onBackgroundFetch(BackgroundWifiFetchJobService.this, logBuilder);
                    // Records the shared entry again after each plugin, so any change a plugin
                    // makes to it is logged too.
                    LogRecorder.record(BackgroundWifiFetchJobService.this, logBuilder);
                }

                // false means the job is not rescheduled.
                BackgroundWifiFetchJobService.this.jobFinished(params, false);
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule a job stopped before it finishes.
        return false;
    }
}
