/*
 * Runs BLE beacon monitoring as a repeating cycle of scanning and waiting. It turns each scan
 * window's advertisements into enter, exit and range callbacks for the points a PointAdapter
 * supplies, and logs every enter or exit as a GeofenceEvent. startMonitoring builds a
 * MonitoringSession, which registers a broadcast receiver and two alarms; the receiver alternately
 * ends a scan, posting a ScanTask to the session's own HandlerThread, and starts the next one.
 * ScanTask groups results into Beacon objects, asks the adapter which points they belong to, and
 * updates a per-point PointState map that stop and handleExcludedPoint also lock. Listener
 * callbacks are posted to the main looper.
 */
package com.zalrotix.api.monitoring.ble;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.WorkerThread;

import com.zalrotix.internal.ble.BleScanner;
import com.zalrotix.internal.ble.BleScannerFactory;
import com.zalrotix.internal.ble.BeaconKey;
import com.zalrotix.internal.ble.IBeaconKey;
import com.zalrotix.internal.ble.ScanCallback;
import com.zalrotix.internal.ble.ScanFilterChain;
import com.zalrotix.internal.ble.ScanResult2;
import com.zalrotix.internal.ble.TrackRKey;
import com.zalrotix.internal.ble.UbiquitousKey;
import com.zalrotix.internal.ble.filter.ScanFilterBit1;
import com.zalrotix.internal.ble.filter.ScanFilterBit2;
import com.zalrotix.internal.ble.filter.ScanFilterBit4;
import com.zalrotix.internal.log.EventLogger;
import com.zalrotix.internal.log.GeofenceEvent;
import com.zalrotix.internal.state.PointState;
import com.zalrotix.internal.util.PermissionChecker;
import com.zalrotix.internal.util.lock.SessionLogger;
import com.zalrotix.internal.util.alarm.AlarmScheduler;
import com.zalrotix.internal.util.alarm.AlarmSchedulerFactory;
import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLEビーコンのスキャンを行うクラスです。
 */
public final class BeaconDetector {
    /**
     * Extra carrying the session token; the receiver drops any broadcast whose value differs from
     * the current session's token, so broadcasts meant for another session are ignored.
     */
    private static final String EXTRA_TOKEN = "token";
    /**
     * Broadcast when a scan window ends: the receiver stops the scanner and hands the buffered
     * results to a ScanTask.
     */
    private static final String ACTION_SCAN = "com.zalrotix.api.BLE_SCAN";
    /**
     * Broadcast when the wait between scans ends: the receiver starts the next scan window.
     */
    private static final String ACTION_SCAN_INTERVAL = "com.zalrotix.api.BLE_SCAN_INTERVAL";
    private final Context context;
    private final PointAdapter pointAdapter;
    private final Handler mainHandler;
    /**
     * Guards state and session; startMonitoring, stopMonitoring, isMonitoring and
     * handleExcludedPoint read or change them under it.
     */
    private final Object lock;
    /**
     * IDLE until a start succeeds and IDLE again after stopMonitoring; notifyEvent and notifyRange
     * read it to drop callbacks that arrive after monitoring has stopped.
     */
    private MonitorState state;
    /**
     * Set only while state is MONITORING and null otherwise.
     */
    private MonitoringSession session;

    /**
     * モニタリング開始時のエラー。
     */
    public enum Error {
        /**
         * モニタリングを開始した時に既にモニタリングが開始されていたエラー。
         */
        ALREADY_STARTED,
        /**
         * モニタリングを開始した時にパーミッションが付与されていなかった場合のエラー。
         */
        PERMISSION_DENIED,
        /**
         * モニタリングを開始した時に端末が BLE をサポートしていなかった場合のエラー。
         */
        BLE_NOT_SUPPORTED
    }

    /**
     * Drives the scan cycle from the two alarm broadcasts; it runs under the session lock, so it
     * cannot interleave with stop, which clears running under the same lock.
     */
    private static class ScanReceiver extends BroadcastReceiver {
        private MonitoringSession session;

