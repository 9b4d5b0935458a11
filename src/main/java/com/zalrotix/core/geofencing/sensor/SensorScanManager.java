/*
 * Saves the app's sensor scan intervals through the SDK's SettingsStore and reports whether the
 * store accepted them.
 */
package com.zalrotix.core.geofencing.sensor;

import android.content.Context;

import com.zalrotix.api.client.ScanManagerClient;
import com.zalrotix.api.client.ScanManagerSettings;
import com.zalrotix.api.internal.settings.SettingsStore;
import com.zalrotix.api.internal.task.TaskSource;
import com.zalrotix.api.task.Task;

/**
 * Stores the sensors' scan intervals in the SDK's settings.
 */
public final class SensorScanManager implements ScanManagerClient {

    private final Context context;

    public SensorScanManager(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Task<Boolean> setSettings(final ScanManagerSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        final TaskSource<Boolean> source = new TaskSource<>();
        // The store is written on the calling thread, so the task is already complete on return
        // and holds the store's boolean result.
        source.setResult(SettingsStore.getInstance(context).setScanSettings(settings));
        return source.getTask();
    }
}
