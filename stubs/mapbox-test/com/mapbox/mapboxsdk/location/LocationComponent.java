// Test-time stand-in for the map SDK's LocationComponent: activation and the on/off switch.
// It has no location engine, so it knows no last location.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

public final class LocationComponent {
    private boolean activated;
    private boolean enabled;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (!activated) throw new IllegalStateException("not activated");
        this.enabled = enabled;
    }

    public Location getLastKnownLocation() {
        return null;
    }
}