        public ScanReceiver(MonitoringSession session) {
            this.session = session;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (session.lock) {
                // After stop, a late broadcast must not touch the stopped scanner or schedule
                // another alarm.
                if (!session.running) {
                    return;
                }
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (!session.token.equals(token)) {
                    return;
                }
                switch (intent.getAction()) {
                    case ACTION_SCAN:
                        // The scan window is stopped first, and only then are its buffered results
                        // copied.
                        session.scanner.stop();
                        List<ScanResult2> pendingResults;
                        // Copied under the list's own monitor because ScanResultCollector appends
                        // from the scanner callback; the ScanTask gets a snapshot that the next
                        // restartScan clear cannot affect.
                        synchronized (session.pendingResults) {
                            pendingResults = new ArrayList<>(session.pendingResults);
                        }
                        session.scanHandler.post(new ScanTask(pendingResults, session));
                        // Schedules the ACTION_SCAN_INTERVAL broadcast that will start the next
                        // window.
                        session.scanAlarm.schedule(session.intervalIntent);
                        // Closes the beginScan opened by restartScan; the ScanTask constructor has
                        // just opened its own pair.
                        session.logger.endScan();
                        break;
                    case ACTION_SCAN_INTERVAL:
                        session.restartScan();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Scanner callback that only buffers raw results; filtering and grouping happen later on the
     * scan thread.
     */
    private static class ScanResultCollector implements ScanCallback {
        private MonitoringSession session;

        public ScanResultCollector(MonitoringSession session) {
            this.session = session;
        }

        @Override
        public void onScanStarted() {

        }

        @Override public void onScanResult(ScanResult2 scanResult) {
            synchronized (session.pendingResults) {
                session.pendingResults.add(scanResult);
            }

        }
    }

    /**
     * Processes one window's snapshot on the scan thread: builds beacons, matches them to points,
     * updates point states and fires events.
     */
    private static class ScanTask implements Runnable {
        private MonitoringSession session;
        private List<ScanResult2> scanResults;

        private ScanTask(List<ScanResult2> scanResults, MonitoringSession session) {
            this.scanResults = scanResults;
            this.session = session;
            // Opened here on the receiver's thread and closed in the finally block of run.
            this.session.logger.beginScan();
        }

        /**
         * Returns the first beacon of the same kind as the point whose identifiers all match
         * (UUID, major and minor for iBeacon, ucode for Ubiquitous, id for TrackR), or null.
         * Beacons of another kind are skipped, so an iBeacon point never matches a TrackR beacon.
         */
        private Beacon findMatchingBeacon(BeaconPoint point, List<Beacon> beacons) {
            for (Beacon beacon : beacons) {
                if (beacon instanceof IBeacon && point instanceof IBeaconPoint) {
                    IBeacon iBeacon = (IBeacon) beacon;
                    IBeaconPoint iBeaconPoint = (IBeaconPoint) point;
                    if (!iBeacon.getUuid().equals(iBeaconPoint.getUuid())) {
                        continue;
                    }
                    if (iBeacon.getMajor() != iBeaconPoint.getMajor()) {
                        continue;
                    }
                    if (iBeacon.getMinor() != iBeaconPoint.getMinor()) {
                        continue;
                    }
                    return beacon;
                } else if (beacon instanceof Ubiquitous && point instanceof UbiquitousPoint) {
                    Ubiquitous ubiquitous = (Ubiquitous) beacon;
                    UbiquitousPoint ubiquitousPoint = (UbiquitousPoint) point;
                    if (!ubiquitous.getUcode().equals(ubiquitousPoint.getUcode())) {
                        continue;
                    }
                    return beacon;
                } else if (beacon instanceof TrackR && point instanceof TrackRPoint) {
                    TrackR trackR = (TrackR) beacon;
                    TrackRPoint trackRPoint = (TrackRPoint) point;
                    if (trackR.getId().equals(trackRPoint.getTrackRId())) {
                        return beacon;
                    } else {
                        continue;
                    }
                }
            }
            return null;
        }

        private int[] toIntArray(List<Integer> list) {
            int[] ints = new int[list.size()];
            int index = 0;
            for (Integer i: list) {
                ints[index] = i;
                index++;
            }
            return ints;
        }

        @Override
        public void run() {
            // A task queued just before stop can still run afterwards; this check makes it do
            // nothing.
            synchronized (session.lock) {
                if (!session.running) {
                    return;
                }
            }
            try {
                // One entry per distinct key the filter chain returns, collecting every RSSI seen
                // for it in this window; results no enabled filter accepts yield a null key and
                // are dropped. Example: three results for one iBeacon at -60, -72 and -65 become
                // one key holding [-60, -72, -65].
                Map<BeaconKey, List<Integer>> beaconRssisMap = new HashMap<>();
                for (ScanResult2 result : scanResults) {
                    BeaconKey key = session.filterChain.apply(result);
                    if (key == null) {
                        continue;
                    }
                    List<Integer> rssis = beaconRssisMap.get(key);
                    if (rssis == null) {
                        rssis = new ArrayList<>();
                        beaconRssisMap.put(key, rssis);
                    }
                    rssis.add(result.getRssi());
                }
                List<Beacon> beacons = new ArrayList<>();
                // One Beacon per key, built from the key's identifiers plus its RSSI readings;
                // keys of any other type are skipped.
                for (Map.Entry<BeaconKey, List<Integer>> entry : beaconRssisMap.entrySet()) {
                    BeaconKey key = entry.getKey();
                    List<Integer> value = entry.getValue();
                    Beacon beacon = null;
                    if (key instanceof IBeaconKey) {
                        IBeaconKey iBeaconKey = (IBeaconKey) key;
                        beacon = new IBeacon(toIntArray(value), iBeaconKey.getUuid(), iBeaconKey.getMajor(), iBeaconKey.getMinor(), iBeaconKey.getTxPower());
                    } else if (key instanceof UbiquitousKey) {
                        UbiquitousKey ubiquitousKey = (UbiquitousKey) key;
                        beacon = new Ubiquitous(toIntArray(value), ubiquitousKey.getUcode(), ubiquitousKey.getSendPower(), ubiquitousKey.getSendInterval(), ubiquitousKey.getSendCount(), ubiquitousKey.getVersion(), ubiquitousKey.isLowBattery());
                    } else if (key instanceof TrackRKey) {
                        TrackRKey trackRKey = (TrackRKey) key;
                        beacon = new TrackR(toIntArray(value), trackRKey.getId(), trackRKey.getTxPower());
                    } else {
                        continue;
                    }
                    beacons.add(beacon);
                }
                // The adapter gets a copy of the beacon list, and its answer is copied too; a null
                // answer counts as no points.
                List<BeaconPoint> scannedPoints = session.pointAdapter.getPoints(new ArrayList<>(beacons));
                if (scannedPoints == null) {
                    scannedPoints = new ArrayList<>();
                } else {
                    scannedPoints = new ArrayList<>(scannedPoints);
                }

                // Held for the whole state update, since stop and handleExcludedPoint change the
                // same map under this monitor.
                synchronized (session.pointStates) {
                    List<BeaconEventInfo> rangeEventInfos = new ArrayList<>();
                    for (BeaconPoint point : scannedPoints) {
                        Beacon beacon = findMatchingBeacon(point, beacons);
                        if (beacon != null) {
                            // A point seen for the first time gets a new state built from
                            // scanCounter and rangeCount.
                            PointState state = session.pointStates.get(point);
                            if (state == null) {
                                state = new PointState(session.scanCounter, session.rangeCount);
                                session.pointStates.put(point, state);
                            }
                            state.beginUpdate();
                            // ENTER fires onEnter without force, so it is dropped if monitoring
                            // has stopped; ENTERING adds the point to this window's range batch;
                            // other statuses fire nothing.
                            if (state.getStatus() == PointState.PointStatus.ENTER) {
                                session.notifyEvent(createEventInfo(point, beacon), true, false);
                            } else if (state.getStatus() == PointState.PointStatus.ENTERING){
                                rangeEventInfos.add(createEventInfo(point, beacon));
                            }
                            state.endUpdate();
                        } else {
                            // Every point the adapter returns must match a beacon in the list it
                            // was given; otherwise the task ends here, though the finally block
                            // still closes the logger scan.
                            throw new IllegalArgumentException("This point is not included in scanned data. point id = " + point.getId());
                        }
                    }

                    // Second pass: tracked points that the adapter did not return this window.
                    List<BeaconPoint> pointToRemove = new ArrayList<>();
                    for (Map.Entry<BeaconPoint, PointState> entry : session.pointStates.entrySet()) {
                        BeaconPoint point = entry.getKey();
                        if (scannedPoints.contains(point)) {
                            continue;
                        }
                        PointState state = entry.getValue();
                        // The beacon is still in range but the adapter no longer maps it to this
                        // point, so the point is treated as removed: a forced exit if it was
                        // inside, then its state is dropped.
                        Beacon beacon = findMatchingBeacon(point, beacons);
                        if (beacon != null) {
                            if (state.getStatus() == PointState.PointStatus.ENTER || state.getStatus() == PointState.PointStatus.ENTERING) {
                                session.notifyEvent(createEventInfo(point, null), false, true);
                            }
                            pointToRemove.add(point);
                            continue;
                        }
                        // The beacon was absent this window; once the state reports EXIT the point
                        // gets a normal exit and its state is dropped.
                        state.markMissing();
                        if (state.getStatus() == PointState.PointStatus.EXIT) {
                            session.notifyEvent(createEventInfo(point, null), false, false);
                            pointToRemove.add(point);
                        }
                        state.endUpdate();
                    }
                    // Removal waits until the loop ends, because removing from a HashMap while
                    // iterating its entry set would throw ConcurrentModificationException.
                    for (BeaconPoint point : pointToRemove) {
                        session.pointStates.remove(point);
                    }
                    // An empty batch posts nothing.
                    session.notifyRange(rangeEventInfos);
                }
            } finally {
                session.logger.endScan();
            }
        }
    }

    private enum MonitorState {
        IDLE, MONITORING
    }

    /**
     * 生成時のコンテキストと実装クラスを渡して生成するコンストラクター。
     *
     * @param context コンテキスト
     * @param adapter PointAdapterの実装
     */
    public BeaconDetector(Context context, PointAdapter adapter) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (adapter == null) {
            throw new IllegalArgumentException("adapter must not be null.");
        }
        this.context = context;
        this.pointAdapter = adapter;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Gives the adapter a back reference, so its excludeMonitoredPoint calls reach this
        // detector's handleExcludedPoint.
        pointAdapter.attach(this);
        this.state = MonitorState.IDLE;
        this.lock = new Object();
    }

    /**
     * Everything one monitoring run needs; a new session is built on each successful start and
     * dropped at stop, so tokens, alarms, the scan thread and point states never carry over.
     */
    private class MonitoringSession {
        private BeaconDetectionSettings settings;
        private BeaconDetectionListener listener;
        private AlarmScheduler intervalAlarm;
        private AlarmScheduler scanAlarm;
        private String token;
        private PendingIntent intervalIntent;
        private PendingIntent scanIntent;
        private BleScanner scanner;
        private ScanCallback scanCallback;
        private ScanFilterChain filterChain;
        /**
         * Filled by the scanner callback and copied by the receiver; both lock the list itself.
         */
        private final List<ScanResult2> pendingResults;
        private ScanReceiver scanReceiver;
        private HandlerThread scanThread;
        private Handler scanHandler;
        private int scanCounter;
        private final Object lock;
        private PointAdapter pointAdapter;
        private final Map<BeaconPoint, PointState> pointStates;
        private Handler mainHandler;
        /**
         * Set in start and cleared in stop; the receiver and ScanTask check it under lock before
         * acting.
         */
        private boolean running;
        private SessionLogger logger;
        private int rangeCount;

        private MonitoringSession(BeaconDetectionSettings settings, BeaconDetectionListener listener) {
            this.listener = listener;
            // Example: a 15000 ms scan interval gives a rangeCount of 3, which every PointState of
            // this session receives.
            this.rangeCount = getScanRateForInterval(settings.getScanInterval());
            this.settings = settings;
            this.pendingResults = new ArrayList<>();
            this.scanCounter = 1;
            this.lock = new Object();
            this.pointAdapter = BeaconDetector.this.pointAdapter;
            pointStates = new HashMap<>();
            this.mainHandler = BeaconDetector.this.mainHandler;
            this.logger = new SessionLogger(BeaconDetector.this.context, BeaconDetector.this.toString());
        }

        private Intent createIntent(String action) {
            Intent intent = new Intent(action);
            // Limiting the broadcast to this app's package keeps other apps from receiving the
            // alarm intents.
            intent.setPackage(BeaconDetector.this.context.getPackageName());
            intent.putExtra(EXTRA_TOKEN, token);
            return intent;
        }

        private void start() {
            synchronized (lock) {
                // Set before the receiver is registered, so the first alarm broadcast is not
                // rejected as belonging to a stopped session.
                running = true;
            }
            scanReceiver = new ScanReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_SCAN_INTERVAL);
            intentFilter.addAction(ACTION_SCAN);
            BeaconDetector.this.context.registerReceiver(scanReceiver, intentFilter);
            intervalAlarm = AlarmSchedulerFactory.create(BeaconDetector.this.context, 1000L);
            scanAlarm = AlarmSchedulerFactory.create(BeaconDetector.this.context, settings.getScanInterval());
            scanner = BleScannerFactory.create(BeaconDetector.this.context);
            scanCallback = new ScanResultCollector(this);
            // Each session gets a new token; createIntent reads it, so it must be set before the
            // two intents below are built.
            token = UUID.randomUUID().toString();
            Intent scanIntent = createIntent(ACTION_SCAN);
            Intent scanIntervalIntent = createIntent(ACTION_SCAN_INTERVAL);
            // The request code comes from the token, so each session has its own pending intents and
            // FLAG_CANCEL_CURRENT cannot cancel another detector's. The two stay distinct by action.
            this.scanIntent = PendingIntent.getBroadcast(BeaconDetector.this.context, token.hashCode(), scanIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            this.intervalIntent = PendingIntent.getBroadcast(BeaconDetector.this.context, token.hashCode(), scanIntervalIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Dedicated thread on which every ScanTask runs; the adapter's getPoints is called
            // there.
            scanThread = new HandlerThread(UUID.randomUUID().toString());
            scanThread.start();
            scanHandler = new Handler(scanThread.getLooper());

            this.filterChain = new ScanFilterChain();
            int targetTypes = settings.getTargetTypes();
            // Each target bit set in the settings adds one filter; for example, enabling only
            // iBeacon and TrackR adds the Bit1 and Bit4 filters.
            if ((targetTypes & BeaconDetectionSettings.TARGET_IBEACON) == BeaconDetectionSettings.TARGET_IBEACON) {
                filterChain.add(new ScanFilterBit1());
            }
            if ((targetTypes & BeaconDetectionSettings.TARGET_UBIQUITOUS) == BeaconDetectionSettings.TARGET_UBIQUITOUS) {
                filterChain.add(new ScanFilterBit2());
            }
            if ((targetTypes & BeaconDetectionSettings.TARGET_TRACKR) == BeaconDetectionSettings.TARGET_TRACKR) {
                filterChain.add(new ScanFilterBit4());
            }
            // Opens the first scan window; the alarms take over from here.
            restartScan();
        }

        /**
         * Posts onEnter or onExit to the main thread. A forced exit still reaches the listener
         * after state has left MONITORING, which stop and point removal rely on; the GeofenceEvent
         * below is logged at once on the calling thread, even if the callback is later dropped.
         */
        private void notifyEvent(final BeaconEventInfo eventInfo, final boolean entering, final boolean force) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (state != MonitorState.MONITORING && !force) {
                            return;
                        }
                    }
                    if (entering) {
                        listener.onEnter(eventInfo);
                    } else {
                        listener.onExit(eventInfo);
                    }
                }
            });
            GeoPoint point = eventInfo.getPoint();
            GeofenceEvent geofenceEvent = new GeofenceEvent();
            geofenceEvent.setPointId(point.getId());
            geofenceEvent.setClientId(GeofencingSdk.getInstance().getClientId());
            geofenceEvent.setDeviceId(EventLogger.getInstance(context).getDeviceId());
            geofenceEvent.setTimestamp(eventInfo.getTimestamp());
            if (entering) {
                // The enter log carries the median RSSI; an exit records whether it was forced or
                // normal.
                geofenceEvent.setRssi(median(eventInfo.getRssis()));
                geofenceEvent.setEventType(GeofenceEvent.EventType.GEOFENCE_ENTER);
            } else {
                geofenceEvent.setEventType(GeofenceEvent.EventType.GEOFENCE_EXIT);
                geofenceEvent.setExitReason(force ? GeofenceEvent.ExitReason.MONITRING_EXIT_FORCE : GeofenceEvent.ExitReason.MONITORING_EXIT_NORMAL);
            }
            EventLogger.getInstance(context).logEvent(geofenceEvent);
        }

