/*
 * GeoPoint that stores the given coordinates and, when they fall strictly inside one of seven
 * latitude/longitude boxes, subtracts that box's fixed offsets. The first matching box wins via
 * return, and points outside all boxes stay unchanged.
 */
package jp.co.belralor.android.maps;

public class GeoPointOptim extends GeoPoint {

	private static final long serialVersionUID = 1L;
	
	public GeoPointOptim(double _lat, double _lng) {
		lat = _lat;
		lng = _lng;
		// points inside each of these regions are shifted by a fixed offset
		if(_lat > 24.3D && _lat < 24.616666670D && _lng > 124.0625D && _lng < 124.35D){
			lat = lat - 0.001305560D;
			lng = lng - 0.002027780D;
			return;
		}
		if(_lat > 24.6333330D && _lat < 24.766666670D && _lng > 124.6625D && _lng < 124.753610D){
			// Subtracting a negative raises latitude, so in this box latitude rises while
			// longitude drops.
			lat = lat - -0.00254222222D;
			lng = lng - 0.00477944444D;
			return;
		}
		if(_lat > 24.7D && _lat < 24.941666670D && _lng > 125.125D && _lng < 125.475D){
			lat = lat - -0.00051083333D;
			lng = lng - 0.00066944444D;
			return;
		}
		if(_lat > 24.425D && _lat < 24.475D && _lng > 122.925D && _lng < 123.050D){
			lat = lat - 0.001330000D;
			lng = lng - 0.00196805555D;
			return;
		}
		if(_lat > 24.7347220D && _lat < 24.816666670D && _lng > 141.275D && _lng < 141.3875D){
			lat = lat - -0.007015000D;
			lng = lng - 0.00157222222D;
			return;
		}
		if(_lat > 25.7861110D && _lat < 25.966666670D && _lng > 131.200D && _lng < 131.337500D){
			lat = lat - -0.00335472222D;
			lng = lng - 0.0052305555D;
			return;
		}
		if(_lat > 32.4333330D && _lat < 32.475D && _lng > 139.750D && _lng < 139.787500D){
			lat = lat - 0.00067777777D;
			lng = lng - 0.00003861111D;
			return;
		}
	}	
}
