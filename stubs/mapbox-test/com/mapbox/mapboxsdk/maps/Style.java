// Test-time stand-in for the map SDK's Style: the style URL and the marker images added to it.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public boolean isFullyLoaded() {
        return true;
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }

    /** No tile sources are loaded, so there are no attributions. */
    public List<Source> getSources() {
        return new ArrayList<>();
    }
}
