/*
 * Routes Wi-Fi scan broadcasts by action to a shared WifiScanTask, feeding each handler values
 * taken from a shared WifiScanConfig when the broadcast arrives. Both objects are static and
 * shared by every receiver instance. All five cases pass the interval and timeout. Every case
 * except callback also passes the settings, the intent value and the scanner. Null intents, null
 * actions and unlisted actions are ignored.
 */
package com.zalrotix.core.geofencing.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WifiGenreHandler_Receiver extends BroadcastReceiver {

    private static final WifiScanTask scanTask = new WifiScanTask();
    private static final WifiScanConfig scanConfig = new WifiScanConfig();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        switch (action) {
            case "wifiScan":
               // wifiScan gets no raw intent, only the value the config derives from it.
               scanTask.handleWifiScan(
                        context,
                        scanConfig.getInterval(),
                        scanConfig.getTimeout(),
                        scanConfig.getSettings(context),
                        scanConfig.getIntentValue(context, intent),
                        scanConfig.getScanner(context));
                break;
            case "callback":
               // callback is the only case given the raw intent without settings or a scanner.
               scanTask.handleCallback(
                        context,
                        intent,
                        scanConfig.getInterval(),
                        scanConfig.getTimeout());
                break;
            case "timeout":
               scanTask.handleTimeout(
                        context,
                        scanConfig.getInterval(),
                        scanConfig.getTimeout(),
                        scanConfig.getSettings(context),
                        scanConfig.getIntentValue(context, intent),
                        scanConfig.getScanner(context));
                // Return here matches break, since the switch is the last statement.
                return;
            case "start":
               scanTask.handleStart(
                        context,
                        intent,
                        scanConfig.getInterval(),
                        scanConfig.getTimeout(),
                        scanConfig.getSettings(context),
                        scanConfig.getIntentValue(context, intent),
                        scanConfig.getScanner(context));
                break;
            case "stop":
               scanTask.handleStop(
                        context,
                        intent,
                        scanConfig.getInterval(),
                        scanConfig.getTimeout(),
                        scanConfig.getSettings(context),
                        scanConfig.getIntentValue(context, intent),
                        scanConfig.getScanner(context));
                break;
        }
    }
}
