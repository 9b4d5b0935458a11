package jp.co.belralor.android.maps;

public class BelralorMap3D extends BelralorMap {

	/* (非 Javadoc)
	 * @see BelralorMap#getName()
	 */
	@Override
	public String getName() {
		// The suffix keeps this map's name distinct from the 2D map's.
		return super.getName() + "_3D"; //$NON-NLS-1$
	}
	
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.maps.BelralorMap#getCopyright()
	 */
	@Override
	public String getCopyright() {
		return "©EXAMPLE MAPS ©INCREMENT P ©Hokkaido-Chizu"; //$NON-NLS-1$
	}
	
	/* (非 Javadoc)
	 * @see jp.co.belralor.android.maps.BelralorMap#getMaxZoom()
	 */
	@Override
	public float getMaxZoom() {
		return 16.9f;
	}
	
	@Override
	protected String getUser() {
		return "YOUR_3D_USER_ID"; //$NON-NLS-1$
	}

}
