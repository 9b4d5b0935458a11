package com.zalrotix.internal.geofencing.core;

import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.util.geofencing.Error;

/**
 * Receives what the GPS mesh fetcher detects; onStopRequested asks the owner to stop geofencing
 * (after an error that ends it).
 */
public interface MeshEventListener {

    void onStopRequested();

    void onError(Error error);

    void onEnter(EventInfo eventInfo);

    void onExit(EventInfo eventInfo);
}
