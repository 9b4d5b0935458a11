package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.geofencing.core.wifi.GenreFilterLoader;
import com.zalrotix.internal.geofencing.core.wifi.GenreGeofenceStore;
import com.zalrotix.internal.geofencing.core.wifi.WifiSensorMonitor;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

import java.util.List;

/**
 * Geofencing class which utilizes {@link WifiDetector} with prepared Wi-Fi genre data.
 *
 * <p>
 * If you start Geofencing without preparing the data, Geofencing will not start and onError callback
 * {@link Error#ILLEGAL_STATE} will be invoked.
 * </p>
 */
public final class WifiGenreBulkFetchGeofencing {

    /**
     * A literal rather than getClass().getName(), so the owner tag given to registerOwner stays
     * the same if the class is renamed.
     */
    private final static String CLASS_NAME = "com.zalrotix.api.util.geofencing.genre.WifiGenreBulkFetchGeofencing";

    private GenreFileStore fileCache;
    private WifiDetector detector;
    private GenreGeofenceStore geofenceStore;
    private WifiGenreState state;
    private final Object lock;
    private WifiSensorMonitor sensorMonitor;
    private WifiDetectionSettings settings;
    private WifiDetectionListener detectionListener;
    private Handler handler;
    private GeofencingListener<WifiEventInfo> listener;

    /**
     * Inner internal class of WifiGenreBulkFetchGeofencing class, which manages Geofencing status.
     */
    private enum WifiGenreState {
        /** Initial state or status of stopped session. */
        IDLE,
        /** Status of preparing genre data. */
        PREPARING,
        /** Status of running Geofencing session. */
        GEOFENCING
    }

