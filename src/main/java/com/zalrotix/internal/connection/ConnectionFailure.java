package com.zalrotix.internal.connection;

/**
 * Why a request got no answer from the server.
 */
public final class ConnectionFailure {

	public enum Reason {
		/** the SDK is not initialized, so there is no API key */
		NOT_INITIALIZED,
		/** no connection, or the server could not be reached */
		NETWORK,
		/** the server answered with something that is not a message */
		INVALID_RESPONSE
	}

	private ConnectionFailure() {
	}
}
