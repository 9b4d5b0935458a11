package com.zalrotix.internal.log;

import android.content.Context;

import com.zalrotix.api.GeofencingSdkHandle;
import com.zalrotix.api.internal.util.PreferencesHelper;
import com.zalrotix.internal.connection.ConnectionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the stored log entries with the client id, the common id and the app's external log
 * values, and drops the entries the server took. Runs on the calling (background) thread.
 */
public final class LogSender {

    private LogSender() {
    }

    /**
     * @return true when there was nothing to send or the server took the entries
     */
    public static boolean send(final Context context) {
        final EventLogger logger = EventLogger.getInstance(context);
        final List<String> lines = logger.readAll();
        if (lines.isEmpty()) {
            return true;
        }
        final GeofencingSdkHandle handle = GeofencingSdkHandle.current();
        if (handle == null) {
            return false;
        }
        try {
            final JSONArray logs = new JSONArray();
            for (final String line : lines) {
                logs.put(new JSONObject(line));
            }
            final PreferencesHelper exValues = new PreferencesHelper(context, "com.zalrotix.log.value.preferences");
            final JSONObject body = new JSONObject()
                    .put("client_id", handle.getSdk().getClientId())
                    .put("common_id", handle.getSdk().getCommonId())
                    .put("ex_value1", exValues.getString("ex_value1"))
                    .put("ex_value2", exValues.getString("ex_value2"))
                    .put("logs", logs);
            final JSONObject response = ConnectionManager.getInstance().post("log/send", body);
            if (!"ok".equals(response.optString("status"))) {
                return false;
            }
            logger.removeFirst(lines.size());
            return true;
        } catch (final Exception e) {
            return false;
        }
    }
}
