package com.zalrotix.api.monitoring.wifi;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.WorkerThread;

import com.zalrotix.internal.log.EventLogger;
import com.zalrotix.internal.log.GeofenceEvent;
import com.zalrotix.internal.log.GeofenceEvent.EventType;
import com.zalrotix.internal.log.GeofenceEvent.ExitReason;
import com.zalrotix.internal.state.PointState;
import com.zalrotix.internal.state.PointState.PointStatus;
import com.zalrotix.internal.util.PermissionChecker;
import com.zalrotix.internal.util.lock.SessionLogger;
import com.zalrotix.internal.util.alarm.AlarmScheduler;
import com.zalrotix.internal.util.alarm.AlarmSchedulerFactory;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.WifiPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Detect Wi-Fi access points.
 *
 * <p>
 * Users must set a {@link PointAdapter} that gets points by {@link Wifi}.
 * </p>
 */
public final class WifiDetector {
    /**
     * Scan interval action that is used only in this package.
     */
    private static final String SCAN_INTERVAL_ACTION = "com.zalrotix.api.WIFI_SCAN_INTERVAL";

    /**
     * Token extra data of scan interval intent.
     */
    private static final String EXTRA_TOKEN = "token";

    /**
     * Error associated with {@link WifiDetectionListener}.
     */
    public enum Error {
        /**
         * Wi-Fi is not supported on the device.
         */
        WIFI_NOT_SUPPORTED,

        /**
         * Session is already started.
         */
        ALREADY_STARTED,

        /**
         * Permissions are not granted.
         * {@link android.Manifest.permission#ACCESS_WIFI_STATE}
         * and {@link android.Manifest.permission#CHANGE_WIFI_STATE}
         * are required.
         *
         * <p>For Android 6.0 or later, {@link android.Manifest.permission#ACCESS_FINE_LOCATION} is also required.</p>
         */
        PERMISSION_DENIED,
    }

    /**
     * Guarded by lock, together with session.
     */
    private enum State {
        /**
         * Detector is ready to start session.
         */
        IDLE,

        /**
         * Detector is monitoring access points.
         */
        MONITORING,
    }

    /**
     * This has the same value as WifiEventInfo.NO_RSSI, so events created without a Wifi report
     * NO_RSSI.
     */
    private static final int UNKNOWN_RSSI = Integer.MIN_VALUE;

    /**
     * Class that represents one monitoring session of a {@link WifiDetector}.
     */
    private static class MonitoringSession extends BroadcastReceiver {
        private WifiDetector detector;
        private WifiDetectionListener listener;
        private WifiManager wifiManager;

        private Context context;
        /**
         * active is read on the main thread and the worker thread. Once it is false, no scan
         * starts and no non-forced event reaches the listener.
         */
        private final Object stateLock; // Lock for changing active.
        private boolean active;

        /**
         * This is true only between a successful startScan and the next results broadcast. Results
         * broadcasts that arrive at other times are ignored.
         */
        private boolean scanStarted;
        private List<String> ssidFilter;

        /**
         * Intent for the alarm that triggers the next scan.
         */
        private PendingIntent pendingIntent;
        private AlarmScheduler scheduler;
        private String token;

        private SessionLogger scanLock;

        /**
         * States of points.
         */
        private final Map<WifiPoint, PointState> pointStates;
        private final int enterCount;
        /**
         * This comes from getScanRate. With the default 2000 ms interval it is 10.
         */
        private final int exitCount;

        /**
         * Handler to shift tasks from worker thread to main thread.
         */
        private Handler mainHandler;

        /**
         * Handler to shift tasks from receiver to worker thread.
         */
        private Handler handler;
        private HandlerThread handlerThread;

