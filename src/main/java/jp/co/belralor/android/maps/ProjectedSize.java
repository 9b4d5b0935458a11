/*
 * Mutable width and height pair whose equality and hash both use the bit patterns of the two
 * doubles.
 */
package jp.co.belralor.android.maps;

public class ProjectedSize {
	public double width;
	public double height;
	
	public ProjectedSize(double width, double height) {
		this.width = width;
		this.height = height;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Each double is folded to an int by XOR of its high and low 32 bits.
		temp = Double.doubleToLongBits(height);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ProjectedSize other = (ProjectedSize) obj;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, keeping equals
		// consistent with hashCode.
		if (Double.doubleToLongBits(height) != Double.doubleToLongBits(other.height)) {
			return false;
		}
		if (Double.doubleToLongBits(width) != Double.doubleToLongBits(other.width)) {
			return false;
		}
		return true;
	}
}
