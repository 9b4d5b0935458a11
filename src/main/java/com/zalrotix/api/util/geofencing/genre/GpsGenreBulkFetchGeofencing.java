/*
 * Drives GPS geofencing from points fetched by genre, with IDLE, PREPARING and GEOFENCING phases
 * guarded by one lock. prepare() passes the genres, with the GPS target, and the file store that
 * GpsPointStore reads to GenrePreparer. startGeofencing() starts location updates, the GPS
 * detector and a background HandlerThread. On that thread, each location update becomes a diff
 * between the points near the new position and the points the detector already monitors. A sensor
 * monitor pauses and resumes detection, and stopGeofencing() quits the thread, stops detection and
 * clears the points.
 */
package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.platform.sensor.LocationProvider;
import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.platform.sensor.gps.GpsPointStore;
import com.zalrotix.internal.geofencing.core.gps.GpsSensorMonitor;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsDetectionListener;
import com.zalrotix.api.monitoring.gps.GpsDetector;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * ジャンル指定一括取得の機能を利用してGPSのイベント検知をするためのユーティリティクラスです.
 * <p>
 * このクラスはスレッドセーフです。
 */
public final class GpsGenreBulkFetchGeofencing {

    private static final String TAG = GpsGenreBulkFetchGeofencing.class.getName();
    private final Context context;

