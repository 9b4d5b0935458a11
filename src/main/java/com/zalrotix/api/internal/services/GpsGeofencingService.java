package com.zalrotix.api.internal.services;

/**
 * A Gps geofencing service provider found by ServiceLoader (GeofencingSdk counts them).
 */
public interface GpsGeofencingService {
}
