package com.zalrotix.internal.ble;

import android.bluetooth.le.ScanRecord;

/**
 * One advertisement seen by a scan: its record, signal strength and sender address.
 */
public final class ScanResult2 {

    private final ScanRecord record;
    private final int rssi;
    private final String address;

    public ScanResult2(final ScanRecord record, final int rssi, final String address) {
        this.record = record;
        this.rssi = rssi;
        this.address = address;
    }

    public ScanRecord getRecord() {
        return record;
    }

    public int getRssi() {
        return rssi;
    }

    public String getAddress() {
        return address;
    }
}
