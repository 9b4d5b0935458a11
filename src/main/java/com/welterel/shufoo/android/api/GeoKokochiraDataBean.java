/*
 * Serializable holder of four string values, each with a plain getter and setter and no checks.
 */
package com.welterel.shufoo.android.api;

import java.io.Serializable;

public class GeoKokochiraDataBean implements Serializable {
	
	/**
	 * Set explicitly, so Java serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = -4229521705412183928L;

	private String geoPointId;
	private String kokoId;
	private String waitTime;
	private String target;
	
	public String getGeoPointId() {
		return geoPointId;
	}
	public void setGeoPointId(String geoPointId) {
		this.geoPointId = geoPointId;
	}
	public String getKokoId() {
		return kokoId;
	}
	public void setKokoId(String kokoId) {
		this.kokoId = kokoId;
	}
	public String getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
}
