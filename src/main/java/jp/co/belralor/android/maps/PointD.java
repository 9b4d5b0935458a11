package jp.co.belralor.android.maps;

/**
 * A point with double coordinates.
 */
public class PointD {
	public double x;
	public double y;

	public PointD() {
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
