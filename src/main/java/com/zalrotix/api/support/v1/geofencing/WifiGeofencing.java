package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.monitoring.geofencing.SensorStateCallback;
import com.zalrotix.internal.monitoring.geofencing.wifi.WifiFilterLoader;
import com.zalrotix.internal.monitoring.geofencing.wifi.WifiFilterProvider;
import com.zalrotix.internal.monitoring.geofencing.wifi.WifiSensorMonitor;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;

import java.util.List;

/**
 * <p> This class controls Wi-Fi geofencing.
 * Wi-Fi geofencing detects a user's entry and exit of the target page using Wi-Fi.
 * Callbacks for errors detected by this class are posted to the main thread.</p>
 */
public final class WifiGeofencing {

  /**
   * Owner name handed to fileCache.claim(); the constructor throws if the claim is refused, so
   * each file serves a single API class.
   */
  private static final String CLASS_NAME = "com.zalrotix.api.support.v1.geofencing.WifiGeofencing";

  private final Context context;
  private final String fileName;

  private GeofencingListener<WifiEventInfo> listener;
  private WifiDetectionSettings detectionSettings;
  private WifiDetectionListener detectionListener;

  private GeofenceFileStore fileCache;
  private WifiFilterProvider filterProvider;
  private WifiDetector detector;

  private State state;
  private final Object lock;

  private Handler handler;

  private WifiSensorMonitor sensorMonitor;

  /**
   * Transitions: IDLE→PREPARING→IDLE through prepare(), and IDLE→GEOFENCING→IDLE through start and
   * stop. Every read and write of state happens under lock.
   */
  private enum State {
    PREPARING, GEOFENCING, IDLE
  }

  /**
   * Constract of WifiGeofencing class
   *
   * @param context  Context which was got from activity
   * @param fileName The name of the file which is used to monitoring pages
   */
  public WifiGeofencing(Context context, String fileName) {
    if (context == null) {
      throw new IllegalArgumentException("context must not be null.");
    }
    if (TextUtils.isEmpty(fileName)) {
      throw new IllegalArgumentException("fileName must not be null or empty.");
    }

    // The application context is kept so this long-lived object does not hold on to the caller's
    // activity.
    this.context = context.getApplicationContext();
    this.fileName = fileName;

    // ファイルの使用状況を確認するために，プロバイダのクラス名を引数として渡す
    fileCache = new GeofenceFileStore(this.context, this.fileName);
    if (!fileCache.claim(CLASS_NAME)) {
      throw new IllegalArgumentException("This file has already been used for the other api.");
    }

    filterProvider = new WifiFilterProvider(fileCache);
    detector = new WifiDetector(this.context, filterProvider);

    state = State.IDLE;
    lock = new Object();

    // Errors raised here go through the main looper, so they run on the main thread and never
    // while a caller still holds lock.
    handler = new Handler(Looper.getMainLooper());

    sensorMonitor = new WifiSensorMonitor(this.context);
  }

  /**
   * Delete cached data.  You have to prepare page data again after clearing.
   */
  public void clearCache() {
    fileCache.clear();
  }

  /**
   * Prepare page data to startGeofencing.
   *
   * @param callback listene for operation result.
   */
  public void prepare(final PrepareCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback must not be null.");
    }

    // Checking and setting state under one lock means only one of two concurrent prepare() calls
    // can leave IDLE.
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

