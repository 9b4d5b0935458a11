/*
 * Drives beacon geofencing from points fetched by genre, using three phases (IDLE, PREPARING,
 * GEOFENCING) that are checked under one lock. prepare() moves from IDLE to PREPARING while
 * GenrePreparer is given the genres, the converted target flags and the file store, and it returns
 * to IDLE when the preparer reports back. startGeofencing() moves from IDLE to GEOFENCING, runs
 * BeaconDetector over the point cache built on that store, and watches Bluetooth to pause and
 * resume detection. stopGeofencing() undoes this. When prepare or startGeofencing is called in the
 * wrong phase, it reports an error posted to the main thread instead of throwing.
 */
package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.platform.sensor.beacon.BeaconPointCache;
import com.zalrotix.internal.platform.sensor.beacon.BluetoothStateMonitor;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.ble.BeaconDetectionListener;
import com.zalrotix.api.monitoring.ble.BeaconDetectionSettings;
import com.zalrotix.api.monitoring.ble.BeaconDetector;
import com.zalrotix.api.monitoring.ble.BeaconEventInfo;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.util.geofencing.BeaconGeofencingListener;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

import java.util.List;

/**
 * ジャンル指定一括取得の機能を利用してビーコンのイベント検知をするためのutilクラスです.
 * <p>
 * このクラスはスレッドセーフです。
 */
public final class BeaconGenreBulkFetchGeofencing {


    private static final String TAG = BeaconGenreBulkFetchGeofencing.class.getName();

    /**
     * iBeaconのみを検知します.
     */
    public static final int TARGET_IBEACON = BeaconGenreBulkFetchGeofencingSettings.TARGET_IBEACON;

    /**
     * Ubiquitousを検知します.
     */
    public static final int TARGET_UBIQUITOUS = BeaconGenreBulkFetchGeofencingSettings.TARGET_UBIQUITOUS;

    /**
     * Trackrビーコンを検知します.
     */
    public static final int TARGET_TRACKR = BeaconGenreBulkFetchGeofencingSettings.TARGET_TRACKR;

    /**
     * 1 | 2 | 4 = 7; prepare() rejects a value that has none of these bits set.
     */
    private static final int TARGET_MASK = TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;

    /**
     * BeaconGenreBulkFetchGeofencingのインスタンスを獲得します.
     *
     * @param context  アプリケーションのcontext
     * @param fileName ジャンルのデータを格納するファイル名
     * @throws IllegalArgumentException 引数にnullを指定した場合、もしくはすでに他のAPIで同じfileNameが使われた場合
     */
    public BeaconGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        fileStore = new GenreFileStore(context.getApplicationContext(), fileName);
        // The claim is tagged with this class name. If another API already claimed the file, the
        // constructor throws instead of sharing it.
        if (!fileStore.claimOwnership(TAG)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        pointCache = new BeaconPointCache(fileStore);

        detector = new BeaconDetector(context, pointCache);
        phase = BeaconPhase.IDLE;
        lock = new Object();
        // Error callbacks are posted through this handler, so listeners receive them on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        sensorMonitor = new BluetoothStateMonitor(context);
    }

    /**
     * 利用側が扱うTARGET_XXX定数値を、BeaconDetectorに渡す値に変換します。
     */
    private int mapTargetTypes(int targetTypes) {
        // Each public flag is translated bit by bit. For example, 5 (iBeacon and Trackr) yields
        // the detector's iBeacon flag OR its Trackr flag, and any bits outside 1, 2 and 4 are
        // dropped.
        return flagIfSet(targetTypes, TARGET_IBEACON, BeaconDetectionSettings.TARGET_IBEACON)
                | flagIfSet(targetTypes, TARGET_UBIQUITOUS, BeaconDetectionSettings.TARGET_UBIQUITOUS)
                | flagIfSet(targetTypes, TARGET_TRACKR, BeaconDetectionSettings.TARGET_TRACKR);
    }

    /**
     * 第一引数に第二引数のフラグがある場合に第三引数を、フラグが無い場合に0を返します.
     */
    private int flagIfSet(int targets, int checkTarget, int whenSet) {
        // For example, with targets 6 and checkTarget 2, 6 & 2 = 2, so whenSet is returned; with
        // checkTarget 1 the result is 0.
        return (targets & checkTarget) != 0 ? whenSet : 0;
    }

