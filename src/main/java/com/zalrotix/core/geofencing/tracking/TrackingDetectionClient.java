package com.zalrotix.core.geofencing.tracking;

import android.content.Context;

import com.zalrotix.api.client.ContinuousDetectionClient;

/**
 * The ContinuousDetectionClient that the SDK's service factory hands out; the app calls none of its operations.
 */
public final class TrackingDetectionClient implements ContinuousDetectionClient {

    private final Context context;

    public TrackingDetectionClient(final Context context) {
        this.context = context.getApplicationContext();
    }
}
