package com.zalrotix.api.internal.services;

/**
 * A Wifi geofencing service provider found by ServiceLoader (GeofencingSdk counts them).
 */
public interface WifiGeofencingService {
}
