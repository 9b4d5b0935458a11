// Test-time stand-in for the annotation plugin's AnnotationManager base: the annotations, kept in
// memory by id, and the click listeners that a tap on one of them would reach.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationManager<T extends Annotation, S extends Options<T>, U extends OnAnnotationClickListener<T>> {
    private final LongSparseArray<T> annotations = new LongSparseArray<>();
    private final List<U> clickListeners = new ArrayList<>();
    private long currentId;

    public T create(S options) {
        T annotation = options.build(currentId++);
        annotations.put(annotation.getId(), annotation);
        return annotation;
    }

    public void update(T annotation) {
        annotations.put(annotation.getId(), annotation);
    }

    public void delete(T annotation) {
        annotations.remove(annotation.getId());
    }

    public void addClickListener(U listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(U listener) {
        clickListeners.remove(listener);
    }
}
