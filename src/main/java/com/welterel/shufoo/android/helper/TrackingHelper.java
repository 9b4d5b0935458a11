/*
 * Wraps the imported Config lifecycle calls: startActivity starts collecting lifecycle data for an
 * activity, and stopActivity pauses it.
 */
package com.welterel.shufoo.android.helper;

import android.app.Activity;

import com.adobe.mobile.Config;

public class TrackingHelper {

    public static void startActivity(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    public static void stopActivity() {
        Config.pauseCollectingLifecycleData();
    }
}
