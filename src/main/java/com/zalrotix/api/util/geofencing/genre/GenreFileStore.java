/*
 * Keeps a list of GeoPoints in a private SharedPreferences file for each name. The list is written
 * through a Parcel into Base64 text under "points", and an owner string is kept under "owner". All
 * four methods synchronize on the instance, so the lock only covers calls on the same object; two
 * instances opened with one name share the file but not the lock. Every write uses commit, so it
 * has finished when the method returns.
 */
package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import com.zalrotix.api.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The points prepared for one geofencing object, kept in a file the app names; the file belongs
 * to the first class that claims it.
 */
public final class GenreFileStore {

    /**
     * Preference key under which the owning class's string is stored.
     */
    private static final String KEY_OWNER = "owner";
    private static final String KEY_POINTS = "points";

    private final SharedPreferences preferences;

    public GenreFileStore(final Context context, final String fileName) {
        // The prefix keeps these files apart from the mesh cache's files, and the same fileName
        // always opens the same file.
        preferences = context.getSharedPreferences("com.zalrotix.genre." + fileName, Context.MODE_PRIVATE);
    }

    /**
     * @return false when another class already owns the file
     */
    public synchronized boolean claimOwnership(final String owner) {
        final String current = preferences.getString(KEY_OWNER, null);
        // The first owner wins; a repeated claim by the same owner succeeds and rewrites the same
        // value.
        if (current != null && !current.equals(owner)) {
            return false;
        }
        preferences.edit().putString(KEY_OWNER, owner).commit();
        return true;
    }

    public synchronized void save(final List<? extends GeoPoint> points) {
        final Parcel parcel = Parcel.obtain();
        try {
            // The count goes first so that load knows how many parcelables to read back.
            parcel.writeInt(points.size());
            for (final GeoPoint point : points) {
                // writeParcelable records each point's class name, so load can rebuild the
                // concrete subclass.
                parcel.writeParcelable(point, 0);
            }
            // NO_WRAP stores the Base64 text as a single line, and load decodes it with the same
            // flag.
            preferences.edit().putString(KEY_POINTS, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).commit();
        } finally {
            // Recycling in finally returns the pooled Parcel even if writing throws.
            parcel.recycle();
        }
    }

    public synchronized List<GeoPoint> load() {
        final List<GeoPoint> points = new ArrayList<>();
        final String data = preferences.getString(KEY_POINTS, null);
        // If nothing has been saved, or the points were cleared, the result is an empty list.
        if (data == null) {
            return points;
        }
        final byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before the count is read.
            parcel.setDataPosition(0);
            final int count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                // GeoPoint's class loader resolves the class names written by save.
                points.add((GeoPoint) parcel.readParcelable(GeoPoint.class.getClassLoader()));
            }
        } finally {
            parcel.recycle();
        }
        return points;
    }

    /** Drops the prepared points (the ownership stays). */
    public synchronized void clear() {
        preferences.edit().remove(KEY_POINTS).commit();
    }
}
