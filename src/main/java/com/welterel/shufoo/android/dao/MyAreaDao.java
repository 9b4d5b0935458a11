/*
 * Stores one location, a latitude and a longitude, in the private preference file "MyArea_Name"
 * and tells registered listeners when it is updated. Each coordinate is saved as the long bit
 * pattern of its double, and getMyArea turns it back with Double.longBitsToDouble. updateMyArea
 * writes or removes each coordinate, commits, then calls the listeners. deleteMyArea clears the
 * whole file without calling them. Registration, removal and notification all hold mLock while
 * they touch the listener map.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.welterel.shufoo.android.VoidListener;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAreaDao implements IMyAreaDao {

    private static final Object mLock = new Object();
    /**
     * Listeners are keyed by a name the caller chooses, with at most one listener per key; HashMap
     * gives no fixed call order.
     */
    private Map<String, VoidListener> mListeners = new HashMap<String, VoidListener>();

    @Override
    public MyArea getMyArea(Context context) {
        MyArea myArea = new MyArea();
        // Set to true if either coordinate exists. A file holding only a latitude yields a MyArea
        // with lat set and lng null, and an empty file yields null.
        boolean isFind = false;
        SharedPreferences preferences = context.getSharedPreferences("MyArea_Name", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("MyArea_Latitude")) {
                isFind = true;
                // The NaN default is never used because contains was checked first; the stored
                // bits give back exactly the double that was saved.
                myArea.setLat(Double.longBitsToDouble(preferences.getLong("MyArea_Latitude", Double.doubleToLongBits(Double.NaN))));
            } else {
                myArea.setLat(null);
            }
            if (preferences.contains("MyArea_Longitude")) {
                isFind = true;
                myArea.setLng(Double.longBitsToDouble(preferences.getLong("MyArea_Longitude", Double.doubleToLongBits(Double.NaN))));
            } else {
                myArea.setLng(null);
            }
        }

        if (!isFind) return null;
        return myArea;
    }

    @Override
    public void updateMyArea(Context context, MyArea myArea) {
        SharedPreferences preferences = context.getSharedPreferences("MyArea_Name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Double l = myArea.getLat();
        // A null coordinate removes the key instead of storing a marker value, so getMyArea later
        // reports it as null.
        if (l == null) {
            editor.remove("MyArea_Latitude");
        } else {
            editor.putLong("MyArea_Latitude", Double.doubleToRawLongBits(l));
        }
        l = myArea.getLng();
        if (l == null) {
            editor.remove("MyArea_Longitude");
        } else {
            editor.putLong("MyArea_Longitude", Double.doubleToRawLongBits(l));
        }
        // commit writes synchronously, so listeners called next read the new values through
        // getMyArea.
        editor.commit();
        callListeners();
    }

    @Override
    public void registerOnMyAreaChangedListener(String key, VoidListener listener) {
        synchronized (mLock) {
            // A second registration under an existing key is ignored, and the first listener stays
            // in place.
            if (mListeners.containsKey(key)) {
                Logger.debug("MyAreaDao already contains " + key + " listener");
                return;
            }
            mListeners.put(key, listener);
        }
    }

    @Override
    public void removeOnMyAreaChangedListener(String key) {
        synchronized (mLock) {
            if (mListeners.containsKey(key)) {
                mListeners.remove(key);
                Logger.debug("MyAreaDao removed " + key + " Listener");
            }
        }
    }

    private void callListeners() {
        List<VoidListener> listeners;
        synchronized (mLock) {
            if (mListeners.isEmpty()) return;
            // Copies the listeners under the lock and calls them outside it, so a listener may
            // register or remove listeners without changing the map during iteration.
            listeners = new ArrayList<VoidListener>(mListeners.values());
        }
        for (VoidListener listener : listeners) {
            listener.on();
        }
    }

    /**
     * エリア情報削除
     *
     * @param context
     */
    public static void deleteMyArea(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyArea_Name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
    }


}
