/*
 * start records the options, starts the detector with no points, and requests location updates on
 * the main looper. Each fix asks the cache for the mesh points around it. When that set differs
 * from the monitored set, the detector's points are replaced. Detector errors are converted to
 * geofencing Error values, and the errors that end monitoring first call onStopRequested.
 * setListener must come before start, because every callback path and the permission failure call
 * the listener without a null check. stop removes the location updates and stops the detector.
 */
package com.zalrotix.api.util.geofencing.mesh;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsDetectionListener;
import com.zalrotix.api.monitoring.gps.GpsDetector;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.internal.geofencing.core.MeshEventListener;

import java.util.HashSet;
import java.util.List;

/**
 * Follows the location, gets the GPS mesh points around it (from the cache or the server) and
 * has a GpsDetector monitor them; the detector's events and errors go to the listener.
 */
final class GpsMeshFetcher implements LocationListener {

    private final Context context;
    private final GpsMeshGeofenceCache cache;
    private final GpsDetector detector;
    /**
     * Must be set before start; every detector callback and every error path dereferences it.
     */
    private MeshEventListener listener;
    /**
     * Set by start and passed to the cache on every fix; it is still null before start.
     */
    private GpsMeshRequest.Options options;
    /**
     * Points the detector currently holds, kept as a set so that comparing them ignores order and
     * repeats.
     */
    private HashSet<GpsPoint> monitored = new HashSet<>();

    GpsMeshFetcher(final Context context, final GpsMeshGeofenceCache cache) {
        this.context = context;
        this.cache = cache;
        this.detector = new GpsDetector(context);
    }

    void setListener(final MeshEventListener listener) {
        this.listener = listener;
    }

    /**
     * interval is the minimum time between location updates, in milliseconds, as
     * requestLocationUpdates takes it.
     */
    void start(final GpsMeshRequest.Options options, final long interval) {
        this.options = options;
        // Monitoring starts with no points; the points arrive once the first fix is answered by
        // the cache.
        detector.startMonitoring(new GpsDetectionListener() {
            @Override
            public void onEnter(final EventInfo eventInfo) {
                listener.onEnter(eventInfo);
            }

            @Override
            public void onExit(final EventInfo eventInfo) {
                listener.onExit(eventInfo);
            }

            @Override
            public void onError(final GpsDetector.Error error) {
                // TOO_MANY_POINTS is reported while monitoring continues, and ALREADY_STARTED is
                // ignored; the other cases ask for a stop before reporting.
                switch (error) {
                    case TOO_MANY_POINTS:
                        listener.onError(Error.INTERNAL_ERROR);
                        break;
                    case ALREADY_STARTED:
                        break;
                    case PERMISSION_DENIED:
                        listener.onStopRequested();
                        listener.onError(Error.PERMISSION_DENIED);
                        break;
                    case LOCATION_NOT_SUPPORTED:
                        listener.onStopRequested();
                        listener.onError(Error.NOT_SUPPORTED);
                        break;
                    // Every other detector error is reported as SENSOR_DISABLED.
                    default:
                        listener.onStopRequested();
                        listener.onError(Error.SENSOR_DISABLED);
                        break;
                }
            }
        });
        requestLocation(interval);
    }

    void stop() {
        stopLocationRequest();
        detector.stopMonitoring();
    }

    void requestLocation(final long interval) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider present on the device is requested with the same listener, so fixes may
        // come from either provider.
        for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                try {
                    // With a minimum distance of 0, updates are limited only by interval, and the
                    // main looper makes onLocationChanged run on the main thread.
                    manager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
                } catch (final SecurityException e) {
                    listener.onStopRequested();
                    listener.onError(Error.PERMISSION_DENIED);
                    return;
                }
            }
        }
    }

    /**
     * removeUpdates cancels this listener for every provider it was registered with.
     */
    void stopLocationRequest() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /** Forgets the cached areas, so the next location fetches its area again. */
    void clearRuntimeCache() {
        // The cache clear removes the areas persisted in its preferences file, not just state held
        // in memory.
        cache.clear();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // On a cache hit the callback runs before get returns; on a miss it runs after the server
        // requests finish.
        cache.get(location.getLatitude(), location.getLongitude(), options, new Callback<List<GpsPoint>>() {
            @Override
            public void onComplete(final List<GpsPoint> points) {
                final HashSet<GpsPoint> now = new HashSet<>(points);
                // Equal sets skip the reset, so a fix inside the same area does not clear and
                // re-add identical points.
                if (!now.equals(monitored)) {
                    monitored = now;
                    // Clearing and then adding replaces the detector's whole point set.
                    detector.clearPoints();
                    detector.addPoints(points);
                }
            }

            @Override
            public void onError(final RequestError error) {
                // A failed lookup keeps the current points monitored and only reports the error.
                listener.onError(error == RequestError.NETWORK_ERROR ? Error.NETWORK_ERROR : Error.INTERNAL_ERROR);
            }
        });
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }
}
