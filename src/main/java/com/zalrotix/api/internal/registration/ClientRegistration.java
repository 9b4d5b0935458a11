/*
 * Sends this client's id and device facts to the server's client/register endpoint on a new thread
 * and, on an "ok" status, saves the returned common id in a private preference file; the caller
 * gets no result and is not told of failure.
 */
package com.zalrotix.api.internal.registration;

import android.content.Context;

import com.zalrotix.api.GeofencingSdkHandle;
import com.zalrotix.api.internal.device.DeviceContext;
import com.zalrotix.api.internal.util.PreferencesHelper;
import com.zalrotix.internal.connection.ConnectionManager;

import org.json.JSONObject;

/**
 * Registers this client (its id and device) with the SDK's server on a background thread, and
 * stores the common id the server gives it.
 */
public final class ClientRegistration {

    private static final String PREFERENCES_NAME = "com.zalrotix.preferences";
    private static final String KEY_COMMON_ID = "common_id";

    private ClientRegistration() {
    }

    public static void register(final Context context) {
        final GeofencingSdkHandle handle = GeofencingSdkHandle.current();
        // Without a current SDK handle there is nothing to send, so no thread is started.
        if (handle == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DeviceContext device = handle.getDeviceContext();
                    final JSONObject body = new JSONObject()
                            .put("client_id", handle.getSdk().getClientId())
                            .put("model", device.getModel())
                            .put("os_version", device.getOsVersion())
                            .put("device_type", device.getDeviceType());
                    final JSONObject response = ConnectionManager.getInstance().post("client/register", body);
                    // Any other status leaves a previously stored common id untouched; a missing
                    // value or common_id throws JSONException, which the catch below swallows.
                    if ("ok".equals(response.optString("status"))) {
                        // commit blocks while writing, which here happens on the background thread
                        // rather than the caller's.
                        new PreferencesHelper(context, PREFERENCES_NAME).edit()
                                .putString(KEY_COMMON_ID, response.getJSONObject("value").getString("common_id"))
                                .save();
                    }
                } catch (final Exception ignore) {
                    // registration is tried again at the next initialize
                }
            }
        }).start();
    }
}
