/*
 * Plain latitude and longitude in degrees with public fields; the no-argument constructor leaves
 * both at 0.
 */
package jp.co.belralor.android.maps;

import java.io.Serializable;

/**
 * Latitude and longitude in degrees.
 */
public class GeoPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public double lat;
	public double lng;

	public GeoPoint() {
	}

	public GeoPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
