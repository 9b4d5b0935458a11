/*
 * Geofencing exception for the Wi-Fi nearby case; both constructors pass their message and integer
 * error code unchanged to GeofencingException.
 */
package com.zalrotix.api.client;

import com.zalrotix.api.GeofencingException;

public class WifiNearbyGeofencingException extends GeofencingException {
	public WifiNearbyGeofencingException(int error) {
		super(error);
	}

	public WifiNearbyGeofencingException(String message, int error) {
		super(message, error);
	}

    public interface Error extends GeofencingException.Error{
    }
}
