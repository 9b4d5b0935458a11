/*
 * Wraps a Google Maps marker for one shop and picks its icon from a table keyed by category id,
 * where each entry holds four drawables in the order normal, favorite, selected and
 * favorite-selected. The favorite state (NORMAL or FAVORITE) and the separate selected flag
 * combine into one index: the state, plus 2 when selected. setState and setSelected both re-apply
 * the icon to the attached marker when there is one, so the map follows the flags. Before
 * setMarker is called the flags are only stored, and they are read when the caller first builds
 * the icon with getResId.
 */
package com.welterel.shufoo.android.viewparts;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;

import java.util.HashMap;
import java.util.Map;

public class CategoryMarker {

    /**
     * NORMAL and FAVORITE are the only values mState accepts, and they also serve as the base
     * indices into each icon array.
     */
    public static final int NORMAL = 0;
    public static final int FAVORITE = 1;

    // カテゴリIDごとのアイコン {通常, お気に入り, 選択, お気に入り選択}
    private static final Map<String, int[]> RES_ID_MAP = new HashMap<>();

    static {
        // Keys are the first column of Constants.ALL_CATEGORY rows 1 to 31; row 0 gets no entry.
        RES_ID_MAP.put(Constants.ALL_CATEGORY[1][0], new int[]{R.mipmap.marker_101, R.mipmap.marker_101_fav, R.mipmap.marker_101_on, R.mipmap.marker_101_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[2][0], new int[]{R.mipmap.marker_102, R.mipmap.marker_102_fav, R.mipmap.marker_102_on, R.mipmap.marker_102_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[3][0], new int[]{R.mipmap.marker_107, R.mipmap.marker_107_fav, R.mipmap.marker_107_on, R.mipmap.marker_107_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[4][0], new int[]{R.mipmap.marker_103, R.mipmap.marker_103_fav, R.mipmap.marker_103_on, R.mipmap.marker_103_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[5][0], new int[]{R.mipmap.marker_109, R.mipmap.marker_109_fav, R.mipmap.marker_109_on, R.mipmap.marker_109_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[6][0], new int[]{R.mipmap.marker_105, R.mipmap.marker_105_fav, R.mipmap.marker_105_on, R.mipmap.marker_105_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[7][0], new int[]{R.mipmap.marker_104, R.mipmap.marker_104_fav, R.mipmap.marker_104_on, R.mipmap.marker_104_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[8][0], new int[]{R.mipmap.marker_108, R.mipmap.marker_108_fav, R.mipmap.marker_108_on, R.mipmap.marker_108_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[9][0], new int[]{R.mipmap.marker_106, R.mipmap.marker_106_fav, R.mipmap.marker_106_on, R.mipmap.marker_106_fav_on});
    }

    static {
        // Static blocks run in source order, so this block adds to the map that the block above
        // started.
        RES_ID_MAP.put(Constants.ALL_CATEGORY[10][0], new int[]{R.mipmap.marker_115, R.mipmap.marker_115_fav, R.mipmap.marker_115_on, R.mipmap.marker_115_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[11][0], new int[]{R.mipmap.marker_116, R.mipmap.marker_116_fav, R.mipmap.marker_116_on, R.mipmap.marker_116_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[12][0], new int[]{R.mipmap.marker_110, R.mipmap.marker_110_fav, R.mipmap.marker_110_on, R.mipmap.marker_110_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[13][0], new int[]{R.mipmap.marker_128, R.mipmap.marker_128_fav, R.mipmap.marker_128_on, R.mipmap.marker_128_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[14][0], new int[]{R.mipmap.marker_111, R.mipmap.marker_111_fav, R.mipmap.marker_111_on, R.mipmap.marker_111_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[15][0], new int[]{R.mipmap.marker_118, R.mipmap.marker_118_fav, R.mipmap.marker_118_on, R.mipmap.marker_118_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[16][0], new int[]{R.mipmap.marker_125, R.mipmap.marker_125_fav, R.mipmap.marker_125_on, R.mipmap.marker_125_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[17][0], new int[]{R.mipmap.marker_117, R.mipmap.marker_117_fav, R.mipmap.marker_117_on, R.mipmap.marker_117_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[18][0], new int[]{R.mipmap.marker_124, R.mipmap.marker_124_fav, R.mipmap.marker_124_on, R.mipmap.marker_124_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[19][0], new int[]{R.mipmap.marker_121, R.mipmap.marker_121_fav, R.mipmap.marker_121_on, R.mipmap.marker_121_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[20][0], new int[]{R.mipmap.marker_122, R.mipmap.marker_122_fav, R.mipmap.marker_122_on, R.mipmap.marker_122_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[21][0], new int[]{R.mipmap.marker_112, R.mipmap.marker_112_fav, R.mipmap.marker_112_on, R.mipmap.marker_112_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[22][0], new int[]{R.mipmap.marker_114, R.mipmap.marker_114_fav, R.mipmap.marker_114_on, R.mipmap.marker_114_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[23][0], new int[]{R.mipmap.marker_119, R.mipmap.marker_119_fav, R.mipmap.marker_119_on, R.mipmap.marker_119_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[24][0], new int[]{R.mipmap.marker_123, R.mipmap.marker_123_fav, R.mipmap.marker_123_on, R.mipmap.marker_123_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[25][0], new int[]{R.mipmap.marker_113, R.mipmap.marker_113_fav, R.mipmap.marker_113_on, R.mipmap.marker_113_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[26][0], new int[]{R.mipmap.marker_129, R.mipmap.marker_129_fav, R.mipmap.marker_129_on, R.mipmap.marker_129_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[27][0], new int[]{R.mipmap.marker_126, R.mipmap.marker_126_fav, R.mipmap.marker_126_on, R.mipmap.marker_126_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[28][0], new int[]{R.mipmap.marker_131, R.mipmap.marker_131_fav, R.mipmap.marker_131_on, R.mipmap.marker_131_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[29][0], new int[]{R.mipmap.marker_132, R.mipmap.marker_132_fav, R.mipmap.marker_132_on, R.mipmap.marker_132_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[30][0], new int[]{R.mipmap.marker_130, R.mipmap.marker_130_fav, R.mipmap.marker_130_on, R.mipmap.marker_130_fav_on});
        RES_ID_MAP.put(Constants.ALL_CATEGORY[31][0], new int[]{R.mipmap.marker_127, R.mipmap.marker_127_fav, R.mipmap.marker_127_on, R.mipmap.marker_127_fav_on});
    }

    /**
     * Must be one of the map's keys, or getResId fails.
     */
    private String mCategoryId;
    private String mShopId;
    /**
     * Null until setMarker is called; until then state changes do not touch any icon.
     */
    private Marker mMarker;
    private int mState = NORMAL;
    /**
     * Kept apart from mState so that favorite and selection can change on their own; selection
     * adds an offset of 2 when the icon is chosen.
     */
    private boolean selected;

    /**
     * The private no-argument constructor means every instance is built with a category id and a
     * shop id.
     */
    private CategoryMarker() {
    }

    public CategoryMarker(String categoryId, String shopId) {
        mCategoryId = categoryId;
        mShopId = shopId;
    }

    public void setState(int state) {
        // Only 0 and 1 are accepted; the selected variants are reached through the selected flag,
        // never through the state.
        if (state > 1 || state < 0) {
            throw new RuntimeException("-1 < state < 2");
        }
        if (mState != state) {
            mState = state;
        }
        // The icon is refreshed even when the state did not change, and setSelected relies on this
        // to redraw.
        if (mMarker != null) {
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(this.getResId()));
        }
    }

    public int getState() {
        return mState;
    }

    public int getResId() {
        // FAVORITE (1) while selected gives index 3, the favorite-selected icon; NORMAL unselected
        // gives index 0.
        int state = mState;
        if (isSelected()) {
            state += 2;
        }
        // A category id missing from the map makes get return null, and indexing that null throws.
        return RES_ID_MAP.get(mCategoryId)[state];
    }

    public Marker getMarker() {
        return mMarker;
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    public String getShopId() {
        return mShopId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Re-applying the current state is what pushes the new selection icon onto the marker.
        setState(getState());
    }

}
