/*
 * Holds an ordered list of maps that must share one tile length and one projected rectangle. Each
 * add checks the new map against the values kept from the last add. setMap clears the list and
 * takes its zoom bounds from its one map. The zoom getters shift those bounds by the coefficient
 * given to setTileCoe.
 */
package jp.co.belralor.android.maps;

import java.util.ArrayList;

public class MapsContainer {
	private ArrayList<Map> mMaps;
	private int mTileLength;
	private ProjectedRect mProjectedRect;
	private float mMaxZoom;
	private float mMinZoom;
	private float mTileCoe;
	
	public MapsContainer() {
		mMaps = new ArrayList<Map>();
	}
	
	public ArrayList<Map> getMaps() {
		return mMaps;
	}
	
	public void setMaps(ArrayList<Map> maps) {
		mMaps = maps;
	}
	
	public void addMap(int index, Map map) {
		// The check is skipped on an empty list, so the first map sets the tile length and
		// rectangle that later maps must match.
		if (mMaps.size() > 0 && (mTileLength != map.getTileLength() || !mProjectedRect.equals(map.getProjectedRect()))) {
			throw new RuntimeException("タイルの仕様が違います。"); //$NON-NLS-1$
		}
		mMaps.add(index, map);
		mTileLength = map.getTileLength();
		mProjectedRect = map.getProjectedRect();
		
	}
	
	public void addMap(Map map) {
		addMap(mMaps.size(), map);
	}

	public void setMap(Map map) {
		removeAllMaps();
		addMap(map);
		
		mMinZoom = map.getMinZoom();
		mMaxZoom = map.getMaxZoom();
		
	}
	
	public void removeMap(Map map) {
		mMaps.remove(map);
	}
	
	public void removeMap(int index) {
		mMaps.remove(index);
	}
	
	public void removeAllMaps() {
		mMaps.clear();
		mMinZoom = 0f;
		mMaxZoom = 0f;
		mTileLength = 256;
	}

	public float getMinZoom() {
		// With tileCoe 0.5 and a minimum of 5.5, this returns 5.0; with tileCoe 1 the bound is
		// unchanged.
		return (mMinZoom - (1 - mTileCoe));
	}
	
	public float getMaxZoom() {
		return (mMaxZoom - (1 - mTileCoe));
	}
	
	public int getTileLength() {
		return mTileLength;
	}

	public ProjectedRect getProjectedRect() {
		return mProjectedRect;
	}
	
	public GeoPoint projectedPointToGeo(ProjectedPoint projectedPoint) {
		// Projection always goes through the first map, which the add check keeps consistent with
		// the others; on an empty list get(0) throws.
		return mMaps.get(0).projectedPointToGeo(projectedPoint);
	}
	
	public ProjectedPoint geoToProjectedPoint(GeoPoint geo) {
		return mMaps.get(0).geoToProjectedPoint(geo);
	}
	
	public String getCopyright() {
		StringBuilder builder = new StringBuilder();
		builder.append(mMaps.get(0).getCopyright());
		for (int i = 1; i < mMaps.size(); ++i) {
			builder.append(' ');
			builder.append(mMaps.get(i).getCopyright());
		}
		
		return builder.toString();
	}
	
	public void setTileCoe(float tileCoe) {
		mTileCoe = tileCoe;
	}
	
}
