/*
 * Dispatches broadcast actions ("start", "stop", "timeout", "wifiScan", "callback") to one shared
 * WifiNearbyHandler. Except for "callback", each call gets freshly created settings, timer, state
 * store, request and client from the factory, while "callback" gets only the intent, settings and
 * timer.
 */
package com.zalrotix.core.geofencing.wifinearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WifiNearbyHandler_Receiver extends BroadcastReceiver {
    /**
     * Static, so one handler and one factory serve every broadcast this process receives.
     */
    private static final WifiNearbyHandler handler = new WifiNearbyHandler();
    private static final WifiNearbyFactory helper = new WifiNearbyFactory();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an intent with no action is ignored.
        if (action == null) {
            return;
        }

        // An unknown action matches no case and does nothing; "timeout" and "wifiScan" do not pass
        // the intent itself to the handler.
        switch (action) {
            case "stop":
                handler.onStop(context, intent, helper.createSettings(), helper.createTimer(), helper.createStateStore(context), helper.createRequest(context, intent), helper.createClient(context));
                break;
            case "start":
                handler.onStart(context, intent, helper.createSettings(), helper.createTimer(), helper.createStateStore(context), helper.createRequest(context, intent), helper.createClient(context));
                break;
            case "timeout":
                handler.onTimeout(context, helper.createSettings(), helper.createTimer(), helper.createStateStore(context), helper.createRequest(context, intent), helper.createClient(context));
                break;
            case "wifiScan":
                handler.onWifiScan(context, helper.createSettings(), helper.createTimer(), helper.createStateStore(context), helper.createRequest(context, intent), helper.createClient(context));
                break;
            case "callback":
                handler.onCallback(context, intent, helper.createSettings(), helper.createTimer());
                break;
        }
    }
}
