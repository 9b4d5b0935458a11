package com.zalrotix.api.util.geofencing.mesh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.core.MeshEventListener;
import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.geofencing.core.gps.GpsSensorMonitor;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

/**
 * Utility class for playing GPS Geofencing with GPS mesh informations.
 *
 * @see GpsMeshFetcher
 */
public final class GpsMeshGeofencing {

    /**
     * Literal owner tag for registerOwner; a file owned by another API makes the constructor
     * throw.
     */
    private static final String CLASS_NAME = "com.zalrotix.api.util.geofencing.mesh.GpsMeshGeofencing";

    private GpsMeshFetcher fetcher;
    private GeofencingListener<GpsEventInfo> listener;
    private GpsMeshGeofencingSettings settings;
    private GpsMeshGeofenceCache geofenceCache;
    private GpsMeshEventForwarder forwarder;
    private final Object lock;
    private GpsMeshState state;
    private GpsSensorMonitor sensorMonitor;
    private final Context appContext;
    private Handler handler;

    /**
     * Inner internal class of GpsMeshGeofencing class, which manages Geofencing status.
     */
    private enum GpsMeshState {
        /** Initial state or status of stopped session. */
        IDLE,
        /** Status of running Geofence session. */
        GEOFENCING;
    }

    /**
     * Constructor of GpsMeshGeofencing class.
     * fileName needs to be specified to store GPS Mesh cache in private storage.
     *
     * @param context Specify application context.
     * @param fileName Specify file name in which GPS mesh cache will be stored.
     * @throws IllegalArgumentException When context is null, fileName is null or empty, or the file is
     * used by other API.
     */
    public GpsMeshGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }
        appContext = context.getApplicationContext();
        geofenceCache = new GpsMeshGeofenceCache(appContext, fileName);
        if (!geofenceCache.registerOwner(CLASS_NAME)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }
        lock = new Object();
        state = GpsMeshState.IDLE;
        handler = new Handler(Looper.getMainLooper());
        sensorMonitor = new GpsSensorMonitor(appContext);
        // A single forwarder is shared by every fetcher this instance creates.
        forwarder = new GpsMeshEventForwarder();
    }

    /**
     * Starts Geofence session with GPS Mesh map.
     *
     * <p>
     * Any error will be notified by {@link GeofencingListener}.
     * </p>
     *
     * @param settings {@link GpsMeshGeofencingSettings} object.
     * @param listener {@link GeofencingListener} object.
     */
    public void startGeofencing(GpsMeshGeofencingSettings settings,
            final GeofencingListener<GpsEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        synchronized (lock) {
            // Any non-IDLE state is reported as ALREADY_STARTED, posted to the main thread.
            if (state != GpsMeshState.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(Error.ALREADY_STARTED);
                    }
                });
                return;
            }
            this.listener = listener;

            // GEOFENCING is set before the sensor callback is registered, so an immediate enable
            // event is acted on.
            state = GpsMeshState.GEOFENCING;
            this.settings = settings;
            // Only re-enabling is handled here. Each enable while GEOFENCING builds and starts a
            // new fetcher from the current settings.
            sensorMonitor.register(new SensorStateCallback() {
                @Override
                public void onSensorStateChanged(boolean enabled) {
                    if (enabled) {
                        synchronized (lock) {
                            if (state == GpsMeshState.GEOFENCING) {
                                startMonitoring();
                            }
                        }
                    }
                }
            });
            startMonitoring();
        }
    }

    /**
     * Stops Geofence session.
     */
    public void stopGeofencing() {
        synchronized (lock) {
            if (state == GpsMeshState.IDLE) {
                return;
            }
            // The sensor monitor is unregistered first, so no enable event can start a fetcher
            // after this stop.
            sensorMonitor.unregister();
            stopMonitoring();
            state = GpsMeshState.IDLE;
        }
    }

    /**
     * Changes location request interval dynamically while Geofencing is running.
     *
     * <p>
     * Location request interval is changed by the specified value.
     * This replaces the current {@link GpsMeshGeofencingSettings}.
     * </p>
     *
     * @param intervalInMilliseconds new location request interval in milliseconds.
     */
    public void changeLocationRequestInterval(long intervalInMilliseconds) {
        synchronized (lock) {
            // Ignored when idle or when no fetcher exists. The new settings keep the current cache
            // expiration and count. An interval of 0 or less makes the builder throw and leaves
            // the settings unchanged.
            if (state != GpsMeshState.IDLE && fetcher != null) {
                settings =
                        new GpsMeshGeofencingSettings.Builder()
                                .setLocationRequestInterval(intervalInMilliseconds)
                                .setCacheExpirationDuration(settings.getCacheExpirationDuration())
                                .setMaxCacheCount(settings.getMaxCacheCount()).build();
                // Only the running fetcher's interval changes; the cache options reach a fetcher
                // only on the next startMonitoring.
                fetcher.stopLocationRequest();
                fetcher.requestLocation(settings.getLocationRequestInterval());
            }
        }
    }

    /**
     * Clears the cache of GPS Mesh map.
     *
     * <p>
     * If GpsMeshGeofencing has not started, the map file relating to the input fileName will be cleared.
     * Otherwise the runtime cache of the running GpsMeshFetcher will be cleared.
     * </p>
     */
    public void clearCache() {
        synchronized (lock) {
            // When idle, the cache file is cleared. While running, only the fetcher's in-memory
            // cache is cleared and the file is left as is.
            if (state == GpsMeshState.IDLE) {
                geofenceCache.clear();
            } else {
                if (fetcher != null) {
                    fetcher.clearRuntimeCache();
                }
            }
        }
    }

    /**
     * Forwards events of GpsMeshFetcher to the {@link GeofencingListener}.
     */
    private class GpsMeshEventForwarder implements MeshEventListener {
        @Override
        public void onStopRequested() {
            // A fetcher can end the session itself. This goes through stopGeofencing, which takes
            // the lock.
            stopGeofencing();
        }

        @Override
        public void onError(Error error) {
            // Fetcher errors are passed on directly on the fetcher's thread, not posted through
            // the handler.
            listener.onError(error);
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            notifyEnter((GpsEventInfo) eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            notifyExit((GpsEventInfo) eventInfo);
        }

        public void notifyEnter(GpsEventInfo info) {
            listener.onEnter(info);
        }

        public void notifyExit(GpsEventInfo info) {
            listener.onExit(info);
        }
    }

    private void startMonitoring() {
        GpsMeshRequest.Options options = new GpsMeshRequest.Options();
        options.setMaxCacheCount(settings.getMaxCacheCount());
        options.setCacheExpirationDuration(settings.getCacheExpirationDuration());
        // A fresh fetcher is made on every start, reading the settings in force at that moment.
        if (fetcher != null) {
            stopMonitoring();
        }
        fetcher = new GpsMeshFetcher(appContext, geofenceCache);
        fetcher.setListener(forwarder);
        fetcher.start(options, settings.getLocationRequestInterval());
    }

    private void stopMonitoring() {
        fetcher.stop();
        // Cleared so changeLocationRequestInterval and clearCache can tell that no fetcher is
        // running.
        fetcher = null;
    }
}