        private MonitoringSession(
                WifiDetector detector,
                WifiDetectionSettings settings,
                WifiDetectionListener listener) {
            this.detector = detector;
            this.listener = listener;

            stateLock = new Object();

            context = detector.context;
            ssidFilter = settings.getFilter();
            scanLock = new SessionLogger(context, detector.toString());
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            scheduler = AlarmSchedulerFactory.create(context, settings.getScanInterval());

            pointStates = new HashMap<>();
            enterCount = 1;
            exitCount = getScanRate(settings.getScanInterval());
            mainHandler = new Handler(Looper.getMainLooper());
        }

        private void start() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(SCAN_INTERVAL_ACTION);
            // The receiver is registered before the first scan so the results broadcast for that
            // scan cannot be missed.
            context.registerReceiver(this, intentFilter);

            synchronized (stateLock) {
                active = true;
            }

            Intent intent = new Intent(SCAN_INTERVAL_ACTION);

            // This intent should be only sent to this package.
            intent.setPackage(context.getPackageName());

            // Alarms whose token differs from this session's are ignored in onReceive.
            token = UUID.randomUUID().toString();
            intent.putExtra(EXTRA_TOKEN, token);

            // The request code comes from the token, so each session has its own PendingIntent.
            // An alarm left over from an earlier session carries another token and is ignored.
            pendingIntent = PendingIntent.getBroadcast(context, token.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Each session has its own worker thread, which is quit in stop.
            handlerThread = new HandlerThread(UUID.randomUUID().toString());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            // Start first scan.
            scan();
        }

        /**
         * The listener is always called on the main thread. Forced events are delivered even after
         * active becomes false, which lets stop report exits. Logging happens right away on the
         * calling thread, even if the listener call is later skipped.
         */
        private void dispatchEvent(final WifiEventInfo info, final boolean entering, final boolean forced) {
            // Shift to main thread to dispatch event.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        if (!active && !forced) {
                            return;
                        }
                    }

