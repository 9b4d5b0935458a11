/*
 * Backs a RecyclerView of shops with three row kinds: a shop row, a single placeholder row when
 * the list is empty, and a single loading row while loading is on. startLoading swaps the list for
 * one dummy entry and arms a 60-second timer. updateData, updateFavListData and insertShops each
 * call endLoading first, which drops the dummy and the timer, and then replace, refresh or append
 * the data, capped at MAX_SIZE shops. The selected position, the favourite shop codes and
 * mFragmentState decide how each shop row is drawn. Row clicks and the favourite and info buttons
 * are reported through protected hooks that do nothing here, so subclasses override them.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.adapter.holder.LoadingViewHolder;
import com.welterel.shufoo.android.viewparts.adapter.holder.ZeroViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ShopsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 距離を表示させるのに「約%.1fkm」「約%sm」の２種類のフォーマットを使います。
     * StringResourceとしては管理してません。
     */
    private static final String DISTANCE_FORMAT_KM = "約%.1fkm";
    private static final String DISTANCE_FORMAT_M  = "約%sm";
    /**
     * 未選択の場合の選択位置を表します。
     */
    public static final int NO_SELECT_SHOP = -1;
    /**
     * 最大表示数
     */
    private static final int MAX_SIZE = 200;

    /**
     * View のタイプを示します。
     * 0 の場合は ShopViewHolder
     * 1 の場合は ZeroViewHolder
     * 2 の場合は LoadingViewHolder になります。
     */
    private static final int TYPE_SHOP = 0;
    private static final int TYPE_ZERO = 1;
    private static final int TYPE_LOADING = 2;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<ShopListByAreaRangeMapper.Shop> mShopList;
    /**
     * One shared dummy entry that stands in for the loading row; endLoading removes this same
     * instance.
     */
    private ShopListByAreaRangeMapper.Shop mTempShop = new ShopListByAreaRangeMapper.Shop();
    /** お気に入りの店舗コードリスト */
    private List<String> mFavShopList;

    /** レイアウト種別(登録用or検索用) */
    private int mFragmentState;

    /** 選択されているアイテムの位置を表します */
    private int mSelectedPosition = NO_SELECT_SHOP;

    /** お気に入りボタン押下時 */
    protected void onFavBtnClicked(ShopListByAreaRangeMapper.Shop shop) {
        // do nothing
    }

    //店舗情報ボタン処理
    protected void onShopInfoClicked(String shopCode) {
        // do nothing
    }

    /** Loading 表示を一定時間で終わらせるためのTimer */
    private Timer mLoadingTimer;
    /**
     * While true, getItemViewType reports TYPE_LOADING for every position, ahead of the empty and
     * shop checks.
     */
    private boolean loading = false;

    private ShopsRecyclerAdapter() {}

    /**
     * shopList may be null and then starts empty, but favShopList must be non-null because the
     * ArrayList copy constructor throws on null.
     */
    public ShopsRecyclerAdapter(Context context, List<ShopListByAreaRangeMapper.Shop> shopList, List<String> favShopList, int fragmentState) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        if (shopList != null) {
            // Copied so that the later clear and add calls never change the caller's list.
            mShopList = new ArrayList<>(shopList);
        } else {
            mShopList = new ArrayList<>();
        }
        mFavShopList = new ArrayList<>(favShopList);

        mFragmentState = fragmentState;
    }

    public void startLoading() {
        // Loading 中に再度呼ばれた場合は何もしない
        if (loading == true) {
            return;
        }
        loading = true;
        // Clearing and adding the single dummy makes getItemCount return 1, and since loading is
        // already true that row binds as the loading row.
        mShopList.clear();
        mShopList.add(mTempShop); // Loading item 表示のための、ダミー Shop
        notifyDataSetChanged();
        // Loading 表示中にいつまでも終わらないのを阻止するために一定時間でリストへ戻るようにしています
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
        // Any earlier timer was cancelled just above, so at most one timeout is pending.
        mLoadingTimer = new Timer();
        // Captured as a token: the posted check compares it with the current field, so a timeout
        // from a cancelled or replaced timer does nothing.
        final Timer loadingTimer = mLoadingTimer;
        mLoadingTimer.schedule(new TimerTask() {
            public void run() {
                // Timer tasks run on a background thread, so the work is posted to the main
                // looper, where adapter changes and notify calls belong.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (mLoadingTimer != loadingTimer) {
                            return;
                        }
                        // After 60 seconds with no data, this ends loading with empty lists, which
                        // leaves just the zero row; updateData also cancels and clears the timer
                        // through endLoading.
                        updateData(new ArrayList<ShopListByAreaRangeMapper.Shop>(), new ArrayList<String>());
                        cancel();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(60));
    }

    /**
     * Safe to call when not loading: the list is then left alone and only a pending timer is
     * cancelled.
     */
    private void endLoading() {
        if (loading == true) {
            loading = false;
            mShopList.remove(mTempShop);
            notifyDataSetChanged();
        }
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
    }

    /**
     * Lists over MAX_SIZE are ignored: the shown rows stay as they were, except that a loading
     * dummy has already been removed by endLoading, which leaves the zero row. Example: 201 shops
     * are dropped, 200 are shown.
     */
    public void updateData(List<ShopListByAreaRangeMapper.Shop> shopList, List<String> favShopList) {
        endLoading();
        if (shopList.size() > MAX_SIZE) {
            if (Constants.isDebug) {
                Log.d("ShopsRecyclerAdapter", "updateData: max size over!");
            }
            return;
        }
        // A new data set resets the selection, because the old position may point at a different
        // shop.
        mSelectedPosition = NO_SELECT_SHOP;
        mShopList.clear();
        mFavShopList.clear();
        mShopList.addAll(shopList);
        mFavShopList.addAll(favShopList);
        notifyDataSetChanged();
    }

    /**
     * お気に入り状態を反映します。
     *
     * @param favShopList
     */
    public void updateFavListData(List<String>favShopList) {
        // Only the favourite codes change; the shop rows and the selection stay and are redrawn
        // with the new star state.
        endLoading();
        mFavShopList.clear();
        mFavShopList.addAll(favShopList);
        notifyDataSetChanged();
    }

    /**
     * Appends without resetting the selection. Example: with 190 shops shown and 20 arriving, only
     * the first 10 are added, and rows 190 to 199 are reported as inserted.
     */
    public void insertShops(List<ShopListByAreaRangeMapper.Shop> shopList) {
        endLoading();
        // Already full, so nothing is added and no notify is sent.
        if (mShopList.size() == MAX_SIZE) {
            // nop
        } else {
            int size = mShopList.size();
            if (mShopList.size() + shopList.size() > MAX_SIZE) {
                for (ShopListByAreaRangeMapper.Shop shop: shopList) {
                    if (mShopList.size() == MAX_SIZE) {
                        break;
                    }
                    mShopList.add(shop);
                }
            } else {
                mShopList.addAll(shopList);
            }
            // Going from empty to filled replaces the one zero row, which a range insert at 0
            // would not describe, so the whole set is refreshed instead.
            if (size == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(size, mShopList.size() - size);
            }

        }
    }

    /**
     * Linear scan by shop code; the -1 returned on no match equals NO_SELECT_SHOP.
     */
    public int getShopPosition(String shopCode) {
        // 店舗コードが一致する位置を返す
        for (int i=0; i<mShopList.size(); i++) {
            if (mShopList.get(i).id.equals(shopCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Toggles: passing the selected position again clears the selection. The full refresh redraws
     * both the old and the new selected row.
     */
    public void setSelectedItem(int position) {
        // 一度選択したお店を再度選択した場合は選択解除をする
        if (mSelectedPosition == position) {
            mSelectedPosition = NO_SELECT_SHOP;
        } else {
            mSelectedPosition = position;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The loading check comes first because during loading the list holds the dummy and is not
        // empty; an empty list yields the single zero row that getItemCount adds.
        if (loading) {
            return TYPE_LOADING;
        }

        // 0件の時で1アイテム追加されている想定
        if (mShopList == null || mShopList.isEmpty()) {
            return TYPE_ZERO;
        } else {
            return TYPE_SHOP;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_SHOP: {
                return new ShopViewHolder(mLayoutInflater.inflate(R.layout.register_shop_list_item, parent, false));
            }
            case TYPE_ZERO: {
                return new ZeroViewHolder(mLayoutInflater.inflate(R.layout.search_zero_item, parent, false));
            }
            case TYPE_LOADING: {
                return new LoadingViewHolder(mLayoutInflater.inflate(R.layout.list_loading_item, parent, false));
            }
            default: {
                // Unreachable with the three types above, since getItemViewType returns only
                // those.
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_SHOP: {
                onShopsViewHolder((ShopViewHolder) holder, position);
                break;
            }
            case TYPE_ZERO: {
                onZeroViewHolder((ZeroViewHolder)holder, position);
                break;
            }
            // Loading rows need no binding, so they fall through here.
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 1 for an empty list, so that the zero row has a position to occupy.
        if (mShopList == null || mShopList.isEmpty()) {
            return 1;
        } else {
            return mShopList.size();
        }
    }

    /**
     * ゼロ表示
     * @param holder
     */
    private void onZeroViewHolder(ZeroViewHolder holder, int position) {
        holder.msgZero.setText(R.string.search_result_zero_shop_name);
        holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
    }

    /**
     * 通常表示
     * @param sh
     * @param position
     */
    private void onShopsViewHolder(ShopViewHolder sh, int position) {
        // Skips binding when the position is past the list or the entry is null, leaving the
        // recycled view as it was.
        if (mShopList.size() <= position || mShopList.get(position) == null) {
            return;
        }


        sh.shopName.setText(mShopList.get(position).name);
        sh.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);

        // お店のコードを元にお気に入りに登録されているかを判断
        if (mFavShopList.contains(mShopList.get(position).id)) {
            // State 1 and every other state use different star images for the favourite and the
            // plain button.
            if (mFragmentState == 1) {
                sh.favButton.setImageResource(R.mipmap.fav_register_btn_on);
            }
            else {
                sh.favButton.setImageResource(R.mipmap.fav_regist_star_on_btn);
            }

        } else {
            if (mFragmentState == 1) {
                sh.favButton.setImageResource(R.mipmap.fav_register_btn);
            }
            else {
                sh.favButton.setImageResource(R.mipmap.fav_regist_star_btn);
            }
        }

        // 登録画面の場合は店舗から住所までの距離を表示する
        if (mFragmentState == 1) {

            // Distance is text in metres; with no value the view becomes INVISIBLE, which keeps
            // its space in the row.
            if (TextUtils.isEmpty(mShopList.get(position).distance)) {
                sh.distance.setVisibility(View.INVISIBLE);
            } else {

                double distance = Double.parseDouble(mShopList.get(position).distance);
                String text;

                // Values above 999 are shown in kilometres, rounded up to one decimal. Example:
                // 1234 becomes 1.234, then 1.3, shown as 約1.3km; 999.2 gives 約1.0km.
                if (distance > 999) {
                    // メートルから KM へ変換。小数点の切り上げ
                    BigDecimal bigDecimal = BigDecimal.valueOf(distance).movePointLeft(3);

                    text = String.format(Locale.JAPAN,
                            DISTANCE_FORMAT_KM,
                            bigDecimal.setScale(1, BigDecimal.ROUND_CEILING).doubleValue());
                } else {
                    // Below 1000 the metres are rounded up to a whole number. Example: 450.2
                    // becomes 451, shown as 約451m.
                    text = String.format(Locale.JAPAN,
                            DISTANCE_FORMAT_M,
                            // 切り上げ
                            String.valueOf((int) Math.ceil(distance)));
                }
                sh.distance.setVisibility(View.VISIBLE);
                sh.distance.setText(text);
            }
        } else {
            // 登録画面以外では距離を表示しない
            sh.distance.setVisibility(View.GONE);
        }

        // Sets the selected state on every bind, because a recycled view may still carry the flag
        // from another row.
        if (mSelectedPosition == position) {
            sh.itemView.setSelected(true);
        } else {
            sh.itemView.setSelected(false);
        }

        sh.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder without an adapter position, for example during a pending update, is
                // ignored so the list is never indexed with -1.
                if (sh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // 一度選択したお店を再度選択した場合は選択解除をする
                if (sh.itemView.isSelected()) {
                    // The view's selected flag reflects mSelectedPosition at the last bind, so
                    // clicking the selected row clears the selection and clicking any other row
                    // moves it there.
                    mSelectedPosition = NO_SELECT_SHOP;
                } else {
                    mSelectedPosition = sh.getAdapterPosition();
                }

                String lat = mShopList.get(sh.getAdapterPosition()).latitude;
                String lng = mShopList.get(sh.getAdapterPosition()).longitude;
                // もし、緯度・経度が取得できなかった場合は 0 を設定する
                if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
                    // Both coordinates fall back to 0 if either is missing, so Double.valueOf
                    // always gets parseable text.
                    lat = "0";
                    lng = "0";
                }
                onItemClicked(v, mShopList.get(sh.getAdapterPosition()).id, Double.valueOf(lat), Double.valueOf(lng));
                // Rebinds all rows so the selected flags match the new mSelectedPosition.
                notifyDataSetChanged();
            }
        });


        // The holder's current position is read at click time, not the bound position, because
        // rows may have moved since binding.
        sh.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                onFavBtnClicked(mShopList.get(sh.getAdapterPosition()));
            }
        });

        //店舗情報ボタン処理
        if(mFragmentState == 0) {
            // In state 0 the info button reports the shop code; in every other state it is hidden.
            sh.shopInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onShopInfoClicked(mShopList.get(sh.getAdapterPosition()).id);
                }
            });
        } else {
            sh.shopInfoBtn.setVisibility(View.GONE);
        }
    }

    /**
     * ViewHolderです
     */
    private static class ShopViewHolder extends RecyclerView.ViewHolder {

        /** お店名表示エリア */
        TextView shopName;
        /** 距離 */
        TextView distance;
        /** お気に入りボタン */
        ImageView favButton;

        LinearLayout itemLayout;
        //店舗情報ボタン
        ImageView shopInfoBtn;

        /**
         * Looks up the row's child views once per holder, so binding only sets content on them.
         */
        ShopViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            shopName = itemView.findViewById(R.id.shopName);
            distance = itemView.findViewById(R.id.shopDist);
            favButton = itemView.findViewById(R.id.favBtn);
            //店舗情報ボタン
            shopInfoBtn = itemView.findViewById(R.id.shopInfoBtn);
        }
    }

    /**
     * 行がクリックされた場合に呼び出されるコールバック
     *
     * @param view
     */
    protected void onItemClicked(View view, String shopCode, Double lat, Double lng) {
    }
}
