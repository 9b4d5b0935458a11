/*
 * Static geodesy helpers on GeoPoint values. distance computes a closed-form ellipsoidal distance,
 * and affine rotates a 2D vector in place. tkyToWgs and wgsToTky shift points between two datums
 * using the DX, DY and DZ offsets. Every method takes lat and lng in degrees and works in radians
 * internally; the conversions return new GeoPoint objects and leave their input untouched.
 */
package jp.co.belralor.android.maps;

public class MapUtil {
	/**
	 * DX, DY and DZ enter both conversions with opposite signs; A_T sets the radius in tkyToWgs
	 * and A in wgsToTky.
	 */
	public static final double DX = -148D;
	public static final double DY = 507D;
	public static final double DZ = 681D;
	public static final double A = 6378137D;
	public static final double A_T = 6377397.155D;
	public static final double RF = 298.257223563D;
	public static final double RF_T = 299.152813D;
	public static final double E = 0.08181919084D;
	public static final double E_T = 0.081696831200D;

	private MapUtil() {
	}

	/**
	 * Distance in metres between two points on the WGS84 ellipsoid.
	 * 
	 * @param geoPoint1
	 * @param geoPoint2
	 * @return
	 */
	public static double distance(final GeoPoint geoPoint1,
			final GeoPoint geoPoint2) {

		double lat1 = geoPoint1.lat;
		double lng1 = geoPoint1.lng;
		double lat2 = geoPoint2.lat;
		double lng2 = geoPoint2.lng;

		// Identical points return early because otherwise a_sig and d_lambda are both zero, so r1
		// and delta_0 are zero and sin_alpha would divide by zero.
		if (lng1 == lng2 && lat1 == lat2) {
			return 0.0D;
		}

		lng1 = Math.toRadians(lng1);
		lat1 = Math.toRadians(lat1);
		lng2 = Math.toRadians(lng2);
		lat2 = Math.toRadians(lat2);
		// Brings the longitudes within pi of each other across the ±180° line; 179° and -179°
		// become 3.124 and 3.159 radians, two degrees apart instead of 358.
		if (lng2 - lng1 > Math.PI) {
			lng1 += Math.PI * 2D;
		}
		if (lng1 - lng2 > Math.PI) {
			lng2 += Math.PI * 2D;
		}
		// Swaps the points so lng1 holds the larger longitude, making d_lambda non-negative; equal
		// longitudes are swapped too, leaving d_lambda zero.
		if (!(lng2 < lng1)) {
			final double tmpLat = lat1;
			lat1 = lat2;
			lat2 = tmpLat;
			final double tmpLng = lng2;
			lng2 = lng1;
			lng1 = tmpLng;
		}

		final double d_lambda = lng1 - lng2;
		final double d_phi = lat1 - lat2;
		final double phi_sum = lat2 + lat1;

		final double phi1 = Math.atan(Math.tan(lat2) * 0.9966471893352525);
		final double phi2 = Math.atan(0.9966471893352525 * Math.tan(lat1));

		final double a_sig = Math.atan2(0.9933056200098587 * Math.sin(d_phi),
				Math.cos(d_phi) - Math.sin(lat2) * 0.013343945256830228
						* Math.sin(lat1));
		final double b_sig = Math.atan2(Math.sin(phi_sum) * 0.9933056200098587,
				Math.cos(phi_sum) + 0.013343945256830228 * Math.sin(lat2)
						* Math.sin(lat1));

		final double u1 = Math.atan(Math.tan(lat2) * 0.9933056200098587);
		final double u2 = Math.atan(0.9933056200098587 * Math.tan(lat1));

		final double r1 = Math.sqrt(Math.sin(a_sig / 2D) * Math.sin(a_sig / 2D)
				* Math.cos(d_lambda / 2D) * Math.cos(d_lambda / 2D)
				+ Math.cos(b_sig / 2D) * Math.cos(b_sig / 2D)
				* Math.sin(d_lambda / 2D) * Math.sin(d_lambda / 2D));
		final double r2 = Math.sqrt(Math.cos(a_sig / 2D) * Math.cos(a_sig / 2D)
				* Math.cos(d_lambda / 2D) * Math.cos(d_lambda / 2D)
				+ Math.sin(b_sig / 2D) * Math.sin(b_sig / 2D)
				* Math.sin(d_lambda / 2D) * Math.sin(d_lambda / 2D));
		// delta_0 is twice the product of the half-angle terms r1 and r2, and it serves as the
		// divisor for sin_alpha and as a factor in delta_sig.
		final double delta_0 = r1 * 2D * r2;

		final double sin_alpha = Math.cos(u1) * Math.cos(u2)
				* Math.sin(d_lambda) / delta_0;
		final double cos2_alpha = 1D - sin_alpha * sin_alpha;
		final double k = 0.006739496742276434 * cos2_alpha;
		final double u_alpha2 = k + 1D;

		final double delta_sig = Math.atan2(Math.sqrt(u_alpha2) * delta_0,
				r2 * r2 - r1 * r1 + Math.sin(u1) * 0.006739496742276434
						* Math.sin(u2));
		final double sig_m = Math.cos(delta_sig) * cos2_alpha - u_alpha2
				/ 1.0067394967422765 * 2D * Math.sin(phi1) * Math.sin(phi2);

		final double u_alpha = Math.sqrt(u_alpha2);
		final double a1 = u_alpha + 1D;
		final double a2 = a1 * a1;
		final double a_param = k / a2;
		final double b_param = 0.006739496742276434
				* (1D - 0.375 * a_param * a_param) / a2;

		// The leading 6378137 equals A, so the series result is scaled by that radius.
		return 6378137D / u_alpha
				* ((a_param + 1D) * (1.25 * a_param * a_param + 1D))
				* (delta_sig - b_param
						* (sig_m - 0.25 * b_param
								* ((cos2_alpha * cos2_alpha - 2D * sig_m * sig_m) * Math.cos(delta_sig)
										- 0.16666666666666666 * b_param * sig_m
										* (3D * cos2_alpha * cos2_alpha - sig_m * 4D * sig_m)
										* (1D - Math.cos(delta_sig) * 4D * Math.cos(delta_sig))))
						* Math.sin(delta_sig));
	}

