/*
 * Hands request results and errors to public Callback objects on the main thread. It also converts
 * MessageResult errors and ConnectionFailure reasons to RequestError values, and parses page
 * descriptions from JSON.
 */
package com.zalrotix.internal.support;

import android.os.Handler;
import android.os.Looper;

import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.message.MessageResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared parts of the public requests: results are handed to the caller on the main thread, and
 * the connection layer's failures become RequestErrors.
 */
public final class RequestSupport {

	/**
	 * Created when the class is first loaded and bound to the main looper, whichever thread loads
	 * the class.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private RequestSupport() {
	}

	public static <T> void deliverResult(final Callback<T> callback, final T result) {
		// The callback is always posted, even from the main thread, so it runs after the current
		// call returns.
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(result);
			}
		});
	}

	public static void deliverError(final Callback<?> callback, final RequestError error) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(error);
			}
		});
	}

	public static RequestError toRequestError(final MessageResult.Error error) {
		// AUTH and INVALID have their own errors; any other value, null included, becomes
		// SERVER_ERROR.
		if (error == MessageResult.Error.AUTH) {
			return RequestError.AUTHORIZATION_FAILED;
		} else if (error == MessageResult.Error.INVALID) {
			return RequestError.INVALID_REQUEST;
		}
		return RequestError.SERVER_ERROR;
	}

	public static RequestError toRequestError(final ConnectionFailure.Reason reason) {
		// NOT_INITIALIZED and NETWORK map one to one; anything else, null included, becomes
		// UNKNOWN.
		if (reason == ConnectionFailure.Reason.NOT_INITIALIZED) {
			return RequestError.NOT_INITIALIZED;
		} else if (reason == ConnectionFailure.Reason.NETWORK) {
			return RequestError.NETWORK_ERROR;
		}
		return RequestError.UNKNOWN;
	}

	/**
	 * Reads pages: [{"id":…,"size":…,"checksum":…,"type":"gps"|"wifi"|"ibeacon"|"ubeacon"|"trackr"}].
	 */
	public static List<Page> parsePages(final JSONArray array) throws JSONException {
		final List<Page> pages = new ArrayList<Page>();
		for (int i = 0; i < array.length(); i++) {
			final JSONObject page = array.getJSONObject(i);
			// id and type are required. A missing size defaults to 0 and a missing checksum to an
			// empty string, and an unknown type name gives a null PointType.
			pages.add(new Page(page.getString("id"), page.optInt("size"), page.optString("checksum"),
					PagePointRequest.toPointType(page.getString("type"))));
		}
		return pages;
	}
}
