/*
 * Broadcast receiver that routes each intent by its action string to one method of
 * BleGenreHandler. Each method receives the dependencies it needs, requested fresh from
 * BleGenreDependencies at each dispatch. Six actions are handled: start, scan, stop, bleScan,
 * callback and repair. A null intent, a null action or any other action string does nothing.
 */
package com.zalrotix.core.geofencing.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ble配下のモジュールを呼び出すレシーバー.
 */
public final class BleGenreHandler_Receiver extends BroadcastReceiver {

    /**
     * Static, so the same handler and provider are reused for every broadcast rather than created
     * per receiver instance.
     */
    private static final BleGenreHandler dispatcher = new BleGenreHandler();
    private static final BleGenreDependencies provider = new BleGenreDependencies();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated like a missing action, which keeps null out of the String
        // switch below, where it would throw.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        switch (action) {

            case "start": {
                // The intent goes to the handler directly and also into provideRequest. start,
                // stop and bleScan are the cases that also receive a logger.
                dispatcher.handleStart(context, intent, provider.provideClock(), provider.provideStorage(context), provider.provideController(), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            case "scan": {
                // scan uses neither the intent nor a logger, only the controller, clock, storage
                // and request.
                dispatcher.handleScan(context, provider.provideController(), provider.provideClock(), provider.provideStorage(context), provider.provideRequest(context, intent));
                break;
            }

            case "stop": {
                dispatcher.handleStop(context, provider.provideController(), provider.provideStorage(context), provider.provideClock(), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            case "bleScan": {
                dispatcher.handleBleScan(context, intent, provider.provideController(), provider.provideClock(), provider.provideStorage(context), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            // callback needs no storage or request, unlike the other actions.
            case "callback": {
                dispatcher.handleCallback(context, intent, provider.provideController(), provider.provideClock());
                break;
            }

            // repair takes no clock and no logger.
            case "repair": {
                dispatcher.handleRepair(context, provider.provideController(), provider.provideStorage(context), provider.provideRequest(context, intent));
                break;
            }
        }
    }

}
