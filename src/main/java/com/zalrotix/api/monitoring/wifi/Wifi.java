package com.zalrotix.api.monitoring.wifi;

import java.util.Locale;

/**
 * Access point detected by {@link WifiDetector}.
 *
 * <p>This class generates key from SSID and BSSID.</p>
 */
public final class Wifi {
    /**
     * generateKey is native, in libgeofencingsdk.so: when that library does not load, the key is
     * null, so no Wi-Fi point matches a scanned access point.
     */
    private static final boolean NATIVE_KEYS = loadKeyLibrary();

    private static boolean loadKeyLibrary() {
        try {
            System.loadLibrary("geofencingsdk");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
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
        key = NATIVE_KEYS ? generateKey(this.ssid, this.bssid) : null;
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
