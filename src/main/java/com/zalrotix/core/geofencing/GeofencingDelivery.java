/*
 * deliver wraps the event type and events in a GeofencingResult, turns it into bytes through
 * GeofencingResultParcel, and sends the PendingIntent with those bytes under EXTRA_RESULT. It
 * returns false when the intent has been cancelled. log builds a GeofenceEvent for one point and
 * passes it to the shared EventLogger. The two methods do not call each other, so a caller invokes
 * each one separately.
 */
package com.zalrotix.core.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.event.EventInfo;
import com.zalrotix.api.internal.delivery.GeofencingResultParcel;
import com.zalrotix.api.internal.util.ParcelSerializer;
import com.zalrotix.internal.log.EventLogger;
import com.zalrotix.internal.log.GeofenceEvent;

import java.util.Date;
import java.util.List;

/**
 * Hands geofencing events to the app's PendingIntent (as GeofencingResult#extractResult reads
 * them) and writes ENTER/EXIT to the SDK's log.
 */
public final class GeofencingDelivery {

    /**
     * The bytes are stored under this key, so the side that reads the result must use the same
     * key.
     */
    public static final String EXTRA_RESULT = "com.zalrotix.api.EXTRA_GEOFENCING_RESULT";

    private GeofencingDelivery() {
    }

    public static boolean deliver(final Context context, final PendingIntent pendingIntent,
            final GeofencingResult.EventType type, final List<? extends EventInfo> events) {
        final Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_RESULT,
                ParcelSerializer.toBytes(new GeofencingResultParcel(GeofencingResult.create(type, events))));
        try {
            // Request code 0; the extras of the fill-in intent are merged into the intent the
            // PendingIntent already holds.
            pendingIntent.send(context, 0, fillIn);
            return true;
        } catch (final PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is reported through the return value instead of an
            // exception.
            return false;
        }
    }

    public static void log(final Context context, final long pointId, final int rssi,
            final GeofencingResult.EventType type) {
        final EventLogger logger = EventLogger.getInstance(context);
        final GeofenceEvent event = new GeofenceEvent();
        event.setPointId(pointId);
        // Both the client id and the device id take the logger's device id.
        event.setClientId(logger.getDeviceId());
        event.setDeviceId(logger.getDeviceId());
        event.setTimestamp(new Date());
        event.setRssi(rssi);
        // Any type other than ENTER is logged as an exit with the normal exit reason.
        if (type == GeofencingResult.EventType.ENTER) {
            event.setEventType(GeofenceEvent.EventType.GEOFENCE_ENTER);
        } else {
            event.setEventType(GeofenceEvent.EventType.GEOFENCE_EXIT);
            event.setExitReason(GeofenceEvent.ExitReason.MONITORING_EXIT_NORMAL);
        }
        logger.logEvent(event);
    }
}
