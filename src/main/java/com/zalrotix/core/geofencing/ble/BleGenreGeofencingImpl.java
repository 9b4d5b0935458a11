/*
 * Turns iBeacon advertisements into geofence events for the points of chosen genres. prepare asks
 * the server for the genres' pages and then for the pages' points, and keeps the iBeacon ones as
 * JSON in SharedPreferences. startGeofencing loads them back, starts a BLE scan with this object
 * as the callback, and posts a tick every scan interval. onScanResult records RSSIs per point key
 * and sends ENTER on first sight; each tick sends RANGE for the points heard since the last tick
 * and EXIT for those not heard. The static running field, guarded by the class lock, lets one
 * instance scan at a time.
 */
package com.zalrotix.core.geofencing.ble;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.client.IBeaconGenreGeofencingClient;
import com.zalrotix.api.client.IBeaconGenreGeofencingSettings;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.internal.task.TaskSource;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.request.PageRequest;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.task.Task;
import com.zalrotix.core.geofencing.GeofencingDelivery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * iBeacon genre geofencing: prepare fetches the genres' iBeacon points from the server and keeps
 * them; startGeofencing scans for iBeacons, sends ENTER when a point's beacon is first seen, RANGE
 * with the points in range every scan interval, and EXIT when a beacon was not seen for a whole
 * interval. One monitoring runs per process.
 */
public final class BleGenreGeofencingImpl extends ScanCallback implements IBeaconGenreGeofencingClient {

    /**
     * SharedPreferences file holding the prepared points; clearCache wipes all of it.
     */
    private static final String NAME = "com.zalrotix.blegenre.points";
    private static final String KEY_POINTS = "points";
    /**
     * Manufacturer id whose manufacturer-specific data onScanResult parses for the iBeacon layout.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * The instance currently scanning, or null. It is set and cleared only under the class lock,
     * and a tick reschedules itself only while this still equals its own instance.
     */
    private static BleGenreGeofencingImpl running;

    private final Context context;
    /**
     * Ticks run on the main thread through this handler; stopGeofencing removes its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PendingIntent pendingIntent;
    private BluetoothLeScanner scanner;
    /**
     * Prepared points by key, filled at start; onScanResult ignores any beacon whose key is
     * missing here.
     */
    private Map<String, IBeaconPoint> points;
    /** last RSSIs of the beacons in range, by point key */
    private final Map<String, List<Integer>> seen = new HashMap<>();
    /**
     * Points currently inside, by key, each mapped to the tx power read from the advertisement
     * that caused its ENTER. A key stays here until a tick finds it unheard.
     */
    private final Map<String, Integer> inside = new HashMap<>();

