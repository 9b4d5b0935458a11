package com.welterel.shufoo.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welterel.shufoo.android.start.Launch.requested;
import static com.welterel.shufoo.android.start.Launch.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import com.welterel.shufoo.android.logic.LogicTest;
import com.welterel.shufoo.android.start.Launch;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GeofencingSdkSettings;
import com.zalrotix.api.task.Task;
import com.zalrotix.internal.log.EventLogger;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The geofencing SDK as the app drives it through GeofencingHelper, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = LogicTest.INSTANCE.app();
        // a device with location and Bluetooth LE on and both permitted, as kokochira asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        // a new process, as on a device: Robolectric keeps statics, which hold an earlier test's Application
        GeofencingHelper.stopGeofencing();
        ReflectionHelpers.setStaticField(GeofencingSdk.class, "instance", null);
        ReflectionHelpers.setField(GeofencingHelper.getGeofencingLogic(), "mGpsMeshGeofencingClient", null);
        ReflectionHelpers.setField(GeofencingHelper.getGeofencingLogic(), "mIBeaconGenreGeofencingClient", null);
        // what ShufooApp.onCreate and, with kokochira on, LaunchActivity call
        GeofencingHelper.initialize();
        GeofencingHelper.startGeofencing();
    }

    @After
    public void tearDown() {
        Launch.geofencingAtRest();
        GeofencingHelper.stopGeofencing();
    }

    /** The server registers the client under the app's key (R.string.geofencingApiKey) and gives it its common id. */
    @Test
    public void initialisingRegistersWithTheAppsKey() {
        // both awaited: an earlier test's registration thread may have stored an id already
        waitFor(() -> requested("/gfsdk/v1/client/register") && GeofencingSdk.getInstance().getCommonId() != null);
    }

    /** A tablet fetches the common id instead of registering; the server knows no id for it, and initialising still ends. */
    @Test
    @Config(qualifiers = "large")
    public void initialisingATabletEndsWhenTheCommonIdFetchFails() {
        Task<Void> task = GeofencingSdk.initialize(app, new GeofencingSdkSettings.Builder().setApiKey("shufoo-geofencing-key").build());
        waitFor(task::isComplete);
    }

    /** GPS mesh follows the location and iBeacon genre scans once its genres are prepared; stopping ends both. */
    @Test
    public void gpsMeshAndIBeaconGenreStartAndStop() {
        waitFor(() -> !location().getLocationUpdateListeners().isEmpty() && !scanner().getScanCallbacks().isEmpty());
        GeofencingHelper.stopGeofencing();
        assertTrue(location().getLocationUpdateListeners().isEmpty());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /** The beacon genre list is fetched and its genres' beacon points prepared. */
    @Test
    public void genreListIsFetchedAndPrepared() {
        waitFor(() -> requested("/gfsdk/v1/page/points"));
        assertTrue(requested("/gfsdk/v1/genre/list") && requested("/gfsdk/v1/genre/meta"));
    }

    /** Log sending is scheduled every 15 minutes; the job sends the stored logs (the SDK's start-up entries) and drops them once the server took them. */
    @Test
    public void scheduledJobSendsAndDropsTheLogs() throws Exception {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMillis());
        assertFalse(EventLogger.getInstance(app).readAll().isEmpty());
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(null);
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(requested("/gfsdk/v1/log/send"));
        assertTrue(EventLogger.getInstance(app).readAll().isEmpty());
    }

    private ShadowLocationManager location() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }
}