        /**
         * All points still entering in one window are sent as a single onRange batch, checked
         * against state on the main thread.
         */
        private void notifyRange(final List<BeaconEventInfo> eventInfos) {
            if (eventInfos.size() == 0) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (state != MonitorState.MONITORING) {
                            return;
                        }
                    }
                    listener.onRange(eventInfos);
                }
            });
        }

        /**
         * Stops the scanner and clears running under the lock so the receiver cannot restart it,
         * sends forced exits for every point still inside, then tears down the thread, receiver,
         * alarms and logger.
         */
        private void stop() {
            synchronized (lock) {
                scanner.stop();
                running = false;
            }
            synchronized (pointStates) {
                for (Map.Entry<BeaconPoint, PointState> entry : pointStates.entrySet()) {
                    if (entry.getValue().getStatus() == PointState.PointStatus.ENTER || entry.getValue().getStatus() == PointState.PointStatus.ENTERING) {
                        notifyEvent(createEventInfo(entry.getKey(), null), false, true);
                    }
                }
                pointStates.clear();
            }
            // Quitting the looper discards ScanTasks still queued.
            scanThread.quit();
            BeaconDetector.this.context.unregisterReceiver(scanReceiver);
            // Each alarm is cancelled with the intent it schedules: scanAlarm fires
            // intervalIntent, and intervalAlarm fires scanIntent.
            scanAlarm.cancel(intervalIntent);
            scanAlarm.release();
            intervalAlarm.cancel(scanIntent);
            intervalAlarm.release();
            logger.close();
        }

        /**
         * Called by start and on each ACTION_SCAN_INTERVAL; clearing the buffer means a window
         * holds only its own results, and scheduling scanIntent arranges the ACTION_SCAN that ends
         * it.
         */
        private void restartScan() {
            logger.beginScan();
            pendingResults.clear();
            scanner.start(scanCallback);
            intervalAlarm.schedule(scanIntent);
        }
    }

    // スキャン間隔が短いほど大きな値を返します。
    private static int getScanRateForInterval(long interval) {
        // Bounds are inclusive: 5000 gives 10, 15000 gives 3, 60000 gives 2 and 90000 gives 1.
        if (interval <= 5000) {
            return 10;
        } else if (interval <= 20000) {
            return 3;
        } else if (interval <= 60000) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * With a null beacon, as for exits, the RSSI array is null, numeric fields are
     * Integer.MAX_VALUE and low battery is false. The casts assume the beacon is the same kind as
     * the point, which findMatchingBeacon ensures. Other point types give null.
     */
    private static BeaconEventInfo createEventInfo(BeaconPoint point, Beacon beacon) {
        if (point instanceof IBeaconPoint) {
            IBeacon iBeacon = (IBeacon) beacon;
            return new IBeaconEventInfo((IBeaconPoint) point, new Date(), iBeacon != null ? iBeacon.getRssis() : null, iBeacon != null ? iBeacon.getTxPower() : Integer.MAX_VALUE);
        } else if (point instanceof UbiquitousPoint) {
            Ubiquitous ubiquitous = (Ubiquitous) beacon;
            return new UbiquitousEventInfo((UbiquitousPoint) point, new Date(), ubiquitous != null ? ubiquitous.getRssis() : null, ubiquitous != null ? ubiquitous.getSendPower() : Integer.MAX_VALUE, ubiquitous != null ? ubiquitous.getSendInterval() : Integer.MAX_VALUE, ubiquitous != null ? ubiquitous.getSendCount() : Integer.MAX_VALUE, ubiquitous != null ? ubiquitous.isLowBattery() : false, ubiquitous != null ? ubiquitous.getVersion() : Integer.MAX_VALUE);
        } else if (point instanceof TrackRPoint) {
            TrackR trackR = (TrackR) beacon;
            return new TrackREventInfo((TrackRPoint) point, new Date(), trackR != null ? trackR.getRssis() : null, trackR != null ? trackR.getTxPower() : Integer.MAX_VALUE);
        }
        return null;
    }

    /**
     * Adapterから除去されたPointの情報を通知するために利用します。
     * @param point 除去されたPoint情報。
     */
    void handleExcludedPoint(BeaconPoint point) {
        // Ignored unless monitoring. Removing the state keeps later scans from firing anything for
        // the point, and only a point that was inside gets a forced exit.
        synchronized (lock) {
            if (state != MonitorState.MONITORING) {
                return;
            }
            boolean triggerEvent;
            synchronized (session.pointStates) {
                PointState state = session.pointStates.remove(point);
                triggerEvent = state != null && (state.getStatus() == PointState.PointStatus.ENTERING || state.getStatus() == PointState.PointStatus.ENTER);
            }
            if (triggerEvent) {
                session.notifyEvent(createEventInfo(point, null), false, true);
            }
        }
    }

    /**
     * モニタリング中かどうかを返します。
     *
     * @return モニタリング中であれば true
     */
    public boolean isMonitoring() {
        synchronized (lock) {
            return state == MonitorState.MONITORING;
        }
    }

    public void startMonitoring(BeaconDetectionSettings settings, BeaconDetectionListener listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        // Failures such as a missing permission are reported through onError instead of being
        // thrown.
        Error error = checkMonitoringPrerequisites();
        if (error != null) {
            notifyError(listener, error);
            return;
        }
        // Rechecked under the lock because another thread may have started monitoring since the
        // prerequisite check.
        synchronized (lock) {
            if (state == MonitorState.MONITORING) {
                notifyError(listener, Error.ALREADY_STARTED);
                return;
            }
            state = MonitorState.MONITORING;
            this.session = new MonitoringSession(settings, listener);
            this.session.start();
        }
    }

    public void stopMonitoring() {
        synchronized (lock) {
            if (state != MonitorState.MONITORING) {
                return;
            }
            // session.stop posts its forced exits before state becomes IDLE; because they are
            // forced, they are still delivered.
            session.stop();
            this.session = null;
            state = MonitorState.IDLE;
        }
    }

    private Error checkMonitoringPrerequisites() {
        // Checked in this order: BLE support (API 18 and the BLE feature), the Bluetooth
        // permissions, fine location on API 23 and later, and finally whether monitoring is
        // already running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Error.BLE_NOT_SUPPORTED;
        }
        if (!PermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH) || !PermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
            return Error.PERMISSION_DENIED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return Error.PERMISSION_DENIED;
        }
        synchronized (lock) {
            if (state == MonitorState.MONITORING) {
                return Error.ALREADY_STARTED;
            }
        }
        return null;
    }

    private void notifyError(BeaconDetectionListener listener, final Error error) {
        // Always posted, so onError runs on the main thread after startMonitoring has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Sorts the array in place and returns 0 for null. Example: [-70, -60, -80, -65] sorts to
     * [-80, -70, -65, -60], middle is 2, and (-70 + -65) / 2 truncates to -67.
     */
    private int median(int[] rssis) {
        if (rssis == null) {
            return 0;
        }
        Arrays.sort(rssis);
        int middle = rssis.length / 2;
        if (rssis.length % 2 == 0) {
            return (rssis[middle - 1] + rssis[middle]) / 2;
        }
        return rssis[middle];
    }

    /**
     * Subclasses supply points for scanned beacons; the detector's constructor attaches the
     * adapter.
     */
    public abstract static class PointAdapter {
        private BeaconDetector detector;

        void attach(BeaconDetector detector) {
            this.detector = detector;
        }

        /**
         * Needs an adapter already passed to a BeaconDetector, because until then detector is
         * null.
         */
        protected final void excludeMonitoredPoint(BeaconPoint point) {
            if (point == null) {
                throw new IllegalArgumentException("point must not be null.");
            }
            detector.handleExcludedPoint(point);
        }

        /**
         * Called on the scan thread; every returned point must match a beacon in the given list,
         * or that scan's ScanTask throws.
         */
        @WorkerThread
        public abstract List<BeaconPoint> getPoints(List<Beacon> beacons);
    }
}
