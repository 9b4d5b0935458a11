/*
 * Watches a set of GPS points through Google Play Services geofences and reports entering and
 * leaving them to a listener on the main thread. startMonitoring checks permission, the network
 * location feature and provider, moves IDLE to PREPARING and connects the GoogleApiClient;
 * onConnected registers the geofence listener, moves to MONITORING and registers one circular
 * geofence per stored point. Points added or removed while MONITORING are registered or
 * unregistered at once, otherwise only the stored set changes. Geofence events map back to points
 * through request IDs made of a per-instance prefix plus the point id, and entered points are
 * remembered so removal and stopMonitoring can report a forced exit. Enter and exit events are
 * also logged through EventLogger, and all state is guarded by one lock.
 */
package com.zalrotix.api.monitoring.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.internal.log.EventLogger;
import com.zalrotix.internal.log.GeofenceEvent;
import com.zalrotix.internal.util.PermissionChecker;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GpsPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指定したGPSポイントへの入退出を監視するインスタンスです。
 *
 */
public final class GpsDetector {
    /**
     * 監視機能の動作時に発生するエラーです。
     *
     */
    public enum Error {
        /**
         * 端末・環境がGPSトラッキング機能に対応していません。
         */
        LOCATION_NOT_SUPPORTED,

        /**
         * GPSトラッキングのパーミッションが付与されていません。
         */
        PERMISSION_DENIED,

        /**
         * GPSを利用したジオフェンスサービスを利用できません。
         */
        NOT_AVAILABLE,

        /**
         * 監視数が上限に達しています。
         */
        TOO_MANY_POINTS,

        /**
         * 既に監視が開始しています。
         */
        ALREADY_STARTED,
    }

    /**
     * IDLE before start and after stop, PREPARING between connect() and onConnected, MONITORING
     * once the listener and geofences are registered; isMonitoring counts PREPARING as running.
     */
    private enum DetectorState {
        IDLE,
        PREPARING,
        MONITORING,
    }

    private GpsDetectionListener detectionListener;

    private GeofenceListener geofenceListener;
    private final Context context;
    /**
     * Points to watch, kept in every state so onConnected can register whatever was added before
     * the connection finished.
     */
    private Set<GpsPoint> monitoringPoints;
    /**
     * Request ID to point for each geofence the device is currently inside; filled on enter and
     * emptied on exit, removal or stop.
     */
    private Map<String, GpsPoint> activeGeofences;
    private final Object lock;
    private DetectorState state;
    private GoogleApiClient googleApiClient;
    private Handler handler;
    /**
     * Prefix keeps this detector's geofences apart from other instances sharing GeofenceRegistry,
     * e.g. hashCode 12345 and point id 7 give request ID "12345_7".
     */
    private String requestIdPrefix;

    /**
     * One handler instance, so the unregister calls in stopMonitoring match what startMonitoring
     * registered.
     */
    private ConnectionHandler connectionHandler;

