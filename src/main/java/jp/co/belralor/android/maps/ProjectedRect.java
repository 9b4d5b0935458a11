/*
 * Mutable rectangle made of an origin point and a size, compared by value. MapsContainer relies on
 * this equality to reject maps whose rectangles differ.
 */
package jp.co.belralor.android.maps;

public class ProjectedRect {
	public ProjectedPoint origin;
	public ProjectedSize size;
	
	public ProjectedRect(ProjectedPoint origin, ProjectedSize size) {
		this.origin = origin;
		this.size = size;
	}
	
	public ProjectedRect(double x, double y, double width, double height) {
		this.origin = new ProjectedPoint(x, y);
		this.size = new ProjectedSize(width, height);
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 0, which keeps the hash consistent with equals, since equals
		// treats two null fields as equal.
		result = prime * result + ((origin == null) ? 0 : origin.hashCode());
		result = prime * result + ((size == null) ? 0 : size.hashCode());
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
		// Using getClass instead of instanceof means a subclass instance never equals a plain
		// ProjectedRect.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ProjectedRect other = (ProjectedRect) obj;
		if (origin == null) {
			if (other.origin != null) {
				return false;
			}
		} else if (!origin.equals(other.origin)) {
			return false;
		}
		if (size == null) {
			if (other.size != null) {
				return false;
			}
		} else if (!size.equals(other.size)) {
			return false;
		}
		return true;
	}
}
