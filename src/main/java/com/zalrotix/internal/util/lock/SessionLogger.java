package com.zalrotix.internal.util.lock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a detector's scan runs (beginScan to endScan) and logs the scans of
 * one monitoring session; close ends the session.
 */
public final class SessionLogger {

    private final PowerManager.WakeLock wakeLock;
    private final String owner;
    private int scans;

    public SessionLogger(final Context context, final String owner) {
        final PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalrotix:" + owner);
        this.wakeLock.setReferenceCounted(false);
        this.owner = owner;
    }

    public synchronized void beginScan() {
        scans++;
        wakeLock.acquire(60_000L);
    }

    public synchronized void endScan() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public synchronized void close() {
        endScan();
        android.util.Log.d("zalrotix", owner + ": session closed after " + scans + " scans");
    }
}
