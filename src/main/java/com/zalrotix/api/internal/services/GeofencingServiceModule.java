package com.zalrotix.api.internal.services;

import com.zalrotix.api.GeofencingSdkHandle;

/**
 * A service module found by ServiceLoader; GeofencingSdk initializes each with its handle.
 */
public interface GeofencingServiceModule {

    void initialize(GeofencingSdkHandle handle);
}