    // Preparation runs outside the lock. Both outcomes reset state to IDLE before forwarding, so
    // the caller's callback may call startGeofencing() right away. These results are not posted
    // through handler.
    GeofenceDataPreparer.prepare(PointType.WIFI, fileCache, new PrepareCallback() {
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
   * <p>Starts Wi-Fi geofencing.
   * Monitoring of all pages included in the file will be started.
   * If geofencing is already running, an error is sent back by the listener.</p>
   * <p>If the sensor is disabled while geofencing, monitoring is stopped and a callback occurs
   * via {@link GeofencingListener#onError(Error)}. Monitoring is resumed when the sensor is
   * enabled again.</p>
   *
   * @param settings wifi geofencing settings
   * @param listener listener for operation result
   * @see WifiGeofencingSettings
   * @see EventInfo
   * @see #stopGeofencing()
   * @see #prepare(PrepareCallback)
   */
  public void startGeofencing(WifiGeofencingSettings settings, final GeofencingListener<WifiEventInfo> listener) {
    if (settings == null) {
      throw new IllegalArgumentException("settings must not be null.");
    }
    if (listener == null) {
      throw new IllegalArgumentException("listener must not be null.");
    }

    synchronized (lock) {
      if (state == State.GEOFENCING) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onError(Error.ALREADY_STARTED);
          }
        });
        return;
      }

      if (state == State.PREPARING) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onError(Error.ILLEGAL_STATE);
          }
        });
        return;
      }

      // An empty id list (nothing prepared, or cleared by clearCache()) is reported as
      // ILLEGAL_STATE, and state stays IDLE.
      List<String> apiIds = WifiFilterLoader.loadApiIds(fileCache);
      if (apiIds.isEmpty()) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onError(Error.ILLEGAL_STATE);
          }
        });
        return;
      }

      state = State.GEOFENCING;

      detectionSettings = new WifiDetectionSettings.Builder()
          .setScanInterval(settings.getScanIntervalInMillis())
          .setFilter(apiIds)
          .build();
      this.listener = listener;
      detectionListener = new ListenerForwarder(listener);

      // The sensor monitor starts under the same lock, so a sensor change cannot act before state,
      // settings and listener are all in place.
      sensorMonitor.start(new SensorStateListener());
      startMonitoring();
    }
  }

  /**
   * Settings and listener stay null until the first successful startGeofencing(). Callers hold
   * lock.
   */
  private void startMonitoring() {
    if (detectionSettings != null && detectionListener != null) {
      detector.startMonitoring(detectionSettings, detectionListener);
    }
  }

  /**
   * stop started geofencing.
   * all of geofencing is stopped if geofencing is started.
   *
   * @see #startGeofencing(WifiGeofencingSettings, GeofencingListener)
   */
  public void stopGeofencing() {
    synchronized (lock) {
      if (state != State.GEOFENCING) {
        return;
      }

      sensorMonitor.stop();
      stopMonitoring();
      state = State.IDLE;
    }
  }

  private void stopMonitoring() {
    detector.stopMonitoring();
  }

  private void postError(final com.zalrotix.api.util.geofencing.Error error, final GeofencingListener<WifiEventInfo> listener) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onError(error);
      }
    });
  }

  /**
   * A disabled sensor stops only the detector; state stays GEOFENCING so re-enabling restarts it
   * with the stored settings.
   */
  private class SensorStateListener implements SensorStateCallback {
    @Override
    public void onSensorStateChanged(boolean enabled) {
      synchronized (lock) {
        if (state != State.GEOFENCING) {
          return;
        }

        if (enabled) {
          startMonitoring();
        } else {
          stopMonitoring();
          if (listener != null) {
            postError(com.zalrotix.api.util.geofencing.Error.SENSOR_DISABLED, listener);
          }
        }
      }
    }
  }

  /**
   * Detector events go straight to the listener without being posted through handler.
   */
  private class ListenerForwarder implements WifiDetectionListener {

    private GeofencingListener<WifiEventInfo> listener;

    public ListenerForwarder(GeofencingListener<WifiEventInfo> listener) {
      this.listener = listener;
    }

    @Override
    public void onEnter(EventInfo eventInfo) {
      this.listener.onEnter((WifiEventInfo) eventInfo);
    }

    @Override
    public void onError(WifiDetector.Error error) {
      switch (error) {
        // ALREADY_STARTED is swallowed; the listener is not told.
        case ALREADY_STARTED: {
          break;
        }

        case PERMISSION_DENIED: {
          // Geofencing is stopped before the listener hears the error, so it sees IDLE and may
          // call startGeofencing() again.
          WifiGeofencing.this.stopGeofencing();
          this.listener.onError(com.zalrotix.api.util.geofencing.Error.PERMISSION_DENIED);
          break;
        }

        case WIFI_NOT_SUPPORTED: {
          WifiGeofencing.this.stopGeofencing();
          this.listener.onError(com.zalrotix.api.util.geofencing.Error.NOT_SUPPORTED);
          break;
        }
      }
    }

    @Override
    public void onExit(EventInfo eventInfo) {
      this.listener.onExit((WifiEventInfo) eventInfo);
    }
  }
}
