/*
 * Receiver variant of the shared BLE scan base, supplying a BleGenreScanner configured from a
 * BleScanSettings built on the given context.
 */
package com.zalrotix.core.geofencing.ble.scanner;

import android.content.Context;

import com.zalrotix.api.internal.scan.BleScanResult;
import com.zalrotix.core.geofencing.ble.BleScanSettings;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanReceiverBase;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanner;

public class BleScanReceiver extends BleScanReceiverBase<BleScanResult> {
    @Override
    public BleScanner<BleScanResult> createScanner(Context context) {
        // A new scanner and settings object are built on each call, so nothing is cached here.
        return new BleGenreScanner(new BleScanSettings(context));
    }
}
