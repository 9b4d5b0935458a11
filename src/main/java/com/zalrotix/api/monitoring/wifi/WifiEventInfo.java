package com.zalrotix.api.monitoring.wifi;

import com.zalrotix.api.WifiPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

/**
 * Information about entering / exiting {@code WifiPoint}s.
 */
public final class WifiEventInfo implements EventInfo {

    /**
     * a constant indicates the information has no RSSI value.
     */
    public static final int NO_RSSI = Integer.MIN_VALUE;

    private final WifiPoint point;
    private final Date timestamp;
    /**
     * This is NO_RSSI for exit events built without a Wifi. Enter events carry the scanned signal
     * level.
     */
    private final int rssi;

    /**
     * Create new instance of {@link WifiEventInfo}.
     */
    WifiEventInfo(WifiPoint point, Date timestamp, int rssi) {
        // The constructor is package-private, so instances are created only in this package.
        this.point = point;
        this.timestamp = timestamp;
        this.rssi = rssi;
    }

    /**
     * Get point that triggered this callback.
     * @return Triggered point.
     */
    public WifiPoint getPoint() {
        return point;
    }

    /**
     * Get received signal strength indicator.
     * @return RSSI.
     * <p>If there is no RSSI available, {@link #NO_RSSI} is returned.</p>
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Get timestamp when this instance was created.
     * @return Time stamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }
}
