package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.core.SensorStateCallback;
import com.zalrotix.internal.geofencing.common.ValueHolder;
import com.zalrotix.internal.platform.sensor.beacon.BeaconPointCache;
import com.zalrotix.internal.platform.sensor.beacon.BluetoothStateMonitor;
import com.zalrotix.api.util.geofencing.genre.GenreFileStore;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.ble.BeaconDetectionListener;
import com.zalrotix.api.monitoring.ble.BeaconDetectionSettings;
import com.zalrotix.api.monitoring.ble.BeaconDetector;
import com.zalrotix.api.monitoring.ble.BeaconEventInfo;
import com.zalrotix.api.util.geofencing.BeaconGeofencingListener;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * <i>Geofencing API</i> for BLE Beacon based geofence.<br>
 * There are two types of BLE Beacon geofence: iBeacon and Ubiquitous.<br>
 * <br>
 * <i>Geofencing API</i>ビーコンをトリガーとしたジオフェンスを扱うためのクラスです。<br>
 * iBeacon と Ubiquitous という二種類の Beacon ジオフェンスを扱うことが可能です。
 */
public final class BeaconGeofencing {

    /**
     * Passed to claimOwnership so that a file already owned under another key, such as the GPS
     * class's, is refused by this class.
     */
    private static final String OWNER_KEY = "com.zalrotix.api.support.v1.geofencing.BeaconGeofencing";

    /**
     * Equals 3 (1 | 2). The qualified names let this compile-time constant refer to the two
     * constants declared below it.
     */
    private static final int TARGET_ALL = BeaconGeofencing.TARGET_IBEACON | BeaconGeofencing.TARGET_UBIQUITOUS;

    /**
     * Monitoring target. iBeacon.
     * <br>
     * 監視対象。iBeacon。
     */
    public static final int TARGET_IBEACON = 1 << 0;

    /**
     * Monitoring target. Ubiquitous.
     * <br>
     * 監視対象。 Ubiquitous。
     */
    public static final int TARGET_UBIQUITOUS = 1 << 1;


    /**
     * Transitions are IDLE to PREPARING to IDLE and IDLE to GEOFENCING to IDLE. Only IDLE accepts
     * prepare or startGeofencing.
     */
    private enum State {
        PREPARING, GEOFENCING, IDLE
    }

    /**
     * Guards state and the detection fields. The sensor callback and the prepare worker thread
     * also take it.
     */
    private final Object lock;

    private Handler handler;
    private State state;
    private GenreFileStore fileStore;
    private BluetoothStateMonitor sensorObserver;
    private BeaconPointCache monitoringPoints;
    private BeaconDetector detector;
    private BeaconDetectionSettings detectionSettings;
    private BeaconDetectionListener detectionListener;
    private GeofencingListener<BeaconEventInfo> listener;

    /**
     * Get a <i>Geofencing API</i> instance for BLE Beacon.
     * <p>
     *
     * ビーコンジオフェンス用の<i>Geofencing API</i> のインスタンスを取得します。
     *
     * @param context current context. This will be referred to application context internally.<br>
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
    public BeaconGeofencing(Context context, String fileName) {

        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }


        fileStore = new GenreFileStore(context.getApplicationContext(), fileName);

        // Ownership is checked only after the store is opened. On refusal the constructor throws,
        // and no detector or observer is created.
        if (!fileStore.claimOwnership(OWNER_KEY)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }


        monitoringPoints = new BeaconPointCache(fileStore);
        detector = new BeaconDetector(context, monitoringPoints);

        state = State.IDLE;

        lock = new Object();

        // Errors and prepare results reach the caller on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());

        sensorObserver = new BluetoothStateMonitor(context);

    }

    /**
     * Delete the local cache.
     *<p>
     * キャッシュを削除します。
     */
    public void clearCache(){

        fileStore.clear();

    }

    // Converts geofencing target types into the detector's target type flags.
    private int toTargetFlags(int targetTypes){

        // Known bits are copied one to one, so 3 gives 3 and 1 gives 1. Any other bit is dropped,
        // so 5 gives 1.
        int result = 0;

        if((targetTypes & TARGET_IBEACON) == TARGET_IBEACON){
            result |= BeaconDetectionSettings.TARGET_IBEACON;
        }
        if((targetTypes & TARGET_UBIQUITOUS) == TARGET_UBIQUITOUS){
            result |= BeaconDetectionSettings.TARGET_UBIQUITOUS;
        }

        return result;

    }


