package com.zalrotix.core.geofencing.blemesh;

import android.content.Context;

import com.zalrotix.api.client.IBeaconMeshGeofencingClient;

/**
 * The IBeaconMeshGeofencingClient that the SDK's service factory hands out; the app calls none of its operations.
 */
public final class BleMeshGeofencingImpl implements IBeaconMeshGeofencingClient {

    private final Context context;

    public BleMeshGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }
}
