/*
 * Geofencing exception for the Wi-Fi genre case; both constructors hand their message and integer
 * error code to GeofencingException.
 */
package com.zalrotix.api.client;

import com.zalrotix.api.GeofencingException;

public class WifiGenreGeofencingException extends GeofencingException {
	public WifiGenreGeofencingException(int error) {
		super(error);
	}

	public WifiGenreGeofencingException(String message, int error) {
		super(message, error);
	}

    public interface Error extends GeofencingException.Error{
    }
}
