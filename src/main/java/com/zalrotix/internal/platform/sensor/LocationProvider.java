/*
 * Delivers location fixes from the GPS and network providers to one callback at a chosen interval,
 * on the main looper. requestLocationUpdates first drops any listener from an earlier call, so an
 * instance has at most one listener registered, and removeLocationUpdates unregisters it. Both
 * methods are synchronized on the instance.
 */
package com.zalrotix.internal.platform.sensor;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalrotix.internal.util.PermissionChecker;

/**
 * Location updates from the GPS and network providers at an interval, on the main thread.
 */
public final class LocationProvider {

    /** Receives each new location. */
    public interface Callback {
        void onLocationUpdated(Location location);
    }

    private final Context context;
    private final LocationManager manager;
    private LocationListener listener;

    public LocationProvider(final Context context) {
        // Holding the application context keeps the provider from retaining a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @throws SecurityException without a location permission
     */
    public synchronized void requestLocationUpdates(final long intervalMillis, final Callback callback) {
        removeLocationUpdates();
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // Both providers share this listener, so fixes from either reach the same
                // callback.
                callback.onLocationUpdated(location);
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
        };
        for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider is used only if the device has it. GPS also needs ACCESS_FINE_LOCATION,
            // while the network provider is requested with no permission check here.
            if (manager.getAllProviders().contains(provider) && (!LocationManager.GPS_PROVIDER.equals(provider)
                    || PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))) {
                // A minimum distance of 0 means updates are limited by the interval only.
                manager.requestLocationUpdates(provider, intervalMillis, 0f, listener, Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates() {
        if (listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }
}
