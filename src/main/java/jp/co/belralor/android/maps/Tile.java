package jp.co.belralor.android.maps;

/**
 * A tile address: column x, row y (counted from the top) at zoom level z.
 */
public class Tile {
	public int x;
	public int y;
	public int z;

	public Tile(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
