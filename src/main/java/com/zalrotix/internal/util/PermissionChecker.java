/*
 * Checks a permission for the app's own process id and user id, and returns true only when the
 * result is PERMISSION_GRANTED.
 */
package com.zalrotix.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds a permission.
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
