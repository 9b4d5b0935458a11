package com.zalrotix.internal.geofencing.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches one sensor's on/off state through its state broadcast and tells the registered callback
 * (on the main thread) each time it changes.
 */
public abstract class SensorMonitor {

    private final Context context;
    private final String action;
    private BroadcastReceiver receiver;

    protected SensorMonitor(final Context context, final String action) {
        this.context = context.getApplicationContext();
        this.action = action;
    }

    /** @return whether the sensor is on now */
    protected abstract boolean isEnabled(Context context);

    public synchronized void register(final SensorStateCallback callback) {
        unregister();
        receiver = new BroadcastReceiver() {
            private boolean enabled = isEnabled(context);

            @Override
            public void onReceive(final Context c, final Intent intent) {
                final boolean now = isEnabled(context);
                if (now != enabled) {
                    enabled = now;
                    callback.onSensorStateChanged(now);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(action));
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
