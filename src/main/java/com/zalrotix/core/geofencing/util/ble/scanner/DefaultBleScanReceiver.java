/*
 * Default BLE scan receiver that wraps a plain BleScanContext, built from the receiving context,
 * in a BleScanWrapper.
 */
package com.zalrotix.core.geofencing.util.ble.scanner;

import android.content.Context;

import com.zalrotix.api.internal.ble.BleScanResult;

public class DefaultBleScanReceiver extends BleScanReceiverBase<BleScanResult> {

    @Override
    public BleScanner<BleScanResult> createScanner(Context context) {
        return new BleScanWrapper(new BleScanContext(context));
    }
}
