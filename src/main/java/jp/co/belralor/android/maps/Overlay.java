/*
 * Base for layers drawn onto a MapView's canvas; touches are left unconsumed by default.
 */
package jp.co.belralor.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public abstract void draw(Canvas canvas, MapView mapView);
	
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

}
