/*
 * Service form of the tracking BLE scan: it gives the base class its own class name and a
 * TrackBleScanner configured by TrackSettings built from the service itself.
 */
package com.zalrotix.core.geofencing.tracking.ble;

import com.zalrotix.core.geofencing.tracking.TrackResult;
import com.zalrotix.core.geofencing.tracking.TrackSettings;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanServiceBase;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanner;

public class TrackBleScanService extends BleScanServiceBase<TrackResult> {

    public TrackBleScanService() {
        super(TrackBleScanService.class.getName());
    }

    @Override
    public BleScanner<TrackResult> createScanner() {
        return new TrackBleScanner(new TrackSettings(this));
    }
}
