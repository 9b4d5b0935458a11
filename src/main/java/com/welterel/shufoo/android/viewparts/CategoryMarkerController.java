/*
 * Keeps the CategoryMarker objects currently drawn on a GoogleMap and drives their favorite and
 * selection states. create rebuilds every marker from a shop list and carries over the shop that
 * was selected before the rebuild. selectMarker toggles the tapped marker, clears every other one
 * so at most one stays selected, and raises the chosen marker above the rest. updateMarkersState
 * re-applies favorite flags, and each operation returns early through checkMarkerExist when the
 * list is null or empty.
 */
package com.welterel.shufoo.android.viewparts;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.constants.Constants;

import java.util.ArrayList;
import java.util.List;

public class CategoryMarkerController {

    /**
     * Null until the first add; clearMarkers swaps in an empty list.
     */
    private List<CategoryMarker> mCategoryMarkers;

    /**
     * 現在の選択状態を引き継いでmapに表示する
     *
     * @return 一覧用データ
     */
    public List<CategoryMarker> create(GoogleMap map, List<ShopListByAreaRangeMapper.Shop> shops, List<String> favoriteIds) {
        // The selected id must be read before clearMarkers, because clearing drops the objects
        // that hold the selected flag.
        String selectedShopId = getSelectedShopId();
        clearMarkers();

        for (final ShopListByAreaRangeMapper.Shop shop : shops) {
            CategoryMarker categoryMarker = new CategoryMarker(shop.categoryId, shop.id);

            // お気に入りStateのセット
            if (!favoriteIds.isEmpty() && favoriteIds.contains(categoryMarker.getShopId())) {
                // Favorite and selected flags are set before the icon is built below, so the first
                // icon already shows them; no marker is attached yet, so the calls only store the
                // flags.
                categoryMarker.setState(CategoryMarker.FAVORITE);
            }

            // 選択状態の引き継ぎ
            if (selectedShopId != null && selectedShopId.equals(categoryMarker.getShopId())) {
                categoryMarker.setSelected(true);
            }

            // Shops without coordinates are left out of the list and get no marker, so a selection
            // carried over for such a shop is lost.
            if (TextUtils.isEmpty(shop.latitude) || TextUtils.isEmpty(shop.longitude)) {
                if (Constants.isDebug) {
                    Log.d("setupMarker", "empty latlng shop : " + shop.name);
                }
                continue;
            }
            MarkerOptions options = new MarkerOptions();
            // Double.valueOf throws NumberFormatException for coordinates that are not numbers.
            options.position(new LatLng(Double.valueOf(shop.latitude), Double.valueOf(shop.longitude))).icon(
                    BitmapDescriptorFactory.fromResource(categoryMarker.getResId()));

            Marker marker = map.addMarker(options);
            categoryMarker.setMarker(marker);
            this.add(categoryMarker);
        }

        // Returns the controller's own list, not a copy; it is null if no marker has ever been
        // added.
        return mCategoryMarkers;
    }

    public void add(CategoryMarker categoryMarker) {
        if (!checkMarkerExist()) {
            mCategoryMarkers = new ArrayList<>();
        }
        mCategoryMarkers.add(categoryMarker);
    }

    public void clearMarkers() {
        if (!checkMarkerExist()) {
            return;
        }
        for (CategoryMarker categoryMarker : mCategoryMarkers) {
            // Each map marker is removed from the map before the list is dropped, so no icons are
            // left on the map.
            categoryMarker.getMarker().remove();
        }
        mCategoryMarkers = new ArrayList<>();
    }

    /**
     * 選択後、お気に入り情報が更新されている場合の処理
     *
     * @param shopIds 現在のお気に入り店舗ID群
     */
    public void updateMarkersState(List<String> shopIds) {
        if (!checkMarkerExist()) {
            return;
        }
        for (CategoryMarker marker : mCategoryMarkers) {
            // Markers missing from shopIds fall back to NORMAL, and their selection is kept
            // because setState adds the offset again.
            if (shopIds.contains(marker.getShopId())) {
                marker.setState(CategoryMarker.FAVORITE);
            } else {
                marker.setState(CategoryMarker.NORMAL);
            }
        }
    }

    // ===================================================================================
    //                                                                          Select Marker
    //                                                                          =============
    /**
     * 選択されているshopを取得する
     *
     * @return 選択中のshopID
     */
    private String getSelectedShopId() {
        if (!checkMarkerExist()) {
            return null;
        }
        for (CategoryMarker categoryMarker : mCategoryMarkers) {
            if (categoryMarker.isSelected()) {
                return categoryMarker.getShopId();
            }
        }
        return null;
    }

    /**
     * マーカーの選択処理 * 他のマーカーがすでに選択されたものだったら解除
     *
     * @return 選択後のshopID
     */
    public String selectMarker(Marker selectedMarker) {
        if (!checkMarkerExist()) {
            return null;
        }
        String shopId = null;

        for (CategoryMarker categoryMarker : mCategoryMarkers) {
            Marker checkMarker = categoryMarker.getMarker();
            // Markers are matched by their map id, not by object identity.
            if (selectedMarker.getId().equals(checkMarker.getId())) {
                // 選択
                if (categoryMarker.isSelected()) {
                    categoryMarker.setSelected(false);
                } else {
                    categoryMarker.setSelected(true);
                    goFrontSelectedMarker(selectedMarker);
                    shopId = categoryMarker.getShopId();
                }
            } else {
                // 選択済みのものは解除
                categoryMarker.setSelected(false);
            }
        }
        return shopId;
    }

    /**
     * ID指定でマーカーの選択処理
     */
    public void selectMarker(String shopId) {
        if (!checkMarkerExist()) {
            return;
        }
        for (CategoryMarker categoryMarker : mCategoryMarkers) {
            // This goes through the toggling overload, so calling it for a shop that is already
            // selected deselects it.
            if (categoryMarker.getShopId().equals(shopId)) {
                selectMarker(categoryMarker.getMarker());
            }
        }
    }

    private boolean checkMarkerExist() {
        return mCategoryMarkers != null && !mCategoryMarkers.isEmpty();
    }

    /**
     * 選択されたアイコンを前面に持ってくる
     */
    private void goFrontSelectedMarker(Marker selectedMarker) {
        if (!checkMarkerExist()) {
            return;
        }
        for (CategoryMarker categoryMarker : mCategoryMarkers) {
            Marker target = categoryMarker.getMarker();
            if (target.getId().equals(selectedMarker.getId())) {
                // The selected marker gets z-index 2 and all others get 1, which draws it on top.
                target.setZIndex(2);
            } else {
                target.setZIndex(1);
            }
        }
    }

}
