package com.welterel.shufoo.android.constants;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.Arrays;
import java.util.List;

/**
 * 定数クラス（Constants の基底）
 */
public interface ConstantsRoot {

    /**
     * Bookmark content categories that a meta memo also holds: a meta memo of the same shop and
     * content counts as a duplicate, and meta memos share their limit.
     */
    List<String> BOOKMARK_CONTENT_TYPE_EXTENDS_META = Arrays.asList("coupon", "pickup");

    /** Category titles shown in the shop search category list (the rest are narrow-only). */
    List<String> SHOP_SEARCH_CATEGORY = Arrays.asList(
            "すべて", "スーパー", "ドラッグストア", "ホームセンター", "家電", "ファッション", "その他");

    /** Category titles of the favourite shop register screen's category bar. */
    List<String> FAVORITE_SHOP_REGISTER_CATEGORY_NORMAL = Arrays.asList(
            "おすすめ", "すべて", "スーパー", "ドラッグストア", "ホームセンター", "家電", "ファッション", "その他");

    /** As FAVORITE_SHOP_REGISTER_CATEGORY_NORMAL, without the recommend chip. */
    List<String> FAVORITE_SHOP_REGISTER_CATEGORY_NO_RECOMMEND = Arrays.asList(
            "すべて", "スーパー", "ドラッグストア", "ホームセンター", "家電", "ファッション", "その他");

    /** The map camera stays inside Japan (north, east, south, west). */
    LatLngBounds JAPAN_AREA_BOUNDS = LatLngBounds.from(45.6, 154.0, 20.4, 122.9);
}
