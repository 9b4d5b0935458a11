package com.zalrotix.internal.connection.message;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Turns a part's JSON text back into a JSONObject, JSONArray, String or number.
 */
public final class PartDecoder {

	private PartDecoder() {
	}

	public static Object decode(final ListRequest.Part part) throws JSONException {
		return new JSONTokener(part.getValue()).nextValue();
	}
}
