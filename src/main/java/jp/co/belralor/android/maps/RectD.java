/*
 * Mutable rectangle of four public double edges. Width and height are plain differences, so they
 * are negative when the edges are reversed.
 */
package jp.co.belralor.android.maps;

/**
 * A rectangle with double coordinates; top is the smaller y.
 */
public class RectD {
	public double left;
	public double top;
	public double right;
	public double bottom;

	public RectD() {
	}

	public RectD(double left, double top, double right, double bottom) {
		set(left, top, right, bottom);
	}

	public void set(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(RectD src) {
		set(src.left, src.top, src.right, src.bottom);
	}

	public double width() {
		return right - left;
	}

	/**
	 * Example: top 10 and bottom 40 give height 30.
	 */
	public double height() {
		return bottom - top;
	}

	@Override
	public int hashCode() {
		// Folds the bit patterns of the four edges together with XOR and keeps the low 32 bits.
		return (int) (Double.doubleToLongBits(left) ^ Double.doubleToLongBits(top)
				^ Double.doubleToLongBits(right) ^ Double.doubleToLongBits(bottom));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RectD)) {
			return false;
		}
		RectD r = (RectD) obj;
		return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
	}
}
