/*
 * Process-wide singleton holding a foreground flag that the app sets through the
 * ApplicationLifecycle calls; it starts false and keeps whichever call came last.
 */
package com.zalrotix.api.internal.lifecycle;

import android.content.Context;

import com.zalrotix.api.ApplicationLifecycle;

/**
 * Keeps whether the app is in the foreground, as the app reports it.
 */
public final class LifecycleProvider implements ApplicationLifecycle {

    private static final LifecycleProvider INSTANCE = new LifecycleProvider();

    /**
     * Volatile so that a read on any thread sees the value written by the latest notify call.
     */
    private volatile boolean foreground;

    private LifecycleProvider() {
    }

    public static LifecycleProvider getInstance() {
        return INSTANCE;
    }

    public boolean isInForeground() {
        return foreground;
    }

    @Override
    public void notifyInForeground(final Context context) {
        foreground = true;
    }

    @Override
    public void notifyInBackground(final Context context) {
        foreground = false;
    }
}
