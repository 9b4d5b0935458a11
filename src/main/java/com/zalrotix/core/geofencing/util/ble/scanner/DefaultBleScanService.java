/*
 * Service counterpart of the default BLE receiver: it names itself by its class name and wraps a
 * BleScanContext built from the service.
 */
package com.zalrotix.core.geofencing.util.ble.scanner;

import com.zalrotix.api.internal.ble.BleScanResult;

public class DefaultBleScanService extends BleScanServiceBase<BleScanResult> {

    public DefaultBleScanService() {
        super(DefaultBleScanService.class.getName());
    }

    @Override
    public BleScanner<BleScanResult> createScanner() {
        return new BleScanWrapper(new BleScanContext(this));
    }
}
