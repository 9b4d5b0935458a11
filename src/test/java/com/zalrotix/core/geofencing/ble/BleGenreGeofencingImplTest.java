/*
 * Runs the iBeacon genre client against StubServer under Robolectric. The SDK is initialised with
 * a key, and Bluetooth LE is made present, enabled and permitted. A receiver on the test.BEACON
 * broadcast turns each delivered result into "TYPE pointId" text in got. Calls go in order:
 * prepare, then startGeofencing, then scan results fed to the scanner's registered callbacks, and
 * the test waits on got after each step. The second test checks that an empty genre list is
 * refused through the failure listener.
 */
package com.zalrotix.core.geofencing.ble;

import static org.junit.Assert.assertEquals;
import static com.welterel.shufoo.android.start.Launch.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GeofencingSdkSettings;
import com.zalrotix.api.GeofencingServices;
import com.zalrotix.api.client.IBeaconGenreGeofencingClient;
import com.zalrotix.api.client.IBeaconGenreGeofencingSettings;
import com.zalrotix.api.event.ble.IBeaconEventInfo;
import com.zalrotix.api.group.Genre;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** iBeacon genre geofencing: a prepared genre's beacon is entered when scanned, ranged while seen, exited when gone. */
@RunWith(RobolectricTestRunner.class)
public class BleGenreGeofencingImplTest {

    /**
     * Completions, events and errors in arrival order. The final assertion compares the whole
     * list, so order matters, and JUnit's new instance per test starts it empty.
     */
    private final List<String> got = new ArrayList<>();

    @Test
    public void aScannedBeaconOfAPreparedGenreIsEnteredRangedAndExited() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        GeofencingSdk.initialize(app, new GeofencingSdkSettings.Builder().setApiKey("shufoo-geofencing-key").build());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The scan step reads callbacks from the adapter's LE scanner, so the adapter is marked
        // LE-capable and enabled before the client starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A result that can't be extracted is logged as the exception's text rather
                    // than thrown. It still counts toward the size waits and shows up in a failed
                    // comparison.
                    GeofencingResult result = GeofencingResult.extractResult(intent);
                    // Only the first event's point id is recorded.
                    got.add(result.getEventType() + " " + ((IBeaconEventInfo) result.getEventInfoList().get(0)).getPoint().getId());
                } catch (GeofencingException e) {
                    got.add(e.toString());
                }
            }
        }, new IntentFilter("test.BEACON"));

        IBeaconGenreGeofencingClient client = GeofencingServices.getIBeaconGenreGeofencingClient(app);
        client.prepare(Arrays.asList(new Genre("g1", "Supermarkets"))).addOnCompleteListener(t -> got.add("prepared " + t.isSuccessful()));
        waitFor(() -> got.contains("prepared true"));
        client.startGeofencing(new IBeaconGenreGeofencingSettings.Builder().setScanInterval(10_000).build(),
                PendingIntent.getBroadcast(app, 2, new Intent("test.BEACON"), PendingIntent.FLAG_MUTABLE))
                .addOnCompleteListener(t -> got.add("started " + t.isSuccessful()));
        waitFor(() -> got.contains("started true"));

        // iBeacon B9407F30-F5F8-466E-AFF9-25556B57FE6D major 1 minor 1, the server's point 7001
        byte[] advertisement = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xB9, 0x40, 0x7F, 0x30, (byte) 0xF5, (byte) 0xF8, 0x46, 0x6E, (byte) 0xAF, (byte) 0xF9, 0x25, 0x55, 0x6B, 0x57, (byte) 0xFE, 0x6D,
                0x00, 0x01, 0x00, 0x01, (byte) 0xC5};
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0);
        // Every callback the shadow scanner holds receives the same result, standing in for one
        // sighting of the beacon.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // 3 entries: prepared, started and the first ENTER.
        waitFor(() -> got.size() == 3);
        // stopped and started again while the beacon is still in range: the new run enters it again
        client.stopGeofencing();
        // The same action keeps events flowing to the receiver registered above.
        client.startGeofencing(new IBeaconGenreGeofencingSettings.Builder().setScanInterval(10_000).build(),
                PendingIntent.getBroadcast(app, 2, new Intent("test.BEACON"), PendingIntent.FLAG_MUTABLE))
                .addOnCompleteListener(t -> got.add("started " + t.isSuccessful()));
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // 5 entries: the second start's completion and its fresh ENTER.
        waitFor(() -> got.size() == 5);
        // 21 seconds of main-looper time pass with no new scan result, more than two 10 s scan
        // intervals. The RANGE and EXIT events come during this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> got.size() == 7);
        client.stopGeofencing();
        // Both starts report ENTER for the same point; RANGE and EXIT follow only once, after the
        // silence.
        assertEquals(Arrays.asList("prepared true", "started true", "ENTER 7001", "started true", "ENTER 7001", "RANGE 7001", "EXIT 7001"), got);
    }

    /** A server with no iBeacon genre gives an empty list: prepare fails with NO_REGISTERED_GENRE, which the app logs, instead of throwing. */
    @Test
    public void anEmptyGenreListFailsPrepare() {
        // got is fresh here, so only this test's failure entry is looked for.
        GeofencingServices.getIBeaconGenreGeofencingClient(RuntimeEnvironment.getApplication()).prepare(new ArrayList<>())
                .addOnFailureListener(e -> got.add("error " + ((GeofencingException) e).getError()));
        waitFor(() -> got.contains("error " + GeofencingException.Error.NO_REGISTERED_GENRE));
    }
}
