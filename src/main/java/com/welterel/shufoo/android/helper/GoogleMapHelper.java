/*
 * Moves or animates a GoogleMap camera to a target and zoom while keeping the map's current
 * bearing and tilt. It can also fit the camera to a box built from two kilometre offsets around a
 * point, using LatLngHelper.
 */
package com.welterel.shufoo.android.helper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleMapHelper {
    public static void simpleAnimateCamera(final GoogleMap map, final LatLng target, final float zoomLevel, final GoogleMap.CancelableCallback callback) {
        // Bearing and tilt are copied from the current camera, so only the target and zoom change.
        final CameraPosition pos = new CameraPosition.Builder()
                .target(target)
                .zoom(zoomLevel)
                .bearing(map.getCameraPosition().bearing)
                .tilt(map.getCameraPosition().tilt)
                .build();
        // With a callback the map's default animation duration is used; without one a fixed 300 ms
        // animation runs with no callback.
        if (callback != null) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(pos), callback);
        } else {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(pos), /* durationMs = */ 300, null);
        }
    }

    public static void simpleMoveCamera(final GoogleMap map, final LatLng target, final float zoomLevel) {
        // Same position as simpleAnimateCamera, but it jumps with no animation.
        final CameraPosition pos = new CameraPosition.Builder()
                .target(target)
                .zoom(zoomLevel)
                .bearing(map.getCameraPosition().bearing)
                .tilt(map.getCameraPosition().tilt)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    public static void moveCameraBetween2Points(final GoogleMap map, final LatLng target, final double defaultDistance, final double distance2, final int padding) {
        // Each corner shifts target by the same km north and east. For example, defaultDistance 1
        // and distance2 -1 give corners about 1 km north-east and south-west, so target sits in
        // the middle. Padding is in pixels around the box.
        LatLngBounds bounds = LatLngBounds.builder()
                .include(LatLngHelper.getAwayCoordinate(target.latitude, target.longitude, defaultDistance, defaultDistance))
                .include(LatLngHelper.getAwayCoordinate(target.latitude, target.longitude, distance2, distance2))
                .build();
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }
}
