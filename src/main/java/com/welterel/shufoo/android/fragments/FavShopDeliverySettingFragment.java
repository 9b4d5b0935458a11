/*
 * Lets the user choose which of four daily slots (7, 12, 16 and 20 o'clock) get favourite-shop
 * notifications, editing a map loaded from FavoriteShopPushLogic and sending it to the server only
 * when the screen is left. Setup loads the map, builds one row per slot plus a separate snapshot
 * of the starting row states, and each row tap flips one map entry and then recomputes every row
 * from the map. The header back and close buttons and the hardware back key all go through
 * runFavDelivery, which navigates at once when no row differs from the snapshot and otherwise
 * posts the schedule first. onCreateView must store mView before onActivityCreated runs init,
 * which looks the list up inside it.
 */
package com.welterel.shufoo.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.PushDeliveryLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class FavShopDeliverySettingFragment extends ShufooBaseFragment implements BaseFragmentActivity.OnBackButtonListener {

    /**
     * Row labels, matched by index to FAV_SHOP_DELIVERY_TIME_KEY_LIST; changeListState and
     * changeFavShopDeliveryTimeState hard-code indices 0 to 3, so both arrays must keep exactly
     * four entries in the same order.
     */
    private static final String[] DELIVERY_TIME_ITEMS_FAV_SHOP = {"朝 (7時台)", "昼 (12時台)", "夕 (16時台)", "夜 (20時台)"};
    /**
     * Keys of favShopDeliveryTimeState; key i drives row i.
     */
    public static final String[] FAV_SHOP_DELIVERY_TIME_KEY_LIST = {"morning", "noon", "evening", "night"};

    private int positionFavShop_;
    private List<ListItem> mListItems;
    /**
     * Row states as they were when the screen opened; runFavDelivery compares the live rows
     * against it to decide whether anything must be posted.
     */
    private List<ListItem> mInitialListItems;
    /**
     * Working per-slot on/off flags, changed by taps and then posted and stored when the screen is
     * left.
     */
    private Map<String, Boolean> favShopDeliveryTimeState;
    private FavShopDeliverySettingListAdapter mAdapter;
    View mView;
    private ListView mListViewFavShopDeliveryTime;
    private ProgressDialog progressDialog_;

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";
    }

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);
        if (appBarHandler != null) {
            // The listeners are attached only when a header was created and a fragment manager is
            // present; close runs runFavDelivery and then returns to the root of the activity's
            // fragment stack, while back pops one entry.
            BackCloseHeader header = appBarHandler.setupBackCloseAppBar(getString(R.string.notice_new_fav));
            if (header != null && getFragmentManager() != null) {
                header.setOnCloseButtonClicked(() -> {
                    runFavDelivery(() -> {
                        TransitionHelper.backToFragmentRoot(getActivity().getSupportFragmentManager());
                        return null;
                    });
                    return null;
                });
                header.setOnBackButtonClicked(() -> {
                    runFavDelivery(() -> {
                        pop();
                        return null;
                    });
                    return null;
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.sendFavNotificationScreenLog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.setting_favshop_delivery, container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        initFavShopDeliveryTime();
    }

    private void initFavShopDeliveryTime() {
        positionFavShop_ = FavoriteShopPushLogic.getFavoriteShopPushStatus(getActivity());
        // お気に入りお店のお届け時間を取得
        favShopDeliveryTimeState = FavoriteShopPushLogic.getFavShopDeliveryTime(getActivity());
        mListViewFavShopDeliveryTime = (ListView) mView.findViewById(R.id.listViewFavShopDelivery);
        mListItems = new ArrayList<>();
        // The snapshot holds its own ListItem objects, so later changes to the flags in mListItems
        // do not alter it.
        mInitialListItems = new ArrayList<>();
        for(String i : DELIVERY_TIME_ITEMS_FAV_SHOP){
            ListItem item = new FavShopDeliverySettingFragment.ListItem(i);
            mListItems.add(item);
            mInitialListItems.add(new FavShopDeliverySettingFragment.ListItem(i));
        }
        // Rows take their state from the saved map first, and only then is that state copied into
        // the snapshot, so a screen left untouched compares equal and exits without a request.
        changeListState();
        for(int i = 0; i < mListItems.size(); i++){
            mInitialListItems.get(i).isChecked = mListItems.get(i).isChecked;
        }

        // Adapter positions run 0 to 3, so adding 1 selects switch cases 1 to 4; for example,
        // tapping the noon row (position 1) flips the "noon" key. The map changes first, the rows
        // are recomputed from it, and then the adapter redraws.
        mAdapter = new FavShopDeliverySettingListAdapter(getActivity(), mListItems, (favShopDeliverySettingListAdapter, position) -> {
            changeFavShopDeliveryTimeState(position + 1);
            changeListState();
            favShopDeliverySettingListAdapter.notifyDataSetChanged();
        });
        // listViewにdivider線を出さないようにする
        mListViewFavShopDeliveryTime.setDivider(null);
        mListViewFavShopDeliveryTime.setAdapter(mAdapter);
    }

    private void changeListState(){
        // When any slot is on, the rows mirror the map one to one; otherwise every row is off,
        // which matches the map in that case.
        if(isFavShopDeliveryOn()) {
            mListItems.get(0).isChecked = favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0]);
            mListItems.get(1).isChecked = favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1]);
            mListItems.get(2).isChecked = favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2]);
            mListItems.get(3).isChecked = favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3]);
        } else {
            mListItems.get(0).isChecked = false;
            mListItems.get(1).isChecked = false;
            mListItems.get(2).isChecked = false;
            mListItems.get(3).isChecked = false;
        }
    }

    /**
     * Takes a one-based position: 1 to 4 invert the matching key, 5 turns all four off, and any
     * other value leaves the map unchanged.
     */
    private void changeFavShopDeliveryTimeState(int position){
        switch(position){
            case 1:
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0], !favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0]));
                break;
            case 2:
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1], !favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1]));
                break;
            case 3:
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2], !favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2]));
                break;
            case 4:
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3], !favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3]));
                break;
            case 5:
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0], false);
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1], false);
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2], false);
                favShopDeliveryTimeState.put(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3], false);
                break;
            default:
                break;
        }
    }

    /**
     * The flag stays true only while every row equals its snapshot entry; a slot toggled twice is
     * back at its start, compares equal, and the callback runs with no request.
     */
    private void runFavDelivery(Function0<Unit> runnable) {
        boolean favShopChangeFlag = true;
        for (int i = 0; i < mInitialListItems.size(); i++) {
            favShopChangeFlag = favShopChangeFlag &&  mInitialListItems.get(i).isChecked == mListItems.get(i).isChecked;
        }

        if (favShopChangeFlag) {
            runnable.invoke();
        } else {
            favShopDelivery(runnable);
        }

    }

    /**
     * Shows a non-cancelable progress dialog, folds the map into one integer with
     * makeFavSchedulePostParam and posts it; onEnd runs only after the request ends, so navigation
     * waits for it.
     */
    private void favShopDelivery(Function0<Unit> onEnd) {
        progressDialog_ = Common.showUnCancelableProgressDialog(getActivity());

        int deliveryTimeParam = FavoriteShopPushLogic.makeFavSchedulePostParam(favShopDeliveryTimeState);
        PushDeliveryLogic.pushFavoriteShopDeliverySchedule(getActivity(), deliveryTimeParam, new PushDeliveryLogic.PushDeliveryListener() {
            @Override
            public void endRead(Exception e) {
                // The dialog is closed before either outcome is handled.
                progressDialog_ = Common.endProgressDialog(progressDialog_);
                if (e != null) {
                    // On failure nothing is stored locally; one dialog choice runs onEnd and
                    // leaves without storing, and the other calls favShopDelivery again with the
                    // same map and onEnd.
                    Common.showUncancelableRetrySetting(getActivity(), "設定できませんでした",
                            (dialog, which) -> onEnd.invoke(),
                            (dialog, which) -> favShopDelivery(onEnd)
                    );
                    return;
                }
                // Local storage is written only after the request succeeded, and only then does
                // onEnd navigate.
                FavoriteShopPushLogic.setFavShopDeliveryTimeAll(getActivity(),
                        favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0]),
                        favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1]),
                        favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2]),
                        favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3]));
                onEnd.invoke();
            }
        });
    }

    /**
     * True when at least one of the four slots is on.
     */
    private boolean isFavShopDeliveryOn(){
        return favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[0]) ||
                favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[1]) ||
                favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[2]) ||
                favShopDeliveryTimeState.get(FAV_SHOP_DELIVERY_TIME_KEY_LIST[3]);
    }

    private void pop() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackButtonPressed() {
        // Returns true at once; the pop may run later, after the schedule request finishes or the
        // user answers the retry dialog.
        runFavDelivery(() -> {
            pop();
            return null;
        });
        return true;
    }

    /*
     * ListViewデータ
     */
    public static class ListItem {
        private final String title;
        /**
         * Switch state, set only by the enclosing fragment, which can reach this private field
         * because ListItem is nested in it.
         */
        private boolean isChecked;

        public ListItem(String title) {
            this.title = title;
            this.isChecked = false;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Binds each ListItem to a row with a title and a switch; it reads the same list object the
     * fragment mutates, so notifyDataSetChanged shows the fragment's changes.
     */
    public static class FavShopDeliverySettingListAdapter extends ArrayAdapter<FavShopDeliverySettingFragment.ListItem> {

        private final int mResourceId;
        private final LayoutInflater mInflater;
        private final List<FavShopDeliverySettingFragment.ListItem> mListItems;
        /**
         * Receives row taps with this adapter and the zero-based row position.
         */
        private FavShopDeliverySettingFragment.FavShopDeliverySettingListAdapter.FavShopDeliverySettingListAdapterListener  mFavShopDeliverySettingListAdapterListener = null;

        public interface FavShopDeliverySettingListAdapterListener {
            public void onCheckClicked(FavShopDeliverySettingFragment.FavShopDeliverySettingListAdapter adapter, int position);
        }

        public FavShopDeliverySettingListAdapter(Context context, List<FavShopDeliverySettingFragment.ListItem> objects, FavShopDeliverySettingFragment.FavShopDeliverySettingListAdapter.FavShopDeliverySettingListAdapterListener favShopDeliverySettingListAdapterListener) {
            super(context, R.layout.all_delivery_fav_item, objects);
            mResourceId = R.layout.all_delivery_fav_item;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mListItems = objects;
            mFavShopDeliverySettingListAdapterListener = favShopDeliverySettingListAdapterListener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every field below is bound again on each call rather than
            // only when the view is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, null);
            }

            final FavShopDeliverySettingFragment.ListItem item = mListItems.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.titleAFavoriteShop);
            title.setText(item.title);

            SwitchCompat switchBtn = (SwitchCompat) convertView.findViewById(R.id.btnAFavoriteShop);
            switchBtn.setChecked(item.isChecked);

            View clickableView = convertView.findViewById(R.id.itemRow);
            // The listener is set again on each bind so the captured position matches the item now
            // shown; the tap is taken on the itemRow view.
            clickableView.setOnClickListener(v -> {
                mFavShopDeliverySettingListAdapterListener.onCheckClicked(FavShopDeliverySettingFragment.FavShopDeliverySettingListAdapter.this, position);
            });

            View divider = convertView.findViewById(R.id.divider);
            // The last row hides its divider, and every other row must set it visible again
            // because its view may have been recycled from the last position.
            if (position == mListItems.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

}
