/*
 * Routes sensor geofencing broadcasts by action string to one handler on a shared SensorScanTask.
 * Each handler's inputs are read from a shared SensorScanConfig at the moment the broadcast
 * arrives. Both objects are static, so every receiver instance and every broadcast in the process
 * use the same two. A null intent, a null action or an unlisted action does nothing.
 */
package com.zalrotix.core.geofencing.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SensorHandler_Receiver extends BroadcastReceiver {

    private static final SensorScanTask scanTask = new SensorScanTask();
    private static final SensorScanConfig scanConfig = new SensorScanConfig();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is treated like a missing action, so onReceive returns before any config
        // getter runs.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        switch (action) {
            case "wifiScan":
               // The wifiScan, bleScan and location cases pass the same nine arguments in the same
               // order, including the raw intent.
               scanTask.handleWifiScan(
                    context,
                    intent,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getContextValue(context),
                    scanConfig.getLocator(context),
                    scanConfig.getHandler(context));
                break;
            case "bleScan":
               scanTask.handleBleScan(
                    context,
                    intent,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getContextValue(context),
                    scanConfig.getLocator(context),
                    scanConfig.getHandler(context));
                break;
            case "main":
               // handleMain takes the locator before the context value, and handleStart takes the
               // context value before the intent value, so check each handler's signature before
               // editing a call.
               scanTask.handleMain(
                    context,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getLocator(context),
                    scanConfig.getContextValue(context),
                    scanConfig.getHandler(context),
                    scanConfig.getClock(context));
                // Return and break end onReceive the same way here, since nothing follows the
                // switch.
                return;
            case "stop":
               // stop gets no raw intent, only the value the config derives from it.
               scanTask.handleStop(
                    context,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getLocator(context),
                    scanConfig.getContextValue(context),
                    scanConfig.getHandler(context));
                break;
            case "start":
               scanTask.handleStart(
                    context,
                    intent,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getContextValue(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getLocator(context),
                    scanConfig.getClock(context));
                break;
            case "settings":
               // settings needs only the timeout and the clock, so no other config getter is
               // called for this action.
               scanTask.handleSettings(
                    context,
                    intent,
                    scanConfig.getTimeout(),
                    scanConfig.getClock(context));
                break;
            case "location":
               scanTask.handleLocation(
                    context,
                    intent,
                    scanConfig.getInterval(),
                    scanConfig.getTimeout(),
                    scanConfig.getSettings(context),
                    scanConfig.getIntentValue(context, intent),
                    scanConfig.getContextValue(context),
                    scanConfig.getLocator(context),
                    scanConfig.getHandler(context));
                break;
        }
    }
}
