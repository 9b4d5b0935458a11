/*
 * Shows favorite shops as tabs, with a fixed all-shops tab put at index 0 ahead of the given data.
 * init copies the data, gives each existing tab a custom view and shop name, and selects the tab
 * for the current shop id. While the layout scrolls, computeScroll starts a one-time icon load for
 * each tab whose view is on screen. Index i of mShopTabDataList describes tab i, and a null list
 * means init has not run or removeAllTabs has reset it.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.util.ImageUtil;
import com.welterel.shufoo.android.viewparts.viewdata.FavoriteShopTabData;

import java.util.ArrayList;
import java.util.List;

/**
 * お気に入り店舗の折込タブ
 */
public class FavoriteShopTabLayout extends TabLayout {

    private static final String ALL_TAB_TITLE = "すべての店舗";

    /**
     * Set on a tab once its icon load has started, so loadVisibleTabIconImage skips that tab on
     * later passes.
     */
    private static final String LOAD_STARTED_TAG = "load_started_tag";

    private List<FavoriteShopTabData> mShopTabDataList;

    private final Rect mScrollBounds = new Rect();

    /**
     * Index of the tab matching the current shop id, or -1 when the id was empty or matched no
     * tab.
     */
    public int scrollTo = -1;

    public int getScrollTo() {
        return scrollTo;
    }

    /** True until init has given the tabs their data. */
    public boolean isNotInitEnded() {
        return mShopTabDataList == null;
    }

    public FavoriteShopTabLayout(Context context) {
        super(context);
    }

    public FavoriteShopTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoriteShopTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The layout must already hold a tab for every entry plus the all-shops tab, because each
     * index is fetched with getTabAt and given a custom view. The caller's list is copied, so
     * later changes to it do not reach the tabs.
     */
    public void init(List<FavoriteShopTabData> data, OnTabSelectedListener listener, String currentTabId) {
        mShopTabDataList = new ArrayList<>();
        mShopTabDataList.addAll(data);

        // 「すべての店舗」タブを追加
        insertAllTab(mShopTabDataList);

        // Reset so a repeated init does not keep the index from the earlier call.
        scrollTo = -1;

        // タブへの設定
        for (int i = 0; i < mShopTabDataList.size(); i++) {
            FavoriteShopTabData tabData = mShopTabDataList.get(i);
            this.getTabAt(i).setCustomView(R.layout.fav_sub_header_tab_parts).setText(tabData.getShopName());

            // With no current id, only tab 0 (the all-shops tab) is turned on. Otherwise the
            // matching tab is turned on and its index is kept: ids ["", "a", "b"] with
            // currentTabId "b" give scrollTo 2.
            if(TextUtils.isEmpty(currentTabId)){
                scrollTo = -1;
                if(i == 0){
                    tabItemOn(0);
                }
            }else{
                if (tabData.getShopId().equals(currentTabId)) {
                    tabItemOn(i);
                    scrollTo = i;
                }
            }

        }

        // Added after the loop, so the selections made above do not reach this listener.
        addOnTabSelectedListener(listener);

    }

    public void tabItemOn(int position) {
        Tab tab =this.getTabAt(position);
        if(tab == null){
            return;
        }
        tab.select();
        View view = tab.getCustomView();

        if (view != null) {
            ImageView icon = view.findViewById(android.R.id.icon);
            icon.setAlpha(1.0f);
            ImageView path = view.findViewById(R.id.iconCircle);
            path.setAlpha(1.0f);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTextColor(getResources().getColor(R.color.enableFooterColor));
            textView.setTypeface(null, Typeface.BOLD);
        }

    }

    /**
     * Only the look changes to inactive; the selection stays as it is.
     */
    public void tabItemOff(int position) {
        TabLayout.Tab tab = this.getTabAt(position);
        if(tab == null){
            return;
        }
        View view = tab.getCustomView();

        if (view != null) {
            ImageView icon = view.findViewById(android.R.id.icon);
            icon.setAlpha(0.6f);
            ImageView path = view.findViewById(R.id.iconCircle);
            path.setAlpha(0.6f);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTextColor(getResources().getColor(R.color.disableColor));
            textView.setTypeface(null, Typeface.NORMAL);
        }

    }

    public List<FavoriteShopTabData> getData() {
        return mShopTabDataList;
    }

    public boolean isNotEmpty() {
        return mShopTabDataList != null && !mShopTabDataList.isEmpty();
    }

    /**
     * 現在選択されているタブのデータを取得する
     */
    public FavoriteShopTabData getCurrentTabData() {
        int selectedPosition = getSelectedTabPosition();

        // Returns an entry of three empty strings when nothing is selected or the selected tab has
        // no list entry, for example after clear().
        if (selectedPosition == -1 ||
                !(mShopTabDataList.size() > selectedPosition)) {
            return emptyTabData();
        }
        return mShopTabDataList.get(selectedPosition);
    }

    /**
     * Keeps the list non-null, so isNotInitEnded stays false while isNotEmpty turns false; the
     * tabs remain.
     */
    public void clear() {
        if (mShopTabDataList != null) {
            mShopTabDataList.clear();
        }
    }

    @Override
    public void removeAllTabs() {
        // Nulling the list marks the layout as not initialised until the next init.
        mShopTabDataList = null;
        super.removeAllTabs();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        loadVisibleTabIconImage();
    }

    /**
     * 表示されているタブアイコン画像を取得する。
     */
    private void loadVisibleTabIconImage() {

        this.getHitRect(mScrollBounds);
        for (int i = 0; i < this.getTabCount(); i++) {
            TabLayout.Tab tab = this.getTabAt(i);
            View item = tab.getCustomView();
            // A tab is handled only when no load has started for it and part of its custom view is
            // on screen. The tag is set before the load starts.
            if (tab.getTag() == null && item.getLocalVisibleRect(mScrollBounds)) {
                FavoriteShopTabData tabData = mShopTabDataList.get(i);
                tab.setTag(LOAD_STARTED_TAG);
                // The all-shops tab is recognised by its title together with an empty id and gets
                // a fixed icon; every other tab loads its logo URL.
                if (tabData.getShopName().equals(ALL_TAB_TITLE) && TextUtils.isEmpty(tabData.getShopId())) {
                    // 全ての店舗のタブの場合
                    ImageUtil.setFavHeaderTopTab(tab);
                }else {
                    ImageUtil.setFavHeaderTab(tabData.getLogoUrl(), tab);
                }
            }
        }
    }

    /**
     * お気に入り店舗の先頭に「すべての店舗」タブを追加する
     */
    private void insertAllTab(List<FavoriteShopTabData> list) {
        list.add(0, new FavoriteShopTabData("", "", ALL_TAB_TITLE));
    }

    /**
     * TabData の空インスタンスを返す
     */
    private FavoriteShopTabData emptyTabData() {
        return new FavoriteShopTabData("", "", "");
    }

}
