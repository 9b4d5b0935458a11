// Test-time stand-in for the map SDK's MapView: a plain FrameLayout that hands out one MapboxMap
// (camera, style, markers kept in memory) and reports the map as loaded once its style is set.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }

    private final List<OnDidFinishLoadingMapListener> finishLoadingListeners = new ArrayList<>();
    private MapboxMap map;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onLowMemory() { }

    public void onDestroy() {
        destroyed = true;
    }

    /** Delivers the map on the main thread, as the real view does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new MapboxMap(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener listener) {
        finishLoadingListeners.add(listener);
    }

    void notifyDidFinishLoadingMap() {
        for (OnDidFinishLoadingMapListener l : new ArrayList<>(finishLoadingListeners)) l.onDidFinishLoadingMap();
    }
}
