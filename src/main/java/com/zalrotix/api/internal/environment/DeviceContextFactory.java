/*
 * Reads the device model and API level from Build, the package name from the context, and the
 * device type (tablet for large screens and up, otherwise phone) from DeviceIdentifier.
 */
package com.zalrotix.api.internal.environment;

import android.content.Context;
import android.os.Build;

import com.zalrotix.api.internal.device.DeviceContext;
import com.zalrotix.api.internal.util.DeviceIdentifier;

/**
 * Builds the DeviceContext of this device.
 */
public final class DeviceContextFactory {

    private DeviceContextFactory() {
    }

    public static DeviceContext create(final Context context) {
        return new DeviceContext(Build.MODEL, Build.VERSION.SDK_INT, context.getPackageName(),
                DeviceIdentifier.getDeviceType(context));
    }
}
