/*
 * Reports whether the calling process is the SDK's own process by comparing the current process
 * name with the SDK process name.
 */
package com.zalrotix.api.util;

import android.content.Context;

import com.zalrotix.api.internal.util.DeviceIdentifier;

public class ProcessUtil {

    public static boolean isGeofencingSdkProcess(final Context context) {
        return DeviceIdentifier.getCurrentProcessName(context).equals(DeviceIdentifier.getSdkProcessName(context));
    }

}
