/*
 * Watches location updates and reports when the device moves into or out of the radius of mesh
 * points near it. startGeofencing registers this object with every usable provider. Each update
 * asks GpsMeshGeofenceCache for the points around the location, and check compares the points
 * inside now with those inside at the last check, delivering EXIT and then ENTER batches to the
 * app's PendingIntent. The static running field, under the class lock, allows one instance to
 * monitor at a time, and updates or lookup answers arriving after stop are dropped.
 */
package com.zalrotix.core.geofencing.gpsmesh;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.client.GpsMeshGeofencingClient;
import com.zalrotix.api.client.GpsMeshGeofencingSettings;
import com.zalrotix.api.internal.task.TaskSource;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.task.Task;
import com.zalrotix.api.util.geofencing.mesh.GpsMeshGeofenceCache;
import com.zalrotix.api.util.geofencing.mesh.GpsMeshRequest;
import com.zalrotix.core.geofencing.GeofencingDelivery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GPS mesh geofencing: follows the location, fetches the mesh points around it from the server
 * (cached for the set time and count), and sends ENTER when the location comes inside a point's
 * radius and EXIT when it leaves, to the app's PendingIntent. One monitoring runs per process.
 */
public final class GpsMeshGeofencingImpl implements GpsMeshGeofencingClient, LocationListener {

    /**
     * The instance currently monitoring, or null; callbacks compare it with their own instance
     * before acting.
     */
    private static GpsMeshGeofencingImpl running;

    private final Context context;
    private GpsMeshGeofencingSettings settings;
    private PendingIntent pendingIntent;
    /**
     * Points found inside at the last check; membership goes by GpsPoint's equals and hashCode.
     */
    private final Set<GpsPoint> inside = new HashSet<>();
    /**
     * True while a cache lookup is pending; location updates that arrive meanwhile are skipped,
     * not queued.
     */
    private boolean fetching;

    public GpsMeshGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Task<Void> startGeofencing(final GpsMeshGeofencingSettings settings, final PendingIntent pendingIntent) {
        if (settings == null || pendingIntent == null) {
            throw new IllegalArgumentException("settings and pendingIntent must not be null.");
        }
        final TaskSource<Void> source = new TaskSource<>();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (GpsMeshGeofencingImpl.class) {
            // Either fine or coarse permission is enough to start; fine permission only matters
            // for the GPS provider below.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                source.setException(new GeofencingException("location permission is not granted.", GeofencingException.Error.PERMISSION_DENIED));
            } else if (manager == null) {
                source.setException(new GeofencingException(GeofencingException.Error.NOT_SUPPORTED));
            } else if (running != null) {
                source.setException(new GeofencingException(GeofencingException.Error.ALREADY_STARTED));
            } else {
                final List<String> providers = new ArrayList<>();
                // A provider is used only when the device has it and it is on, and GPS also needs
                // fine permission, so with coarse permission alone only the network provider
                // qualifies. If no provider is usable, start fails with SENSOR_DISABLED.
                for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)
                            && (!LocationManager.GPS_PROVIDER.equals(provider)
                            || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        providers.add(provider);
                    }
                }
                if (providers.isEmpty()) {
                    source.setException(new GeofencingException(GeofencingException.Error.SENSOR_DISABLED));
                } else {
                    this.settings = settings;
                    this.pendingIntent = pendingIntent;
                    running = this;
                    for (final String provider : providers) {
                        // Each provider reports to this listener on the main thread at the set
                        // interval with no minimum distance, so both providers' updates go through
                        // the same onLocationChanged.
                        manager.requestLocationUpdates(provider, settings.getLocationRequestInterval(), 0f, this, Looper.getMainLooper());
                    }
                    source.setResult(null);
                }
            }
        }
        return source.getTask();
    }

    @Override
    public void stopGeofencing() {
        synchronized (GpsMeshGeofencingImpl.class) {
            // Unregisters the running instance, whichever instance this call is made on; clearing
            // running makes a pending lookup's result be ignored.
            if (running != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(running);
                running = null;
            }
        }
    }

    @Override
    public void clearCache() {
        // Clears the cache store named "client", the same one onLocationChanged reads.
        cache().clear();
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (running != this || fetching) {
            return;
        }
        fetching = true;
        // The cache limits come from the settings given at start.
        final GpsMeshRequest.Options options = new GpsMeshRequest.Options()
                .setMaxCacheCount(settings.getMaxCacheCount())
                .setCacheExpirationDuration(settings.getCacheExpirationDuration());
        cache().get(location.getLatitude(), location.getLongitude(), options, new Callback<List<GpsPoint>>() {
            @Override
            public void onComplete(final List<GpsPoint> points) {
                fetching = false;
                if (running == GpsMeshGeofencingImpl.this) {
                    // Checks the location the lookup was made for, not any newer one. On error the
                    // flag is reset and nothing is sent, so inside stays as it was.
                    check(location, points);
                }
            }

            @Override
            public void onError(final RequestError error) {
                fetching = false;
            }
        });
    }

    private GpsMeshGeofenceCache cache() {
        // Each call makes a new cache object over the name "client".
        return new GpsMeshGeofenceCache(context, "client");
    }

    /** Compares the points now inside with those inside before, and delivers the changes. */
    private void check(final Location location, final List<GpsPoint> points) {
        final Set<GpsPoint> now = new HashSet<>();
        final float[] distance = new float[1];
        for (final GpsPoint point : points) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    point.getLatitude(), point.getLongitude(), distance);
            // A point counts as inside when the straight-line distance is at most its radius: with
            // radius 100, a distance of 100 m is inside and 100.5 m is outside.
            if (distance[0] <= point.getRadius()) {
                now.add(point);
            }
        }
        final List<GpsMeshEventInfo> entered = new ArrayList<>();
        final List<GpsMeshEventInfo> exited = new ArrayList<>();
        final Date timestamp = new Date();
        for (final GpsPoint point : now) {
            if (!inside.contains(point)) {
                entered.add(new GpsMeshEventInfo(point, timestamp));
            }
        }
        for (final GpsPoint point : inside) {
            if (!now.contains(point)) {
                exited.add(new GpsMeshEventInfo(point, timestamp));
            }
        }
        // inside becomes exactly the new set, so a point missing from a lookup's result counts as
        // exited even if the device did not move.
        inside.clear();
        inside.addAll(now);
        // Exits are delivered before entries, each as one batch sharing a single timestamp.
        send(GeofencingResult.EventType.EXIT, exited);
        send(GeofencingResult.EventType.ENTER, entered);
    }

    private void send(final GeofencingResult.EventType type, final List<GpsMeshEventInfo> events) {
        if (events.isEmpty()) {
            return;
        }
        for (final GpsMeshEventInfo event : events) {
            // Each event is logged separately with 0 as the signal value before the batch is
            // delivered.
            GeofencingDelivery.log(context, event.getPoint().getId(), 0, type);
        }
        GeofencingDelivery.deliver(context, pendingIntent, type, events);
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
