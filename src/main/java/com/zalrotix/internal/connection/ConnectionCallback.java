package com.zalrotix.internal.connection;

/**
 * Receives the outcome of one request to the SDK's server (on the connection thread).
 */
public interface ConnectionCallback<T> {

	void onResponse(T result);

	void onFailure(ConnectionFailure.Reason reason);
}
