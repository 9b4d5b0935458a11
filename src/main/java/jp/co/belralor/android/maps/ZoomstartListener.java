/*
 * Single-method callback interface that is handed the MapView.
 */
package jp.co.belralor.android.maps;

public interface ZoomstartListener {

	void zoomstart(MapView mapView);

}
