package com.zalrotix.internal.ble;

/**
 * Receives what a BleScanner sees, on the scanner's thread.
 */
public interface ScanCallback {

    void onScanStarted();

    void onScanResult(ScanResult2 scanResult);
}
