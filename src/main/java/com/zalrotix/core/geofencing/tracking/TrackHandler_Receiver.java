/*
 * Dispatches tracking broadcasts by action string to a shared TrackScanTask. Each handler gets
 * values read from a shared TrackScanConfig for that broadcast. The task and config are static, so
 * all receiver instances share them. The location, wifiScan, bleScan, scan_timeout and start cases
 * also receive the config's scanner, while pos, loc_timeout and stop do not. A null intent, a null
 * action or an unlisted action is ignored.
 */
package com.zalrotix.core.geofencing.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TrackHandler_Receiver extends BroadcastReceiver {

    private static final TrackScanTask scanTask = new TrackScanTask();
    private static final TrackScanConfig scanConfig = new TrackScanConfig();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        switch (action) {
            case "pos":
               // pos receives no raw intent, only the value the config derives from it.
               scanTask.handlePos(
                    context,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent));
                break;
            case "location":
               scanTask.handleLocation(
                    context,
                    intent,
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getScanner(context));
                break;
            case "wifiScan":
               scanTask.handleWifiScan(
                    context,
                    intent,
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getScanner(context));
                break;
            case "bleScan":
               scanTask.handleBleScan(
                    context,
                    intent,
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getScanner(context));
                break;
            case "scan_timeout":
               // scan_timeout gets no raw intent, unlike the other cases that use the scanner.
               scanTask.handleScanTimeout(
                    context,
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getScanner(context));
                break;
            case "loc_timeout":
               scanTask.handleLocTimeout(
                    context,
                    intent,
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent));
                // Returning here has the same effect as break, because no code follows the switch.
                return;
            case "start":
               // Only pos, start and stop receive the interval; start also takes the scanner,
               // while stop does not.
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
                    scanConfig.getIntentValue(context, intent));
                break;
        }
    }
}
