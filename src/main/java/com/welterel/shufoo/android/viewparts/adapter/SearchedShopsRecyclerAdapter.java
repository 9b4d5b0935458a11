/*
 * Lists shops found by a search in a RecyclerView, showing up to 200 entries, each with a favorite
 * button and a selectable marker. startLoading shows a single loading row by putting a placeholder
 * shop into the list and starting a 60-second timer. Any later data call ends loading through
 * endLoading; if no data arrives in time, the timer empties the list on the main thread. When the
 * list is empty, a single message row is shown instead. Taps on a row, its favorite button or its
 * marker reach protected hooks that do nothing here, and a marker tap also moves the single
 * selected position.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.adapter.holder.LoadingViewHolder;
import com.welterel.shufoo.android.viewparts.adapter.holder.ZeroViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SearchedShopsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SHOP = 0;
    private static final int TYPE_ZERO = 1;
    private static final int TYPE_LOADING = 2;

    /**
     * Upper bound on shops held. updateData rejects larger lists outright, and insertShops trims
     * additions to fit.
     */
    private static final int MAX_SIZE = 200;
    /**
     * Selection value meaning no shop is selected. getShopPosition also returns it when no ID
     * matches.
     */
    public static final int NO_SELECT_SHOP = -1;

    private List<String> mFavShopList;
    private List<ShopListByAreaRangeMapper.Shop> mShopList;
    private LayoutInflater mLayoutInflater;
    /**
     * Position whose marker is drawn as selected; at most one row is selected at a time.
     */
    private int mSelectedPosition = NO_SELECT_SHOP;
    private Context mContext;
    /**
     * Timer for the current loading period. It is replaced on each startLoading and set to null by
     * endLoading, and its identity lets a delayed callback tell whether it is still current.
     */
    private Timer mLoadingTimer;
    /**
     * True from startLoading until endLoading. While set, every row reports the loading type.
     */
    private boolean loading = false;
    /**
     * Placeholder put into the list while loading, so the list is not empty and exactly one row
     * exists.
     */
    private ShopListByAreaRangeMapper.Shop mTempShop = new ShopListByAreaRangeMapper.Shop();

    @SuppressWarnings("unused")
    private SearchedShopsRecyclerAdapter() {
        // not used
    }

    /**
     * A null shop list starts the adapter empty, but favShopList must not be null. Both lists are
     * copied, so later changes to the caller's lists are not seen.
     */
    public SearchedShopsRecyclerAdapter(Context context, List<ShopListByAreaRangeMapper.Shop> shopList, List<String> favShopList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        if (shopList != null) {
            this.mShopList = new ArrayList<>(shopList);
        } else {
            this.mShopList = new ArrayList<>();
        }
        this.mFavShopList = new ArrayList<>(favShopList);
    }

    /**
     * Calls made while already loading do nothing, so the timer is not restarted.
     */
    public void startLoading() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        // Replacing the contents with the placeholder leaves exactly one row, and getItemViewType
        // reports it as loading.
        this.mShopList.clear();
        this.mShopList.add(this.mTempShop);
        notifyDataSetChanged();
        if (this.mLoadingTimer != null) {
            this.mLoadingTimer.cancel();
            this.mLoadingTimer = null;
        }
        // A local reference to the new timer is captured so the posted callback can compare it
        // with the field. The callback then drops itself if loading has since ended or restarted.
        this.mLoadingTimer = new Timer();
        final Timer loadingTimer = this.mLoadingTimer;
        this.mLoadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread. The update is posted to the main
                // looper because adapter changes and notifications must happen on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingTimer != loadingTimer) {
                            return;
                        }
                        // After 60 seconds with no data, empty lists end loading and leave the
                        // message row showing.
                        updateData(new ArrayList<ShopListByAreaRangeMapper.Shop>(), new ArrayList<String>());
                        cancel();
                    }
                });

            }
        }, TimeUnit.SECONDS.toMillis(60));

    }

    /**
     * Called first by every data-changing method so the placeholder never mixes with real shops.
     * The timer is cancelled even when loading is not active.
     */
    private void endLoading() {
        if (this.loading) {
            this.loading = false;
            // While loading, the list holds only the placeholder.
            this.mShopList.clear();
            notifyDataSetChanged();
        }
        if (this.mLoadingTimer != null) {
            this.mLoadingTimer.cancel();
            this.mLoadingTimer = null;
        }
    }

    public void updateData(List<ShopListByAreaRangeMapper.Shop> shopList, List<String> favShopList) {
        this.endLoading();
        // A list of more than 200 shops is dropped without changing data. For example, 201 shops
        // leave the list as it was, or empty if loading was just ended above.
        if (shopList.size() > MAX_SIZE) {
            if (Constants.isDebug) {
                Log.d("ShopsRecyclerAdapter", "updateData: max size over!");
            }
            return;
        }
        // Selection is cleared because positions from the old list no longer refer to the same
        // shops.
        this.mSelectedPosition = NO_SELECT_SHOP;
        this.mShopList.clear();
        this.mFavShopList.clear();
        this.mShopList.addAll(shopList);
        this.mFavShopList.addAll(favShopList);
        notifyDataSetChanged();
    }

    public void updateFavListData(List<String> favShopList) {
        this.endLoading();
        this.mFavShopList.clear();
        this.mFavShopList.addAll(favShopList);
        notifyDataSetChanged();
    }

    public void insertShops(List<ShopListByAreaRangeMapper.Shop> shopList) {
        this.endLoading();
        // When the list is already full, nothing is added.
        if (this.mShopList.size() == MAX_SIZE) {
            return;
        }
        int size = this.mShopList.size();
        // When the sum exceeds the cap, shops are added one by one until 200 are held. With 190
        // held and 20 new, only the first 10 are kept.
        if ((this.mShopList.size() + shopList.size()) > MAX_SIZE) {
            for (ShopListByAreaRangeMapper.Shop shop : shopList) {
                if (this.mShopList.size() == MAX_SIZE) {
                    break;
                }
                this.mShopList.add(shop);
            }
        } else {
            this.mShopList.addAll(shopList);
        }

        // Starting from an empty list, the message row is replaced by shop rows, which a range
        // insert cannot describe, so everything is redrawn. Otherwise only the appended range is
        // reported.
        if (size == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(size, this.mShopList.size() - size);
        }
    }

    /**
     * Linear search by shop ID. When no shop matches, the loop ends at the list size and
     * NO_SELECT_SHOP (-1) is returned.
     */
    public int getShopPosition(String shopId) {
        int i;
        for (i = 0; i < mShopList.size(); i++) {
            if (mShopList.get(i).id.equals(shopId)) {
                break;
            }
        }
        return (i < mShopList.size()) ? i : NO_SELECT_SHOP;
    }

    /**
     * Selecting the already selected position clears the selection, and any other position
     * replaces it. A full redraw updates both the old and the new marker.
     */
    public void setSelectedItem(int pos) {
        if (this.mSelectedPosition == pos) {
            this.mSelectedPosition = NO_SELECT_SHOP;
        } else {
            this.mSelectedPosition = pos;
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // With no shops, the single row has no shop behind it, so RecyclerView's default ID is
        // used. Otherwise the shop's hashCode serves as the ID.
        if (this.mShopList.isEmpty()) {
            return super.getItemId(position);
        }
        return this.mShopList.get(position).hashCode();
    }

    /**
     * ViewHolder の position に使用されているViewのタイプを取得
     *
     * @param position 　Viewタイプを取得するTarget
     * @return viewType
     */
    @Override
    public int getItemViewType(int position) {
        // Loading is checked first because the list then holds the placeholder and would otherwise
        // read as a shop row.
        if (this.loading) {
            return TYPE_LOADING;
        } else if (this.mShopList == null || this.mShopList.isEmpty()) {
            return TYPE_ZERO;
        } else {
            return TYPE_SHOP;
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        switch (i) {
            case TYPE_SHOP:
                holder = new ShopViewHolder(this.mLayoutInflater.inflate(R.layout.searched_shops_item, viewGroup, false));
                break;
            case TYPE_ZERO:
                holder = new ZeroViewHolder(this.mLayoutInflater.inflate(R.layout.search_zero_item_2, viewGroup, false));
                break;
            case TYPE_LOADING:
                holder = new LoadingViewHolder(this.mLayoutInflater.inflate(R.layout.list_loading_item, viewGroup, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Loading rows need no binding; only shop rows and the message row get data.
        switch (viewHolder.getItemViewType()) {
            case TYPE_SHOP:
                this.onShopsViewHolder((ShopViewHolder) viewHolder, i);
                break;
            case TYPE_ZERO:
                this.onZeroViewHolder((ZeroViewHolder) viewHolder, i);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // At least one row is always reported, so the message row can appear when there are no
        // shops.
        return (this.mShopList == null || this.mShopList.isEmpty()) ? 1 :
                this.mShopList.size();
    }

    /**
     * Returns false while loading, since the placeholder fills the list.
     */
    public boolean isEmpty() {
        return this.mShopList == null || this.mShopList.isEmpty();
    }

    /**
     * Always shows the fixed no-shop-name message and sets the NONE color tag on this row.
     */
    private void onZeroViewHolder(final ZeroViewHolder holder, int i) {
        holder.msgZero.setText(R.string.search_result_zero_shop_name);
        holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
    }

    private void onShopsViewHolder(final ShopViewHolder holder, final int i) {
        // The bounds and null checks leave the row unbound when no shop exists at the position.
        if (this.mShopList.size() > i) { // 空の場合をのぞく
            if (this.mShopList.get(i) == null) {
                return;
            }
            holder.shopName.setText(this.mShopList.get(i).name);
            holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
            if (this.mFavShopList.contains(this.mShopList.get(i).id)) {
                holder.favButton.setColorFilter(ContextCompat.getColor(holder.favButton.getContext(), R.color.favoriteColor), PorterDuff.Mode.SRC_IN);
            } else {
                holder.favButton.setColorFilter(ContextCompat.getColor(holder.favButton.getContext(), R.color.color186), PorterDuff.Mode.SRC_IN);
            }

            // Both the marker image and its selected state follow mSelectedPosition. The marker's
            // click handler reads the selected state back to decide its toggle.
            if (mSelectedPosition == i) {
                holder.marker.setImageResource(R.drawable.selected_shop_mark);
                holder.marker.setSelected(true);
            } else {
                holder.marker.setImageResource(R.drawable.unselect_shop_mark);
                holder.marker.setSelected(false);
            }

            // The handlers read getAdapterPosition at click time instead of using the bound index.
            // They therefore follow rows that have moved, and they ignore taps on a row being
            // removed (NO_POSITION).
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onShopInfoClicked(mShopList.get(holder.getAdapterPosition()));
                }
            });

            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onFavBtnClicked(mShopList.get(holder.getAdapterPosition()));
                }
            });

            holder.address.setText(this.mShopList.get(i).getConnectedAddress());

            holder.marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // Tapping a selected marker clears the selection, and tapping an unselected
                    // one takes it, so only one marker stays selected after the redraw below.
                    if (holder.marker.isSelected()) {
                        mSelectedPosition = NO_SELECT_SHOP;
                    } else {
                        mSelectedPosition = holder.getAdapterPosition();
                    }
                    String latitude = SearchedShopsRecyclerAdapter.this.mShopList.get(holder.getAdapterPosition()).latitude;
                    String longitude = SearchedShopsRecyclerAdapter.this.mShopList.get(holder.getAdapterPosition()).longitude;
                    // Missing coordinates are passed as 0, 0. The strings are then parsed with
                    // Double.valueOf.
                    if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                        latitude = "0";
                        longitude = "0";
                    }
                    onItemClicked(view, mShopList.get(holder.getAdapterPosition()).id,
                            Double.valueOf(latitude), Double.valueOf(longitude));
                    // A full redraw is needed so the previously selected row's marker is reset as
                    // well.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Hook for marker taps that receives the shop ID and parsed coordinates; it is empty here so a
     * subclass can override it.
     */
    protected void onItemClicked(View view, String id, Double latitude, Double longitude) {
        //do nothing
    }

    /**
     * Hook for taps on a row's item layout that receives the tapped shop; it is empty here.
     */
    protected void onShopInfoClicked(ShopListByAreaRangeMapper.Shop shop) {
        //do nothing
    }

    /**
     * Hook for taps on a row's favorite button that receives the tapped shop; it is empty here.
     */
    protected void onFavBtnClicked(ShopListByAreaRangeMapper.Shop shop) {
        //do nothing
    }

    /**
     * Caches a shop row's views. itemLayout receives the row tap, and marker receives the
     * selection tap.
     */
    private static class ShopViewHolder extends RecyclerView.ViewHolder {
        ImageButton marker;
        TextView shopName;
        ImageButton favButton;
        TextView address;
        LinearLayout itemLayout;

        ShopViewHolder(View itemView) {
            super(itemView);
            this.marker = itemView.findViewById(R.id.selectMarker);
            this.itemLayout = itemView.findViewById(R.id.itemLayout);
            this.shopName = itemView.findViewById(R.id.shopName);
            this.favButton = itemView.findViewById(R.id.favBtn);
            this.address = itemView.findViewById(R.id.shopAddress);
        }
    }
}
