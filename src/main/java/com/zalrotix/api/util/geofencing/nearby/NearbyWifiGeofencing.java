/*
 * Detects entering and leaving nearby Wi-Fi networks by running a WifiDetector over a file-backed
 * cache and passing its events to one GeofencingListener. The constructor claims the cache file
 * under this class's name and throws if the claim fails. startGeofencing stores the settings and
 * listener under a lock, registers a sensor watcher and starts the detector. The watcher then
 * restarts or stops the detector as the sensor toggles. stopGeofencing undoes all of this and
 * clears the in-memory results; it also runs after a fatal detector error. Errors reach the
 * listener on the main thread.
 */
package com.zalrotix.api.util.geofencing.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.sensor.state.SensorStateListener;
import com.zalrotix.internal.sensor.state.monitor.SensorMonitor;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

/**
 * 受信したWi-Fiの情報を利用して、進入・退出を検知する。
 */
public final class NearbyWifiGeofencing {

    /**
     * Name under which the constructor claims the cache file.
     */
    private static final String CLASS_NAME = "com.zalrotix.api.util.geofencing.nearby.NearbyWifiGeofencing";

    private enum GeofencingState {
        IDLE,       // ジオフェンシング実行の準備ができている状態
        GEOFENCING, // ジオフェンシング実行中の状態
    }

    private CacheStore cache;

    private SensorMonitor sensorMonitor;

    private WifiDetector detector;

    // 実行状態を管理する ロックオブジェクト
    private final Object lock;

    /**
     * Guarded by lock. It becomes GEOFENCING in startGeofencing and goes back to IDLE only in
     * stopGeofencing, so a sensor-off event leaves it at GEOFENCING.
     */
    private GeofencingState state;

    // コールバック関数を実行するハンドラ
    private Handler handler;

    private GeofencingListener<WifiEventInfo> listener;

    private EventCache resultCache;

    /**
     * Null until the first startGeofencing. startMonitoring depends on that, because it reads the
     * scan interval and filters from here.
     */
    private NearbyWifiGeofencingSettings settings;

    /**
     * コンストラクタ
     *
     * @param context  Contextを指定する
     * @param fileName Wi-Fiのscan結果が一時保存されるファイル名
     * @throws IllegalArgumentException fileNameが他のapiで既に使用されている場合
     * @throws IllegalArgumentException contextがnullの場合、またはfileNameがnullまたは空文字の場合
     */
    public NearbyWifiGeofencing(final Context context, final String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name must not be null or empty.");
        }
        cache = new CacheStore(context.getApplicationContext(), fileName);
        // If the claim fails, the constructor throws before the monitor, handler or detector
        // exists.
        if (!cache.claim(CLASS_NAME)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        sensorMonitor = new SensorMonitor(context);
        state = GeofencingState.IDLE;
        lock = new Object();
        //コールバック関数を実行するhandler
        handler = new Handler(Looper.getMainLooper());
        //Geofencing Wi-Fi Monitoring用のCache
        resultCache = new EventCache(cache);
        // The detector writes into resultCache, the same EventCache that startGeofencing
        // configures and stopGeofencing clears.
        detector = new WifiDetector(context, resultCache);
    }

    // Sensorが有効時の実処理
    private void startMonitoring() {

        //モニタリング用の設定
        final WifiDetectionSettings detectionSettings = new WifiDetectionSettings.Builder()
                .setScanInterval(settings.getScanInterval())
                .setFilter(settings.getSsidFilters())
                .build();

        // Enter and exit events go straight to the listener on whatever thread the detector calls
        // them from. Errors instead go through notifyError and the main-thread handler.
        detector.startMonitoring(detectionSettings, new WifiDetectionListener() {
            @Override
            public void onEnter(final EventInfo eventInfo) {
                listener.onEnter((WifiEventInfo) eventInfo);
            }

            @Override
            public void onExit(EventInfo eventInfo) {
                listener.onExit((WifiEventInfo) eventInfo);
            }

            @Override
            public void onError(WifiDetector.Error error) {
                // Only the two mapped errors are reported and end geofencing. Any other detector
                // error returns early, so monitoring continues and the listener hears nothing.
                switch (error) {
                    case WIFI_NOT_SUPPORTED:
                        notifyError(Error.NOT_SUPPORTED, listener);
                        break;
                    case PERMISSION_DENIED:
                        notifyError(Error.PERMISSION_DENIED, listener);
                        break;
                    default:
                        return;
                }

                //エラーのコールバックと同時にSensor listenerをunregisterしておく
                stopGeofencing();
            }
        });
    }

    /**
     * The listener is a parameter rather than the field, so the ALREADY_STARTED case can answer
     * the second caller's listener without replacing the running one.
     */
    private void notifyError(final Error error, final GeofencingListener<WifiEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void stopMonitoring() {
        detector.stopMonitoring();
    }

    /**
     * 受信したWi-Fiのキャッシュをクリアする
     *
     * @see CacheStore
     */
    public void clearCache() {
        //file内のキャッシュをclear
        cache.clear();
        //inmemoryのキャッシュもclear
        resultCache.clear();
    }

    /**
     * Geofencing Wi-Fi Monitoringを開始する
     *
     * @param settings ジオフェンシングの設定
     * @param listener 監視状態が更新された場合に通知される
     * @throws IllegalArgumentException listenerがnullの場合
     * @throws IllegalArgumentException settingがnullの場合
     * @see GeofencingListener
     * @see NearbyWifiGeofencingSettings
     */
    public void startGeofencing(final NearbyWifiGeofencingSettings settings, final GeofencingListener<WifiEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Checking and setting state in one synchronized block means two concurrent starts produce
        // one run and one ALREADY_STARTED error.
        synchronized (lock) {
            //すでに開始されている場合は処理を行わない
            if (state == GeofencingState.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
                return;
            }

            this.listener = listener;
            state = GeofencingState.GEOFENCING;

            this.settings = settings;

            // Done before the detector starts, so its results land in a cache already configured
            // from these settings.
            resultCache.configure(this.settings);

            //Sensorのリスナーを登録
            sensorMonitor.register(new SensorStateListener() {
                @Override
                public void onSensorStateChanged(final boolean sensorEnabled) {
                    // The state check drops sensor changes that arrive after stopGeofencing. A
                    // disabled sensor only stops the detector, so a later enable restarts it with
                    // the stored settings.
                    synchronized (lock) {
                        if (state != GeofencingState.GEOFENCING) {
                            return;
                        }

                        if (sensorEnabled) {
                            startMonitoring();
                        } else {
                            notifyError(Error.SENSOR_DISABLED, NearbyWifiGeofencing.this.listener);
                            stopMonitoring();
                        }
                    }
                }
            });
            // The detector starts at once instead of waiting for the first sensor callback.
            startMonitoring();
        }
    }

    /**
     * すでに開始されているGeofencing Wi-Fi Monitoringを終了する
     */
    public void stopGeofencing() {
        synchronized (lock) {
            // A second stop finds IDLE and returns, so repeated calls are harmless.
            if (state == GeofencingState.IDLE) {
                // すでに停止中の場合 何もしない
                return;
            }
            //SensorListenerのunregister
            sensorMonitor.unregister();
            // Only the in-memory results are cleared on stop. The file cache survives and is
            // emptied only by clearCache.
            stopMonitoring();
            //inmemoryのキャッシュをclear
            resultCache.clear();
            state = GeofencingState.IDLE;
        }
    }
}
