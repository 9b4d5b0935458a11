// Test-time stand-in for Google Maps' CameraUpdate (play-services-maps): a camera position, or bounds
// (with padding) that the map fits into its view when the update is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int boundsPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int boundsPadding) {
        this.position = position;
        this.bounds = bounds;
        this.boundsPadding = boundsPadding;
    }

    /** Where the camera goes on that map; bounds take the largest zoom that shows them whole, bearing and tilt 0. */
    CameraPosition apply(GoogleMap map) {
        if (bounds == null) {
            return position;
        }
        if (map.view.getWidth() == 0 || map.view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occurred for the map view.");
        }
        int width = map.view.getWidth() - map.padding[0] - map.padding[2] - 2 * boundsPadding;
        int height = map.view.getHeight() - map.padding[1] - map.padding[3] - 2 * boundsPadding;
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1; // across the 180th meridian
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double atZoom0 = Projection.worldSize(map, 0);
        double zoom = Math.log(Math.min(width / ((east - west) * atZoom0), height / ((south - north) * atZoom0))) / Math.log(2);
        double centreX = (west + east) / 2;
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), (centreX >= 1 ? centreX - 1 : centreX) * 360 - 180);
        return new CameraPosition(centre, (float) zoom, 0, 0);
    }
}
