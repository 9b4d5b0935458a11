/*
 * Holds one geofence enter or exit record, filled in through its setters, and turns it into a JSON
 * object tagged with kind "geofence". Fields left unset keep Java defaults: 0 for the point id and
 * RSSI, and null for the rest.
 */
package com.zalrotix.internal.log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One geofence event for the log: the point, who saw it, when, and how.
 */
public final class GeofenceEvent {

    public enum EventType {
        GEOFENCE_ENTER,
        GEOFENCE_EXIT
    }

    public enum ExitReason {
        MONITORING_EXIT_NORMAL,
        MONITRING_EXIT_FORCE
    }

    private long pointId;
    private String clientId;
    private String deviceId;
    private Date timestamp;
    private int rssi;
    private EventType eventType;
    private ExitReason exitReason;

    public void setPointId(final long pointId) {
        this.pointId = pointId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public void setEventType(final EventType eventType) {
        this.eventType = eventType;
    }

    public void setExitReason(final ExitReason exitReason) {
        this.exitReason = exitReason;
    }

    JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            // A null timestamp is written as 0. A null event type or exit reason is passed to put
            // as a null value, which org.json treats as removing the key, so those keys are then
            // absent.
            json.put("kind", "geofence").put("point_id", pointId).put("client_id", clientId)
                    .put("device_id", deviceId).put("timestamp", timestamp == null ? 0 : timestamp.getTime())
                    .put("rssi", rssi).put("event", eventType == null ? null : eventType.name())
                    .put("exit_reason", exitReason == null ? null : exitReason.name());
        } catch (final JSONException ignore) {
        }
        // If any put throws JSONException, the chain stops there and the object comes back with
        // only the keys added before it.
        return json;
    }
}