    /**
     * コンストラクタ。
     *
     * @param context アプリケーションのコンテキスト
     * @exception IllegalArgumentException contextがnullの場合
     */
    public GpsDetector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        this.context = context;
        this.monitoringPoints = new HashSet<GpsPoint>();
        this.activeGeofences = new HashMap<String, GpsPoint>();
        this.lock = new Object();
        this.state = DetectorState.IDLE;
        this.handler = new Handler(Looper.getMainLooper());
        this.googleApiClient = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).build();
        this.connectionHandler = new ConnectionHandler();
        this.requestIdPrefix = hashCode() + "_";
    }

    /**
     * Linear scan of the watched points; returns null when no point has the id, e.g. one removed
     * after its geofence fired.
     */
    private GpsPoint findPointById(long id) {
        for (GpsPoint point : monitoringPoints) {
            if (point.getId() == id) {
                return point;
            }
        }

        return null;
    }

    private Geofence createGeofence(GpsPoint point) {
        // Circle at the point's coordinates and radius that never expires and fires on both enter
        // and exit; the request ID is what onGeofenceEvent parses back into a point id.
        return new Geofence.Builder().setCircularRegion(point.getLatitude(), point.getLongitude(), point.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setRequestId(requestIdPrefix + point.getId()).build();
    }

    /**
     * Only the not-available, too-many-pending-intents and too-many-geofences codes become an
     * Error; any other code, success included, returns without doing anything.
     */
    private void handleErrorCode(int errorCode) {
        Error error;

        switch (errorCode) {
        case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            error = Error.NOT_AVAILABLE;
            break;

        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
            error = Error.TOO_MANY_POINTS;
            break;

        default:
            return;
        }

        // The error is posted before stopMonitoring posts its forced exits, so the main thread
        // delivers the error first.
        notifyError(error, detectionListener);

        stopMonitoring();
    }

    /**
     * Listener is passed in because startMonitoring reports errors before detectionListener is
     * set; posting to the main looper runs the callback outside the lock.
     */
    private void notifyError(final Error error, final GpsDetectionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Posts the enter or exit callback to the main thread, then logs the event synchronously on
     * the caller's thread; forced only chooses the exit reason.
     */
    private void dispatchEvent(final GpsEventInfo info, final boolean enter, final boolean forced) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // detectionListener is read when the runnable runs, not when it is posted.
                if (enter) {
                    detectionListener.onEnter(info);
                } else {
                    detectionListener.onExit(info);
                }
            }
        });

        GeoPoint point = info.getPoint();

        GeofenceEvent event = new GeofenceEvent();
        event.setPointId(point.getId());
        event.setClientId(GeofencingSdk.getInstance().getClientId());
        event.setDeviceId(EventLogger.getInstance(context).getDeviceId());
        event.setTimestamp(info.getTimestamp());

        if (enter) {
            event.setEventType(GeofenceEvent.EventType.GEOFENCE_ENTER);
        } else {
            event.setEventType(GeofenceEvent.EventType.GEOFENCE_EXIT);

            if (forced) {
                event.setExitReason(GeofenceEvent.ExitReason.MONITRING_EXIT_FORCE);
            } else {
                event.setExitReason(GeofenceEvent.ExitReason.MONITORING_EXIT_NORMAL);
            }
        }

        EventLogger.getInstance(context).logEvent(event);
    }

    /**
     * Removing from activeGeofences first means an exit is reported only for a point currently
     * entered, and a repeat call for the same ID does nothing.
     */
    private void exitGeofence(String requestId, boolean forced) {
        GpsPoint point = activeGeofences.remove(requestId);
        if (point != null) {
            dispatchEvent(new GpsEventInfo(point, new Date()), false, forced);
        }
    }

    /**
     * Builds one request for all given points; an empty array returns early because there is
     * nothing to register.
     */
    private void addGeofences(GpsPoint... points) {
        if (points.length == 0) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Makes the service fire an enter event right away for points the device is already inside
        // when they are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        for (GpsPoint point : points) {
            builder.addGeofence(createGeofence(point));
        }

        // A non-null result gets a callback whose status code goes through handleErrorCode, which
        // can stop monitoring on failure.
        PendingResult<Status> result = GeofenceRegistry.getInstance().addGeofences(builder.build(), googleApiClient);
        if (result != null) {
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    handleErrorCode(status.getStatusCode());
                }
            });
        }
    }

    /**
     * 監視対象となるGPSポイントを追加します。
     * <p>
     * 監視が開始されている状態（{@link #isMonitoring()}がtrueの状態）の場合、追加したGPSポイントの監視が即時に開始されます。
     *
     * @param point 監視対象とするGPSポイント
     * @exception IllegalArgumentException pointがnullの場合
     */
    public void addPoint(GpsPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }

        // The point is stored in every state; while PREPARING it is registered later by
        // onConnected.
        synchronized (lock) {
            this.monitoringPoints.add(point);

            if (this.state == DetectorState.MONITORING) {
                addGeofences(point);
            }
        }
    }

    /**
     * 監視対象となるGPSポイントを追加します。
     * <p>
     * 登録できなかった場合、{@link GpsDetectionListener#onError(Error)}にて{@link Error#TOO_MANY_POINTS}が通知されます。
     *
     * @param points 監視対象とするポイント一覧
     * @exception IllegalArgumentException pointsがnullの場合
     */
    public void addPoints(List<GpsPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }

        synchronized (lock) {
            this.monitoringPoints.addAll(points);

            if (this.state == DetectorState.MONITORING) {
                // The whole list is registered, including points already in the set.
                addGeofences(points.toArray(new GpsPoint[points.size()]));
            }
        }
    }

    /**
     * 監視対象ポイントの一覧をクリアします。
     */
    public void clearPoints() {
        synchronized (lock) {
            // When not IDLE, points go through removePoints so each gets a forced exit and is
            // unregistered; the copy lets removePoint shrink the set while this loops.
            if (this.state == DetectorState.IDLE) {
                this.monitoringPoints.clear();
            } else {
                removePoints(new ArrayList<GpsPoint>(this.monitoringPoints));
            }
        }
    }

    /**
     * 監視対象化されているGPSポイントの一覧を取得します。
     *
     * @return ポイントの一覧
     */
    public List<GpsPoint> getMonitoringPoints() {
        synchronized (lock) {
            // Returns a copy, so callers cannot change the watched set.
            return new ArrayList<GpsPoint>(this.monitoringPoints);
        }
    }

    /**
     * 監視が動作または準備を開始されている場合にtrueを返します。
     * <p>
     * GPS位置情報の取得は、{@link GpsDetector#startMonitoring(GpsDetectionListener)}メソッドを起点にして開始され、本メソッドの戻り値は、ポイントの監視処理の状態を表します。
     *
     * @return 監視が動作または準備を開始されている場合はtrue
     */
    public boolean isMonitoring() {
        synchronized (lock) {
            return this.state != DetectorState.IDLE;
        }
    }

    /**
     * 監視対象からGPSポイントを除外します。
     * <p>
     * 該当するGPSポイントが存在しない場合は省略されます。
     *
     * @param point 除外するGPSポイント
     * @exception IllegalArgumentException pointがnullの場合
     */
    public void removePoint(GpsPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }

        synchronized (lock) {
            // Outside MONITORING, or for a point not in the set, only the set changes and nothing
            // is unregistered.
            if (this.monitoringPoints.remove(point) && this.state == DetectorState.MONITORING) {
                // Reports a forced exit only if the point was entered, then unregisters its single
                // geofence.
                exitGeofence(this.requestIdPrefix + point.getId(), true);

                List<String> requestIds = new ArrayList<String>();
                requestIds.add(requestIdPrefix + point.getId());
                GeofenceRegistry.getInstance().removeGeofences(requestIds, googleApiClient);
            }
        }
    }

    /**
     * 監視対象からGPSポイントを除外します。
     * <p>
     * 該当するGPSポイントが存在しない場合は省略されます。
     *
     * @param points 除外するGPSポイントの一覧
     * @exception IllegalArgumentException pointsがnullの場合
     */
    public void removePoints(List<GpsPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }

        // The lock is reentrant, so each nested removePoint call enters it again without blocking.
        synchronized (lock) {
            for (GpsPoint point : points) {
                removePoint(point);
            }
        }
    }

    /**
     * 監視対象ポイントのGPS情報に対する監視を開始します。
     * <p>
     * GPS位置情報の取得は、本メソッドを起点にして開始されます。（スレッドがブロックされるわけではありません）
     *
     * @param listener イベント発生時に通知対象となるリスナー
     * @exception IllegalArgumentException listenerがnullの場合
     */
    public void startMonitoring(GpsDetectionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            // Each failed check posts its error to the given listener and leaves the state IDLE.
            if (this.state != DetectorState.IDLE) {
                notifyError(Error.ALREADY_STARTED, listener);
                return;
            }

            if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                notifyError(Error.PERMISSION_DENIED, listener);
                return;
            }

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
                notifyError(Error.LOCATION_NOT_SUPPORTED, listener);
                return;
            }

            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                notifyError(Error.NOT_AVAILABLE, listener);
                return;
            }

            // PREPARING is set before connect() so onConnected goes on; a new geofence listener is
            // made each start.
            this.state = DetectorState.PREPARING;
            this.detectionListener = listener;

            this.geofenceListener = new GeofenceEventListener();

            // Callbacks are registered per start and unregistered in stopMonitoring, so repeated
            // start and stop cycles do not stack them.
            this.googleApiClient.registerConnectionCallbacks(this.connectionHandler);
            this.googleApiClient.registerConnectionFailedListener(this.connectionHandler);

            this.googleApiClient.connect();
        }
    }

    /**
     * 対象ポイントのGPS情報に対する監視を停止します。
     * <p>
     * 登録した全てのポイントの監視が解除されます。本処理は同期的に実行されます。<br/>
     * 監視開始前、または既に監視を解除している場合には、本メソッドは呼び出されても何も行いません。
     */
    public void stopMonitoring() {
        synchronized (lock) {
            if (this.state == DetectorState.IDLE) {
                return;
            }

            // Only MONITORING has registered geofences and a registered listener; from PREPARING
            // it goes straight to disconnecting.
            if (this.state == DetectorState.MONITORING) {
                List<String> requestIds = new ArrayList<String>();
                for (GpsPoint point : this.monitoringPoints) {
                    requestIds.add(this.requestIdPrefix + point.getId());
                }
                if (!requestIds.isEmpty()) {
                    GeofenceRegistry.getInstance().removeGeofences(requestIds, googleApiClient);
                }

                // Every point still entered gets a forced exit before the map is cleared.
                if (!this.activeGeofences.isEmpty()) {

                    for (GpsPoint point : this.activeGeofences.values()) {
                        dispatchEvent(new GpsEventInfo(point, new Date()), false, true);
                    }

                    this.activeGeofences.clear();
                }

                GeofenceRegistry.getInstance().unregisterListener(googleApiClient, geofenceListener);
            }

            this.googleApiClient.unregisterConnectionCallbacks(this.connectionHandler);
            this.googleApiClient.unregisterConnectionFailedListener(this.connectionHandler);

            this.googleApiClient.disconnect();
            // IDLE makes later geofence events and connection callbacks return without acting.
            this.state = DetectorState.IDLE;
        }
    }

    private class ConnectionHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle connectionHint) {
            synchronized (lock) {
                // A connection arriving after stopMonitoring finds IDLE and is ignored.
                if (state == DetectorState.PREPARING) {
                    GeofenceRegistry.getInstance().registerListener(googleApiClient, geofenceListener);
                    state = DetectorState.MONITORING;

                    if (!monitoringPoints.isEmpty()) {
                        addGeofences(monitoringPoints.toArray(new GpsPoint[monitoringPoints.size()]));
                    }
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // A suspended connection is handled like a failure: NOT_AVAILABLE is reported and
            // monitoring stops.
            onConnectionFailed(null);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            synchronized (lock) {
                notifyError(Error.NOT_AVAILABLE, detectionListener);
                stopMonitoring();
            }
        }
    }

    private class GeofenceEventListener implements GeofenceListener {
        @Override
        public void onGeofenceEvent(GeofencingEvent event) {
            synchronized (lock) {
                // Events that arrive after stopMonitoring are dropped.
                if (state == DetectorState.IDLE) {
                    return;
                }

                if (event.hasError()) {
                    handleErrorCode(event.getErrorCode());
                    return;
                }

                // Only enter and exit transitions are requested, so anything not ENTER is handled
                // as an exit.
                boolean enter = (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER);

                for (Geofence geofence : event.getTriggeringGeofences()) {
                    // Geofences from other detectors sharing the registry lack this prefix and are
                    // skipped.
                    if (geofence.getRequestId().startsWith(requestIdPrefix)) {
                        if (enter) {
                            String requestId = geofence.getRequestId();
                            // The text after the prefix is the point id, e.g. "12345_7" with
                            // prefix "12345_" gives 7.
                            long id = Long.valueOf(geofence.getRequestId().substring(requestIdPrefix.length(), requestId.length()));

                            GpsPoint point = findPointById(id);

                            if (point != null) {
                                // A repeated enter for the same point overwrites its entry and
                                // dispatches another enter event.
                                activeGeofences.put(geofence.getRequestId(), point);

                                GpsEventInfo info = new GpsEventInfo(point, new Date());
                                dispatchEvent(info, true, false);
                            }
                        } else {
                            exitGeofence(geofence.getRequestId(), false);
                        }
                    }
                }
            }
        }
    }
}
