/*
 * Intent service that runs one background BLE fetch when the scan state is not IDLE and fine
 * location permission is granted. It then sets the state back to IDLE and writes a startup log
 * describing the outcome. buildPendingIntent and buildIntent give package code a PendingIntent
 * that targets this service under request code 10. The log is written on every path: when the
 * fetch ran, when it was skipped for IDLE state, and when it was skipped for missing permission.
 */
package com.zalrotix.core.geofencing.blemesh;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrotix.api.internal.common.BackgroundState;
import com.zalrotix.api.internal.common.LogWriter;
import com.zalrotix.api.internal.permission.Permissions;
import com.zalrotix.api.internal.platform.DeviceIdentifier;
import com.zalrotix.api.internal.platform.PendingIntentFactory;
import com.zalrotix.api.internal.startup.StartupLogBuilder;
import com.zalrotix.core.geofencing.util.ble.scanner.ScanStateStore;

public class BackgroundBleFetchIntentService extends IntentService {
    /**
     * Shared by lookup and create, so both refer to the same PendingIntent slot.
     */
    private static final int requestCode = 10;

    public BackgroundBleFetchIntentService() {
        // Name given to the IntentService worker thread.
        super("BackgroundWifiFetchIntentService");
    }

    /**
     * With isCancel false, only an existing PendingIntent is looked up, so the result may be null.
     * With isCancel true, a missing one is created with FLAG_UPDATE_CURRENT.
     */
    static PendingIntent buildPendingIntent(Context context, boolean isCancel) {
        Intent intent = buildIntent(context);
        PendingIntent pendingIntent = PendingIntentFactory.lookup(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
        // 既存のPendingIntentがない場合は新たに作成する
        if (isCancel && pendingIntent == null) {
            pendingIntent = PendingIntentFactory.create(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    static Intent buildIntent(Context context) {
        return new Intent(context, BackgroundBleFetchIntentService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DeviceIdentifier.onComponentStarted(this, getClass());

        final StartupLogBuilder startupLogBuilder = new StartupLogBuilder();
        startupLogBuilder.setTitle("バックグラウンドフェッチ intent service");
        startupLogBuilder.setComponentType("service");
        // Launch type 8 is the same value the job service variant uses.
        startupLogBuilder.setLaunchType(8);

        // Holds the background state, which this service reads and may reset.
        ScanStateStore scanContext = new ScanStateStore(this);

        // IDLE means background operation is not active, so the fetch is skipped and the state is
        // left unchanged.
        if (scanContext.getState() == BackgroundState.IDLE) {
            startupLogBuilder.setMessage("バックグラウンド動作中ではないため、キャンセルされました");
        } else if (Permissions.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            BackgroundBleFetcher.FetchResult backgroundFetchResult = BackgroundBleFetcher.fetch(this, startupLogBuilder);
            // error takes precedence over exception, and the result is handled only when both are
            // null. A null result with no error does nothing beyond resetting the state.
            if (backgroundFetchResult.error != null) {
                startupLogBuilder.setMessage("BackgroundFetch error:" + backgroundFetchResult.error);
            } else if (backgroundFetchResult.exception != null) {
                startupLogBuilder.setMessage("BackgroundFetch exception:" + backgroundFetchResult.exception);
            } else if (backgroundFetchResult.result != null) {
                BackgroundBleFetcher.handle(this, backgroundFetchResult.result);
            }
            // Reset to IDLE after every attempted fetch, whatever its outcome, so a later intent
            // is skipped until the state changes again.
            scanContext.setState(BackgroundState.IDLE);
        } else {
            startupLogBuilder.setMessage("パーミッションがないため、キャンセルされました");
        }

        // Reached from all three branches, so each start leaves one log entry.
        LogWriter.write(this, startupLogBuilder);

    }
}
