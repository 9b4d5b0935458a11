package com.zalrotix.api.monitoring.wifi;

import java.util.Locale;

/**
 * Access point detected by {@link WifiDetector}.
 *
 * <p>This class generates key from SSID and BSSID.</p>
 */
public final class Wifi {
    static {
        // generateKey is native. Loading the library here makes it available before the first
        // constructor runs.
        System.loadLibrary("geofencingsdk");
    }

    private final String ssid;
    private final String bssid;
    private final int rssi;
    private final String key;

    Wifi(String ssid, String bssid, int rssi) {
        this.ssid = ssid;
        // The BSSID is upper-cased with a fixed locale so the key does not depend on the device
        // locale. For example, "ab:cd" becomes "AB:CD".
        this.bssid = bssid.toUpperCase(Locale.ENGLISH);
        this.rssi = rssi;

        // The key is computed from the normalized values, so it matches what getSsid and getBssid
        // return.
        key = generateKey(this.ssid, this.bssid);
    }

    /**
     * Generate key from SSID and BSSID.
     * @param ssid This string must be the same with {@link #getSsid} returns.
     * @param bssid This string must be the same with {@link #getBssid} returns.
     * @return Generated key.
     */
    private static native String generateKey(String ssid, String bssid);

    /**
     * Get BSSID.
     * @return BSSID.
     *
     * <p>The string is formatted as upper-case letters.</p>
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * Get key that is generated from SSID and BSSID.
     * @return Key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get received signal strength indicator.
     * @return RSSI.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Get SSID.
     * @return SSID.
     */
    public String getSsid() {
        return ssid;
    }
}