    /**
     * エラーを通知します。
     */
    private void notifyError(final Error error, final GeofencingListener<BeaconEventInfo> listener) {
        // startGeofencing and SensorStateWatcher call this while holding the lock, so posting
        // makes the listener run later on the main thread rather than under the lock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * 取得してきたポイントのデータを削除します.
     */
    public void clearCache() {
        // The file is cleared outside the lock; only the in-memory cache that was handed to the
        // detector is cleared under it.
        fileStore.clear();
        synchronized (lock) {
            pointCache.clear();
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
    public void prepare(List<Genre> genres, int targetTypes, final PrepareCallback callback) {

        // This is checked first, so a call with no known target bit throws without changing the
        // phase.
        if ((targetTypes & TARGET_MASK) == 0) {
            throw new IllegalArgumentException("All target types are disabled. Select at least one.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        synchronized (lock) {
            // Another prepare or an active geofencing session is rejected asynchronously with
            // ILLEGAL_STATE, and the phase is left unchanged.
            if (phase != BeaconPhase.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }

            phase = BeaconPhase.PREPARING;
        }

        // ジャンル取得で扱う検知対象の値に変換する
        int geofencingTarget = flagIfSet(targetTypes, TARGET_IBEACON, GenreRequest.TARGET_IBEACON)
                | flagIfSet(targetTypes, TARGET_UBIQUITOUS, GenreRequest.TARGET_UBIQUITOUS)
                | flagIfSet(targetTypes, TARGET_TRACKR, GenreRequest.TARGET_TRACKR);

        // The target bits get the same per-bit translation as in mapTargetTypes, but into
        // GenreRequest flags, so 3 asks for iBeacon and Ubiquitous points.
        GenrePreparer.prepare(genres, geofencingTarget, fileStore, new PrepareCallback() {
            @Override
            public void onError(Error error) {
                // Both outcomes set the phase back to IDLE before the caller is told, so the
                // callback can call prepare or startGeofencing again at once. The caller's
                // callback runs on whatever thread GenrePreparer reports from, not through
                // handler.
                synchronized (lock) {
                    phase = BeaconPhase.IDLE;
                }
                callback.onError(error);
            }

            @Override
            public void onPrepared() {
                synchronized (lock) {
                    phase = BeaconPhase.IDLE;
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
     * @param listener 検知したイベントを通知するリスナー
     * @throws IllegalArgumentException 引数がnullの場合
     * @see com.zalrotix.api.util.geofencing.Error
     */
    public void startGeofencing(BeaconGenreBulkFetchGeofencingSettings settings, BeaconGeofencingListener listener) {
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
            if (phase == BeaconPhase.GEOFENCING) {
                error = Error.ALREADY_STARTED;
            } else if (phase == BeaconPhase.PREPARING) {
                error = Error.ILLEGAL_STATE;
            } else {
                phase = BeaconPhase.GEOFENCING;

                // The settings and the forwarder are kept in fields so SensorStateWatcher can
                // restart detection with the same values once Bluetooth comes back.
                detectionSettings = new BeaconDetectionSettings.Builder()
                        .setScanInterval(settings.getScanIntervalMillis())
                        .setTargetTypes(mapTargetTypes(settings.getTargetTypes()))
                        .build();

                this.listener = listener;

                detectionListener = new BeaconDetectionForwarder(listener);

                sensorMonitor.register(new SensorStateWatcher());
                detector.startMonitoring(detectionSettings, detectionListener);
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
            // Outside GEOFENCING this does nothing, so a second call has no effect. The sensor
            // watcher is removed first so it cannot restart the detector; the cached points are
            // cleared, but the file store is kept.
            if (phase != BeaconPhase.GEOFENCING) {
                return;
            }
            sensorMonitor.unregister();
            detector.stopMonitoring();
            pointCache.clear();
            phase = BeaconPhase.IDLE;
        }
    }

    private enum BeaconPhase {
        PREPARING,
        GEOFENCING,
        IDLE
    }

    /**
     * Passes detector events to the beacon listener; onEnter and onExit cast EventInfo to
     * BeaconEventInfo.
     */
    private class BeaconDetectionForwarder implements BeaconDetectionListener {

        private BeaconGeofencingListener listener;

        private BeaconDetectionForwarder(BeaconGeofencingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            listener.onEnter((BeaconEventInfo) eventInfo);
        }

        @Override
        public void onRange(List<BeaconEventInfo> eventInfoList) {
            listener.onRange(eventInfoList);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((BeaconEventInfo) eventInfo);
        }

        @Override
        public void onError(BeaconDetector.Error error) {
            // ALREADY_STARTED is ignored. Unsupported BLE and denied permission end the session
            // through stopGeofencing before the listener is told, directly rather than posted.
            // Values not listed do nothing.
            switch (error) {
                case ALREADY_STARTED:
                    return;
                case BLE_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
            }
        }
    }

    /**
     * The phase stays GEOFENCING while Bluetooth is off. Disabling stops the detector and posts
     * SENSOR_DISABLED, and enabling restarts it with the saved settings and forwarder, with no new
     * call from the app.
     */
    private class SensorStateWatcher implements SensorStateCallback {
        @Override
        public void onSensorStateChanged(boolean enable) {
            synchronized (lock) {
                if (phase != BeaconPhase.GEOFENCING) {
                    return;
                }

                if (enable) {
                    detector.startMonitoring(detectionSettings, detectionListener);
                } else {
                    detector.stopMonitoring();
                    notifyError(Error.SENSOR_DISABLED, listener);
                }
            }
        }
    }

    private GenreFileStore fileStore;
    private BeaconPointCache pointCache;
    private BeaconDetector detector;
    private BluetoothStateMonitor sensorMonitor;

    private final Object lock;
    /**
     * After construction, this is read and written only while holding lock.
     */
    private BeaconPhase phase;
    private Handler handler;

    private BeaconDetectionSettings detectionSettings;
    private BeaconDetectionListener detectionListener;
    private GeofencingListener<BeaconEventInfo> listener;
}
