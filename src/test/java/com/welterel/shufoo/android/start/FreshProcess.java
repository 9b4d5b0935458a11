package com.welterel.shufoo.android.start;

import android.content.pm.PackageManager;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each test's app stands for a newly started process. Robolectric keeps static fields from one test to
 * the next, so before it makes this test's app (whose ShufooApp starts the beacon SDK), the SDK's
 * singletons and the WorkManager an earlier test's app left are let go. Named in META-INF/services for
 * Robolectric.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        end();
        // and a user's phone has Bluetooth LE, which Robolectric's device doesn't list
        Map<String, Boolean> features = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "systemFeatureList");
        features.put(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Lets the beacon SDK's singletons and the process's WorkManager go, as a new process has neither. */
    public static void end() {
        try {
            // the WorkManager's work is cancelled, its worker and task threads end (the task threads also
            // run its database's queries), then its database is closed
            if (WorkManager.isInitialized()) {
                WorkManagerImpl wm = WorkManagerImpl.getInstance();
                wm.cancelAllWork().getResult().get(20, TimeUnit.SECONDS);
                for (Object executor : new Object[]{wm.getConfiguration().getExecutor(), wm.getConfiguration().getTaskExecutor()}) {
                    if (executor instanceof ExecutorService) {
                        ((ExecutorService) executor).shutdown();
                        ((ExecutorService) executor).awaitTermination(20, TimeUnit.SECONDS);
                    }
                }
                wm.getWorkDatabase().close();
            }
            for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
                java.lang.reflect.Field f = WorkManagerImpl.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            for (String name : new String[]{"manager.BbManager", "manager.beacon.BbBeaconManager",
                    "manager.geofence.BbGeofenceManager", "manager.location.BbLocationManager",
                    "manager.notification.BbNotificationManager", "manager.database.SQLiteManager",
                    "manager.database.BbDbHelper", "dao.BbSettingsDao", "dao.SdkConfigDao", "dao.UserStatusDao",
                    "dao.CachedBeaconDao", "dao.HolidayDao", "dao.GeoDao", "dao.LogDao"}) {
                java.lang.reflect.Field f = Class.forName("jp.valnerio." + name).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
