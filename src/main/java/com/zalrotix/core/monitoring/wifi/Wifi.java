/*
 * Holds one nearby Wi-Fi access point: the SSID passed through SsidFormatter, the BSSID in upper
 * case, and the RSSI. A key is derived from the normalized SSID and BSSID by native code, and
 * equality and hashing use that key alone.
 */
package com.zalrotix.core.monitoring.wifi;

import com.zalrotix.api.internal.wifi.SsidFormatter;

import java.util.Locale;

/**
 * 周辺に存在するWifi情報を保持するクラス
 */
public final class Wifi {

    /**
     * SSIDを指定します
     */
    private final String ssid;

    /**
     * BSSIDを指定します
     */
    private final String bssid;

    /**
     * RSSIを指定します
     */
    private final int level;


    /**
     * キーを指定します。この値にはSSIDとBSSIDから生成されたキーが設定されます。
     */
    private final String key;

    /**
     * Implemented in the native library loaded below, not in Java.
     */
    private static native String generateKey(String ssid, String bssid);

    static {
        // Loaded once when the class is initialized, so the native method is available before any
        // constructor runs; if the library is missing, class initialization fails.
        System.loadLibrary("geofencingsdk");
    }

    /**
     * インスタンスを作成します。
     *
     * @param ssid  WifiのSsid
     * @param bssid WifiのBssid
     * @param level 受信強度（RSSI）
     */
    Wifi(String ssid, String bssid, int level) {
        this.ssid = SsidFormatter.format(ssid);
        // A null BSSID throws NullPointerException here; upper-casing makes "aa:bb" and "AA:BB"
        // the same value.
        this.bssid = bssid.toUpperCase(Locale.ENGLISH);
        this.level = level;
        // Runs after normalization, so the key is built from the stored values and not the raw
        // arguments.
        this.key = generateKey(this.ssid, this.bssid);
    }

    /**
     * SSIDを取得します
     *
     * @return SSID
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * BSSIDを取得します
     *
     * @return BSSID
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * RSSIを取得します
     *
     * @return RSSI
     */
    public int getLevel() {
        return level;
    }

    /**
     * キーを取得します。
     *
     * @return キー
     */
    public String getKey() {
        return key;
    }

    /**
     * Objectを比較します。
     *
     * @return trueで同じ値を保持しています。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Wifi wifi = (Wifi) o;

        // Only the key is compared, so two readings of the same access point with different RSSI
        // are equal.
        return wifi.key.equals(this.key);

    }

    /**
     * Objectのハッシュコードを取得します
     *
     * @return ハッシュコード
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Objectを文字列で表現します
     *
     * @return 文字列表現
     */
    @Override
    public String toString() {
        // For example "MyNet [AA:BB:CC:DD:EE:FF] -60".
        return this.ssid + " [" + this.bssid + "] " + this.level;
    }
}