                    if (entering) {
                        listener.onEnter(info);
                    } else {
                        listener.onExit(info);
                    }
                }
            });

            // Log this event.
            GeoPoint point = info.getPoint();

            GeofenceEvent event = new GeofenceEvent();
            event.setPointId(point.getId());
            event.setClientId(GeofencingSdk.getInstance().getClientId());
            event.setDeviceId(EventLogger.getInstance(context).getDeviceId());
            event.setTimestamp(info.getTimestamp());
            if (entering) {
                event.setRssi(info.getRssi());
                event.setEventType(EventType.GEOFENCE_ENTER);
            } else {
                event.setEventType(EventType.GEOFENCE_EXIT);
                event.setExitReason(forced ? ExitReason.MONITRING_EXIT_FORCE : ExitReason.MONITORING_EXIT_NORMAL);
            }

            EventLogger.getInstance(context).logEvent(event);
        }

        /**
         * active is cleared first, so queued non-forced events and scan tasks do nothing. Then
         * forced exits are sent for entered points, the states are cleared, and the thread,
         * receiver and alarm are released.
         */
        private void stop() {
            synchronized (stateLock) {
                active = false;
            }

            synchronized (pointStates) {
                // Check all current points.
                for (Entry<WifiPoint, PointState> entry : pointStates.entrySet()) {
                    // Dispatch callback if user is in the point.
                    if (entry.getValue().getStatus() == PointStatus.ENTER || entry.getValue().getStatus() == PointStatus.ENTERING) {
                        dispatchEvent(createEventInfo(entry.getKey(), null), false, true);
                    }
                }

                // No more events, delete point states.
                pointStates.clear();
            }

            handlerThread.quit();

            context.unregisterReceiver(this);

            scheduler.cancel(pendingIntent);
            scheduler.release();

            scanLock.close();
        }

        /**
         * Start scanning Wi-Fi access points.
         * Latter processing is triggered by results.
         */
        private void scan() {
            // Each beginScan needs one endScan. Every path that leaves no scan running calls it
            // here. A started scan ends in onReceive when its results arrive.
            scanLock.beginScan();
            boolean started;
            try {
                started = wifiManager.startScan();
            } catch (SecurityException e) {
                // Schedule the next scan if this exception happens.
                scanStarted = false;
                scheduler.schedule(pendingIntent);
                scanLock.endScan();
                return;
            } catch (Throwable e) {
                // Other failures get the same cleanup and scheduling, and are then rethrown.
                scanStarted = false;
                scheduler.schedule(pendingIntent);
                scanLock.endScan();
                throw e;
            }

            scanStarted = started;
            if (started) {
                return;
            }

            // If scanning failed, start a next alarm.
            scheduler.schedule(pendingIntent);
            scanLock.endScan();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (stateLock) {
                if (!active) {
                    return;
                }
            }

            if (SCAN_INTERVAL_ACTION.equals(intent.getAction())) {
                if (!token.equals(intent.getStringExtra(EXTRA_TOKEN))) {
                    return;
                }

                scan();
                return;
            }

            if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                return;
            }

            if (!scanStarted) {
                return;
            }

            // Results are read here and processed on the worker thread.
            List<ScanResult> scanResults = wifiManager.getScanResults();

            // Shift to background thread.
            handler.post(new ScanResultTask(this, scanResults));

            // The next alarm is scheduled only after results arrive. The interval is therefore
            // measured from the results, not from startScan.
            scheduler.schedule(pendingIntent);

            scanStarted = false;

            scanLock.endScan();
        }

        /**
         * Task that processes Wi-Fi scan results in background.
         */
        private static class ScanResultTask implements Runnable {
            private MonitoringSession owner;
            private List<ScanResult> scanResults;

            public ScanResultTask(MonitoringSession owner, List<ScanResult> scanResults) {
                this.owner = owner;
                this.scanResults = scanResults;
                this.owner.scanLock.beginScan();
            }

            private Wifi findMatchingWifi(WifiPoint point, List<Wifi> wifiList) {
                for (Wifi wifi : wifiList) {
                    if (wifi.getKey().equals(point.getKey())) {
                        return wifi;
                    }
                }

                // Not found.
                return null;
            }

            @Override
            public void run() {
                try {
                    synchronized (owner.stateLock) {
                        if (!owner.active) {
                            return;
                        }
                    }

                    // Collect access points that are needed.
                    List<Wifi> filteredScanResults = new ArrayList<>();

                    for (ScanResult result : scanResults) {
                        // SSIDs must match a filter entry exactly.
                        if (!owner.ssidFilter.contains(result.SSID)) {
                            continue;
                        }

                        filteredScanResults.add(new Wifi(result.SSID, result.BSSID, result.level));
                    }

                    // Get points related to current access points.
                    List<WifiPoint> activePoints = owner.detector.adapter.getPoints(new ArrayList<>(filteredScanResults));
                    if (activePoints == null) {
                        activePoints = new ArrayList<>();
                    } else {
                        activePoints = new ArrayList<>(activePoints);
                    }

                    synchronized (owner.pointStates) {
                        // Add new points if point is not registered yet.
                        for (WifiPoint point : activePoints) {
                            // By the adapter contract, every returned point has the key of a
                            // scanned Wifi. A point that breaks this throws and aborts the rest of
                            // this scan's processing.
                            Wifi wifi = findMatchingWifi(point, filteredScanResults);
                            if (wifi == null) {
                                throw new IllegalArgumentException("This point is not included in scanned data. point id = " + point.getId());
                            }

                            PointState state = owner.pointStates.get(point);
                            if (state == null) {
                                state = new PointState(owner.enterCount, owner.exitCount);

                                owner.pointStates.put(point, state);
                            }

                            state.beginUpdate();

                            // An enter event is dispatched only when the status is ENTER, not
                            // while it is ENTERING.
                            if (state.getStatus() == PointStatus.ENTER) {
                                owner.dispatchEvent(createEventInfo(point, wifi), true, false);
                            }

                            state.endUpdate();
                        }

                        // Update states of points that are not in the range, and collect disappeared points.
                        List<WifiPoint> disappearedPoints = new ArrayList<>();
                        // This second pass covers points tracked earlier that the adapter did not
                        // return this time.
                        for (Entry<WifiPoint, PointState> pair : owner.pointStates.entrySet()) {
                            WifiPoint point = pair.getKey();
                            if (activePoints.contains(point)) {
                                continue;
                            }

                            PointState state = pair.getValue();

                            // If the access point is gone, the state counts the miss, and the
                            // point exits only when its status reaches EXIT. If the access point
                            // is still visible, the adapter has dropped the point. It is then
                            // exited by force, if it was entered, and removed at once.
                            Wifi matchedWifi = findMatchingWifi(point, filteredScanResults);
                            if (matchedWifi == null) {
                                // Wi-Fi is disappeared.
                                state.markMissing();

                                if (state.getStatus() == PointStatus.EXIT) {
                                    owner.dispatchEvent(createEventInfo(point, null), false, false);
                                    disappearedPoints.add(point);
                                }

                                state.endUpdate();
                            } else {
                                // Wi-Fi is still detected, but the adapter no longer provides this point.
                                if (state.getStatus() == PointStatus.ENTER || state.getStatus() == PointStatus.ENTERING) {
                                    // Dispatch callback if user is in the point.
                                    owner.dispatchEvent(createEventInfo(point, null), false, true);
                                }

                                disappearedPoints.add(point);
                            }
                        }

                        // Delete disappeared points from map.
                        for (WifiPoint point : disappearedPoints) {
                            owner.pointStates.remove(point);
                        }
                    }
                } finally {
                    owner.scanLock.endScan();
                }
            }
        }
    }

    /**
     * Scan count that point states use, chosen by scan interval.
     * Shorter intervals give larger counts.
     * @param interval Scan interval.
     * @return Scan count for
     * <pre><code>interval</code></pre>
     * .
     */
    private static int getScanRate(long interval) {
        // Bounds are inclusive. For example, 5000 ms gives 10, 10000 ms gives 3, 30000 ms gives 2
        // and 120000 ms gives 1.
        if (interval <= 5000) {          // 5 seconds.
            return 10;
        } else if (interval <= 20000) {  // 20 seconds.
            return 3;
        } else if (interval <= 60000) {  // 1 minute.
            return 2;
        }

        // Interval is longer than 1 minute.
        return 1;
    }

    /**
     * Create event information from parameters.
     * @param point Detected point.
     * @param wifi Wi-Fi information to get signal information. This can be null if user is moving out from the point.
     * @return Event information that is created from parameters.
     */
    private static WifiEventInfo createEventInfo(WifiPoint point, Wifi wifi) {
        return new WifiEventInfo(point, new Date(), wifi != null ? wifi.getRssi() : UNKNOWN_RSSI);
    }

    private final Context context;
    private final PointAdapter adapter;
    /**
     * Guards state and session. The lock order is lock, then session.pointStates.
     */
    private final Object lock;
    private State state;
    private MonitoringSession session;

    /**
     * Create new instance.
     * @param context Context for {@link WifiManager}.
     * @param adapter Adapter that provides {@link WifiPoint}s from {@link Wifi} instances that are scanned in a session.
     * @exception IllegalArgumentException Thrown if context or adapter is null.
     */
    public WifiDetector(Context context, PointAdapter adapter) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        if (adapter == null) {
            throw new IllegalArgumentException("adapter must not be null.");
        }

        lock = new Object();

        this.context = context;
        this.adapter = adapter;
        // attach overwrites any earlier detector, so an adapter forwards exclusions only to the
        // last detector built with it.
        this.adapter.attach(this);

        state = State.IDLE;
    }

    /**
     * Check that preconditions for starting a monitoring session are satisfied.
     * @return Error if preconditions are not satisfied, null if preconditions are satisfied.
     */
    private Error checkPreconditions() {
        // Checks run in this order: feature, permissions, already started. A missing permission is
        // reported even while a session is running.
        PackageManager manager = context.getPackageManager();
        if (!manager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return Error.WIFI_NOT_SUPPORTED;
        }

        if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                || !PermissionChecker.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))) {
            return Error.PERMISSION_DENIED;
        }

        if (state == State.MONITORING) {
            return Error.ALREADY_STARTED;
        }

        return null;
    }

    /**
     * Exclude a point from active monitoring points.
     * @param point Target point.
     *
     * <ul>
     * <li>This method has no effect if target point is not detected.</li>
     * <li>If {@link WifiDetectionListener#onEnter} is already called, {@link WifiDetectionListener#onExit} is dispatched.</li>
     * </ul>
     */
    void excludePoint(WifiPoint point) {
        // When this is called from DefaultWifiPointAdapter, the adapter's map monitor is already
        // held. The order is then that monitor, then lock, then pointStates.
        synchronized (lock) {
            if (state != State.MONITORING) {
                return;
            }

            boolean needsCallback = false;

            synchronized (session.pointStates) {
                // Remove PointState instance from session and check whether user has entered this point.
                PointState state = session.pointStates.remove(point);
                if (state != null) {
                    if (state.getStatus() == PointStatus.ENTERING || state.getStatus() == PointStatus.ENTER) {
                        needsCallback = true;
                    }
                }
            }

            if (needsCallback) {
                // Dispatch callback if user is in the point.
                session.dispatchEvent(createEventInfo(point, null), false, true);
            }
        }
    }

    /**
     * Check that detector is monitoring access points.
     * @return True if detector is monitoring, otherwise false.
     */
    public boolean isMonitoring() {
        synchronized (lock) {
            return state == State.MONITORING;
        }
    }

    /**
     * Start new monitoring session.
     * @param settings Settings for searching Wi-Fi access points.
     * @param listener Listener for detection.
     * @exception IllegalArgumentException Thrown if one of the parameters is null.
     */
    public void startMonitoring(WifiDetectionSettings settings, final WifiDetectionListener listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            final Error error = checkPreconditions();
            if (error != null) {
                // Dispatch error to listener on main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });

                return;
            }

            // state is set under lock, so a concurrent second call gets ALREADY_STARTED.
            state = State.MONITORING;
            session = new MonitoringSession(this, settings, listener);

            session.start();
        }
    }

    /**
     * Stop monitoring session.
     */
    public void stopMonitoring() {
        synchronized (lock) {
            if (state != State.MONITORING) {
                return;
            }

            // Stopping under lock keeps excludePoint from running at the same time.
            session.stop();
            session = null;

            state = State.IDLE;
        }
    }

    /**
     * Adapter that provides {@link WifiPoint} from {@link Wifi}.
     * If it is dependent on an asynchronous process, {@link #getPoints} must be blocked until the processes are finished.
     *
     * <p>Every returned point must have the key of one of the given {@link Wifi} instances.</p>
     */
    public static abstract class PointAdapter {
        /**
         * This is null until a WifiDetector is constructed with this adapter.
         */
        private WifiDetector detector;

        void attach(WifiDetector detector) {
            this.detector = detector;
        }

        /**
         * Remove a point from detecting.
         * @param point Target point.
         * @exception IllegalArgumentException Thrown if point is null.
         *
         * <ul>
         * <li>This method has no effect if target point is not monitored.</li>
         * <li>If {@link WifiDetectionListener#onEnter} was already called, {@link WifiDetectionListener#onExit} will be called.</li>
         * </ul>
         */
        protected final void excludeMonitoredPoint(WifiPoint point) {
            if (point == null) {
                throw new IllegalArgumentException("point must not be null.");
            }

            // Not attached to a detector yet, so nothing is monitored.
            if (detector == null) {
                return;
            }

            detector.excludePoint(point);
        }

        /**
         * Get points related to scan results.
         * @param scanResults Results that user must determine points.
         * @return Related points. If there is no associated point, null
         */
        @WorkerThread
        public abstract List<WifiPoint> getPoints(List<Wifi> scanResults);
    }
}
