/*
 * An IntentService that, on its worker thread, loads the cached Wi-Fi list from Hints, hands it to
 * BackgroundWifiFetcher with the background state store, saves the same list back to the cache,
 * and then sets the state to IDLE. If the state is already IDLE the fetch is skipped and only a
 * cancellation message is logged. In both cases a single log entry is recorded at the end.
 */
package com.zalrotix.core.geofencing.wifinearby;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalrotix.api.internal.model.Hints;
import com.zalrotix.api.internal.model.LogEntry;
import com.zalrotix.api.internal.model.WifiData;
import com.zalrotix.api.internal.model.function.Transform;
import com.zalrotix.api.internal.runtime.LogRecorder;
import com.zalrotix.api.internal.runtime.RunState;
import com.zalrotix.api.internal.trace.ComponentTracer;

import java.util.List;

/**
 * バックグラウンドでWifi情報を取得するIntentService
 */
public class BackgroundWifiFetchIntentService extends IntentService {
    public BackgroundWifiFetchIntentService() {
        super("BackgroundWifiFetchIntentService");
    }

    /**
     * Package-private, so only classes in this package build the start intent.
     */
    static Intent newIntent(Context context) {
        return new Intent(context, BackgroundWifiFetchIntentService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ComponentTracer.traceStart(this, getClass());

        LogEntry logBuilder = new LogEntry();
        logBuilder.setTitle("バックグラウンドフェッチ");
        logBuilder.setCategory("service");
        logBuilder.setLevel(4);

        final BackgroundStateStore stateStore = new BackgroundStateStore(this);
        // An IDLE state means no background run is active, so nothing is loaded, fetched or saved.
        if (stateStore.getState() == RunState.IDLE) {
            logBuilder.setMessage("バックグラウンド動作中ではないため、キャンセルされました");
        } else {
            WifiNearbyFactory wifiHelper = new WifiNearbyFactory();

            final HintsClient client = wifiHelper.createClient(this);

            final List<WifiData> wifis = client.execute(new Transform<List<WifiData>, Hints>() {
                @Override
                public List<WifiData> apply(Hints hints) {
                    return hints.getWifiCache().load();
                }
            });

            // Runs synchronously on the service thread; the save below starts only after it
            // returns.
            BackgroundWifiFetcher.fetch(this, wifis, stateStore);

            // Hintsへのデータの保存
            client.execute(new Transform<Void, Hints>() {
                @Override
                public Void apply(Hints hints) {
                    // The same list reference that was passed to fetch is saved back.
                    hints.getWifiCache().save(wifis);
                    return null;
                }
            });
            // Reset only after the save, so the state stays non-IDLE while the fetch and save are
            // running.
            stateStore.setState(RunState.IDLE);
        }

        LogRecorder.record(this, logBuilder);
    }
}
