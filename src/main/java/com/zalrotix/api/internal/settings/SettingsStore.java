/*
 * Singleton wrapping one private SharedPreferences file that stores a log count limit and three
 * scan intervals; getters fall back to defaults when a key was never written, 0 for the log count
 * and a caller-given value for the intervals.
 */
package com.zalrotix.api.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.api.client.ScanManagerSettings;

/**
 * The SDK's stored settings: the log count limit and the sensors' scan intervals.
 */
public final class SettingsStore {

    private static final String NAME = "com.zalrotix.settings.preferences";
    private static final String KEY_MAX_LOG_COUNT = "max_log_count";
    private static final String KEY_LOCATION_INTERVAL = "location_interval";
    private static final String KEY_BEACON_INTERVAL = "beacon_interval";
    private static final String KEY_WIFI_INTERVAL = "wifi_interval";

    private static SettingsStore instance;

    private final SharedPreferences preferences;

    private SettingsStore(final Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an activity; a
            // context passed on later calls is ignored.
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public void setMaxLogCount(final long count) {
        // apply writes in the background and reports nothing, unlike setScanSettings and clear,
        // which use commit.
        preferences.edit().putLong(KEY_MAX_LOG_COUNT, count).apply();
    }

    /**
     * @return the most log entries kept, 0 for no limit
     */
    public long getMaxLogCount() {
        return preferences.getLong(KEY_MAX_LOG_COUNT, 0);
    }

    public boolean setScanSettings(final ScanManagerSettings settings) {
        // All three intervals go in one commit, so they are written together and the return value
        // tells whether the write succeeded.
        return preferences.edit()
                .putLong(KEY_LOCATION_INTERVAL, settings.getLocationRequestInterval())
                .putLong(KEY_BEACON_INTERVAL, settings.getBeaconScanInterval())
                .putLong(KEY_WIFI_INTERVAL, settings.getWifiScanInterval())
                .commit();
    }

    public long getLocationRequestInterval(final long defaultValue) {
        return preferences.getLong(KEY_LOCATION_INTERVAL, defaultValue);
    }

    public long getBeaconScanInterval(final long defaultValue) {
        return preferences.getLong(KEY_BEACON_INTERVAL, defaultValue);
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
