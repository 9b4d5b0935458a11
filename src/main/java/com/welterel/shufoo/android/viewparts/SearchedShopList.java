package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.viewparts.adapter.SearchedShopsRecyclerAdapter;

import java.util.List;

/**
 * The list of shops found by the shop search, under the map. It shows its adapter's rows and can
 * fix its height to what its calculator gives, so that the search pull-down can cover it.
 */
public class SearchedShopList extends RecyclerView {

    private SearchedShopsRecyclerAdapter mAdapter;
    private MaxHeightCalculator mMaxHeightCalculator;

    public SearchedShopList(Context context) {
        super(context);
    }

    public SearchedShopList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchedShopList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(SearchedShopsRecyclerAdapter adapter, MaxHeightCalculator calculator) {
        mAdapter = adapter;
        mMaxHeightCalculator = calculator;
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(adapter);
    }

    /** Fixes the list's height to the calculator's maximum height. */
    public void fixHeight() {
        if (mMaxHeightCalculator == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = mMaxHeightCalculator.calc();
        setLayoutParams(params);
    }

    public void updateData(List<ShopListByAreaRangeMapper.Shop> shopList, List<String> favShopList) {
        mAdapter.updateData(shopList, favShopList);
    }

    public void updateFavListData(List<String> favShopList) {
        mAdapter.updateFavListData(favShopList);
    }

    public void insertShops(List<ShopListByAreaRangeMapper.Shop> shopList) {
        mAdapter.insertShops(shopList);
    }

    public void startLoading() {
        mAdapter.startLoading();
    }

    public boolean isEmpty() {
        return mAdapter == null || mAdapter.isEmpty();
    }

    /** Selects the shop's row and scrolls to it; an unknown shop leaves the list as it is. */
    public void goToShopPosition(String shopId) {
        int position = mAdapter.getShopPosition(shopId);
        if (position == SearchedShopsRecyclerAdapter.NO_SELECT_SHOP) {
            return;
        }
        mAdapter.setSelectedItem(position);
        scrollToPosition(position);
    }
}
