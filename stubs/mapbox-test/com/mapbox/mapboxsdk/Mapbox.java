// Test-time stand-in for the map SDK's Mapbox entry point (the real one sets up a native renderer,
// telemetry and accounts, none of which load under Robolectric). Only the members the app calls.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox INSTANCE;

    private Mapbox() {
    }

    /** One instance for the app, as the real entry point keeps; no access token is needed. */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (INSTANCE == null) INSTANCE = new Mapbox();
        return INSTANCE;
    }
}
