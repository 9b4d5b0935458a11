// Test-time stand-in for the map SDK's MapboxMap: keeps the camera, zoom limits, bounds, UI
// settings and style in memory and calls the app's listeners the way the real map does.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds boundsForCameraTarget;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        moveCamera(new Update(position));
    }

    public final void moveCamera(CameraUpdate update) {
        move(update);
    }

    public final void animateCamera(CameraUpdate update) {
        move(update);
    }

    /**
     * The duration is ignored and the camera jumps at once, while the real map animates over
     * durationMs; the plain animateCamera above behaves the same way.
     */
    public final void animateCamera(CameraUpdate update, int durationMs) {
        move(update);
    }

    /** Moves at once: there is no animation to wait for. */
    private void move(CameraUpdate update) {
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStartedListeners)) {
            l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) {
            // an unset zoom (-1) keeps the current one
            double zoom = next.zoom < 0 ? cameraPosition.zoom : Math.max(minZoom, Math.min(maxZoom, next.zoom));
            LatLng target = next.target == null ? cameraPosition.target : next.target;
            if (boundsForCameraTarget != null && target != null && !boundsForCameraTarget.contains(target)) {
                target = new LatLng(
                        Math.max(boundsForCameraTarget.getLatSouth(), Math.min(boundsForCameraTarget.getLatNorth(), target.getLatitude())),
                        Math.max(boundsForCameraTarget.getLonWest(), Math.min(boundsForCameraTarget.getLonEast(), target.getLongitude())));
            }
            cameraPosition = new CameraPosition.Builder(next).target(target).zoom(zoom).build();
        }
    }

    /** The camera that shows the bounds: their centre, at the current zoom. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        // The padding is ignored and the current zoom is kept, while the real map picks the zoom
        // that fits the bounds inside the padding.
        return new CameraPosition.Builder(cameraPosition).target(bounds.getCenter()).build();
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        this.boundsForCameraTarget = bounds;
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    /** Loads the style on the main thread, then reports it and the finished map. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style next = new Style(uri);
        // No style document is fetched from the URI, so the style has no sources or layers from
        // it; the real map downloads and parses the style before reporting it loaded.
        new Handler(Looper.getMainLooper()).post(() -> {
            style = next;
            if (callback != null) callback.onStyleLoaded(next);
            mapView.notifyDidFinishLoadingMap();
        });
    }

    public Style getStyle() {
        return style;
    }

    private static final class Update implements CameraUpdate {
        private final CameraPosition position;

        Update(CameraPosition position) {
            this.position = position;
        }

        @Override
        public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
            return position;
        }
    }
}
