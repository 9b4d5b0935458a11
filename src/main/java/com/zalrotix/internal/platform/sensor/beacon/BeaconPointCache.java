package com.zalrotix.internal.platform.sensor.beacon;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.monitoring.ble.Beacon;
import com.zalrotix.api.monitoring.ble.DefaultBeaconPointAdapter;
import com.zalrotix.api.util.geofencing.genre.GenreFileStore;

import java.util.List;

/**
 * The beacon points prepared in a genre file, matched to scanned beacons; loaded from the file at
 * the first match after a clear.
 */
public final class BeaconPointCache extends DefaultBeaconPointAdapter {

    private final GenreFileStore store;
    private boolean loaded;

    public BeaconPointCache(final GenreFileStore store) {
        this.store = store;
    }

    @Override
    public synchronized List<BeaconPoint> getPoints(final List<Beacon> beacons) {
        if (!loaded) {
            loaded = true;
            for (final GeoPoint point : store.load()) {
                if (point instanceof BeaconPoint) {
                    add((BeaconPoint) point);
                }
            }
        }
        return super.getPoints(beacons);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        loaded = false;
    }
}
