package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.platform.sensor.LocationProvider;
import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.platform.sensor.gps.GpsPointStore;
import com.zalrotix.internal.geofencing.core.gps.GpsSensorMonitor;
import com.zalrotix.api.util.geofencing.genre.GenreFileStore;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsDetectionListener;
import com.zalrotix.api.monitoring.gps.GpsDetector;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * <i>Geofencing API</i> for GPS location based geofence.<br>
 * <br>
 *
 * <i>Geofencing API</i> GPS ジオフェンスを扱うためのクラスです。<br>
 * <br>
 */
public final class GpsGeofencing {

    /**
     * Ownership key for claimOwnership. A file owned by the beacon class is refused here.
     */
    private static final String OWNER_KEY = "com.zalrotix.api.support.v1.geofencing.GpsGeofencing";

    private enum State {
        PREPARING, GEOFENCING, IDLE
    }

    /**
     * Application context, read by checkSensorAvailability for Play services and provider checks.
     */
    private final Context context;
    private final Object lock;
    private State state;

    private GenreFileStore fileStore;
    private Handler handler;

    private LocationProvider locationRequester;
    private GpsDetector detector;
    private GpsSensorMonitor sensorObserver;
    private GpsPointStore pointCache;

    private LocationUpdateListener locationListener;
    private GpsDetectionHandler detectionListener;
    private GpsGeofencingSettings settings;
    private long intervalMillis;
    private GeofencingListener<GpsEventInfo> listener;

    /**
     * Get a <i>Geofencing API</i> instance for GPS.
     *<p>
     *
     * GPS用の <i>Geofencing API</i>　のインスタンスを取得します。
     *
     * @param context current context. This will be referred to application context internally. <br>
     *                呼び出すユーザーのコンテキスト。このコンテキストより application コンテキストを内部的に取得して使用します。
     * @param fileName indicates SDK file name which will be used to save SDK-used data locally.<br>
     *                 Geofencing API SDKで使用するファイル名。SDK 内部のデータ保持に使用します。
     *
     * @throws IllegalArgumentException if the given <code>fileName</code> is the same as the one which has been used by other API instance.<br>
     *                                  ジオフェンスにおいて同一fileNameを複数のAPIで共有することは出来ません。
     * @throws IllegalArgumentException if the given <code>fileName</code> is <code>null</code> or empty.<br>
     *                                  fileName に null もしくは空文字が引き渡されました。
     * @throws IllegalArgumentException if the given <code>Context</code> is <code>null</code>.<br>
     *                                  Context に null 値が引き渡されました。
     */
    public GpsGeofencing(Context context, String fileName) {

        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        this.context = context.getApplicationContext();


        fileStore = new GenreFileStore(this.context, fileName);
        // Created before the ownership check. If the check fails the constructor throws and this
        // store is dropped.
        pointCache = new GpsPointStore(fileStore);

        if (!fileStore.claimOwnership(OWNER_KEY)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        locationRequester = new LocationProvider(context);
        detector = new GpsDetector(this.context);
        sensorObserver = new GpsSensorMonitor(context);

        state = State.IDLE;

        lock = new Object();

        handler = new Handler(Looper.getMainLooper());

    }

    /**
     * Needs intervalMillis, locationListener and detectionListener, which startGeofencing assigns.
     * Callers hold lock.
     */
    private void startDetection() {
        locationRequester.requestLocationUpdates(intervalMillis, locationListener);
        detector.startMonitoring(detectionListener);
    }

    /**
     * Stops both sources but leaves state unchanged, so the sensor callback can resume detection.
     */
    private void stopDetection() {
        locationRequester.removeLocationUpdates();
        detector.stopMonitoring();
    }

    /**
     * Change time interval for requesting location. This setting will be reflected during geofencing.
     * <p>
     *
     * 位置情報の更新頻度を変更します。位置情報の更新中にインターバル設定を変更した際は、設定がそのまま反映されます。
     *
     * @param intervalInMillis length of interval before the next scan in milliseconds.<br>
     *                         次のスキャンが行われるまでの待機時間（ミリ秒）。
     * @throws IllegalArgumentException occurred when the given <code>intervalInMillis</code> is 0 or less.<br>
     *                                  intervalInMillis に 0 もしくはマイナス値が引き渡されました。
     */
    public void changeLocationRequestInterval(long intervalInMillis) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis must be positive number.");
        }

