package com.zalrotix.core.geofencing.wifi;

import android.content.Context;

import com.zalrotix.api.client.WifiGenreGeofencingClient;

/**
 * The WifiGenreGeofencingClient that the SDK's service factory hands out; the app calls none of its operations.
 */
public final class WifiGenreGeofencingImpl implements WifiGenreGeofencingClient {

    private final Context context;

    public WifiGenreGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }
}
