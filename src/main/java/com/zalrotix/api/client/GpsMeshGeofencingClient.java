/*
 * Declares start, stop and cache-clearing calls for mesh geofencing; only the start call returns a
 * Task, which reports completion with no value.
 */
package com.zalrotix.api.client;

import android.app.PendingIntent;

import com.zalrotix.api.task.Task;

/**
 * 現在地周辺のGPSメッシュのポイントでジオフェンシングを行うクライアントです.
 * イベントは{@link com.zalrotix.api.GeofencingResult}としてPendingIntentに送られます.
 */
public interface GpsMeshGeofencingClient {

    Task<Void> startGeofencing(GpsMeshGeofencingSettings settings, PendingIntent pendingIntent);

    void stopGeofencing();

    void clearCache();
}
