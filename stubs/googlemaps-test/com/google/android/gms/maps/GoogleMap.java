// Test-time stand-in for Google Maps' GoogleMap (play-services-maps): the camera, zoom limits, padding,
// UI settings and markers are kept in memory; camera moves call the app's listeners as the real map does
// (move started at once, idle and an animation's end on the main thread afterwards). No tiles are drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Every camera change lands at once, animateCamera too, while the real map moves the camera over
 * the animation's duration.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final View view;
    final List<Marker> markers = new ArrayList<>();
    final int[] padding = new int[4];
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2;
    private float maxZoom = 21;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private CancelableCallback animating;
    private int markerCount;

    GoogleMap(View view) {
        this.view = view;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        return new Projection(this, camera);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update, null, 0);
    }

    /**
     * This ends on the next main-thread turn because the duration is 0, where the real map uses a
     * default animation length.
     */
    public final void animateCamera(CameraUpdate update) {
        move(update, null, 0);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback, 0);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, callback, durationMs);
    }

    /** The camera is where the update puts it at once; an animation's end comes after its duration, unless another move cancels it. */
    private void move(CameraUpdate update, final CancelableCallback callback, int durationMs) {
        CameraPosition next = update.apply(this);
        if (animating != null) {
            CancelableCallback cancelled = animating;
            animating = null;
            cancelled.onCancel();
        }
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        animating = callback;
        main.postDelayed(() -> {
            if (callback != null) {
                if (animating != callback) {
                    return;
                }
                animating = null;
                callback.onFinish();
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        }, durationMs);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
    }

    /**
     * This only records the flag, while the real map throws SecurityException without location
     * permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    /**
     * No tap reaches this map, so nothing here calls the listener, while the real map calls it on
     * a marker tap.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + markerCount++, options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }
}
