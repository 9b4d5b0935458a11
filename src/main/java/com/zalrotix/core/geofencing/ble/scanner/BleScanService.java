/*
 * Service variant of the shared BLE scan base, supplying a BleGenreScanner whose BleScanSettings
 * are built with the service itself as the context.
 */
package com.zalrotix.core.geofencing.ble.scanner;

import com.zalrotix.api.internal.scan.BleScanResult;
import com.zalrotix.core.geofencing.ble.BleScanSettings;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanServiceBase;
import com.zalrotix.core.geofencing.util.ble.scanner.BleScanner;

public class BleScanService extends BleScanServiceBase<BleScanResult> {

    public BleScanService() {
        // Passes the fully qualified class name to the base constructor.
        super(BleScanService.class.getName());
    }

    @Override
    public BleScanner<BleScanResult> createScanner() {
        return new BleGenreScanner(new BleScanSettings(this));
    }

}
