package com.zalrotix.api.monitoring.wifi;

import com.zalrotix.api.WifiPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link WifiDetector.PointAdapter}.
 *
 * <p>This adapter is thread-safe.</p>
 */
public class DefaultWifiPointAdapter extends WifiDetector.PointAdapter {
    /**
     * Points are grouped by Wifi key. Every read and write holds this map's monitor, which is what
     * makes the adapter thread-safe. remove never leaves an empty set behind.
     */
    private final Map<String, Set<WifiPoint>> pointsByKey;

    public DefaultWifiPointAdapter() {
        pointsByKey = new HashMap<>();
    }

    /**
     * Add a WiFi point to this adapter.
     * @param point WiFi point.
     * @exception IllegalArgumentException Thrown if point is null.
     */
    public void add(WifiPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }

        synchronized (pointsByKey) {
            // Points sharing a key share one set. Because it is a HashSet, adding an equal point
            // twice has no effect.
            Set<WifiPoint> points = pointsByKey.get(point.getKey());
            if (points == null) {
                points = new HashSet<>();
                pointsByKey.put(point.getKey(), points);
            }

            points.add(point);
        }
    }

    /**
     * Add multiple WiFi points to this adapter.
     * @param points Points.
     * @exception IllegalArgumentException Thrown if points is null.
     */
    public void addAll(List<WifiPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }

        // Holding the monitor across the loop means other threads see the whole batch or none of
        // it. add takes the same monitor again, which Java allows. A null element throws partway
        // through, and the points before it stay added.
        synchronized (pointsByKey) {
            for (WifiPoint point : points) {
                add(point);
            }
        }
    }

    /**
     * Remove all points in this adapter.
     */
    public void clear() {
        synchronized (pointsByKey) {
            // Each point is excluded before the map is cleared. This lets an attached detector
            // dispatch a forced exit for any point it has already reported as entered.
            for (Set<WifiPoint> points : pointsByKey.values()) {
                for (WifiPoint point : points) {
                    excludeMonitoredPoint(point);
                }
            }

            pointsByKey.clear();
        }
    }

    /**
     * Get points added to this adapter.
     * @return If this adapter does not include any points, an empty list is returned.
     */
    public List<WifiPoint> getAddedPoints() {
        synchronized (pointsByKey) {
            // A new list is built on each call, so callers may change it without affecting the
            // adapter.
            List<WifiPoint> ret = new ArrayList<>();

            for (Set<WifiPoint> points : pointsByKey.values()) {
                ret.addAll(points);
            }

            return ret;
        }
    }

    @Override
    public List<WifiPoint> getPoints(List<Wifi> scanResults) {
        List<WifiPoint> ret = new ArrayList<>();

        // If two scan results share a key, that key's points appear twice in the returned list.
        synchronized (pointsByKey) {
            for (Wifi result : scanResults) {
                Set<WifiPoint> points = pointsByKey.get(result.getKey());
                if (points == null) {
                    continue;
                }
                ret.addAll(points);
            }
        }

        return ret;
    }

    /**
     * Remove a WiFi point from this adapter.
     * If point is not added to this adapter, nothing happens.
     * @param point WiFi point.
     * @exception IllegalArgumentException Thrown if point is null.
     */
    public void remove(WifiPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }

        synchronized (pointsByKey) {
            Set<WifiPoint> points = pointsByKey.get(point.getKey());
            if (points == null) {
               return;
            }

            // The point is excluded only if it was actually held, so removing an unknown point
            // dispatches nothing.
            if (points.remove(point)) {
                excludeMonitoredPoint(point);
            }

            // Cleanup unused set.
            if (points.isEmpty()) {
                pointsByKey.remove(point.getKey());
            }
        }
    }

    /**
     * Remove multiple points from this adapter.
     * @param points WiFi points.
     * @exception IllegalArgumentException Thrown if points is null.
     */
    public void removeAll(List<WifiPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }

        // As in addAll, the batch is atomic, and a null element stops it partway through.
        synchronized (pointsByKey) {
            for (WifiPoint point : points) {
                remove(point);
            }
        }
    }
}
