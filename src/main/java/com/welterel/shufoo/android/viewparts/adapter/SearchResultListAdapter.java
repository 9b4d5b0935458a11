/*
 * Shows search results in a RecyclerView as either shop rows or address rows, with a single
 * message row when there are no results. Each row's data comes from three adapter-owned lists:
 * result entries, coordinates matched to them by index, and favorite shop IDs used to tint each
 * shop's favorite button. Callers fill the lists through the constructor, updateDataSet,
 * insertItemRange or updateFavListData, and each of these notifies RecyclerView. Taps on a row or
 * on its favorite button go to the protected hooks onResultClicked and onFavBtnClicked, which do
 * nothing here; a subclass overrides them to act on taps.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.entities.SearchResultData;
import com.welterel.shufoo.android.entities.SearchResultDataType;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.adapter.holder.ZeroViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 検索結果リストが表示されるRecyclerViewのアダプター
 */
public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 検索結果が住所の場合 */
    private static final int TYPE_ADDRESS_RESULT = 1;
    /** 検索結果が店舗の場合 */
    private static final int TYPE_SHOP_RESULT = 0;
    /** 検索結果が0件の場合 */
    private static final int TYPE_ZERO = 2;
    /** ローディング表示用のView */
    private static final int TYPE_LOADING = 3;

    /** 検索結果リスト */
    private List<SearchResultData> mResultList = new ArrayList<>();
    /**
     * Coordinates for each result, matched to mResultList by index. A row's tap handler reads the
     * entry at that row's position, so this list must hold at least as many entries as
     * mResultList.
     */
    private List<LatLng> mLatLngList = new ArrayList<>();
    /** お気に入りリスト */
    private List<String> mFavoriteList = new ArrayList<>();
    /** インフレータ */
    private LayoutInflater mLayoutInflater;

    /** 検索結果が0件の場合のメッセージ */
    private int mZeroMsg = R.string.search_result_zero_shop_name;

    /**
     * Chooses the row layout for every result. SHOP gives shop rows, and any other value gives
     * address rows, including null before this field is set.
     */
    private SearchResultDataType mSearchResultDataType;

    /**
     * Copies the given lists' elements into the adapter's own lists, so later changes to the
     * caller's lists are not seen. None of the three arguments may be null, since ArrayList.addAll
     * throws on null.
     */
    public SearchResultListAdapter(Context context, List<SearchResultData> data, List<LatLng> latLngList, List<String> favoriteStoreList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mResultList.addAll(data);
        this.mLatLngList.addAll(latLngList);
        this.mFavoriteList.addAll(favoriteStoreList);
    }

    /**
     * Read only when the zero-result row is bound, so a change shows on the next bind of that row
     * rather than immediately.
     */
    public void setZeroMsg(@StringRes int stringRes) {
        this.mZeroMsg = stringRes;
    }

    /**
     * No notify is sent here, and already created rows keep their view type until the data
     * changes. Set this before calling updateDataSet or insertItemRange.
     */
    public void setSearchResultDataType(SearchResultDataType searchResultDataType) {
        this.mSearchResultDataType = searchResultDataType;
    }

    /**
     * データセットを更新する
     *
     * @param data          SearchResultData
     * @param latLngList    緯度経度情報
     * @param favoriteList  お気に入り情報
     */
    public void updateDataSet(List<SearchResultData> data, List<LatLng> latLngList, List<String> favoriteList) {
        // All three lists are cleared before refilling so no entries from the previous search
        // remain; the full notify then rebinds every row.
        this.mResultList.clear();
        this.mLatLngList.clear();
        this.mFavoriteList.clear();
        this.mResultList.addAll(data);
        this.mLatLngList.addAll(latLngList);
        this.mFavoriteList.addAll(favoriteList);
        notifyDataSetChanged();
    }

    /**
     * Replaces only the favorite IDs and redraws everything so each shop row's button tint is
     * recomputed. Results and coordinates stay as they are.
     */
    public void updateFavListData(List<String> favoriteList) {
        this.mFavoriteList.clear();
        this.mFavoriteList.addAll(favoriteList);
        notifyDataSetChanged();
    }

    /**
     * 指定の範囲からデータを追加する
     *
     * @param data          SearchResultData
     * @param latLngList    緯度経度情報
     */
    public void insertItemRange(List<SearchResultData> data, List<LatLng> latLngList) {
        // The size before appending becomes the insert start. With 20 results and 10 new ones,
        // rows 20 to 29 are reported as inserted. Coordinates are appended in the same order to
        // keep the index match, and favorites are left unchanged.
        int itemCount = mResultList.size();
        this.mResultList.addAll(data);
        this.mLatLngList.addAll(latLngList);
        notifyItemRangeInserted(itemCount, mResultList.size() - itemCount);
    }

    /**
     * ViewHolder の position に使用されているViewのタイプを取得
     *
     * @param position indexの位置
     * @return viewType
     */
    @Override
    public int getItemViewType(int position) {
        // An empty list yields the message row for any position. Otherwise the type comes from
        // mSearchResultDataType.
        if (mResultList.isEmpty()) {
            return TYPE_ZERO;
        } else if (position == mResultList.size()) {
            return TYPE_LOADING;
        } else if (mSearchResultDataType == SearchResultDataType.SHOP) {
            return TYPE_SHOP_RESULT;
        } else {
            return TYPE_ADDRESS_RESULT;
        }
    }

    /**
     * Viewの種類によって、利用するHolderとレイアウトを選択
     *
     * @param parent   親
     * @param viewType ViewのType
     * @return ViewHolder
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself, while the
        // parent's layout params still apply.
        switch (viewType) {
            case TYPE_ADDRESS_RESULT:
                return new AddressResultViewHolder(mLayoutInflater.inflate(R.layout.address_search_result_item, parent, false));
            case TYPE_SHOP_RESULT:
                return new ShopResultViewHolder(mLayoutInflater.inflate(R.layout.shop_search_result_item, parent, false));
            case TYPE_ZERO:
                return new ZeroViewHolder(mLayoutInflater.inflate(R.layout.search_zero_item_2, parent, false));
            default:
                throw new RuntimeException("予期せぬTYPE");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter position is read once at bind time and captured by the click listeners
        // below. Appends through insertItemRange do not shift earlier rows, and the other updates
        // rebind every row, so the captured index stays aligned with the lists.
        int pos = holder.getAdapterPosition();
        switch (holder.getItemViewType()) {
            case TYPE_ADDRESS_RESULT:
                // Stores the divider color choice on the row view under the list_divider_color
                // resource key. Address rows and shop rows use the same value.
                holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                AddressResultViewHolder addressResultViewHolder = (AddressResultViewHolder)holder;
                addressResultViewHolder.title.setText(mResultList.get(pos).getTitle());
                addressResultViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Address rows have no shop, so null is passed for both the shop ID and
                        // the shop.
                        onResultClicked(addressResultViewHolder.title, mLatLngList.get(pos), null, null);
                    }
                });
                break;
            case TYPE_SHOP_RESULT:
                holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                ShopResultViewHolder viewHolder = (ShopResultViewHolder) holder;
                // Shop info can be absent. In that case the row shows an empty address, the
                // favorite check uses an empty ID, and both hooks receive a null shop.
                ShopListByAreaRangeMapper.Shop shopInfo = mResultList.get(pos).getShopInfo();
                String shopId = "";
                String shopAddress = "";
                if (shopInfo != null) {
                    shopId = shopInfo.id;
                    shopAddress = shopInfo.getConnectedAddress();
                }

                viewHolder.shopName.setText(mResultList.get(pos).getTitle());

                // お気に入り追加ボタンの設定と処理の追加
                if (mFavoriteList.contains(shopId)) {
                    // SRC_IN paints the chosen color over only the icon's opaque pixels. A listed
                    // shop ID gets favoriteColor; any other ID gets the color186 tint.
                    viewHolder.favButton.setColorFilter(ContextCompat.getColor(viewHolder.favButton.getContext(), R.color.favoriteColor), PorterDuff.Mode.SRC_IN);
                } else {
                    viewHolder.favButton.setColorFilter(ContextCompat.getColor(viewHolder.favButton.getContext(), R.color.color186), PorterDuff.Mode.SRC_IN);
                }

                // Copied into a final local because shopInfo is reassigned above, so it cannot be
                // captured by the anonymous listeners.
                final ShopListByAreaRangeMapper.Shop shopInfoToBeFinal = shopInfo;
                viewHolder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFavBtnClicked(shopInfoToBeFinal);
                    }
                });
                // 住所を設定
                viewHolder.address.setText(shopAddress);

                // 判断の時に仕様
                final String shopIdFinal = shopId;
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onResultClicked(viewHolder.shopName, mLatLngList.get(pos), shopIdFinal, shopInfoToBeFinal);
                    }
                });
                break;
            case TYPE_ZERO:
                ZeroViewHolder zeroViewHolder = (ZeroViewHolder) holder;
                zeroViewHolder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
                // setText with a resource ID shows the string chosen by setZeroMsg, which defaults
                // to the no-shop-name message.
                zeroViewHolder.msgZero.setText(mZeroMsg);
                break;
            default:
        }
    }

    /** 検索結果が0件の場合、それ以外の場合は表示してる要素分の件数を取得 */
    @Override
    public int getItemCount() {
        // Reports one row when there are no results so the message row can appear; otherwise there
        // is one row per result.
        return mResultList.isEmpty() ? 1 : mResultList.size();
    }

    /**
     * Caches the shop row's name, favorite button and address views, looked up once when the
     * holder is created.
     */
    static private class ShopResultViewHolder extends RecyclerView.ViewHolder {
        TextView shopName;
        ImageButton favButton;
        TextView address;
        ShopResultViewHolder(View itemView) {
            super(itemView);
            shopName = itemView.findViewById(R.id.shopName);
            favButton = itemView.findViewById(R.id.favBtn);
            address = itemView.findViewById(R.id.shopAddress);
        }
    }

    /**
     * Holds the single title view of an address row.
     */
    static private class AddressResultViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        public AddressResultViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.searchResult);
        }
    }

    /**
     * クリックした検索結果ごとの処理
     *
     * @param targetView タップされた検索結果要素
     * @param latLng     選択した位置情報
     * @param shopId     お気に入り情報を扱うためIDXとして
     */
    protected void onResultClicked(View targetView, LatLng latLng, String shopId, ShopListByAreaRangeMapper.Shop shop) {
        //do nothing
    }

    /**
     * FavoriteBtnをクリックした場合の処理
     * @param shop タップされた店舗の情報
     */
    protected void onFavBtnClicked(ShopListByAreaRangeMapper.Shop shop) {
        //do nothing
    }
}
