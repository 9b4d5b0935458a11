/*
 * Shows search history entries followed by one extra row that holds a delete-all button. Rows 0 to
 * size-1 show each entry's search word, and the last row shows the button, hidden while the list
 * is empty. Clicks on an entry, on its delete icon and on the delete-all button go to protected
 * methods that do nothing here and are overridden by subclasses. The adapter never removes entries
 * itself, so new data arrives only through updateHistoryData.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.HistoryData;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 検索履歴のAdapter
 */
public class SearchHistoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entry row, and the trailing delete-all row.
     */
    private static final int TYPE_HISTORY = 0;
    private static final int TYPE_HISTORY_BTN = 1;

    private LayoutInflater mLayoutInflater;
    // 履歴リスト
    private List<HistoryData.History> mSearchHistoryList = new ArrayList<HistoryData.History>();

    /**
     * コンストラクタ
     * @param context Context
     * @param searchHistoryList 表示したい履歴リスト
     */
    public SearchHistoryListAdapter(Context context, List<HistoryData.History> searchHistoryList) {
        // A null list keeps the empty list created with the field; a non-null list is stored by
        // reference, so later updates change that list.
        mLayoutInflater = LayoutInflater.from(context);

        if (searchHistoryList != null) {
            mSearchHistoryList = searchHistoryList;
        }
    }

    /**
     * 検索履歴を更新する
     * @param historyList 履歴リスト
     */
    public void updateHistoryData(List<HistoryData.History> historyList) {
        // historyList must not be null; the same list instance is cleared and refilled, then fully
        // refreshed because the row count changes.
        mSearchHistoryList.clear();

        if (!historyList.isEmpty()) {
            mSearchHistoryList.addAll(historyList);
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Entry rows use the hash code of their History object as item ID, and the trailing button
        // row at position == size uses the default ID. With 3 entries, positions 0 to 2 use hash
        // codes and position 3 falls back.
        if (!mSearchHistoryList.isEmpty() && position <= mSearchHistoryList.size() - 1) {
            return mSearchHistoryList.get(position).hashCode();
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row just past the last entry is the button row, so with an empty list position 0 is
        // the button.
        if (position == mSearchHistoryList.size()) {
            return TYPE_HISTORY_BTN;
        } else {
            return TYPE_HISTORY;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        switch (type) {
            case TYPE_HISTORY:
                return new HistoryViewHolder(mLayoutInflater.inflate(R.layout.search_history_item, parent, false));
            default:
                return new HistoryBtnViewHolder(mLayoutInflater.inflate(R.layout.search_history_button_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // 区切り線の色をセット
        holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
        switch (holder.getItemViewType()) {
            case TYPE_HISTORY:
                // Entry rows always sit at positions below size, so the bind-time position indexes
                // the list directly.
                HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;

                // 検索履歴をセット
                historyViewHolder.searchHistory.setText(mSearchHistoryList.get(position).searchWord);

                // ×ボタンクリック
                historyViewHolder.delHistoryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 外出し
                        onDelHistoryBtnClicked(view, holder.getAdapterPosition());
                    }
                });

                historyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 履歴項目が削除された場合などアダプターポジションが-1の場合がある、この時何もしない
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Looking the entry up by current position hands over the right History
                        // after earlier rows have been removed.
                        onHistoryItemClicked(mSearchHistoryList.get(holder.getAdapterPosition()));
                    }
                });
                break;
            case TYPE_HISTORY_BTN:
                HistoryBtnViewHolder historyBtnViewHolder = (HistoryBtnViewHolder) holder;
                // The button row is always present; with no entries only its delete-all control is
                // hidden.
                if (mSearchHistoryList.isEmpty()) {
                    historyBtnViewHolder.delAllHistoryBtn.setVisibility(View.GONE);
                } else {
                    historyBtnViewHolder.delAllHistoryBtn.setVisibility(View.VISIBLE);
                }
                // 全件削除クリック
                historyBtnViewHolder.delAllHistoryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 外出し
                        onDelAllHistoryBtnClicked(v);
                    }
                });
                break;
            default:
                throw new RuntimeException("予期せぬType");
        }
    }

    @Override
    public int getItemCount() {
        // One more than the entry count for the trailing button row, so the count is never less
        // than 1.
        return mSearchHistoryList.size() + 1;
    }

    /**
     * 「最近の検索」の×ボタンクリック
     * @param view view
     * @param position position
     */
    protected void onDelHistoryBtnClicked(View view, int position) {

    }

    /**
     * 履歴リスト最下段の「最近の検索を削除する」ボタンクリック
     * @param view view
     */
    protected void onDelAllHistoryBtnClicked(View view) {

    }

    /**
     * 履歴アイテムをクリック
     * @param history HistoryData
     */
    protected void onHistoryItemClicked(HistoryData.History history) {

    }

    /**
     * Views of an entry row: the search word and its delete icon.
     */
    private static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView searchHistory;
        ImageView delHistoryBtn;

        HistoryViewHolder(View itemView) {
            super(itemView);

            searchHistory = itemView.findViewById(R.id.searchHistory);
            delHistoryBtn = itemView.findViewById(R.id.delHistoryBtn);
        }
    }

    /**
     * The trailing row's delete-all text view.
     */
    private static class HistoryBtnViewHolder extends RecyclerView.ViewHolder {
        TextView delAllHistoryBtn;

        HistoryBtnViewHolder(View itemView) {
            super(itemView);

            delAllHistoryBtn = itemView.findViewById(R.id.delAllHistoryBtn);
        }
    }
}
