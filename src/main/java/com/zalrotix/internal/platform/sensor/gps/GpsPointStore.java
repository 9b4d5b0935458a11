package com.zalrotix.internal.platform.sensor.gps;

import android.location.Location;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.util.geofencing.genre.GenreFileStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The GPS points prepared in a file, and the ones to monitor around a location: the nearest
 * {@value #MAX_POINTS} (the platform's geofence limit), loaded from the file at the first lookup
 * after a clear.
 */
public final class GpsPointStore {

    static final int MAX_POINTS = 100;

    private final GenreFileStore store;
    private List<GpsPoint> points;

    public GpsPointStore(final GenreFileStore store) {
        this.store = store;
    }

    /**
     * @return a new modifiable list, nearest first
     */
    public synchronized List<GpsPoint> findPoints(final double lat, final double lng) {
        if (points == null) {
            points = new ArrayList<>();
            for (final GeoPoint point : store.load()) {
                if (point instanceof GpsPoint) {
                    points.add((GpsPoint) point);
                }
            }
        }
        final List<GpsPoint> sorted = new ArrayList<>(points);
        Collections.sort(sorted, new Comparator<GpsPoint>() {
            @Override
            public int compare(final GpsPoint a, final GpsPoint b) {
                return Float.compare(distance(lat, lng, a), distance(lat, lng, b));
            }
        });
        return new ArrayList<>(sorted.subList(0, Math.min(MAX_POINTS, sorted.size())));
    }

    public synchronized void clear() {
        points = null;
    }

    private static float distance(final double lat, final double lng, final GpsPoint point) {
        final float[] result = new float[1];
        Location.distanceBetween(lat, lng, point.getLatitude(), point.getLongitude(), result);
        return result[0];
    }
}
