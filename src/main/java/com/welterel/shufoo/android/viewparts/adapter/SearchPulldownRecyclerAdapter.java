/*
 * Lists recent searches followed by a selectable list of categories. With N history entries, rows
 * 0 to N-1 are entries, N is a history delete button, N+1 is a category header, and one row per
 * category follows; with no history the header is row 0 and the categories follow it. Category
 * titles and IDs come from Constants.ALL_CATEGORY and icons come from CATEGORY_RES_IDS, both
 * looked up by the same category index. Selected category IDs live in mSelectCategoryList, which
 * the update methods change and which the protected click hooks receive.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.HistoryData;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 検索結果スクリーンで選択可能なカテゴリアイコンのlist
 */

public class SearchPulldownRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types; getItemViewType picks one from the position and from whether any history is
     * present.
     */
    private static final int TYPE_HISTORY = 0;
    private static final int TYPE_HISTORY_BTN = 1;
    private static final int TYPE_CATEGORY_HEADER = 2;
    private static final int TYPE_CATEGORY = 3;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    // カテゴリのリソースID
    private static final SparseIntArray CATEGORY_RES_IDS;

    static {
        // Keys are category indices, meaning the row order inside the category block. The map's
        // size also sets how many category rows getItemCount reports, so every key k must also
        // exist as row k of Constants.ALL_CATEGORY.
        CATEGORY_RES_IDS = new SparseIntArray();
        CATEGORY_RES_IDS.put(0, R.mipmap.search_icon_0);
        CATEGORY_RES_IDS.put(1, R.mipmap.search_icon_101);
        CATEGORY_RES_IDS.put(2, R.mipmap.search_icon_102);
        CATEGORY_RES_IDS.put(3, R.mipmap.search_icon_107);
        CATEGORY_RES_IDS.put(4, R.mipmap.search_icon_103);
        CATEGORY_RES_IDS.put(5, R.mipmap.search_icon_109);
        CATEGORY_RES_IDS.put(6, R.mipmap.search_icon_105);
        CATEGORY_RES_IDS.put(7, R.mipmap.search_icon_104);
        CATEGORY_RES_IDS.put(8, R.mipmap.search_icon_108);
        CATEGORY_RES_IDS.put(9, R.mipmap.search_icon_106);
        CATEGORY_RES_IDS.put(10, R.mipmap.search_icon_115);
        CATEGORY_RES_IDS.put(11, R.mipmap.search_icon_116);
        CATEGORY_RES_IDS.put(12, R.mipmap.search_icon_110);
        CATEGORY_RES_IDS.put(13, R.mipmap.search_icon_128);
        CATEGORY_RES_IDS.put(14, R.mipmap.search_icon_111);
        CATEGORY_RES_IDS.put(15, R.mipmap.search_icon_118);
        CATEGORY_RES_IDS.put(16, R.mipmap.search_icon_125);
        CATEGORY_RES_IDS.put(17, R.mipmap.search_icon_117);
        CATEGORY_RES_IDS.put(18, R.mipmap.search_icon_124);
        CATEGORY_RES_IDS.put(19, R.mipmap.search_icon_121);
        CATEGORY_RES_IDS.put(20, R.mipmap.search_icon_122);
        CATEGORY_RES_IDS.put(21, R.mipmap.search_icon_112);
        CATEGORY_RES_IDS.put(22, R.mipmap.search_icon_114);
        CATEGORY_RES_IDS.put(23, R.mipmap.search_icon_119);
        CATEGORY_RES_IDS.put(24, R.mipmap.search_icon_123);
        CATEGORY_RES_IDS.put(25, R.mipmap.search_icon_113);
        CATEGORY_RES_IDS.put(26, R.mipmap.search_icon_129);
        CATEGORY_RES_IDS.put(27, R.mipmap.search_icon_126);
        CATEGORY_RES_IDS.put(28, R.mipmap.search_icon_131);
        CATEGORY_RES_IDS.put(29, R.mipmap.search_icon_132);
        CATEGORY_RES_IDS.put(30, R.mipmap.search_icon_130);
        CATEGORY_RES_IDS.put(31, R.mipmap.search_icon_127);
    }

    // 履歴リスト
    private List<HistoryData.History> mSearchHistoryList = new ArrayList<HistoryData.History>();
    // カテゴリのリスト
    private List<String> mSelectCategoryList = new ArrayList<String>();

    /**
     * A null history list keeps the empty list; otherwise the list is stored by reference.
     */
    public SearchPulldownRecyclerAdapter(Context context, List<HistoryData.History> searchHistoryList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        if (searchHistoryList != null) {
            mSearchHistoryList = searchHistoryList;
        }
    }

    /**
     * 選択したカテゴリをかえす
     * @return 選択されたカテゴリ
     */
    public List<String> getSelectCategoryList() {
        // Returns the live selection list, not a copy; changes made through it appear only after
        // the next notify.
        return mSelectCategoryList;
    }

    /**
     * 検索履歴を更新する
     * @param historyList 履歴リスト
     */
    public void updateHistoryData(List<HistoryData.History> historyList) {
        // historyList must not be null; the whole list is redrawn because the header and category
        // positions shift with the history count.
        mSearchHistoryList.clear();

        if (!historyList.isEmpty()) {
            mSearchHistoryList.addAll(historyList);
        }

        notifyDataSetChanged();
    }

    /**
     * 選択済みカテゴリのデータ作成
     */
    public void updateSelectCategoryData(String categoryID, boolean isSelect) {

        // add appends without checking for the ID, so the same ID can be stored twice;
        // List.remove(Object) drops only the first occurrence.
        if (isSelect) {
            mSelectCategoryList.add(categoryID);
        } else {
            mSelectCategoryList.remove(categoryID);
        }
        notifyDataSetChanged();
    }

    /**
     * 選択済みカテゴリのデータ作成
     */
    public void updateSelectCategoryDatas(final String[] categoryIDs, boolean isSelect) {

        // Applies the same add and remove rules to each ID in array order, then triggers one full
        // refresh.
        if (isSelect) {
            Collections.addAll(mSelectCategoryList, categoryIDs);
        } else {

            for (String categoryID : categoryIDs) {
                mSelectCategoryList.remove(categoryID);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * カテゴリ選択時全部にチェックいれる
     */
    public void updateAllCategory() {
        // Adds column 0, the ID, of each ALL_CATEGORY row that is not already present, so IDs that
        // are already selected are not duplicated.
        for (int i = 0; i < Constants.ALL_CATEGORY.length; i++) {
            if (!mSelectCategoryList.contains(Constants.ALL_CATEGORY[i][0])) {
                mSelectCategoryList.add(Constants.ALL_CATEGORY[i][0]);
            }
        }
        notifyDataSetChanged();
    }

    public void clearCategoryData() {
        // Empties the selection in place, so a list obtained earlier from getSelectCategoryList
        // also becomes empty.
        mSelectCategoryList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // 履歴を表示している場合
        if (!mSearchHistoryList.isEmpty()) {
            // Example with 2 entries: positions 0 and 1 are history rows, 2 is the delete button,
            // 3 is the header, and 4 onward are categories.
            if (position < mSearchHistoryList.size()) {
                return TYPE_HISTORY;
            } else if (position == mSearchHistoryList.size()) {
                return TYPE_HISTORY_BTN;
            } else if (position == mSearchHistoryList.size() + 1) {
                return TYPE_CATEGORY_HEADER;
            }
        }
        // Without history only position 0 is special; every other position, and every position
        // past the header when history exists, falls through to a category row.
        if (mSearchHistoryList.isEmpty() && position == 0) {
            return TYPE_CATEGORY_HEADER;
        }
        return TYPE_CATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Stays null and is returned only for a type that getItemViewType never produces.
        RecyclerView.ViewHolder viewHolder = null;

        switch (type) {
            case TYPE_HISTORY:
                return new HistoryViewHolder(mLayoutInflater.inflate(R.layout.pulldown_history_item, parent, false));
            case TYPE_HISTORY_BTN:
                return new HistoryBtnViewHolder(mLayoutInflater.inflate(R.layout.pulldown_button_item, parent, false));
            case TYPE_CATEGORY_HEADER:
                // カテゴリヘッダーを表示
                return new CategoryHeaderViewHolder(mLayoutInflater.inflate(R.layout.pulldown_header_item, parent, false));
            case TYPE_CATEGORY:
                // カテゴリ詳細を表示
                return new CategoryViewHolder(mLayoutInflater.inflate(R.layout.pulldown_category_item, parent, false));
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,int position) {

        // 区切り線の色をセット
        holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);

        // The divider tag is set for every row type before the type-specific binding.
        switch (holder.getItemViewType()) {
            case TYPE_HISTORY:
                // History rows occupy positions 0 to N-1, so the bind-time position indexes the
                // history list directly.
                HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;

                // 検索履歴をセット
                historyViewHolder.searchHistory.setText(mSearchHistoryList.get(position).searchWord);

                // ×ボタンクリック
                historyViewHolder.delHistoryBtn.setOnClickListener(new View.OnClickListener() {
                    // Passes the click-time adapter position unchanged, which may be
                    // RecyclerView.NO_POSITION.
                    @Override
                    public void onClick(View view) {
                        // 外出し
                        onDelHistoryBtnClicked(view, holder.getAdapterPosition());
                    }
                });

                // テキストクリック
                historyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time; NO_POSITION (-1) means the row is no longer in the
                        // adapter, and the click is ignored.
                        int adapterPosition = holder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        onHistoryItemClicked(mSearchHistoryList.get(adapterPosition));
                    }
                });
                break;
            case TYPE_HISTORY_BTN:
                // No visibility handling is needed here, because this row exists only when history
                // is present.
                HistoryBtnViewHolder historyBtnViewHolder = (HistoryBtnViewHolder) holder;

                // 履歴削除ボタン
                historyBtnViewHolder.delAllHistoryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 外出し
                        onDelAllHistoryBtnClicked(v);
                    }
                });
                break;
            case TYPE_CATEGORY_HEADER:
                CategoryHeaderViewHolder categoryHeaderViewHolder = (CategoryHeaderViewHolder) holder;

                // The header label is fixed text, and a click anywhere on the header item goes to
                // onPulldownHeaderItemClicked.
                categoryHeaderViewHolder.headerText.setText("カテゴリ");

                categoryHeaderViewHolder.pulldownHeaderItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 外出し
                        onPulldownHeaderItemClicked(v);
                    }
                });
                break;
            case TYPE_CATEGORY:
                // カテゴリ詳細を表示
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

                // Convert the row position to a category index by subtracting the rows above the
                // categories: 1 header without history, or N+2 with N entries. With 2 entries,
                // position 4 gives 4 - (2 + 2) = 0, the first category.
                int category_idx_idx = (position - 1);
                if (!mSearchHistoryList.isEmpty()) {
                    category_idx_idx = position - (mSearchHistoryList.size() + 2);
                }
                // Column 1 of the ALL_CATEGORY row is the title and column 0 is the ID; the icon
                // comes from the same index in CATEGORY_RES_IDS.
                categoryViewHolder.categoryTitle.setText(Constants.ALL_CATEGORY[category_idx_idx][1]);
                categoryViewHolder.categoryIcon.setImageResource(CATEGORY_RES_IDS.get(category_idx_idx));

                // Declared final so the click listener captures this row's ID; both listeners are
                // replaced on every bind.
                final String categoryID = Constants.ALL_CATEGORY[category_idx_idx][0];

                // 選択しているカテゴリに含まれていたらセレクトボタンを選択済みに設定
                if (mSelectCategoryList.contains(categoryID)) {
                    categoryViewHolder.selectCategoryBtn.setImageResource(R.mipmap.select_category_on);
                } else {
                    categoryViewHolder.selectCategoryBtn.setImageResource(R.mipmap.select_category);
                }
                // カテゴリ選択
                categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No selection is changed here; the selection changes only through the
                        // update methods, which redraw the check images.
                        onSelectCategoryItemClicked(v, mSelectCategoryList, categoryID);
                    }
                });

                categoryViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true from onCategoryItemTouched consumes the touch, and the
                        // click listener then does not fire.
                        return onCategoryItemTouched(v, event);
                    }
                });
                break;
            default:
                throw new RuntimeException("予期せぬType");
        }
    }

    @Override
    public int getItemCount() {

        // Categories plus one header, and with history also the entries and one delete-button row.
        // With 32 categories and 3 entries that is 32 + 2 + 3 = 37 rows; with no entries it is 33.
        if (mSearchHistoryList.size() > 0) {
            return CATEGORY_RES_IDS.size() + 2 + mSearchHistoryList.size();
        } else {
            return CATEGORY_RES_IDS.size() + 1;
        }
    }

    /**
     * 履歴全件削除
     */
    protected void onDelAllHistoryBtnClicked(View view) {

    }

    /**
     * カテゴリを選択/解除
     */
    protected void onSelectCategoryItemClicked(View view, List<String> selectedCategories, String categoryID) {

    }

    /**
     * 「カテゴリ」のヘッダーをクリック
     */
    protected void onPulldownHeaderItemClicked(View view) {

    }

    /**
     * カテゴリアイテムのタッチ状態
     */
    protected boolean onCategoryItemTouched(View view, MotionEvent event) {
        // The default leaves the touch unconsumed, so the row's click listener still runs.
        return false;
    }


    /**
     * 「最近の検索」の×ボタンクリック
     * @param view view
     * @param position position
     */
    protected void onDelHistoryBtnClicked(View view, int position) {

    }

    /**
     * 履歴アイテムをクリック
     * @param history HistoryData
     */
    protected void onHistoryItemClicked(HistoryData.History history) {

    }

    /**
     * Views of a history row: the search word and its delete icon.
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
     * In this layout the delete-all control is an ImageView.
     */
    private static class HistoryBtnViewHolder extends RecyclerView.ViewHolder {
        ImageView delAllHistoryBtn;

        HistoryBtnViewHolder(View itemView) {
            super(itemView);
            delAllHistoryBtn = itemView.findViewById(R.id.delAllHistoryBtn);
        }
    }

    /**
     * The header label, and the view whose click goes to onPulldownHeaderItemClicked.
     */
    private static class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        View pulldownHeaderItem;

        CategoryHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.headerText);
            pulldownHeaderItem = itemView.findViewById(R.id.pulldownHeaderItem);
        }
    }

    /**
     * Icon, title, and the check image that shows whether the category ID is selected.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryIcon;
        TextView categoryTitle;
        ImageView selectCategoryBtn;

        CategoryViewHolder(View itemView) {
            super(itemView);
            categoryIcon = itemView.findViewById(R.id.categoryIcon);
            categoryTitle = itemView.findViewById(R.id.categoryTitle);
            selectCategoryBtn = itemView.findViewById(R.id.selectCategoryBtn);
        }
    }
}