        synchronized (lock) {

            // Applied only to a running request. The value is kept in intervalMillis, so a later
            // startDetection uses the changed interval.
            if (state == State.GEOFENCING && locationListener != null) {
                intervalMillis = intervalInMillis;
                locationRequester.removeLocationUpdates();
                locationRequester.requestLocationUpdates(intervalInMillis, locationListener);
            }

        }
    }

    /**
     * Delete the local cache.
     *<p>
     * キャッシュを削除します。
     */
    public void clearCache() {

        // The file is cleared outside the lock. The detector's and the cache's points are cleared
        // under it.
        fileStore.clear();

        synchronized (lock) {

            detector.clearPoints();
            pointCache.clear();

        }

    }

    /**
     * Prepare the GPS geofence data.
     *<p>
     * GPSのジオフェンス設定データを準備します。
     *
     * @param callback will be invoked once the preparation succeeded or failed.<br>
     *                 準備処理の成功・失敗の際に通知されるコールバック。
     */
    public void prepare(final PrepareCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // Check-and-set under lock. A second caller gets ILLEGAL_STATE posted to the main thread.
        synchronized (lock) {
            if (state != State.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            state = State.PREPARING;
        }

        // Unlike the beacon class, no worker thread is used. State is reset before the caller is
        // notified, on whatever thread the preparer uses, so the callback may call prepare or
        // start again.
        PointDataPreparer.prepare(PointType.GPS, fileStore, new PrepareCallback() {
            @Override
            public void onError(Error error) {
                synchronized (lock) {
                    state = State.IDLE;
                }
                callback.onError(error);
            }

            @Override
            public void onPrepared() {
                synchronized (lock) {
                    state = State.IDLE;
                }
                callback.onPrepared();
            }
        });

    }

    /**
     * Start geofencing process for GPS.<br>
     *
     * GPSのジオフェンスを開始します。<br>
     * @param settings {@link GpsGeofencingSettings}
     * @param listener will be invoked once Enter/Exit event has been detected or error occurred.<br>
     *                 ジオフェンス内外イベントが検知された際や、エラーが発生した場合に呼び出されるコールバック。
     */
    public void startGeofencing(GpsGeofencingSettings settings,
                                GeofencingListener<GpsEventInfo> listener) {

        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {

            Error error = null;

            if(state == State.GEOFENCING){
                error = Error.ALREADY_STARTED;
            }else if(state == State.PREPARING){
                error = Error.ILLEGAL_STATE;
            }

            if(error != null){
                notifyError(error, listener);
                return;
            }

            state = State.GEOFENCING;
            this.settings = settings;
            this.intervalMillis = settings.getIntervalMillis();
            this.listener = listener;

            locationListener = new LocationUpdateListener();
            detectionListener =  new GpsDetectionHandler(listener);

            // While the sensor is off, state stays GEOFENCING, so turning it back on restarts
            // detection with the stored interval.
            sensorObserver.register(new SensorStateCallback(){

                @Override
                public void onSensorStateChanged(boolean sensorEnabled) {
                    synchronized (lock) {

                        if (state != State.GEOFENCING) {
                            return;
                        }

                        if (!sensorEnabled) {
                            stopDetection();
                            notifyError(Error.SENSOR_DISABLED, GpsGeofencing.this.listener);
                        } else {
                            startDetection();
                        }

                    }
                }
            });

            // Started last, after every field startDetection reads has been assigned.
            startDetection();

        }

    }

    private void notifyError(final Error error, final GeofencingListener<GpsEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Finish the geofencing process for GPS.
     *<p>
     * GPSのジオフェンスを停止します。
     */
    public void stopGeofencing() {

        synchronized (lock) {

            if (state != State.GEOFENCING) {
                return;
            }

            // Cache and detector points are cleared, so the next start rebuilds the monitored set
            // from fresh location updates.
            sensorObserver.unregister();
            stopDetection();
            pointCache.clear();
            detector.clearPoints();

            state = State.IDLE;

        }

    }

    /**
     * Keeps the detector's points in step with the points near each location. Updates after stop
     * are ignored.
     */
    private class LocationUpdateListener implements LocationProvider.Callback {
        @Override
        public void onLocationUpdated(Location location) {
            synchronized (lock) {

                if (state != State.GEOFENCING) {
                    return;
                }

                List<GpsPoint> targetPoints = pointCache.findPoints(location.getLatitude(), location.getLongitude());

                List<GpsPoint> currentPoints = detector.getMonitoringPoints();
                // Copied because removeAll changes the list, and currentPoints must stay unchanged
                // for the next line.
                List<GpsPoint> removePoints = new ArrayList<>(currentPoints);

                // The order matters. With current {A,B} and nearby {B,C}, removePoints becomes {A}
                // and targetPoints becomes {C}. Swapping the lines would leave removePoints as
                // {A,B} and drop B too.
                removePoints.removeAll(targetPoints);
                targetPoints.removeAll(currentPoints);

                // Removal before addition keeps the detector's count lower while new points are
                // added.
                detector.removePoints(removePoints);
                detector.addPoints(targetPoints);

            }
        }
    }

    private class GpsDetectionHandler implements GpsDetectionListener {

        private GeofencingListener<GpsEventInfo> listener;

        private GpsDetectionHandler(GeofencingListener<GpsEventInfo> listener) {
            this.listener = listener;
        }


        @Override
        public void onEnter(EventInfo eventInfo) {
            listener.onEnter((GpsEventInfo) eventInfo);
        }


        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((GpsEventInfo) eventInfo);
        }

        /**
         * When Play services are unavailable or the network provider is enabled, this reports
         * INTERNAL_ERROR and stops geofencing. Otherwise it reports SENSOR_DISABLED and stops
         * detection while staying GEOFENCING.
         */
        private void checkSensorAvailability() {

            GoogleApiAvailability gaInstance = GoogleApiAvailability.getInstance();
            if (gaInstance.isGooglePlayServicesAvailable(context) !=
                ConnectionResult.SUCCESS ||
                ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                notifyError(Error.INTERNAL_ERROR, listener);
                stopGeofencing();
                return;
            }

            notifyError(Error.SENSOR_DISABLED, listener);
            stopDetection();
        }

        /**
         * Callback when error occurs during monitoring GPS location.
         * <p>
         *
         * GPS の位置情報を監視してる際にエラーが発生した時のコールバックメソッドです。
         *
         * @param error error code on GPS monitoring<br>
         *              位置情報を監視してる際に発生したエラーのコード。
         */
        @Override
        public void onError(GpsDetector.Error error) {
            // ALREADY_STARTED is ignored and TOO_MANY_POINTS is reported while geofencing
            // continues. The stop cases stop first, then call the listener directly, not posted.
            switch(error){
                case ALREADY_STARTED:
                    // ignore
                    break;
                case LOCATION_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
                case TOO_MANY_POINTS:
                    listener.onError(Error.INTERNAL_ERROR);
                    break;
                case NOT_AVAILABLE:
                    checkSensorAvailability();
                    break;
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
            }

        }
    }
}
