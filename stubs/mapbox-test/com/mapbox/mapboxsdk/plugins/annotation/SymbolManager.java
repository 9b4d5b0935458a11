// Test-time stand-in for the annotation plugin's SymbolManager: the map's symbols, kept in
// memory, and the click listeners that a tap on one of them reaches.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long nextId;
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) { }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        annotations.put(symbol.getId(), symbol);
        return symbol;
    }

    public void update(Symbol symbol) {
        annotations.put(symbol.getId(), symbol);
    }

    public void delete(Symbol symbol) {
        annotations.remove(symbol.getId());
    }

    public void deleteAll() {
        annotations.clear();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(OnSymbolClickListener listener) {
        clickListeners.remove(listener);
    }

    public List<OnSymbolClickListener> getClickListeners() {
        return clickListeners;
    }

    public Boolean getIconAllowOverlap() { return iconAllowOverlap; }
    public void setIconAllowOverlap(Boolean value) { iconAllowOverlap = value; }
    public Boolean getTextAllowOverlap() { return textAllowOverlap; }
    public void setTextAllowOverlap(Boolean value) { textAllowOverlap = value; }

    public void onDestroy() { }
}
