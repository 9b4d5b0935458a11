package com.zalrotix.internal.geofencing.common;

/**
 * Hands one value from a callback's thread to a waiting thread.
 */
public final class ValueHolder<T> {

    private volatile T value;

    public void set(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
