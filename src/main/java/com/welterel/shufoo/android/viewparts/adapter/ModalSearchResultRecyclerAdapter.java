/*
 * Shows a list of place names backed by a parallel list of coordinates, or a single message row
 * when there are no names. updateDataSet replaces both lists and insertItemRange appends to them.
 * The two lists must keep the same length and order, because a tap on row i hands coordinate i to
 * onResultClicked, which subclasses override.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.adapter.holder.ZeroViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 地名検索結果RecyclerViewAdapter
 */

public class ModalSearchResultRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: a place-name row, or the single row shown when the name list is empty.
     */
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_ZERO = 1;

    private LayoutInflater mLayoutInflater;
    // 地名リスト
    private List<String> mResultList = new ArrayList<String>();
    // 緯度、経度格納リスト
    private List<LatLng> mLatLngList = new ArrayList<LatLng>();
    // 検索メッセージ（デフォルトは通常メッセージを設定）
    private int mZeroMsg = R.string.search_result_zero_shop_name;

    /**
     * The given lists are stored as they are, not copied, so updateDataSet and insertItemRange
     * change the caller's lists; neither may be null for those methods to work.
     */
    public ModalSearchResultRecyclerAdapter(Context context, List<String> resultList, List<LatLng> latLngList) {
        mLayoutInflater = LayoutInflater.from(context);

        // 地名リスト更新
        mResultList = resultList;
        // 緯度、経度格納リスト
        mLatLngList = latLngList;
    }

    /**
     * 検索メッセージ設定
     * @param zeroMsg 検索メッセージ
     */
    public void setZeroMsg(int zeroMsg) {
        // Takes a string resource ID; no change is notified, so an empty-message row that is
        // already bound keeps the old text until it is bound again.
        mZeroMsg = zeroMsg;
    }

    /**
     * RecyclerViewデータ更新
     *
     * @param resultList 新たなデータ
     */
    public void updateDataSet(List<String> resultList, List<LatLng> latLngList) {
        // Clear first, then add, so the new lists fully replace the old contents; a full refresh
        // is signalled because both the row count and the row type can change, for example from
        // one empty-message row to many results.
        mResultList.clear();
        // 緯度、経度格納リストクリア
        mLatLngList.clear();
        mResultList.addAll(resultList);
        // 緯度、経度格納リスト
        mLatLngList.addAll(latLngList);

        notifyDataSetChanged();
    }

    /**
     * 地名検索結果リストに追加
     */
    public void insertItemRange(List<String> resultList, List<LatLng> latLngList) {
        // Read the size before appending so the announced range starts at the old end: with 5
        // names and 3 added, rows 5 to 7 are reported as inserted.
        int start = mResultList.size();

        mResultList.addAll(resultList);
        // 緯度、経度格納リスト
        mLatLngList.addAll(latLngList);

        notifyItemRangeInserted(start, resultList.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to the empty type when there are no names, and getItemCount then
        // reports exactly one row.
        if (mResultList == null || mResultList.isEmpty()) {
            return TYPE_ZERO;
        }
        return TYPE_RESULT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        switch (type) {
            case TYPE_RESULT:
                return new ModalResultViewHolder(mLayoutInflater.inflate(R.layout.modal_search_result_item, parent, false));
            case TYPE_ZERO:
                return new ZeroViewHolder(mLayoutInflater.inflate(R.layout.search_zero_item, parent, false));
            default:
                // getItemViewType only produces the two types handled above.
                throw new RuntimeException("予期せぬTYPE");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_RESULT:
                // The name is looked up by the holder's current adapter position rather than the
                // bind-time position argument.
                final ModalResultViewHolder modalHolder = (ModalResultViewHolder) holder;
                // 地名を表示する
                modalHolder.resultItem.setText(mResultList.get(holder.getAdapterPosition()));
                // 区切り線の色を設定する
                modalHolder.itemView.setTag(R.string.list_divider_color , RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                // 地名タップ時に緯度経度を通知する
                modalHolder.resultItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read again at click time so the coordinate matches the
                        // row's current place after insertions; that index must exist in
                        // mLatLngList.
                        onResultClicked(v, mLatLngList.get(holder.getAdapterPosition()));
                    }
                });
                break;
            case TYPE_ZERO:
                // The NONE tag removes the divider under the empty message, and the text comes
                // from mZeroMsg.
                ZeroViewHolder zeroHolder = (ZeroViewHolder) holder;
                // 区切り線の色を設定する
                zeroHolder.itemView.setTag(R.string.list_divider_color , RecyclerViewItemDecoration.ColorTag.NONE);
                // 検索0件時のメッセージを表示
                zeroHolder.msgZero.setText(mZeroMsg);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One row for the empty message when there are no names, otherwise one row per name.
        if (mResultList == null || mResultList.isEmpty()) {
            return 1;
        }
        return mResultList.size();
    }

    /**
     * 地名がタップされた時に呼ばれる
     * @param latLng 緯度経度
     */
    protected void onResultClicked(View view, LatLng latLng) {

    }

    /**
     * Holds the place-name text view; its click listener is replaced on every bind.
     */
    public static class ModalResultViewHolder extends RecyclerView.ViewHolder {
        TextView resultItem;

        public ModalResultViewHolder(View itemView) {
            super(itemView);

            resultItem = itemView.findViewById(R.id.resultItem);
        }
    }
}
