// Test-time stand-in for the map SDK's Mapbox entry point (the real one sets up a native renderer,
// telemetry and accounts, none of which load under Robolectric). Only the members the app calls.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox INSTANCE;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Mapbox getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new Mapbox(context);
        return INSTANCE;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        return getInstance(context);
    }

    public static boolean hasInstance() {
        return INSTANCE != null;
    }

    public static Context getApplicationContext() {
        return INSTANCE == null ? null : INSTANCE.context;
    }
}