    public BleGenreGeofencingImpl(final Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Task<Void> prepare(final List<Genre> genres) {
        if (genres == null) {
            throw new IllegalArgumentException("genres must not be null.");
        }
        final TaskSource<Void> source = new TaskSource<>();
        if (genres.isEmpty()) {
            // the server has no genre of this kind: a failure the app handles, as when no genre has points
            source.setException(new GeofencingException(GeofencingException.Error.NO_REGISTERED_GENRE));
            return source.getTask();
        }
        // Asks for each genre's iBeacon target pages; the pages of all genres are then merged into
        // one list, regardless of genre.
        final GenreRequest.Builder builder = new GenreRequest.Builder();
        for (final Genre genre : genres) {
            builder.addGenre(genre, GenreRequest.TARGET_IBEACON);
        }
        builder.build().execute(new Callback<Map<Genre, List<Page>>>() {
            @Override
            public void onComplete(final Map<Genre, List<Page>> result) {
                final List<Page> pages = new ArrayList<>();
                for (final List<Page> list : result.values()) {
                    pages.addAll(list);
                }
                if (pages.isEmpty()) {
                    source.setException(new GeofencingException(GeofencingException.Error.NO_REGISTERED_GENRE));
                    return;
                }
                // The second request turns the pages into points. Only IBeaconPoint instances are
                // stored, with id, name, uuid, major and minor, the field names loadPoints reads
                // back.
                new PageRequest.Builder().addPages(pages).build().execute(new Callback<Map<Page, List<GeoPoint>>>() {
                    @Override
                    public void onComplete(final Map<Page, List<GeoPoint>> pagePoints) {
                        final JSONArray array = new JSONArray();
                        try {
                            for (final List<GeoPoint> list : pagePoints.values()) {
                                for (final GeoPoint point : list) {
                                    if (point instanceof IBeaconPoint) {
                                        final IBeaconPoint p = (IBeaconPoint) point;
                                        array.put(new JSONObject().put("id", p.getId()).put("name", p.getName())
                                                .put("uuid", p.getUuid()).put("major", p.getMajor()).put("minor", p.getMinor()));
                                    }
                                }
                            }
                        } catch (final JSONException ignore) {
                        }
                        // Pages that carry no iBeacon point fail the same way as no pages at all,
                        // and the earlier stored points are left untouched.
                        if (array.length() == 0) {
                            source.setException(new GeofencingException(GeofencingException.Error.NO_REGISTERED_GENRE));
                            return;
                        }
                        // Replaces the stored list as a whole. startGeofencing later reads it from
                        // preferences, even in a new process.
                        preferences().edit().putString(KEY_POINTS, array.toString()).apply();
                        source.setResult(null);
                    }

                    @Override
                    public void onError(final RequestError error) {
                        // Both request stages report failures through toException, so the caller
                        // sees the same error kinds from either stage.
                        source.setException(toException(error));
                    }
                });
            }

            @Override
            public void onError(final RequestError error) {
                source.setException(toException(error));
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> startGeofencing(final IBeaconGenreGeofencingSettings settings, final PendingIntent pendingIntent) {
        if (settings == null || pendingIntent == null) {
            throw new IllegalArgumentException("settings and pendingIntent must not be null.");
        }
        final TaskSource<Void> source = new TaskSource<>();
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter stays null, which the checks below report as
        // NOT_SUPPORTED.
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Android 12 and later gate scanning on BLUETOOTH_SCAN; earlier versions check fine
        // location instead.
        final String scanPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        // The checks run in this order, so a missing prepare is reported before missing hardware,
        // a missing permission, a disabled adapter or an already running instance. Only the last
        // branch changes any state.
        synchronized (BleGenreGeofencingImpl.class) {
            final Map<String, IBeaconPoint> prepared = loadPoints();
            if (prepared.isEmpty()) {
                source.setException(new GeofencingException("prepare has not completed.", GeofencingException.Error.ILLEGAL_STATE));
            } else if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                source.setException(new GeofencingException(GeofencingException.Error.NOT_SUPPORTED));
            } else if (context.checkSelfPermission(scanPermission) != PackageManager.PERMISSION_GRANTED) {
                source.setException(new GeofencingException(GeofencingException.Error.PERMISSION_DENIED));
            } else if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
                source.setException(new GeofencingException(GeofencingException.Error.SENSOR_DISABLED));
            } else if (running != null) {
                source.setException(new GeofencingException(GeofencingException.Error.ALREADY_STARTED));
            } else {
                this.points = prepared;
                this.pendingIntent = pendingIntent;
                this.scanner = adapter.getBluetoothLeScanner();
                // running is set before the scan starts, so stopGeofencing can find it. The first
                // tick comes one full scan interval after start.
                running = this;
                scanner.startScan(this);
                scheduleTick(settings.getScanInterval());
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    @Override
    public void stopGeofencing() {
        synchronized (BleGenreGeofencingImpl.class) {
            if (running != null) {
                // Acts on the running instance, not on this, so any instance can stop the scan.
                // Removing the posts ends the tick chain, and the running check inside the tick
                // covers a tick already in progress.
                running.handler.removeCallbacksAndMessages(null);
                running.scanner.stopScan(running);
                running.seen.clear();
                running.inside.clear();
                running = null;
            }
        }
    }

    @Override
    public void clearCache() {
        // Removes the stored points, so startGeofencing fails with ILLEGAL_STATE until prepare
        // succeeds again. A running scan keeps the points it already loaded.
        preferences().edit().clear().apply();
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        if (result.getScanRecord() == null) {
            return;
        }
        final byte[] data = result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID);
        // iBeacon: 0x02 0x15, 16-byte UUID, 2-byte major, 2-byte minor, 1-byte tx power
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // Rebuilds the UUID from bytes 2 to 17 as uppercase hex, with dashes before bytes 6, 8, 10
        // and 12, giving the 8-4-4-4-12 form.
        final StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.ENGLISH, "%02X", data[i] & 0xFF));
        }
        // Major and minor are read big-endian, so bytes 0x01 0x02 give 258. The 0xFF masks stop
        // bytes above 0x7F from turning negative.
        final String key = key(uuid.toString(), ((data[18] & 0xFF) << 8) | (data[19] & 0xFF), ((data[20] & 0xFF) << 8) | (data[21] & 0xFF));
        final IBeaconPoint point = points.get(key);
        if (point == null) {
            return;
        }
        // Every advertisement adds its RSSI to the list for the current interval, so a beacon
        // heard five times between ticks yields five values.
        List<Integer> rssis = seen.get(key);
        if (rssis == null) {
            rssis = new ArrayList<>();
            seen.put(key, rssis);
        }
        rssis.add(result.getRssi());
        // ENTER goes out only while the key is absent from inside; later advertisements add RSSIs
        // without new events until an EXIT removes the key. data[22] is widened as a signed byte,
        // so 0xC5 becomes -59.
        if (!inside.containsKey(key)) {
            inside.put(key, (int) data[22]);
            send(GeofencingResult.EventType.ENTER, point, rssis, data[22]);
        }
    }

    private void scheduleTick(final long interval) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final List<BleGenreEventInfo> range = new ArrayList<>();
                // Iterates over a copy because sending EXIT removes keys from inside during the
                // loop.
                for (final String key : new ArrayList<>(inside.keySet())) {
                    final List<Integer> rssis = seen.get(key);
                    // No RSSI since the last tick means the beacon went unheard for a whole
                    // interval, so EXIT goes out with no RSSIs and the tx power stored at ENTER.
                    // With a 1000 ms interval and the last sighting at 1.4 s, the tick at 2 s
                    // still reports RANGE and the tick at 3 s sends EXIT.
                    if (rssis == null) {
                        send(GeofencingResult.EventType.EXIT, points.get(key), new ArrayList<Integer>(), inside.remove(key));
                    } else {
                        // Beacons heard during the interval go into one RANGE delivery, each with
                        // all its RSSIs from that interval. A point entered just before the tick
                        // appears both in its ENTER and in this RANGE.
                        range.add(new BleGenreEventInfo(points.get(key), new Date(), toArray(rssis), inside.get(key)));
                    }
                }
                // Clearing starts the next interval's collection; it has to follow the loop, which
                // reads these lists.
                seen.clear();
                if (!range.isEmpty()) {
                    GeofencingDelivery.deliver(context, pendingIntent, GeofencingResult.EventType.RANGE, range);
                }
                // The chain ends once stopGeofencing has cleared running.
                if (running == BleGenreGeofencingImpl.this) {
                    scheduleTick(interval);
                }
            }
        }, interval);
    }

    private void send(final GeofencingResult.EventType type, final IBeaconPoint point, final List<Integer> rssis, final int txPower) {
        final int[] values = toArray(rssis);
        // Logs the latest RSSI, or 0 when the list is empty, as it is for EXIT.
        GeofencingDelivery.log(context, point.getId(), values.length > 0 ? values[values.length - 1] : 0, type);
        final List<BleGenreEventInfo> events = new ArrayList<>();
        events.add(new BleGenreEventInfo(point, new Date(), values, txPower));
        GeofencingDelivery.deliver(context, pendingIntent, type, events);
    }

    private static int[] toArray(final List<Integer> list) {
        final int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Upper-casing makes stored UUIDs of any case match the uppercase UUIDs built from scans. For
     * example, major 258 and minor 7 give the UUID followed by "_258_7".
     */
    private static String key(final String uuid, final int major, final int minor) {
        return uuid.toUpperCase(Locale.ENGLISH) + "_" + major + "_" + minor;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing preference reads as "[]" and gives an empty map. Any malformed entry empties the
     * whole map, so startGeofencing treats it as not prepared.
     */
    private Map<String, IBeaconPoint> loadPoints() {
        final Map<String, IBeaconPoint> map = new HashMap<>();
        try {
            final JSONArray array = new JSONArray(preferences().getString(KEY_POINTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject p = array.getJSONObject(i);
                final IBeaconPoint point = (IBeaconPoint) new IBeaconPoint.Builder().setUuid(p.getString("uuid"))
                        .setMajor(p.getInt("major")).setMinor(p.getInt("minor")).setId(p.getLong("id"))
                        .setName(p.getString("name")).build();
                map.put(key(point.getUuid(), point.getMajor(), point.getMinor()), point);
            }
        } catch (final JSONException e) {
            map.clear();
        }
        return map;
    }

    /**
     * Network and authorization failures map to matching errors; any other RequestError becomes
     * INTERNAL_ERROR carrying the error's name.
     */
    private static GeofencingException toException(final RequestError error) {
        if (error == RequestError.NETWORK_ERROR) {
            return new GeofencingException(GeofencingException.Error.NETWORK_ERROR);
        } else if (error == RequestError.AUTHORIZATION_FAILED) {
            return new GeofencingException(GeofencingException.Error.AUTHORIZATION_FAILED);
        }
        return new GeofencingException(error.name(), GeofencingException.Error.INTERNAL_ERROR);
    }
}
