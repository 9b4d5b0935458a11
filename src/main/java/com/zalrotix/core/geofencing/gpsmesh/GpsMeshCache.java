package com.zalrotix.core.geofencing.gpsmesh;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.Range;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPS mesh points fetched around past locations: the searched areas and their points, each
 * kept until it expires, and at most the set number of areas (oldest dropped first).
 */
final class GpsMeshCache {

    private static final String NAME = "com.zalrotix.gpsmesh.cache";
    private static final String KEY_AREAS = "areas";

    private final SharedPreferences preferences;

    GpsMeshCache(final Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the cached points of the area holding the location, or null when no live area does
     */
    synchronized List<GpsPoint> find(final double lat, final double lng, final long expiration) {
        final JSONArray areas = load();
        final long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < areas.length(); i++) {
                final JSONObject area = areas.getJSONObject(i);
                if (now - area.getLong("time") <= expiration && contains(area, lat, lng)) {
                    final List<GpsPoint> points = new ArrayList<>();
                    final JSONArray array = area.getJSONArray("points");
                    for (int j = 0; j < array.length(); j++) {
                        final JSONObject p = array.getJSONObject(j);
                        points.add(new GpsPoint.Builder().setRadius((float) p.getDouble("radius"))
                                .setId(p.getLong("id")).setName(p.getString("name"))
                                .setLatitude(p.getDouble("lat")).setLongitude(p.getDouble("lng")).build());
                    }
                    return points;
                }
            }
        } catch (final JSONException e) {
            clear();
        }
        return null;
    }

    synchronized void put(final Range range, final List<GpsPoint> points, final int maxCount) {
        final JSONArray areas = load();
        final JSONArray kept = new JSONArray();
        try {
            for (int i = Math.max(0, areas.length() - maxCount + 1); i < areas.length(); i++) {
                kept.put(areas.get(i));
            }
            final JSONArray array = new JSONArray();
            for (final GpsPoint p : points) {
                array.put(new JSONObject().put("id", p.getId()).put("name", p.getName())
                        .put("lat", p.getLatitude()).put("lng", p.getLongitude()).put("radius", p.getRadius()));
            }
            kept.put(new JSONObject().put("time", System.currentTimeMillis())
                    .put("lat1", range.getUpperLeft().getLatitude()).put("lng1", range.getUpperLeft().getLongitude())
                    .put("lat2", range.getLowerRight().getLatitude()).put("lng2", range.getLowerRight().getLongitude())
                    .put("points", array));
        } catch (final JSONException ignore) {
        }
        preferences.edit().putString(KEY_AREAS, kept.toString()).apply();
    }

    synchronized void clear() {
        preferences.edit().clear().apply();
    }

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
        return Math.min(lat1, lat2) <= lat && lat <= Math.max(lat1, lat2)
                && Math.min(lng1, lng2) <= lng && lng <= Math.max(lng1, lng2);
    }
}
