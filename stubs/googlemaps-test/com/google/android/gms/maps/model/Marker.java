// Test-time stand-in for Google Maps' Marker (play-services-maps): a marker kept in its map's list, with
// its id, position, icon and z-index; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final List<Marker> map;
    private final String id;
    private final LatLng position;
    private BitmapDescriptor icon;
    private float zIndex;

    public Marker(List<Marker> map, String id, LatLng position, BitmapDescriptor icon) {
        this.map = map;
        this.id = id;
        this.position = position;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
