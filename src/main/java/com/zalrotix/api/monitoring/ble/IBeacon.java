/*
 * Immutable iBeacon signal: the constructor hands the RSSI samples to Beacon and stores the UUID
 * upper-cased along with major, minor and transmit power, which the getters return unchanged.
 */
package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * IBeacon信号
 */
public final class IBeacon extends Beacon {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;

    IBeacon(int[] rssis, String uuid, int major, int minor, int txPower) {
        super(rssis);
        // Locale.ENGLISH keeps the case mapping the same on every device locale; a null uuid
        // throws NullPointerException here.
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    /**
     * MajorIDを取得します。
     *
     * @return MajorID
     */
    public int getMajor() {
        return major;
    }

    /**
     * MinorIDを取得します。
     *
     * @return MinorID
     */
    public int getMinor() {
        return minor;
    }

    /**
     * TxPowerを取得します。
     *
     * @return 1m地点の電波強度(dB)
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * UUIDを取得します。
     * <p>
     * 値は大文字にフォーマットされます。
     *
     * @return UUID文字列
     */
    public String getUuid() {
        return uuid;
    }
}
