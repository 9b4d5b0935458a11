/*
 * Handles geofencing broadcasts: it extracts the result from the intent and sends each event to a
 * GPS-mesh or beacon handler. GPS-mesh enter and exit events are the only ones with effects:
 * entering runs the shared GeofencingLogic for the point's ID, and exiting deletes the task and
 * data for that ID. Beacon events and unknown event types are only logged, and logging happens
 * only when Constants.isDebug is set.
 */
package com.welterel.shufoo.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingResult;
import com.zalrotix.api.event.EventInfo;
import com.zalrotix.api.event.ble.BeaconEventInfo;
import com.zalrotix.api.event.gps.GpsEventInfo;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.logic.GeofencingLogic;
import com.welterel.shufoo.android.util.Logger;

import java.util.List;

public class GeofencingEventReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofencingEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first on every broadcast, before the intent is checked, so it runs even when no
        // result can be extracted.
        GeofencingLogic.initTempData();
        debugLog("onReceive!");

        // A null result means the intent carried no geofencing data or extraction failed; in
        // either case the broadcast is ignored.
        GeofencingResult result = obtainResult(intent);
        if (result == null) {
            debugLog("result is null end onReceive");
            return;
        }
        debugLog("event type: " + result.getEventType());

        List<? extends EventInfo> eventInfoList = result.getEventInfoList();
        for (EventInfo eventInfo : eventInfoList) {
            // The list size is passed along only so that beacon range events can log how many
            // points were reported together.
            handleEvent(result, eventInfoList.size(), eventInfo);
        }
    }

    /**
     * Sorts events by concrete type; GPS events receive only the event type, while beacon events
     * need the whole result.
     */
    private void handleEvent(GeofencingResult result, int size, EventInfo eventInfo) {
        if (eventInfo instanceof GpsEventInfo) {
            onGPSMeshEventReceived(result.getEventType(), (GpsEventInfo) eventInfo);
        } else if (eventInfo instanceof BeaconEventInfo) {
            onBeaconEventReceived(result, size, (BeaconEventInfo) eventInfo);
        } else {
            debugLog("got unknown eventInfo " + eventInfo.getClass().getName());
        }

    }

    /**
     * Beacon events have no effect beyond debug logging: RANGE logs the count, and EXIT or ENTER
     * logs the point name.
     */
    private void onBeaconEventReceived(GeofencingResult result, int size, BeaconEventInfo eventInfo) {
        if (result.getEventType() == GeofencingResult.EventType.RANGE) {
            debugLog("[BeaconGenre] onRange: " + size);
        } else if (result.getEventType() == GeofencingResult.EventType.EXIT) {
            debugLog("[BeaconGenre]Check-out: " + eventInfo.getPoint().getName());
        } else if (result.getEventType() == GeofencingResult.EventType.ENTER) {
            debugLog("[BeaconGenre]Check-in: " + eventInfo.getPoint().getName());
        }
    }

    /**
     * Only ENTER and EXIT act on GPS mesh events; any other event type is ignored without logging.
     */
    private void onGPSMeshEventReceived(GeofencingResult.EventType type, GpsEventInfo eventInfo) {
        if (type == GeofencingResult.EventType.ENTER) {
            onGPSMeshEnter(eventInfo);
        } else if (type == GeofencingResult.EventType.EXIT) {
            onGPSMeshExit(eventInfo);
        }
    }

    private void onGPSMeshEnter(GpsEventInfo eventInfo) {
        // The numeric point ID is turned into a string because GeofencingLogic takes string IDs.
        String kokoID = Long.toString(eventInfo.getPoint().getId());
        // Entering a mesh point runs the shared logic for that ID.
        GeofencingHelper.getGeofencingLogic().execute(kokoID);
        debugLog("[GPSMesh]Check-in:" + kokoID);
    }

    private void onGPSMeshExit(GpsEventInfo eventInfo) {
        String kokoID = Long.toString(eventInfo.getPoint().getId());
        // Leaving a mesh point removes the task and data kept for that same ID string.
        GeofencingHelper.getGeofencingLogic().deleteTaskAndKokoDataOwn(kokoID);
        debugLog("[GPSMesh]Check-out:" + kokoID);
    }

    /**
     * Turns an extraction failure into a null return so that onReceive can handle both cases in
     * the same way.
     */
    private GeofencingResult obtainResult(Intent intent) {
        GeofencingResult result = null;
        try {
            result = GeofencingResult.extractResult(intent);
        } catch (GeofencingException exception) {
            // The error code goes to Logger.debug instead of this class's debugLog.
            Logger.debug(TAG + " error code: " + exception.getError());
        }
        return result;
    }

    /**
     * Logs only when Constants.isDebug is true; otherwise the message is dropped.
     */
    private void debugLog(String msg) {
        if (Constants.isDebug) {
            Log.d(TAG, msg);
        }
    }

}
