package com.zalrotix.api;

import android.content.Context;

import com.zalrotix.api.internal.device.DeviceContext;
import com.zalrotix.api.internal.util.PreferencesHelper;

/**
 * Gives the SDK's internal parts (service modules, the connection layer) what GeofencingSdk keeps
 * package-private: the API key, the context and the SDK's preference files. The handle of the
 * initialized SDK is the current one.
 */
public final class GeofencingSdkHandle {

    private static volatile GeofencingSdkHandle current;

    private final GeofencingSdk sdk;

    GeofencingSdkHandle(final GeofencingSdk sdk) {
        this.sdk = sdk;
        current = this;
    }

    /**
     * @return the handle of the initialized SDK, or null before GeofencingSdk#initialize
     */
    public static GeofencingSdkHandle current() {
        return current;
    }

    public GeofencingSdk getSdk() {
        return sdk;
    }

    public String getApiKey() {
        return sdk.getApiKey();
    }

    public Context getContext() {
        return sdk.getContext();
    }

    public String getSignatureHash() {
        return sdk.getSignatureHash();
    }

    public PreferencesHelper getAuthPreferences() {
        return sdk.getAuthPreferences();
    }

    public PreferencesHelper getCachePreferences() {
        return sdk.getCachePreferences();
    }

    public DeviceContext getDeviceContext() {
        return sdk.getDeviceContext();
    }
}
