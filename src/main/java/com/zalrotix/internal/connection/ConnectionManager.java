package com.zalrotix.internal.connection;

import android.content.Context;

import com.zalrotix.api.GeofencingSdkHandle;
import com.zalrotix.internal.connection.message.MessageRequest;
import com.zalrotix.internal.connection.message.MessageResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to its server: a JSON POST to the base URL (the string resource
 * {@value #BASE_URL_RESOURCE}) plus the request type's path, with the API key, client id and
 * package name in headers. The server answers {"status":"ok", ...} or {"status":"fail","error":…}.
 */
public final class ConnectionManager {

	public static final String BASE_URL_RESOURCE = "zalrotix_api_base_url";

	private static final int TIMEOUT_MILLIS = 15000;
	private static final ConnectionManager INSTANCE = new ConnectionManager();

	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the request on the connection threads; the callback is called there.
	 */
	public <T> void execute(final MessageRequest<T> request, final ConnectionCallback<MessageResult<T>> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject response;
				try {
					response = post(request.getPath(), request.getContent());
				} catch (IllegalStateException e) {
					callback.onFailure(ConnectionFailure.Reason.NOT_INITIALIZED);
					return;
				} catch (IOException e) {
					callback.onFailure(ConnectionFailure.Reason.NETWORK);
					return;
				} catch (JSONException e) {
					callback.onFailure(ConnectionFailure.Reason.INVALID_RESPONSE);
					return;
				}
				MessageResult<T> result;
				try {
					result = MessageResult.from(response, request);
				} catch (JSONException e) {
					callback.onFailure(ConnectionFailure.Reason.INVALID_RESPONSE);
					return;
				}
				callback.onResponse(result);
			}
		});
	}

	/**
	 * Posts the body to the path on the calling thread and returns the server's JSON answer (an
	 * HTTP error status gives the failure message the server sent with it).
	 *
	 * @throws IllegalStateException when the SDK is not initialized
	 */
	public JSONObject post(final String path, final JSONObject body) throws IOException, JSONException {
		final GeofencingSdkHandle handle = GeofencingSdkHandle.current();
		if (handle == null) {
			throw new IllegalStateException("SDK has not been initialized yet.");
		}
		final Context context = handle.getContext();
		final HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(context) + path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Api-Key", handle.getApiKey());
			connection.setRequestProperty("X-Client-Id", handle.getSdk().getClientId());
			connection.setRequestProperty("X-Package", context.getPackageName());
			final OutputStream out = connection.getOutputStream();
			try {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			final int status = connection.getResponseCode();
			final InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + status);
			}
			return new JSONObject(read(in));
		} finally {
			connection.disconnect();
		}
	}

	private static String baseUrl(final Context context) {
		final int id = context.getResources().getIdentifier(BASE_URL_RESOURCE, "string", context.getPackageName());
		if (id == 0) {
			throw new IllegalStateException("string resource " + BASE_URL_RESOURCE + " is missing.");
		}
		final String url = context.getString(id);
		return url.endsWith("/") ? url : url + "/";
	}

	private static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