	/**
	 * Rotates the vector in data by geom degrees.
	 * 
	 * @param geom
	 * @param data
	 */
	public static void affine(final double geom, final float[] data) {
		// An angle of 0 or 360 returns without touching data. Larger angles are reduced by whole
		// turns, while negative ones pass through unchanged, which the periodic sin and cos
		// handle.
		if (geom == 360D || geom == 0) {
			return;
		}

		double degrees = geom;
		while (degrees > 360D) {
			degrees -= 360D;
		}

		final float r = (float) Math.sqrt(data[0] * data[0] + data[1]
				* data[1]);
		// Subtracting the angle turns the vector in the negative direction: (1, 0) with 90 degrees
		// gives about (0, -1), with rounding from the float casts.
		float rad = (float) Math.atan2(data[1], data[0])
				- (float) Math.toRadians(degrees);

		// Length r is kept and data is written in place, so the array needs at least two elements.
		data[0] = (float) (r * Math.cos(rad));
		data[1] = (float) (r * Math.sin(rad));
	}

	/**
	 * Converts a Tokyo datum point to WGS84.
	 * 
	 * @param gp
	 * @return
	 */
	public static GeoPoint tkyToWgs(final GeoPoint gp) {
		final double mlambda = Math.toRadians(gp.lng);
		final double mphi = Math.toRadians(gp.lat);

		final double sinPhi = Math.sin(mphi);
		final double cosPhi = Math.cos(mphi);
		final double sinLambda = Math.sin(mlambda);
		final double cosLambda = Math.cos(mlambda);

		// w, n and m are latitude-dependent radius terms; the latitude shift d_phi is divided by m
		// and the longitude shift by n times cosPhi.
		final double w = 1D - sinPhi * sinPhi * 0.006674372228121293;
		final double n = A_T / Math.sqrt(w);
		final double m = 6.334832032540969E06 / Math.pow(w, 1.5D);

		final double d_phi = (-DX * sinPhi * cosLambda - DY * sinPhi
				* sinLambda + DZ * cosPhi
				+ 0.006674372228121293 * n * sinPhi * cosPhi / A_T * 739.8449999997392
				+ (m * 0.99665722682006 + n / 0.99665722682006)
				* 1.0037484807501069e-05 * sinPhi * cosPhi)
				/ m;

		final double lat = mphi + d_phi;
		// Near the poles cosPhi approaches zero, so the longitude shift grows without bound.
		final double lng = mlambda + (-DX * sinLambda + DY * cosLambda)
				/ (n * cosPhi);

		return new GeoPoint(Math.toDegrees(lat), Math.toDegrees(lng));
	}

	/**
	 * Converts a WGS84 point to the Tokyo datum.
	 * 
	 * @param gp
	 * @return
	 */
	public static GeoPoint wgsToTky(final GeoPoint gp) {
		final double mPhi = Math.toRadians(gp.lat);
		final double mlambda = Math.toRadians(gp.lng);

		final double sinPhi = Math.sin(mPhi);
		final double cosPhi = Math.cos(mPhi);
		final double sinLambda = Math.sin(mlambda);
		final double cosLambda = Math.cos(mlambda);

		final double w = 1D - sinPhi * sinPhi * 0.00669437998971234;
		final double n = A / Math.sqrt(w);
		final double m = 6.335439327295556E06 / Math.pow(w, 1.5D);

		// Mirrors tkyToWgs with each shift sign flipped and the other set of constants, converting
		// in the opposite direction.
		final double d_phi = (DX * sinPhi * cosLambda + DY * sinPhi
				* sinLambda - DZ * cosPhi
				+ 0.00669437998971234 * n * sinPhi * cosPhi / A * -739.8449999997392
				+ (m * 0.9966471893352525 + n / 0.9966471893352525)
				* -1.0037484807501069e-05 * sinPhi * cosPhi)
				/ m;

		final double phi = mPhi + d_phi;
		final double lambda = mlambda
				+ (DX * sinLambda - DY * cosLambda)
				/ (n * cosPhi);

		return new GeoPoint(Math.toDegrees(phi), Math.toDegrees(lambda));
	}
}
