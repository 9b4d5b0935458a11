// Test-time stand-in for Google Maps' Projection (play-services-maps): turns a point of the map view into
// a latitude/longitude on the Web Mercator plane, from the camera (target, zoom, bearing), the view's size
// and the map's padding, as the real projection does for a map that isn't tilted.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final GoogleMap map;
    private final CameraPosition camera;

    Projection(GoogleMap map, CameraPosition camera) {
        this.map = map;
        this.camera = camera;
    }

    public LatLng fromScreenLocation(Point point) {
        // the target is at the middle of the view less its padding
        double dx = point.x - (map.padding[0] + map.view.getWidth() - map.padding[2]) / 2.0;
        double dy = point.y - (map.padding[1] + map.view.getHeight() - map.padding[3]) / 2.0;
        double turn = Math.toRadians(camera.bearing);
        double world = worldSize(map, camera.zoom);
        double x = x(camera.target.longitude) + (dx * Math.cos(turn) - dy * Math.sin(turn)) / world;
        double y = y(camera.target.latitude) + (dx * Math.sin(turn) + dy * Math.cos(turn)) / world;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** The world's width in pixels at that zoom: 256 dp at zoom 0, doubling with each step. */
    static double worldSize(GoogleMap map, float zoom) {
        return 256 * map.view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Mercator x and y of the world's square, 0 to 1 from west and from north. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
