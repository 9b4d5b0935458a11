package com.zalrotix.internal.ble;

/**
 * Scans for BLE advertisements between start and stop.
 */
public interface BleScanner {

    void start(ScanCallback callback);

    void stop();
}
