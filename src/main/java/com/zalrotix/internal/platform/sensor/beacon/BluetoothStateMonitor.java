/*
 * Reports Bluetooth as on from the system adapter's state, and passes the base monitor the
 * adapter's state-change broadcast action.
 */
package com.zalrotix.internal.platform.sensor.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalrotix.internal.geofencing.core.SensorMonitor;

/**
 * Watches whether Bluetooth is on.
 */
public final class BluetoothStateMonitor extends SensorMonitor {

    public BluetoothStateMonitor(final Context context) {
        super(context, BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected boolean isEnabled(final Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device with no Bluetooth service or no adapter counts as off rather than failing.
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }
}
