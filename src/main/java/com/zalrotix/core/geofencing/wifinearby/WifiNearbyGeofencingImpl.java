package com.zalrotix.core.geofencing.wifinearby;

import android.content.Context;

import com.zalrotix.api.client.WifiNearbyGeofencingClient;

/**
 * The WifiNearbyGeofencingClient that the SDK's service factory hands out; the app calls none of its operations.
 */
public final class WifiNearbyGeofencingImpl implements WifiNearbyGeofencingClient {

    private final Context context;

    public WifiNearbyGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }
}
