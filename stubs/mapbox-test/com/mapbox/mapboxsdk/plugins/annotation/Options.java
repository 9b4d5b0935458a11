// Test-time stand-in for the annotation plugin's Options base: the builder that makes one annotation.
package com.mapbox.mapboxsdk.plugins.annotation;

public abstract class Options<T extends Annotation> {
    abstract T build(long id);
}
