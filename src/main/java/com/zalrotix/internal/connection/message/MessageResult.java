package com.zalrotix.internal.connection.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a request: ok with a value, or a failure with its error.
 */
public final class MessageResult<T> {

	public enum Status {
		OK,
		FAIL
	}

	public enum Error {
		/** the API key was refused */
		AUTH,
		/** the request content was refused */
		INVALID,
		/** the server failed */
		SERVER
	}

	private final Status status;
	private final Error error;
	private final T value;

	private MessageResult(final Status status, final Error error, final T value) {
		this.status = status;
		this.error = error;
		this.value = value;
	}

	public static <T> MessageResult<T> from(final JSONObject response, final MessageRequest<T> request) throws JSONException {
		if ("ok".equals(response.getString("status"))) {
			return new MessageResult<T>(Status.OK, null, request.parseValue(response));
		}
		final String error = response.optString("error");
		if ("auth".equals(error)) {
			return new MessageResult<T>(Status.FAIL, Error.AUTH, null);
		}
		return new MessageResult<T>(Status.FAIL, "invalid".equals(error) ? Error.INVALID : Error.SERVER, null);
	}

	public Status getStatus() {
		return status;
	}

	public Error getError() {
		return error;
	}

	public T getValue() {
		return value;
	}
}
