/*
 * Immutable TrackR signal: RSSI samples go to Beacon, and the device ID is stored upper-cased with
 * its transmit power for the getters to return.
 */
package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * TrackR信号
 */
public final class TrackR extends Beacon {
    private final String id;
    private final int txPower;

    TrackR(int[] rssis, String id, int txPower) {
        super(rssis);

        // Upper-casing with Locale.ENGLISH makes IDs compare the same whatever the device locale;
        // a null id throws NullPointerException.
        this.id = id.toUpperCase(Locale.ENGLISH);
        this.txPower = txPower;
    }

    /**
     * 本デバイスを識別するためのIDを取得します。
     * <p>
     * 取得されたIDは全て大文字にフォーマットされます。
     *
     * @return 識別ID
     */
    public String getId() {
        return id;
    }

    /**
     * TxPowerを取得します。
     *
     * @return 1m地点の電波強度(dB)
     */
    public int getTxPower() {
        return txPower;
    }
}
