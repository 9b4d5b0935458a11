/*
 * Checks the GPS mesh geofencing client against StubServer under Robolectric. Each test
 * initialises the SDK with an API key. The first test grants the location permission and registers
 * a receiver that records "TYPE pointId" for each test.GEOFENCE broadcast. It pushes fixes through
 * the shadow LocationManager with moveTo, and count tallies StubServer requests by path to show
 * whether the mesh area was fetched again. The second test uses an unknown key and no permission,
 * and expects both a request error and a failed start.
 */
package com.zalrotix.core.geofencing.gpsmesh;

import static org.junit.Assert.assertEquals;
import static com.welterel.shufoo.android.start.Launch.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GeofencingSdkSettings;
import com.zalrotix.api.GeofencingServices;
import com.zalrotix.api.client.GpsMeshGeofencingSettings;
import com.zalrotix.api.event.gps.GpsEventInfo;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.GenreListRequest;
import com.zalrotix.api.request.RequestError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** GPS mesh geofencing's enter/exit rules and its refusals, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GpsMeshGeofencingImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so got starts empty each time.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void startServer() {
        // Runs before each test, so the server is up before any SDK call.
        StubServer.start();
    }

    /** Inside a point's radius enters it, leaving exits it; the second fix is answered from the cached mesh area. */
    @Test
    public void entersThenExitsAPointUsingTheCachedArea() {
        initialize("shufoo-geofencing-key");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    GeofencingResult result = GeofencingResult.extractResult(intent);
                    got.add(result.getEventType() + " " + ((GpsEventInfo) result.getEventInfoList().get(0)).getPoint().getId());
                } catch (GeofencingException e) {
                    got.add(e.toString());
                }
            }
        }, new IntentFilter("test.GEOFENCE"));
        PendingIntent events = PendingIntent.getBroadcast(app, 1, new Intent("test.GEOFENCE"), PendingIntent.FLAG_MUTABLE);
        GeofencingServices.getGpsMeshGeofencingClient(app).startGeofencing(new GpsMeshGeofencingSettings.Builder().setJobId(1001).build(), events);
        // Mesh meta requests made so far. The final check compares against this, so only requests
        // caused by the two fixes count.
        int meshRequests = count("/gfsdk/v1/gps/meta");
        moveTo(35.6897, 139.7005);
        waitFor(() -> got.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // About 0.0097° of latitude south of the first fix, roughly 1 km, which lies outside point
        // 5001.
        moveTo(35.6800, 139.7005);
        waitFor(() -> got.size() == 2);
        GeofencingServices.getGpsMeshGeofencingClient(app).stopGeofencing();
        assertEquals(Arrays.asList("ENTER 5001", "EXIT 5001"), got);
        // Exactly one more meta request over two fixes: the second fix needed no new fetch.
        assertEquals(meshRequests + 1, count("/gfsdk/v1/gps/meta"));
    }

    /** A key the server does not know is refused, and geofencing without the location permission fails. */
    @Test
    public void refusesAnUnknownKeyAndAMissingPermission() {
        initialize("unknown-key");
        // The genre request carries the unknown key. A refusal arrives through onError as the
        // error's name, and a success as the genre list.
        new GenreListRequest.Builder().setTypes(4).build().execute(new Callback<List<Genre>>() {
            @Override
            public void onComplete(List<Genre> genres) {
                got.add("genres " + genres);
            }

            @Override
            public void onError(RequestError error) {
                got.add(error.name());
            }
        });
        // ACCESS_FINE_LOCATION is not granted in this test, so the start should fail with
        // PERMISSION_DENIED through the failure listener.
        GeofencingServices.getGpsMeshGeofencingClient(app)
                .startGeofencing(new GpsMeshGeofencingSettings.Builder().setJobId(1001).build(),
                        PendingIntent.getBroadcast(app, 1, new Intent("test.GEOFENCE"), PendingIntent.FLAG_MUTABLE))
                .addOnFailureListener(e -> got.add("error " + ((GeofencingException) e).getError()));
        // Two entries, one per request, in whichever order they finish, so the checks below use
        // contains.
        waitFor(() -> got.size() == 2);
        assertEquals(true, got.contains("AUTHORIZATION_FAILED"));
        assertEquals(true, got.contains("error " + GeofencingException.Error.PERMISSION_DENIED));
    }

    private void initialize(String key) {
        GeofencingSdk.initialize(app, new GeofencingSdkSettings.Builder().setApiKey(key).build());
    }

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries both a wall-clock time and an elapsed-realtime stamp taken now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static int count(String path) {
        int n = 0;
        for (String request : StubServer.requests()) {
            // Substring match: each request whose text contains the path counts once.
            n += request.contains(path) ? 1 : 0;
        }
        return n;
    }
}
