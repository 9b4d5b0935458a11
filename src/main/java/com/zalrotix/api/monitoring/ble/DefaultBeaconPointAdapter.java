/*
 * Supplies BeaconDetector with points by grouping them in sets under a string key built from the
 * beacon kind and its identifiers. getPoints rebuilds the same key from each scanned beacon and
 * returns every point in that group. Removing or clearing points reports each one to the attached
 * detector through excludeMonitoredPoint, so a point that was inside gets a forced exit. Every
 * method that reads or changes the map holds its monitor.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link BeaconDetector} に設定するための {@link BeaconDetector.PointAdapter} の実装クラスです。
 * モニタリングしたい {@link BeaconPoint} をセットすることで、 モニタリングすることができます。
 */
public class DefaultBeaconPointAdapter extends BeaconDetector.PointAdapter {
    /**
     * Maps a key such as "ib_" + UUID + "_" + major + "_" + minor to all points sharing those
     * identifiers; a group that becomes empty is removed.
     */
    private final Map<String, Set<BeaconPoint>> pointsByKey;

    public DefaultBeaconPointAdapter() {
        this.pointsByKey = new HashMap<>();
    }

    /**
     * Must build exactly the string keyOf(Beacon) builds for matching identifiers; for example,
     * UUID U, major 1 and minor 2 both give "ib_U_1_2". Unknown point types give null, which
     * HashMap accepts as an ordinary key.
     */
    private String keyOf(BeaconPoint point) {
        if (point instanceof IBeaconPoint) {
            IBeaconPoint iBeaconPoint = (IBeaconPoint) point;
            StringBuilder key = new StringBuilder();
            key.append("ib_");
            key.append(iBeaconPoint.getUuid());
            key.append("_");
            key.append(iBeaconPoint.getMajor());
            key.append("_");
            key.append(iBeaconPoint.getMinor());

            return key.toString();
        } else if (point instanceof UbiquitousPoint) {
            UbiquitousPoint ubiquitousPoint = (UbiquitousPoint) point;
            StringBuilder key = new StringBuilder();
            key.append("ub_");
            key.append(ubiquitousPoint.getUcode());

            return key.toString();
        } else if (point instanceof TrackRPoint) {
            TrackRPoint trackRPoint = (TrackRPoint) point;
            StringBuilder key = new StringBuilder();
            key.append("tb_");
            key.append(trackRPoint.getTrackRId());

            return key.toString();
        }
        return null;
    }

    /**
     * Mirror of keyOf(BeaconPoint), with one prefix per beacon kind; if the two ever differ,
     * getPoints stops finding the points.
     */
    private String keyOf(Beacon beacon) {
        if (beacon instanceof IBeacon) {
            IBeacon iBeacon = (IBeacon) beacon;
            StringBuilder key = new StringBuilder();
            key.append("ib_");
            key.append(iBeacon.getUuid());
            key.append("_");
            key.append(iBeacon.getMajor());
            key.append("_");
            key.append(iBeacon.getMinor());

            return key.toString();
        } else if (beacon instanceof Ubiquitous) {
            Ubiquitous ubiquitous = (Ubiquitous) beacon;
            StringBuilder key = new StringBuilder();
            key.append("ub_");
            key.append(ubiquitous.getUcode());

            return key.toString();
        } else if (beacon instanceof TrackR) {
            TrackR trackR = (TrackR) beacon;
            StringBuilder key = new StringBuilder();
            key.append("tb_");
            key.append(trackR.getId());

            return key.toString();
        }
        return null;
    }

    /**
     * BeaconPointを追加します。
     * @param point モニタリングの対象としたいBeaconPoint
     */
    public void add(BeaconPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (pointsByKey) {
            String key = keyOf(point);
            Set<BeaconPoint> points = pointsByKey.get(keyOf(point));
            if (points == null) {
                points = new HashSet<>();
                pointsByKey.put(key, points);
            }
            // The set ignores a point equal to one already in its group.
            points.add(point);
        }
    }

    /**
     * BeaconPointリストを追加します。
     * @param points モニタリング対象としたいBeaconPointのList
     */
    public void addAll(List<BeaconPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        // Holding the monitor across the loop keeps the whole list from interleaving with other
        // calls; the nested add re-enters the same monitor. A null element throws partway, leaving
        // earlier points added.
        synchronized (pointsByKey) {
            for (BeaconPoint point : points) {
                add(point);
            }
        }
    }

    /**
     * 全てのBeaconPointの情報を除去します。
     */
    public void clear() {
        synchronized (pointsByKey) {
            for (Set<BeaconPoint> points : pointsByKey.values()) {
                for (BeaconPoint p : points) {
                    // Each point is reported to the detector before the map is emptied, so points
                    // still inside get forced exits.
                    excludeMonitoredPoint(p);
                }
            }
            this.pointsByKey.clear();
        }
    }

    /**
     * BeaconPointリストを取得します。
     * @return BeaconPointリスト
     */
    public List<BeaconPoint> getAddedPoints() {
        // Returns a new list each time, so changing it does not affect the adapter.
        List<BeaconPoint> allPoints = new ArrayList<BeaconPoint>();
        synchronized (pointsByKey) {
            for (Set<BeaconPoint> points : pointsByKey.values()) {
                allPoints.addAll(points);
            }
        }
        return allPoints;
    }

    @Override
    public List<BeaconPoint> getPoints(List<Beacon> beacons) {
        List<BeaconPoint> points = new ArrayList<>();
        synchronized (pointsByKey) {
            for (Beacon beacon : beacons) {
                // Beacons whose key has no group add nothing; a group's points are all returned
                // when any beacon matches its key.
                Set<BeaconPoint> pointSet = pointsByKey.get(keyOf(beacon));
                if (pointSet == null) {
                    continue;
                }
                points.addAll(pointSet);
            }
        }
        return points;
    }

    /**
     * BeaconPointを除去します。
     * @param point 除去したいBeaconPoint
     */
    public void remove(BeaconPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (pointsByKey) {
            String key = keyOf(point);
            Set<BeaconPoint> points = pointsByKey.get(keyOf(point));
            if (points != null) {
                // Only a point that was actually present is reported to the detector; an empty
                // group is then dropped, so the map holds no empty sets.
                if (points.remove(point)) {
                    excludeMonitoredPoint(point);
                }
                if (points.isEmpty()) {
                    pointsByKey.remove(key);
                }
            }
        }
    }

    /**
     * BeaconPointリストを除去します。
     * @param points 除去したいBeaconPointのリスト
     */
    public void removeAll(List<BeaconPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        // As in addAll, the loop runs under one monitor hold, and a null element throws after
        // earlier removals have already taken effect.
        synchronized (pointsByKey) {
            for (BeaconPoint point : points) {
                remove(point);
            }
        }
    }
}
