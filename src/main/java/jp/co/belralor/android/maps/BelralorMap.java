/*
 * Describes a tile map served by two hosts, where each tile URL carries a user id and a tile
 * version. The constructor fetches that version once and waits on the worker thread with join, so
 * the value is set before getName or urlForTile use it. Overriding getUser changes the id in both
 * the version request and the tile URLs.
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

public class BelralorMap extends EPSG3857Map {
	private String mVersion;
	
	public BelralorMap() {
		Thread t = new Thread() {
			@Override
			public void run() {
				String url = "http://cm01.tiles.example/m2/latest/json?usr=" + getUser(); //$NON-NLS-1$
				String json = HttpClient.getBody(url);
				if (json != null) {
					// Strips the JSON text before and after tileVersion, leaving only its value;
					// if the body is null, mVersion stays null.
					mVersion = json.replaceAll("\\{\"status\":\"ok\",\"result\":\\{\"tileVersion\":\"", "").replaceAll("\"\\}\\}", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/* (非 Javadoc)
	 * @see Map#getName()
	 */
	@Override
	public String getName() {
		return "BelralorMap" + mVersion; //$NON-NLS-1$
	}
	
	/* (非 Javadoc)
	 * @see Map#urlForTile(Tile)
	 */
	@Override
	public String urlForTile(Tile tile) {
		//タイルの位置でサーバーを振り分ける
		String server = (((tile.x + tile.y) % 2) == 0) ? "cm01" : "cm02"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// Even x+y goes to cm01 and odd to cm02: tile (3,5) sums to 8 and uses cm01.
		return "http://" + server + ".tiles.example/m2/tile/" + tile.z + "/" + tile.x + "/" + tile.y + ".png?usr=" + getUser() + "&v=" + mVersion; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
	
	/* (非 Javadoc)
	 * @see Map#bitmapForTile(Tile)
	 */
	@Override
	public Bitmap bitmapForTile(Tile tile) {
		return null;
	}
	
	/* (非 Javadoc)
	 * @see Map#getCopyright()
	 */
	@Override
	public String getCopyright() {
		return "©EXAMPLE MAPS 地図データ ©INCREMENT P"; //$NON-NLS-1$
	}
	
	@Override
	public float getMaxZoom() {
		return 19.9f;
	}
	
	@Override
	public float getMinZoom() {
		return 5.5f;
	}
	
	protected String getUser() {
		return "YOUR_USER_ID"; //$NON-NLS-1$
	}

}
