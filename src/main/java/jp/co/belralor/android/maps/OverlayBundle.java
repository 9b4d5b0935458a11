package jp.co.belralor.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An <code>OverlayBundle</code> provides the ability to manage
 * {@link Overlay}s.
 */
final class OverlayBundle {
	/**
	 * The list is synchronized. Iterating it, including through getOverlays, needs a lock on the
	 * list itself.
	 */
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	
	void draw(Canvas canvas, MapView mapView ) {
		// The lock is required because iterating a synchronized list is not atomic.
		synchronized (overlays) {
			// iterate over all overlays
			for (final Overlay overlay : this.overlays) {
				// draw the overlay
				overlay.draw(canvas, mapView);
			}
		}
	}
	
	boolean onTouchEvent(MotionEvent event, MapView mapView) {
	
		/* pass touch event to overlay items */
		/* walk list backwards to see top painted (=visible) overlays first */
		for (int i = this.overlays.size() - 1; i >= 0; --i) {
			Overlay overlay = this.overlays.get(i);
	
			/* stop as soon as an overlay consumes the event */
			if (overlay.onTouchEvent(event, mapView)) {
				return true;
			}
		}
	
		return false;
	}
	
	List<Overlay> getOverlays() {
		// Returns the live list, not a copy.
		return this.overlays;
	}
}