    /**
     * GpsGenreBulkFetchGeofencingのインスタンスを獲得します.
     *
     * @param context  アプリケーションのcontext
     * @param fileName ジャンルのデータを格納するファイル名
     * @throws IllegalArgumentException 引数にnullを指定した場合、もしくはすでに他のGeopla APIで同じfileNameが使われた場合
     */
    public GpsGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }
        this.context = context.getApplicationContext();

        fileStore = new GenreFileStore(this.context, fileName);
        pointStore = new GpsPointStore(fileStore);
        // The claim is tagged with this class name; a file already claimed by another API makes
        // the constructor throw.
        if (!fileStore.claimOwnership(TAG)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }
        locationProvider = new LocationProvider(context);
        detector = new GpsDetector(context);
        sensorMonitor = new GpsSensorMonitor(context);
        phase = GpsPhase.IDLE;
        lock = new Object();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 位置情報の取得とGPSの検知を開始します.
     */
    private void startDetection() {
        // This reads intervalMillis, which is only set by startGeofencing and
        // changeLocationRequestInterval, so call it only in the GEOFENCING phase.
        locationProvider.requestLocationUpdates(intervalMillis, locationListener);
        detector.startMonitoring(detectionListener);
    }

    /**
     * エラー通知をします.
     */
    private void notifyError(final Error error, final GeofencingListener<GpsEventInfo> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * 位置情報の取得とGPSの検知を停止します.
     */
    private void stopDetection() {
        // The counterpart of startDetection. It does not change the phase, so the sensor callback
        // can call startDetection again later.
        locationProvider.removeLocationUpdates();
        detector.stopMonitoring();
    }

    private class LocationUpdateHandler implements LocationProvider.Callback {

        @Override
        public void onLocationUpdated(final Location location) {
            // The phase is checked under the lock before posting, so updates that arrive after
            // stopGeofencing are dropped without touching the quit handler thread.
            synchronized (lock) {
                if (phase == GpsPhase.GEOFENCING) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the HandlerThread and outside the lock, so the lookup
                            // and diff do not block other callers.
                            List<GpsPoint> newPoints = pointStore.findPoints(
                                    location.getLatitude(),
                                    location.getLongitude()
                            );

                            List<GpsPoint> before = detector.getMonitoringPoints();

                            // The diff uses equals. For example, before {A, B} and new {B, C} give
                            // removePoints {A} and addPoints {C}, so B stays monitored without
                            // being added again.
                            List<GpsPoint> removePoints = new ArrayList<>(before);
                            removePoints.removeAll(newPoints);

                            // addPoints is the same list that findPoints returned, reduced in
                            // place.
                            List<GpsPoint> addPoints = newPoints;
                            addPoints.removeAll(before);

                            synchronized (lock) {
                                // The phase is checked again because stopGeofencing may have run
                                // while the diff was being computed; applying the diff then would
                                // put points back into a stopped detector.
                                if (phase != GpsPhase.GEOFENCING) {
                                    return;
                                }

                                // Removal comes first, so the detector never holds the old and new
                                // sets at once.
                                detector.removePoints(removePoints);
                                detector.addPoints(addPoints);
                            }
                        }
                    });
                }
            }
        }
    }

    private class GpsDetectionForwarder implements GpsDetectionListener {

        private GeofencingListener<GpsEventInfo> listener;

        private GpsDetectionForwarder(GeofencingListener<GpsEventInfo> listener) {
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

        @Override
        public void onError(GpsDetector.Error error) {
            // TOO_MANY_POINTS is reported as INTERNAL_ERROR and geofencing continues, while
            // ALREADY_STARTED is ignored. Unsupported location and denied permission stop the
            // session first and then tell the listener directly, not through a post.
            switch (error) {
                case TOO_MANY_POINTS:
                    listener.onError(Error.INTERNAL_ERROR);
                    break;
                case ALREADY_STARTED:
                    return;
                case LOCATION_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
                case NOT_AVAILABLE:
                    // NOT_AVAILABLE is split by two checks. If Play services is available and the
                    // network provider is disabled, the case is treated as a disabled sensor:
                    // detection pauses, SENSOR_DISABLED is posted, and the phase stays GEOFENCING
                    // so the sensor monitor can restart it. Any other combination, such as Play
                    // services missing, posts INTERNAL_ERROR and ends the session.
                    int playServicesStatus =
                            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                    boolean providerAvailable =
                            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (playServicesStatus != ConnectionResult.SUCCESS || providerAvailable) {
                        notifyError(Error.INTERNAL_ERROR, listener);
                        stopGeofencing();
                    } else {
                        notifyError(Error.SENSOR_DISABLED, listener);
                        stopDetection();
                    }
                    break;
            }
        }
    }

    private enum GpsPhase {
        PREPARING,
        GEOFENCING,
        IDLE
    }

    private GenreFileStore fileStore;
    private GpsPointStore pointStore;
    private LocationProvider locationProvider;
    private GpsDetector detector;
    private GpsSensorMonitor sensorMonitor;

    /**
     * mainHandler carries error callbacks to the main thread, while handler, created for each
     * session, runs the point diffing.
     */
    private Handler mainHandler;

    private final Object lock;
    private GpsPhase phase;

    private GpsGenreBulkFetchGeofencingSettings settings;
    private long intervalMillis;
    private GpsDetectionForwarder detectionListener;
    private GeofencingListener<GpsEventInfo> listener;
    private LocationUpdateHandler locationListener;

    /**
     * A new thread is created by each startGeofencing and quit by stopGeofencing, so each session
     * has its own diffing thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * 現在地情報の更新間隔を変更します.
     *
     * @param intervalMillis 現在地情報の更新間隔(ミリ秒)
     */
    public void changeLocationRequestInterval(long intervalMillis) {
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis must be positive number.");
        }

        synchronized (lock) {
            // Outside GEOFENCING this call does nothing. The value is kept in intervalMillis, so a
            // restart after the sensor is re-enabled uses the changed interval.
            if (phase == GpsPhase.GEOFENCING && locationListener != null) {
                this.intervalMillis = intervalMillis;
                locationProvider.removeLocationUpdates();
                locationProvider.requestLocationUpdates(intervalMillis, locationListener);
            }
        }
    }


    /**
     * 取得してきたポイントのデータを削除します.
     */
    public void clearCache() {
        // The file is cleared outside the lock. The detector's points and the point store are
        // cleared under it, so they cannot interleave with a diff being applied.
        fileStore.clear();
        synchronized (lock) {
            detector.clearPoints();
            pointStore.clear();
        }
    }

    /**
     * ポイントを取得します.<br>
     * onErrorとonPreparedは異なるスレッドから返される場合があります。
     *
     * @param genres   取得対象とするジャンル
     * @param callback prepareの結果を通知するコールバック
     * @throws IllegalArgumentException 引数がnullの場合
     * @see com.zalrotix.api.util.geofencing.Error
     */
    public void prepare(List<Genre> genres, final PrepareCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        synchronized (lock) {
            // Any phase other than IDLE gets ILLEGAL_STATE posted to the main thread, and the
            // phase is left unchanged.
            if (phase != GpsPhase.IDLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            phase = GpsPhase.PREPARING;
        }

        // The target is fixed to GenreRequest.TARGET_GPS. Both callbacks reset the phase to IDLE
        // before notifying the caller, and they do so without going through mainHandler.
        GenrePreparer.prepare(genres, GenreRequest.TARGET_GPS, fileStore, new PrepareCallback() {

            @Override
            public void onError(Error error) {
                synchronized (lock) {
                    phase = GpsPhase.IDLE;
                }
                callback.onError(error);
            }

            @Override
            public void onPrepared() {
                synchronized (lock) {
                    phase = GpsPhase.IDLE;
                }
                callback.onPrepared();
            }
        });
    }

    /**
     * ジオフェンシングを開始します.<br>
     * このメソッドを呼び出す前に必ずprepareメソッドを成功させておく必要があります。
     *
     * @param settings イベント検知に利用する設定
     * @param listener 検知したイベントを通知するコールバック
     * @throws IllegalArgumentException 引数がnullの場合
     * @see com.zalrotix.api.util.geofencing.Error
     */
    public void startGeofencing(GpsGenreBulkFetchGeofencingSettings settings, GeofencingListener<GpsEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Only IDLE proceeds. GEOFENCING gives ALREADY_STARTED and PREPARING gives ILLEGAL_STATE,
        // and both errors are posted to the listener passed in.
        synchronized (lock) {
            Error error;
            if (phase == GpsPhase.GEOFENCING) {
                error = Error.ALREADY_STARTED;
            } else if (phase == GpsPhase.PREPARING) {
                error = Error.ILLEGAL_STATE;
            } else {
                phase = GpsPhase.GEOFENCING;

                this.settings = settings;
                // The interval is copied out so changeLocationRequestInterval can replace it
                // without touching the immutable settings.
                this.intervalMillis = settings.getLocationRequestIntervalMillis();

                this.listener = listener;
                this.locationListener = new LocationUpdateHandler();
                this.detectionListener = new GpsDetectionForwarder(listener);

                // Each session gets a new thread, named from the class name and hash code. The
                // thread must be started before getLooper can supply the looper for the Handler.
                handlerThread = new HandlerThread(getClass().getName() + hashCode());
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());

                sensorMonitor.register(new SensorStateCallback() {
                    @Override
                    public void onSensorStateChanged(boolean enable) {
                        synchronized (lock) {
                            if (phase != GpsPhase.GEOFENCING) {
                                return;
                            }

                            // Disabling pauses location updates and detection and posts
                            // SENSOR_DISABLED to the current listener field. Enabling restarts
                            // both with intervalMillis, which may have changed in the meantime.
                            if (enable) {
                                startDetection();
                            } else {
                                stopDetection();
                                notifyError(Error.SENSOR_DISABLED, GpsGenreBulkFetchGeofencing.this.listener);
                            }
                        }
                    }
                });
                // Detection starts only after every field it reads and the diff thread exist,
                // because the first location update can already post to handler.
                startDetection();
                return;
            }

            notifyError(error, listener);
        }
    }

    /**
     * ジオフェンシングを停止します.
     */
    public void stopGeofencing() {
        synchronized (lock) {
            if (phase != GpsPhase.GEOFENCING) {
                return;
            }

            // Quitting the looper drops queued diff tasks. A task that is already running waits on
            // the lock, and then sees IDLE and returns.
            handlerThread.quit();
            sensorMonitor.unregister();
            stopDetection();
            pointStore.clear();
            detector.clearPoints();
            phase = GpsPhase.IDLE;
        }
    }

}
