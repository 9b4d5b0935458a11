// Stand-in for Adobe Mobile's Config (com.adobe.mobile:adobeMobileLibrary, not served here): only the members the app calls.
// An analytics service is not rebuilt: it only records whether lifecycle collection is running.
package com.adobe.mobile;

import android.app.Activity;

public final class Config {
    private static volatile boolean collecting;

    private Config() {}

    public static void collectLifecycleData(Activity activity) {
        collecting = true;
    }

    public static void pauseCollectingLifecycleData() {
        collecting = false;
    }
}
