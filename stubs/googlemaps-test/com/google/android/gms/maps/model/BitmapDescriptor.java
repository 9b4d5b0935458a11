// Test-time stand-in for Google Maps' BitmapDescriptor (play-services-maps): names the drawable resource
// that a marker's icon shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
