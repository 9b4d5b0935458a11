package com.zalrotix.internal.geofencing.core;

/**
 * Told when a sensor (location, Bluetooth, Wi-Fi) is turned on or off.
 */
public interface SensorStateCallback {

    void onSensorStateChanged(boolean enabled);
}
