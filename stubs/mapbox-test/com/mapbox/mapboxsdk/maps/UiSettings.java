// Test-time stand-in for the map SDK's UiSettings: the switches and margins, kept in memory.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;
    private final int[] compassMargins = new int[4];

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
    public void setLogoEnabled(boolean enabled) { logoEnabled = enabled; }
    public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }

    /**
     * The margins are only stored and no compass view is drawn or moved, while the real settings
     * reposition the map's compass.
     */
    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
