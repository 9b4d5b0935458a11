package com.zalrotix.api.monitoring.gps;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that GeofenceRegistry gets from Google Play services.
 */
public interface GeofenceListener {

    void onGeofenceEvent(GeofencingEvent event);
}
