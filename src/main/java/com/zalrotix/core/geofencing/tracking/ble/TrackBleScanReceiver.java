/*
 * Supplies the generic BLE scan receiver base with a tracking scanner, building new TrackSettings
 * from the receiving context each time a scanner is requested.
 */
package com.zalrotix.core.geofencing.tracking.ble;

import android.content.Context;

import com.zalrotix.core.geofencing.tracking.TrackResult;
import com.zalrotix.core.geofencing.tracking.TrackSettings;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanReceiverBase;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanner;

public class TrackBleScanReceiver extends BleScanReceiverBase<TrackResult> {
    @Override
    public BleScanner<TrackResult> createScanner(Context context) {
        return new TrackBleScanner(new TrackSettings(context));
    }
}
