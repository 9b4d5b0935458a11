package com.zalrotix.internal.state;

/**
 * Whether the device is at a point, from consecutive scans: the point is entered after enterCount
 * scans in a row saw it and exited after exitCount scans in a row missed it. A scan is counted by
 * beginUpdate (seen) or markMissing (missed) and closed by endUpdate; getStatus tells what that
 * scan changed.
 */
public final class PointState {

    public enum PointStatus {
        /** not at the point */
        NONE,
        /** this scan entered the point */
        ENTER,
        /** at the point since an earlier scan */
        ENTERING,
        /** this scan exited the point */
        EXIT
    }

    private final int enterCount;
    private final int exitCount;
    private int seen;
    private int missed;
    private boolean inside;
    private PointStatus status = PointStatus.NONE;

    public PointState(final int enterCount, final int exitCount) {
        this.enterCount = enterCount;
        this.exitCount = exitCount;
    }

    public void beginUpdate() {
        missed = 0;
        seen++;
        if (!inside && seen >= enterCount) {
            inside = true;
            status = PointStatus.ENTER;
        } else {
            status = inside ? PointStatus.ENTERING : PointStatus.NONE;
        }
    }

    public void markMissing() {
        seen = 0;
        missed++;
        if (inside && missed >= exitCount) {
            inside = false;
            status = PointStatus.EXIT;
        } else {
            status = inside ? PointStatus.ENTERING : PointStatus.NONE;
        }
    }

    public void endUpdate() {
        if (status == PointStatus.EXIT) {
            missed = 0;
        }
    }

    public PointStatus getStatus() {
        return status;
    }
}
