package jp.co.belralor.android.maps;

/**
 * A point in projected units (metres for EPSG:3857), with the origin at the map's centre.
 */
public class ProjectedPoint {
	public double x;
	public double y;

	public ProjectedPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ProjectedPoint other = (ProjectedPoint) obj;
		return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
				&& Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y);
	}
}
