/*
 * Uses two chained requests. First, PageListRequest lists the pages of the type, chosen through
 * TARGETS by the enum ordinal. Then PageRequest fetches the points of all those pages. The points
 * are merged into one list, and replace swaps them into the store in place of the stored points of
 * that type. Any failure reaches the callback through toError and leaves the store unchanged.
 */
package com.zalrotix.api.support.v1.geofencing;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;
import com.zalrotix.api.WifiPoint;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.support.v1.request.PageListRequest;
import com.zalrotix.api.support.v1.request.PageRequest;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.genre.GenreFileStore;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches every point of one type (all its pages) and puts them in the store in place of the
 * stored points of that type; the callback runs on the main thread.
 */
final class PointDataPreparer {

    /**
     * Indexed by PointType.ordinal(), so its order must match the declaration order of PointType;
     * replace uses it to recognise stored points of the type.
     */
    private static final Class<?>[] CLASSES = {GpsPoint.class, WifiPoint.class, IBeaconPoint.class, UbiquitousPoint.class, TrackRPoint.class};
    /**
     * Parallel to CLASSES and also indexed by the PointType ordinal; its entry is what the first
     * request lists pages for.
     */
    private static final int[] TARGETS = {PageListRequest.TARGET_GPS, PageListRequest.TARGET_WIFI, PageListRequest.TARGET_IBEACON, PageListRequest.TARGET_UBIQUITOUS, 0};

    private PointDataPreparer() {
    }

    static void prepare(final PointType type, final GenreFileStore store, final PrepareCallback callback) {
        new PageListRequest(TARGETS[type.ordinal()]).execute(new Callback<List<Page>>() {
            @Override
            public void onComplete(final List<Page> pages) {
                // An empty page list still replaces: stored points of this type are removed,
                // points of other types stay, and success is reported.
                if (pages.isEmpty()) {
                    replace(type, store, new ArrayList<GeoPoint>());
                    callback.onPrepared();
                    return;
                }
                new PageRequest.Builder(type).addPages(pages).build().execute(new Callback<Map<Page, List<GeoPoint>>>() {
                    @Override
                    public void onComplete(final Map<Page, List<GeoPoint>> result) {
                        final List<GeoPoint> points = new ArrayList<>();
                        // Points from every page are appended in the map's iteration order; points
                        // that appear on several pages are not merged.
                        for (final List<GeoPoint> list : result.values()) {
                            points.addAll(list);
                        }
                        // The store is written only after every page has arrived, so a failure at
                        // either step leaves the earlier points in place.
                        replace(type, store, points);
                        callback.onPrepared();
                    }

                    @Override
                    public void onError(final RequestError error) {
                        callback.onError(toError(error));
                    }
                });
            }

            @Override
            public void onError(final RequestError error) {
                callback.onError(toError(error));
            }
        });
    }

    /**
     * Keeps every stored point that is not an instance of the type's class, then appends the new
     * ones; for GPS, stored [gpsA, wifiB] with new [gpsC] becomes [wifiB, gpsC]. isInstance also
     * matches subclasses.
     */
    private static void replace(final PointType type, final GenreFileStore store, final List<GeoPoint> points) {
        final List<GeoPoint> kept = new ArrayList<>();
        for (final GeoPoint point : store.load()) {
            if (!CLASSES[type.ordinal()].isInstance(point)) {
                kept.add(point);
            }
        }
        kept.addAll(points);
        store.save(kept);
    }

    private static Error toError(final RequestError error) {
        // Only NETWORK_ERROR keeps its meaning; every other RequestError, such as SERVER_ERROR,
        // becomes INTERNAL_ERROR.
        return error == RequestError.NETWORK_ERROR ? Error.NETWORK_ERROR : Error.INTERNAL_ERROR;
    }
}
