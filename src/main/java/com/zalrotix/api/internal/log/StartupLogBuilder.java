/*
 * Collects four fields through chained setters and turns them into a JSON object tagged kind
 * "startup", stamped with the time toJson is called rather than the time the fields were set.
 */
package com.zalrotix.api.internal.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A startup log entry (title, event, code, message); toJson gives the stored form.
 */
public final class StartupLogBuilder {

    private String title;
    private String event;
    private int code;
    private String message;

    public StartupLogBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public StartupLogBuilder setEvent(final String event) {
        this.event = event;
        return this;
    }

    public StartupLogBuilder setCode(final int code) {
        this.code = code;
        return this;
    }

    public StartupLogBuilder setMessage(final String message) {
        this.message = message;
        return this;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset title, event or message is
            // absent from the output, while an unset code appears as 0.
            json.put("kind", "startup").put("title", title).put("event", event).put("code", code)
                    .put("message", message).put("timestamp", System.currentTimeMillis());
        } catch (final JSONException ignore) {
        }
        return json;
    }
}
