/*
 * A MessageRequest whose successful answer is the "value" object. Builder passes the type and
 * content to MessageRequest, which throws if no type was set.
 */
package com.zalrotix.internal.connection.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is one object: {"status":"ok","value":{…}}.
 */
public final class ObjectRequest extends MessageRequest<JSONObject> {

	public enum Type implements MessageRequest.Type {
		/**
		 * Posted to the base URL plus "wifi/meta".
		 */
		WIFI_META("wifi/meta");

		private final String path;

		Type(final String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}
	}

	private ObjectRequest(final Builder builder) {
		super(builder);
	}

	@Override
	JSONObject parseValue(final JSONObject response) throws JSONException {
		// Throws JSONException when "value" is missing or not an object; ConnectionManager reports
		// that as INVALID_RESPONSE.
		return response.getJSONObject("value");
	}

	public static final class Builder extends MessageRequest.Builder {
		@Override
		public ObjectRequest build() {
			return new ObjectRequest(this);
		}
	}
}
