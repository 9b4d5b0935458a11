/*
 * Builds AlarmScheduler instances that set one-shot alarms a fixed interval ahead. Each instance
 * remembers every scheduled PendingIntent so that release can cancel them all.
 */
package com.zalrotix.internal.util.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes AlarmManager-based schedulers.
 */
public final class AlarmSchedulerFactory {

    private AlarmSchedulerFactory() {
    }

    public static AlarmScheduler create(final Context context, final long intervalMillis) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return new AlarmScheduler() {
            // Intents stay in this set after their alarm fires; only cancel and release remove
            // them.
            private final Set<PendingIntent> scheduled = new HashSet<>();

            @Override
            public synchronized void schedule(final PendingIntent pendingIntent) {
                // Elapsed realtime keeps counting while the device sleeps, and the wakeup type
                // wakes the device when the alarm is due. Setting the same PendingIntent again
                // replaces its earlier alarm.
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, pendingIntent);
                scheduled.add(pendingIntent);
            }

            @Override
            public synchronized void cancel(final PendingIntent pendingIntent) {
                manager.cancel(pendingIntent);
                scheduled.remove(pendingIntent);
            }

            @Override
            public synchronized void release() {
                for (final PendingIntent pendingIntent : scheduled) {
                    manager.cancel(pendingIntent);
                }
                scheduled.clear();
            }
        };
    }
}
