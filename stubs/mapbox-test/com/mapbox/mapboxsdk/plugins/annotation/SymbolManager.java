// Test-time stand-in for the annotation plugin's SymbolManager: the map's symbols (kept by the
// AnnotationManager stand-in) and the overlap switches.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class SymbolManager extends AnnotationManager<Symbol, SymbolOptions, OnSymbolClickListener> {
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) { }

    public void setIconAllowOverlap(Boolean value) { iconAllowOverlap = value; }
    public void setTextAllowOverlap(Boolean value) { textAllowOverlap = value; }
}
