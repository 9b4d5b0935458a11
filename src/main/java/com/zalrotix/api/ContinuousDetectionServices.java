/*
 * Static factory that rejects a null Context and returns a new TrackingDetectionClient as the
 * ContinuousDetectionClient; it has no instances and keeps no state.
 */
package com.zalrotix.api;

import android.content.Context;

import com.zalrotix.api.client.ContinuousDetectionClient;
import com.zalrotix.core.geofencing.tracking.TrackingDetectionClient;

public final class ContinuousDetectionServices {

    private ContinuousDetectionServices() {
    }

    public static ContinuousDetectionClient getContinuousDetectionClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        return new TrackingDetectionClient(context);
    }

}
