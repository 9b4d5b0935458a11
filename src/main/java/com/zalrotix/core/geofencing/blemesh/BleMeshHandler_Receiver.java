/*
 * Broadcast receiver that routes each intent by its action string to one method of BleMeshHandler,
 * with dependencies taken from BleMeshDependencies at each dispatch. It handles start, callback,
 * location, scan, stop and bleScan. A null intent, a null action or any other action string is
 * ignored.
 */
package com.zalrotix.core.geofencing.blemesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * blemesh配下のモジュールを呼び出すレシーバー.
 */
public final class BleMeshHandler_Receiver extends BroadcastReceiver {

    /**
     * Static, so one handler and one provider serve every broadcast.
     */
    private static final BleMeshHandler dispatcher = new BleMeshHandler();
    private static final BleMeshDependencies provider = new BleMeshDependencies();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated like a missing action, which keeps null out of the String
        // switch below.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        switch (action) {

            case "start": {
                // The intent goes to the handler directly and also into provideRequest for
                // building the request.
                dispatcher.handleStart(context, intent, provider.provideClock(), provider.provideStorage(context), provider.provideController(), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            case "callback": {
                // callback gets only the intent, controller and clock, with no storage, request or
                // logger.
                dispatcher.handleCallback(context, intent, provider.provideController(), provider.provideClock());
                break;
            }

            case "location": {
                // location and stop use the mesh storage from provideMeshStorage, while start,
                // scan and bleScan use provideStorage.
                dispatcher.handleLocation(context, intent, provider.provideClock(), provider.provideController(), provider.provideMeshStorage(context), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            case "scan": {
                // scan uses neither the intent nor a logger.
                dispatcher.handleScan(context, provider.provideController(), provider.provideClock(), provider.provideStorage(context), provider.provideRequest(context, intent));
                break;
            }

            case "stop": {
                dispatcher.handleStop(context, provider.provideController(), provider.provideMeshStorage(context), provider.provideClock(), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }

            case "bleScan": {
                // bleScan is the one case here that gets both the intent and the logger together
                // with the plain storage.
                dispatcher.handleBleScan(context, intent, provider.provideController(), provider.provideClock(), provider.provideStorage(context), provider.provideRequest(context, intent), provider.provideLogger(context));
                break;
            }
        }
    }
}
