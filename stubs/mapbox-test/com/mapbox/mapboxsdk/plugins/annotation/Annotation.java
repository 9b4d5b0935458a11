// Test-time stand-in for the annotation plugin's Annotation base: an id.
package com.mapbox.mapboxsdk.plugins.annotation;

public abstract class Annotation<G> {
    private final long id;

    Annotation(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
