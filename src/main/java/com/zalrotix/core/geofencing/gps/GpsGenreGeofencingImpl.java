package com.zalrotix.core.geofencing.gps;

import android.content.Context;

import com.zalrotix.api.client.GpsGenreGeofencingClient;

/**
 * The GpsGenreGeofencingClient that the SDK's service factory hands out; the app calls none of its operations.
 */
public final class GpsGenreGeofencingImpl implements GpsGenreGeofencingClient {

    private final Context context;

    public GpsGenreGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }
}
