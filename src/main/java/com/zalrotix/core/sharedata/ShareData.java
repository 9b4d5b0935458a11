package com.zalrotix.core.sharedata;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.zalrotix.api.internal.crypto.HashUtil;

/**
 * What apps using the SDK share with each other by ordered broadcast. A request names its sender
 * (extra "p") and proves it with "h" = hash(secret of the sender + sender), where an app's secret
 * is the hash of its signing certificates, which every app on the device can read.
 */
public final class ShareData {

    /** Asks the receiving app for the common id it keeps; the answer is the result extra "common_id". */
    public static final String ACTION_COMMON_ID = "com.zalrotix.action.SHARE_COMMON_ID";

    /** Answers one shared-data action into the broadcast's result extras. */
    public interface Handler {
        void handle(Intent intent, Bundle extras);
    }

    private ShareData() {
    }

    /**
     * @throws IllegalArgumentException when the package is not installed
     */
    @SuppressWarnings("deprecation")
    public static String getSecret(final Context context, final String packageName) {
        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(packageName + " is not installed.", e);
        }
        final StringBuilder certificates = new StringBuilder();
        if (info.signatures != null) {
            for (final Signature signature : info.signatures) {
                certificates.append(signature.toCharsString());
            }
        }
        return HashUtil.hash(certificates.toString());
    }
}
