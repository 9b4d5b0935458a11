package com.welterel.shufoo.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.internal.log.EventLogger;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The geofencing SDK as the app drives it through GeofencingHelper, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingHelperTest {

    private Context context;
    /** requests made before this test */
    private int before;

    @Before
    public void setUp() {
        StubServer.start();
        before = StubServer.requests().size();
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofencingHelper.initialize();
        GeofencingHelper.startGeofencing();
    }

    @After
    public void tearDown() {
        GeofencingHelper.stopGeofencing();
    }

    /** A GPS mesh enter at a kokochira geo point reaches GeofencingEventReceiver, which asks the server for that point's notice. */
    @Test
    public void enterAtAGeoPointReachesTheReceiver() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6897);
        here.setLongitude(139.7005);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> requested("getGeoKokochiraData.php?geoPointId=5001"));
    }

    /** The beacon genre list is fetched and its genres' beacon points prepared. */
    @Test
    public void genreListIsFetchedAndPrepared() {
        waitFor(() -> requested("/gfsdk/v1/genre/meta"));
        assertTrue(requested("/gfsdk/v1/genre/list"));
    }

    /** Stored logs are sent with the app's SUID and dropped once the server took them. */
    @Test
    public void logsAreSentAndDropped() {
        waitFor(() -> GeofencingSdk.getInstance().getCommonId() != null);
        GeofencingHelper.deliverLogSender(context);
        waitFor(() -> requested("/gfsdk/v1/log/send"));
        waitFor(() -> EventLogger.getInstance(context).readAll().isEmpty());
    }

    private boolean requested(String part) {
        for (String r : StubServer.requests().subList(before, StubServer.requests().size())) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
