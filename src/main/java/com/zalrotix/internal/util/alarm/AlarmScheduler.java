package com.zalrotix.internal.util.alarm;

import android.app.PendingIntent;

/**
 * Fires a PendingIntent once, one interval after each schedule call.
 */
public interface AlarmScheduler {

    void schedule(PendingIntent pendingIntent);

    void cancel(PendingIntent pendingIntent);

    /** Cancels what is still scheduled; the scheduler is not used after this. */
    void release();
}
