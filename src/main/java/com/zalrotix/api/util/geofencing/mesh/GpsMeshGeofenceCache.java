/*
 * Keeps, in a private SharedPreferences file, a JSON array under "areas". Each entry holds a save
 * time, two corner coordinates and its GPS points, with the oldest entry first. get first calls
 * find, which looks for an unexpired area that contains the location. On a miss, get asks
 * NearbyMeshRequest for GPS meshes, then fetches all their pages with PageRequest and keeps only
 * the GpsPoint results. put appends the new area and trims the oldest entries. find, put and clear
 * synchronize on the instance, but get does not, so the network work runs outside the lock.
 */
package com.zalrotix.api.util.geofencing.mesh;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.Coordinate;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.Range;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.NearbyMeshRequest;
import com.zalrotix.api.request.PageRequest;
import com.zalrotix.api.request.RequestError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPS mesh points fetched around past locations, in a file the owner names: each searched
 * area with its points, kept until it expires, and at most the set number of areas (oldest
 * dropped first). get answers from the cache or fetches the area from the server.
 */
public final class GpsMeshGeofenceCache {

    /**
     * Preference key under which the owning class's string is stored.
     */
    private static final String KEY_OWNER = "owner";
    /**
     * Preference key holding the JSON array of areas.
     */
    private static final String KEY_AREAS = "areas";

    private final SharedPreferences preferences;

    public GpsMeshGeofenceCache(final Context context, final String fileName) {
        // The prefix keeps these files apart from the genre store's files with the same name.
        preferences = context.getSharedPreferences("com.zalrotix.gpsmesh." + fileName, Context.MODE_PRIVATE);
    }

    /**
     * @return false when another class already owns the file
     */
    public synchronized boolean registerOwner(final String owner) {
        final String current = preferences.getString(KEY_OWNER, null);
        // The first owner wins, and a repeated registration by the same owner succeeds.
        if (current != null && !current.equals(owner)) {
            return false;
        }
        preferences.edit().putString(KEY_OWNER, owner).commit();
        return true;
    }

