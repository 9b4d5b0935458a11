package com.welterel.shufoo.android.dao;

import android.content.Context;

import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.logic.GeofencingLogic;
import com.welterel.shufoo.android.logic.GeofencingTimerTask;
import com.zalrotix.api.GeofencingServices;
import com.zalrotix.api.client.GpsMeshGeofencingClient;
import com.zalrotix.api.client.IBeaconGenreGeofencingClient;

import java.lang.reflect.Field;
import java.util.Map;

/** Test helper: the DB accessor keeps its handle in static fields, which outlive each test's app. */
public final class DbTestSupport {

    private DbTestSupport() {
    }

    /** Forgets the previous test's database and points the accessor at this test's app. */
    static void resetAccessor(Context context) throws Exception {
        for (String name : new String[]{"shufooDB_", "db_", "context_"}) {
            Field f = ShufooDBAccessor.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field count = ShufooDBAccessor.class.getDeclaredField("readingCount_");
        count.setAccessible(true);
        count.setInt(null, 0);
        ShufooDBAccessor.init(context);
    }

    /**
     * A test's app stands for a new process, whose accessor starts empty: a handle that an earlier
     * test's app left (to that app's Shufoo.db) is dropped, and this app's database is opened. Nor
     * does it wait on kokochira geo points or geofence: the timers an earlier test's points left are
     * cancelled, its GPS-mesh and beacon monitors (one a process) stopped, and the clients that
     * GeofencingLogic made with its app replaced by this app's.
     */
    public static void forApp(Context app) {
        try {
            Field f = ShufooDBAccessor.class.getDeclaredField("context_");
            f.setAccessible(true);
            if (f.get(null) != app.getApplicationContext()) {
                resetAccessor(app);
                endKokochiraWaits();
                GpsMeshGeofencingClient gpsMesh = GeofencingServices.getGpsMeshGeofencingClient(app);
                IBeaconGenreGeofencingClient beacons = GeofencingServices.getIBeaconGenreGeofencingClient(app);
                gpsMesh.stopGeofencing();
                beacons.stopGeofencing();
                // (not null: an answer to an earlier test's genre request still reaches GeofencingLogic)
                setClient("mGpsMeshGeofencingClient", gpsMesh);
                setClient("mIBeaconGenreGeofencingClient", beacons);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setClient(String name, Object client) throws Exception {
        Field c = GeofencingLogic.class.getDeclaredField(name);
        c.setAccessible(true);
        c.set(GeofencingHelper.getGeofencingLogic(), client);
    }

    /** GeofencingLogic keeps each waiting geo point (a timer thread) in static maps, which a new process has not made yet. */
    private static void endKokochiraWaits() throws Exception {
        Field timers = GeofencingLogic.class.getDeclaredField("sTimerMap");
        timers.setAccessible(true);
        Map<?, ?> waiting = (Map<?, ?>) timers.get(null);
        if (waiting != null) {
            for (Object task : waiting.values()) {
                ((GeofencingTimerTask) task).cancel();
            }
        }
        timers.set(null, null);
        Field notices = GeofencingLogic.class.getDeclaredField("sKokochiraDataMap");
        notices.setAccessible(true);
        notices.set(null, null);
    }
}
