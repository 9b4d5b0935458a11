package com.zalrotix.api.internal.services;

/**
 * A Ble geofencing service provider found by ServiceLoader (GeofencingSdk counts them).
 */
public interface BleGeofencingService {
}
