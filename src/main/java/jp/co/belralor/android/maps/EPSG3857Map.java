package jp.co.belralor.android.maps;

/**
 * Base of maps in the spherical Mercator projection (EPSG:3857), with 256 px tiles.
 */
public abstract class EPSG3857Map implements Map {

	/** Earth radius of the projection, in metres. */
	private static final double RADIUS = 6378137D;
	/** Half the projected width: the x of longitude 180. */
	private static final double HALF = Math.PI * RADIUS;
	private static final ProjectedRect RECT = new ProjectedRect(-HALF, -HALF, 2 * HALF, 2 * HALF);

	@Override
	public int getTileLength() {
		return 256;
	}

	@Override
	public ProjectedRect getProjectedRect() {
		return RECT;
	}

	@Override
	public float getMinZoom() {
		return 0f;
	}

	@Override
	public float getMaxZoom() {
		return 18f;
	}

	@Override
	public GeoPoint projectedPointToGeo(ProjectedPoint p) {
		double lng = Math.toDegrees(p.x / RADIUS);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(p.y / RADIUS)) - Math.PI / 2);
		return new GeoPoint(lat, lng);
	}

	@Override
	public ProjectedPoint geoToProjectedPoint(GeoPoint g) {
		double x = RADIUS * Math.toRadians(g.lng);
		double y = RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(g.lat) / 2));
		return new ProjectedPoint(x, y);
	}
}