    /**
     * Constructor of WifiGenreBulkFetchGeofencing class.
     *
     * @param context Specify application context.
     * @param fileName Specify file name in which the prepared data will be stored.
     * @throws IllegalArgumentException When context is null, fileName is null or empty, or the file is
     * used by other API.
     */
    public WifiGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }
        Context appContext = context.getApplicationContext();
        fileCache = new GenreFileStore(appContext, fileName);
        // Each file may have only one owning API. A file already claimed under another name is
        // rejected here, before any store or detector is built on it.
        if (!fileCache.registerOwner(CLASS_NAME)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }
        geofenceStore = new GenreGeofenceStore(fileCache);
        detector = new WifiDetector(appContext, geofenceStore);
        state = WifiGenreState.IDLE;
        lock = new Object();
        // All error callbacks go through this main-looper handler. They run on the main thread
        // after the calling method has returned, never while the lock is held.
        handler = new Handler(Looper.getMainLooper());
        sensorMonitor = new WifiSensorMonitor(appContext);
    }

    /**
     * Fetches data for the given genres and prepares to execute Geofencing.
     *
     * <p>
     * This method should be called before {@link #startGeofencing} is executed.
     * </p>
     *
     * <p>
     * Any error will be notified by {@link PrepareCallback}.
     * </p>
     *
     * @param fenceIds Genres to prepare.
     * @param callback {@link PrepareCallback} object.
     */
    public void prepare(List<Genre> fenceIds, final PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        synchronized (lock) {
            // prepare is accepted only from IDLE. A call while PREPARING or GEOFENCING gets
            // ILLEGAL_STATE, posted asynchronously.
            if (state != WifiGenreState.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            // PREPARING is set inside the lock, so a racing prepare or startGeofencing sees it.
            // The fetch itself then runs outside the lock.
            state = WifiGenreState.PREPARING;
        }

        GenrePreparer.prepare(fenceIds, 2, fileCache, new PrepareCallback() {
            @Override
            public void onPrepared() {
                // State goes back to IDLE before the user callback, so startGeofencing can be
                // called from inside onPrepared. The callback runs outside the lock.
                synchronized (lock) {
                    state = WifiGenreState.IDLE;
                }
                callback.onPrepared();
            }

            @Override
            public void onError(Error error) {
                // Same as on success: IDLE is restored first, so a failed prepare can be retried
                // from onError.
                synchronized (lock) {
                    state = WifiGenreState.IDLE;
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Starts Geofencing session using Wi-Fi genre data.
     *
     * <p>
     * Any error will be notified by {@link GeofencingListener}.
     * </p>
     *
     * @param settings {@link WifiGenreBulkFetchGeofencingSettings} object.
     * @param listener {@link GeofencingListener} object.
     */
    public void startGeofencing(WifiGenreBulkFetchGeofencingSettings settings,
            GeofencingListener<WifiEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        synchronized (lock) {
            if (state == WifiGenreState.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
                return;
            } else if (state == WifiGenreState.PREPARING) {
                notifyError(Error.ILLEGAL_STATE, listener);
                return;
            } else {
                // An empty filter means nothing has been prepared, or the cache was cleared. That
                // is reported as ILLEGAL_STATE rather than starting a detector with no filter.
                List<String> filterGeofences = GenreFilterLoader.load(fileCache);
                if (filterGeofences.isEmpty()) {
                    notifyError(Error.ILLEGAL_STATE, listener);
                    return;
                }

                // GEOFENCING is set before the sensor listener is registered. A sensor change
                // arriving right away is then acted on, not ignored.
                state = WifiGenreState.GEOFENCING;
                this.settings =
                        new WifiDetectionSettings.Builder().setScanInterval(settings.getScanIntervalInMillis())
                                .setFilter(filterGeofences).build();
                this.listener = listener;
                this.detectionListener = new WifiGenreDetectionListener(listener);
                sensorMonitor.register(new SensorStateListener());
                startDetection();
            }
        }
    }

    /**
     * Stops Geofencing session.
     */
    public void stopGeofencing() {
        synchronized (lock) {
            if (state != WifiGenreState.GEOFENCING) {
                return;
            }
            // The sensor monitor is unregistered first, so no sensor-enabled callback can restart
            // detection after it is stopped.
            sensorMonitor.unregister();
            stopDetection();
            // Stopping also empties the in-memory geofence store. Prepared file data stays until
            // clearCache.
            geofenceStore.clear();
            state = WifiGenreState.IDLE;
        }
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        // The file is cleared outside the lock and in any state, including during a running
        // session. Only the in-memory store is cleared under the lock.
        fileCache.clear();
        synchronized (lock) {
            geofenceStore.clear();
        }
    }

    /**
     * The listener is captured as a parameter, so a later session replacing this.listener does not
     * redirect an error that is already queued.
     */
    private void notifyError(final Error error, final GeofencingListener<WifiEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void startDetection() {
        detector.startMonitoring(settings, detectionListener);
    }

    private void stopDetection() {
        detector.stopMonitoring();
    }

    private class SensorStateListener implements SensorStateCallback {
        @Override
        public void onSensorStateChanged(boolean enabled) {
            synchronized (lock) {
                // Sensor changes outside GEOFENCING are ignored. Disabling stops detection but
                // keeps the state, so re-enabling resumes the same session.
                if (state == WifiGenreState.GEOFENCING) {
                    if (enabled) {
                        startDetection();
                    } else {
                        stopDetection();
                        notifyError(Error.SENSOR_DISABLED, listener);
                    }
                }
            }
        }
    }

    private class WifiGenreDetectionListener implements WifiDetectionListener {
        private GeofencingListener<WifiEventInfo> listener;

        private WifiGenreDetectionListener(GeofencingListener<WifiEventInfo> listener) {
            this.listener = listener;
        }

        @Override
        public void onError(WifiDetector.Error error) {
            switch (error) {
                // A detector ALREADY_STARTED is swallowed; the session keeps running.
                case ALREADY_STARTED:
                    // do nothing
                    return;
                case WIFI_NOT_SUPPORTED:
                    // The session is stopped before the user is told. Unlike notifyError, this
                    // listener call is made directly on the detector's callback thread.
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    return;
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    return;
                // Any other detector error is dropped without notifying the listener.
                default:
                    return;
            }
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            // The cast assumes this detector delivers only WifiEventInfo; any other subtype would
            // throw ClassCastException.
            listener.onEnter((WifiEventInfo) eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((WifiEventInfo) eventInfo);
        }
    }
}
