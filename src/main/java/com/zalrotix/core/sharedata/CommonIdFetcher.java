/*
 * Asks the SDK's server for this client's common id on a new thread, and returns a task that
 * completes with the id or with a GeofencingException.
 */
package com.zalrotix.core.sharedata;

import android.content.Context;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingSdkHandle;
import com.zalrotix.api.internal.task.TaskSource;
import com.zalrotix.api.task.Task;
import com.zalrotix.internal.connection.ConnectionManager;

import org.json.JSONObject;

/**
 * Fetches the common id that the host device registered for this client, from the SDK's server.
 */
public final class CommonIdFetcher {

    private final Context context;

    public CommonIdFetcher(final Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<String> fetch() {
        final TaskSource<String> source = new TaskSource<>();
        // Each fetch starts its own thread, so the blocking post runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final GeofencingSdkHandle handle = GeofencingSdkHandle.current();
                    final JSONObject response = ConnectionManager.getInstance().post("client/common_id",
                            new JSONObject().put("client_id", handle.getSdk().getClientId()));
                    // Only status "ok" counts as success. Any other status, including a missing
                    // one, fails with AUTHORIZATION_FAILED and the server's error text.
                    if (!"ok".equals(response.optString("status"))) {
                        throw new GeofencingException(response.optString("error"), GeofencingException.Error.AUTHORIZATION_FAILED);
                    }
                    // Expects the id at value.common_id; a missing field throws JSONException,
                    // which the second catch reports as NETWORK_ERROR.
                    source.setResult(response.getJSONObject("value").getString("common_id"));
                } catch (final GeofencingException e) {
                    source.setException(e);
                } catch (final Exception e) {
                    source.setException(new GeofencingException(e.toString(), GeofencingException.Error.NETWORK_ERROR));
                }
            }
        }).start();
        return source.getTask();
    }
}
