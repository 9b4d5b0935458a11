package com.welterel.shufoo.android.entities;

/**
 * マイエリア（緯度・経度）. A coordinate that is not stored is null.
 */
public class MyArea {

    /** 緯度 */
    private Double lat;

    /** 経度 */
    private Double lng;

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
