/*
 * Builds a BleScanner on the platform's BluetoothLeScanner. create looks up the adapter once; each
 * start fetches the LE scanner again and wraps the caller's ScanCallback in a platform callback
 * that turns results into ScanResult2 objects. stop ends that scan. Both methods are synchronized
 * on the scanner object and share its two fields.
 */
package com.zalrotix.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Makes scanners on the device's BluetoothLeScanner; a scanner without Bluetooth sees nothing.
 */
public final class BleScannerFactory {

    private BleScannerFactory() {
    }

    public static BleScanner create(final Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service gives a null adapter, which start treats the same as
        // Bluetooth being off.
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return new BleScanner() {
            private BluetoothLeScanner scanner;
            private android.bluetooth.le.ScanCallback platformCallback;

            @Override
            public synchronized void start(final ScanCallback callback) {
                // Checked again at each start, because Bluetooth can be turned on or off between
                // scans; when it is off, onScanStarted is never called.
                scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    return;
                }
                platformCallback = new android.bluetooth.le.ScanCallback() {
                    @Override
                    public void onScanResult(final int callbackType, final ScanResult result) {
                        // Results without a scan record are dropped because the filters read the
                        // record; the address may still be null.
                        if (result.getScanRecord() != null) {
                            callback.onScanResult(new ScanResult2(result.getScanRecord(), result.getRssi(),
                                    result.getDevice() == null ? null : result.getDevice().getAddress()));
                        }
                    }
                };
                scanner.startScan(platformCallback);
                // Called only after startScan has been issued, so a caller that sees it knows a
                // scan is running.
                callback.onScanStarted();
            }

            @Override
            public synchronized void stop() {
                // A null scanner means start got no scanner or stop has already run, so repeated
                // or early stops do nothing.
                if (scanner != null) {
                    scanner.stopScan(platformCallback);
                    scanner = null;
                }
            }
        };
    }
}