    /**
     * Prepare geofence data for the given target types.
     *<p>
     * 指定した対象のビーコンのジオフェンス設定データを準備します。
     *
     * @param targetTypes indicates which type of beacon data will be prepared. It can be indicated data type by using bitwise OR-operator.<br>
     *                    取得対象とするデータを指定します。ビット演算のORでデータを追加して行くことが可能です。
     * @throws IllegalArgumentException if the given <code>targetTypes</code> contains none of the target constants in {@link BeaconGeofencing}.<br>
     *                                  targetTypes に このクラス（{@link BeaconGeofencing}）の対象定数がいずれも含まれていないとき。
     * @param callback will be invoked once the preparation succeeded or failed.<br>
     *                 準備処理の成功・失敗の際に通知されるコールバック。
     */
    public void prepare(int targetTypes, final PrepareCallback callback){

        // At least one known bit is required. Unknown bits are ignored, so 4 throws and 6 is
        // accepted as Ubiquitous only.
        if((targetTypes & TARGET_ALL) == 0){
            throw new IllegalArgumentException("All target types are disabled. Select at least one.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // The check and the move to PREPARING happen under one lock, so only one of two concurrent
        // calls proceeds. The other gets ILLEGAL_STATE on the main thread.
        synchronized(lock){
            if(state != State.IDLE){
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            state = State.PREPARING;
        }

        // A worker thread is used because prepareType blocks on a latch until each preparation
        // finishes.
        new Thread(new Runnable(){
            @Override
            public void run() {
                // && stops at the first failure, so Ubiquitous is not prepared after an iBeacon
                // error, and only one error is posted. prepareType has already reset the state on
                // failure.
                if(prepareType(targetTypes, TARGET_IBEACON, PointType.IBEACON, callback) &&
                        prepareType(targetTypes, TARGET_UBIQUITOUS, PointType.UBIQUITOUS, callback)){

                    synchronized(lock){
                        state = State.IDLE;
                    }

                    postPrepared(callback);

                }
            }
        }).start();

    }

    /**
     * Returns true when the type was not requested or was prepared. On failure it sets IDLE, posts
     * the error and returns false.
     */
    private boolean prepareType(int targetTypes, int expectedType, PointType type, final PrepareCallback callback){

        if((targetTypes & expectedType) == 0){
            return true;
        }

        // Either callback counts down exactly once, so the await returns after the first outcome.
        final CountDownLatch latch = new CountDownLatch(1);
        // A null value here means success. It carries the error from the callback thread to this
        // one.
        final ValueHolder<Error> errorContainer = new ValueHolder<>();

        PointDataPreparer.prepare(type, fileStore, new PrepareCallback(){
            @Override
            public void onPrepared() {
                latch.countDown();
            }

            @Override
            public void onError(Error error) {
                errorContainer.set(error);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
            // An interrupted wait is reported as INTERNAL_ERROR, whatever the preparer later
            // reports.
            errorContainer.set(Error.INTERNAL_ERROR);
        }

        if(errorContainer.get() != null){
            synchronized(lock){
                state = State.IDLE;
            }
            postError(callback, errorContainer.get());
            return false;
        }
        return true;

    }

    /**
     * Static and builds its own main-looper handler, so it needs no instance state.
     */
    private static void postError(final PrepareCallback callback, final Error error){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    private static void postPrepared(final PrepareCallback callback){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                callback.onPrepared();
            }
        });
    }

    /**
     * Start Geofencing for BLE Beacon.
     * <br>
     *
     * ビーコンのジオフェンスを開始します。<br>
     *
     * @param settings {@link BeaconGeofencingSettings}
     * @param listener will be invoked once device has detected beacon transmitter or an error occurred.<br>
     *                  ビーコンの検出およびエラーの通知時に呼び出されるコールバック。
     */
    public void startGeofencing(BeaconGeofencingSettings settings, BeaconGeofencingListener listener) {

        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Errors for a wrong state go to the listener on the main thread rather than being thrown.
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

            detectionSettings =
                new BeaconDetectionSettings.Builder().
                    setScanInterval(settings.getScanInterval()).
                    setTargetTypes(toTargetFlags(settings.getTargetTypes())).
                    build();

            this.listener = listener;
            // The wrapper is kept in a field so the sensor callback can restart the detector with
            // the same listener.
            detectionListener = new BeaconDetectionHandler(listener);

            // Registered before monitoring starts. Sensor changes only act while state is
            // GEOFENCING.
            sensorObserver.register(new SensorStateListener());
            detector.startMonitoring(detectionSettings, detectionListener);

        }
    }

    private void notifyError(final Error error, final GeofencingListener<BeaconEventInfo> listener){
        handler.post(new Runnable(){
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Finish the running Geofencing for BLE Beacon.
     * <p>
     * ビーコンのジオフェンスを停止します。
     */
    public void stopGeofencing() {

        // Does nothing unless geofencing, so repeated calls, or a call from the error path, have
        // no effect.
        synchronized (lock) {

            if (state != State.GEOFENCING) {
                return;
            }

            sensorObserver.unregister();
            detector.stopMonitoring();
            monitoringPoints.clear();

            state = State.IDLE;

        }

    }

    /**
     * Forwards detector events to the caller and casts EventInfo to BeaconEventInfo. These calls
     * run on the detector's thread, not posted.
     */
    private class BeaconDetectionHandler implements BeaconDetectionListener {

        private BeaconGeofencingListener listener;

        private BeaconDetectionHandler(BeaconGeofencingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((BeaconEventInfo) eventInfo);
        }

        @Override
        public void onRange(List<BeaconEventInfo> beacons) {
            listener.onRange(beacons);
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            listener.onEnter((BeaconEventInfo) eventInfo);
        }


        /**
         * ALREADY_STARTED is ignored. Only NOT_SUPPORTED and PERMISSION_DENIED end geofencing,
         * which is stopped before the listener runs, so state is already IDLE there.
         */
        @Override
        public void onError(BeaconDetector.Error error) {
            Error errorType = null;

            switch(error){
                case BLE_NOT_SUPPORTED:
                    errorType = Error.NOT_SUPPORTED;
                    break;
                case PERMISSION_DENIED:
                    errorType = Error.PERMISSION_DENIED;
                    break;
                case ALREADY_STARTED:
                    break;
            }

            if(errorType != null){
                stopGeofencing();
                listener.onError(errorType);
            }

        }
    }

    /**
     * State stays GEOFENCING while the sensor is off, so turning it back on restarts the detector
     * with the stored settings and listener.
     */
    private class SensorStateListener implements SensorStateCallback {

        @Override
        public void onSensorStateChanged(boolean sensorEnabled) {
            synchronized (lock) {

                if (state != State.GEOFENCING) {
                    return;
                }

                if (sensorEnabled) {
                    detector.startMonitoring(detectionSettings, detectionListener);
                } else {
                    detector.stopMonitoring();
                    notifyError(Error.SENSOR_DISABLED, listener);
                }

            }
        }
    }
}