    /**
     * Gives the points of the area around the location (on the main thread when fetched).
     */
    public void get(final double lat, final double lng, final GpsMeshRequest.Options options, final Callback<List<GpsPoint>> callback) {
        // A hit answers synchronously on the calling thread, before get returns.
        final List<GpsPoint> cached = find(lat, lng, options.getCacheExpirationDuration());
        if (cached != null) {
            callback.onComplete(cached);
            return;
        }
        // Searches only GPS meshes around the coordinate; the response supplies the searched range
        // and the pages of each mesh.
        new NearbyMeshRequest.Builder().setTypes(NearbyMeshRequest.TARGET_GPS).setCoordinate(new Coordinate(lat, lng)).build()
                .execute(new Callback<NearbyMeshRequest.Response>() {
                    @Override
                    public void onComplete(final NearbyMeshRequest.Response response) {
                        final List<Page> pages = new ArrayList<>();
                        for (final List<Page> meshPages : response.getMeshPages().values()) {
                            pages.addAll(meshPages);
                        }
                        // An empty area is cached too, so later fixes inside it return an empty
                        // list without a request until the area expires.
                        if (pages.isEmpty()) {
                            put(response.getSearchRange(), new ArrayList<GpsPoint>(), options.getMaxCacheCount());
                            callback.onComplete(new ArrayList<GpsPoint>());
                            return;
                        }
                        new PageRequest.Builder().addPages(pages).build().execute(new Callback<Map<Page, List<GeoPoint>>>() {
                            @Override
                            public void onComplete(final Map<Page, List<GeoPoint>> result) {
                                final List<GpsPoint> points = new ArrayList<>();
                                for (final List<GeoPoint> list : result.values()) {
                                    for (final GeoPoint point : list) {
                                        // Points of other types that the pages may contain are
                                        // dropped.
                                        if (point instanceof GpsPoint) {
                                            points.add((GpsPoint) point);
                                        }
                                    }
                                }
                                // The server's search range is stored, not the requested point, so
                                // any later location inside that rectangle is a hit.
                                put(response.getSearchRange(), points, options.getMaxCacheCount());
                                callback.onComplete(points);
                            }

                            @Override
                            public void onError(final RequestError error) {
                                // Errors at either step leave the cache unchanged.
                                callback.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onError(final RequestError error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Returns the points of the first area, in stored order, that is unexpired and contains the
     * location, or null. With the default three days, an area saved exactly 259,200,000 ms ago
     * still matches because the test uses <=.
     */
    private synchronized List<GpsPoint> find(final double lat, final double lng, final long expiration) {
        final JSONArray areas = load();
        final long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < areas.length(); i++) {
                final JSONObject area = areas.getJSONObject(i);
                // Expired areas are only skipped here; they leave the file when put trims the
                // array.
                if (now - area.getLong("time") <= expiration && contains(area, lat, lng)) {
                    final List<GpsPoint> points = new ArrayList<>();
                    final JSONArray array = area.getJSONArray("points");
                    for (int j = 0; j < array.length(); j++) {
                        final JSONObject p = array.getJSONObject(j);
                        // Rebuilds each GpsPoint from the fields that put stored; radius is read
                        // as a double and narrowed back to float.
                        points.add(new GpsPoint.Builder().setRadius((float) p.getDouble("radius"))
                                .setId(p.getLong("id")).setName(p.getString("name"))
                                .setLatitude(p.getDouble("lat")).setLongitude(p.getDouble("lng")).build());
                    }
                    return points;
                }
            }
        } catch (final JSONException e) {
            // Any malformed entry clears the whole cache and yields null, so get fetches the area
            // again.
            clear();
        }
        return null;
    }

    private synchronized void put(final Range range, final List<GpsPoint> points, final int maxCount) {
        final JSONArray areas = load();
        final JSONArray kept = new JSONArray();
        try {
            // Keeps the newest maxCount-1 entries so that the appended one brings the total to
            // maxCount: with 5 stored and maxCount 5, the loop starts at 1, keeps 4, and adding
            // one makes 5. With maxCount 0, nothing is kept and only the new area remains.
            for (int i = Math.max(0, areas.length() - maxCount + 1); i < areas.length(); i++) {
                kept.put(areas.get(i));
            }
            final JSONArray array = new JSONArray();
            for (final GpsPoint p : points) {
                array.put(new JSONObject().put("id", p.getId()).put("name", p.getName())
                        .put("lat", p.getLatitude()).put("lng", p.getLongitude()).put("radius", p.getRadius()));
            }
            // Corner 1 is the upper-left and corner 2 the lower-right; contains uses min and max,
            // so the corner order does not matter.
            kept.put(new JSONObject().put("time", System.currentTimeMillis())
                    .put("lat1", range.getUpperLeft().getLatitude()).put("lng1", range.getUpperLeft().getLongitude())
                    .put("lat2", range.getLowerRight().getLatitude()).put("lng2", range.getLowerRight().getLongitude())
                    .put("points", array));
        } catch (final JSONException ignore) {
        }
        // apply writes to disk later but updates the in-memory preferences at once, so the next
        // find already sees the new area.
        preferences.edit().putString(KEY_AREAS, kept.toString()).apply();
    }

    /** Drops the cached areas (the ownership stays). */
    public synchronized void clear() {
        preferences.edit().remove(KEY_AREAS).apply();
    }

    /**
     * A missing key reads as "[]", and unparsable text reads as an empty array, so the next put
     * replaces it.
     */
    private JSONArray load() {
        try {
            return new JSONArray(preferences.getString(KEY_AREAS, "[]"));
        } catch (final JSONException e) {
            return new JSONArray();
        }
    }

    private static boolean contains(final JSONObject area, final double lat, final double lng) throws JSONException {
        final double lat1 = area.getDouble("lat1");
        final double lat2 = area.getDouble("lat2");
        final double lng1 = area.getDouble("lng1");
        final double lng2 = area.getDouble("lng2");
        // Bounds are inclusive, so a location exactly on an edge counts as inside.
        return Math.min(lat1, lat2) <= lat && lat <= Math.max(lat1, lat2)
                && Math.min(lng1, lng2) <= lng && lng <= Math.max(lng1, lng2);
    }
}
