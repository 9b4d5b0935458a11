package com.zalrotix.api.internal.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;

/**
 * Device types: the SDK registers its client from the host type (a phone); other devices fetch
 * the common id that the host registered. Also the process names: the SDK runs in the app's main
 * process.
 */
public final class DeviceIdentifier {

    private static final String PHONE = "phone";
    private static final String TABLET = "tablet";

    private DeviceIdentifier() {
    }

    public static String getDeviceType(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? TABLET : PHONE;
    }

    public static String getHostDeviceType(final Context context) {
        return PHONE;
    }

    public static String getSdkProcessName(final Context context) {
        return context.getApplicationInfo().processName;
    }

    public static String getCurrentProcessName(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return "";
    }
}
