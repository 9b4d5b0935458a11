/*
 * Reports location on or off to SensorMonitor, which re-checks isEnabled on each providers-changed
 * broadcast.
 */
package com.zalrotix.internal.geofencing.core.gps;

import android.content.Context;
import android.location.LocationManager;

import com.zalrotix.internal.geofencing.core.SensorMonitor;

/**
 * Watches whether location is on.
 */
public final class GpsSensorMonitor extends SensorMonitor {

    public GpsSensorMonitor(final Context context) {
        super(context, LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    @Override
    protected boolean isEnabled(final Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager, location counts as off; switching one provider off while the
        // other stays on is no change.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
