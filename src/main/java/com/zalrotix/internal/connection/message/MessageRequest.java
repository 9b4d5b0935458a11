package com.zalrotix.internal.connection.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request message: the server path of its type and the JSON content that is posted. T is the
 * value read from a successful answer.
 */
public abstract class MessageRequest<T> {

	/** A request type: where on the server it is posted. */
	public interface Type {
		String getPath();
	}

	private final Type type;
	private final JSONObject content;

	MessageRequest(final Builder builder) {
		if (builder.type == null) {
			throw new IllegalArgumentException("type must be set.");
		}
		this.type = builder.type;
		this.content = builder.content != null ? builder.content : new JSONObject();
	}

	public String getPath() {
		return type.getPath();
	}

	public JSONObject getContent() {
		return content;
	}

	/** Reads the value of an answer whose status is ok. */
	abstract T parseValue(JSONObject response) throws JSONException;

	public static abstract class Builder {
		private Type type;
		private JSONObject content;

		public Builder setType(final Type type) {
			this.type = type;
			return this;
		}

		public Builder setContent(final JSONObject content) {
			this.content = content;
			return this;
		}

		public abstract MessageRequest<?> build();
	}
}
