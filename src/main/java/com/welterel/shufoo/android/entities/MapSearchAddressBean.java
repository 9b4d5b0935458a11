/*
 * Plain holder of one address hit, with a getter and setter per field and no validation. lat and
 * lng are Strings, so a caller parses them before using them as numbers.
 */
package com.welterel.shufoo.android.entities;

/**
 * One address hit of the map address search.
 */
public class MapSearchAddressBean {

    private String address;
    private String shortName;
    private String lat;
    private String lng;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
