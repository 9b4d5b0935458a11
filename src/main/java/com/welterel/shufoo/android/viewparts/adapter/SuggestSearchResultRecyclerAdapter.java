/*
 * Shows a list of strings in a RecyclerView, with one placeholder row showing mZeroMsg when the
 * list is empty. An optional parallel list holds a value for each string. A row click passes the
 * row's TextView and the value at the same position, or null when there are no values, to
 * onItemClicked, which subclasses override. The adapter keeps the last ViewHolder it created and
 * the RecyclerView it is attached to, so that resizeRecyclerView can report one row's height and
 * the row count to a listener.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * サジェストと検索結果アイテムRecycleViewのAdapterです
 */
public class SuggestSearchResultRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View のタイプを示します。
     * 0 の場合は ResultViewHolder
     * 1 の場合は ZeroViewHolder になります。
     */
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_ZERO = 1;
    /**
     * 0件時の文言
     * 初期値は店舗向けの文言です。
     */
    private int mZeroMsg = R.string.search_result_zero_shop_name;

    /** 表示したい文言が入ったリストです */
    private List<String> mSearchResultList = new ArrayList<>();
    /** 見つかった文言ごとに対応した値がある場合はここに入れていただく想定です */
    private List mSomethingList = new ArrayList<>();

    /** 高さを取得するために利用 */
    private RecyclerView.ViewHolder mViewHolder;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RecyclerView mRecyclerView;

    /**
     * Non-null lists are kept by reference rather than copied, so updateSearchResultData later
     * clears and refills the caller's own list objects.
     */
    public SuggestSearchResultRecyclerAdapter(Context context, List<String> searchList, List<?> objList){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        if (searchList != null) {
            mSearchResultList = searchList;
        }
        if (objList != null) {
            mSomethingList = objList;
        }
    }

    /**
     * 0件時の表示文言を差し替えたいときに変更します。
     *
     * @param msg
     */
    public void setZeroMsg(int msg) {
        // Takes a string resource id; it is read at bind time, so it applies to the zero row the
        // next time that row is bound.
        mZeroMsg = msg;
    }

    /**
     * リサイズ通知用リスナー
     */
    public static interface SearchResultRecyclerAdapterListener {
        /**
         * Receives the attached RecyclerView, one row's height in pixels and the current item
         * count.
         */
        void onResize(RecyclerView recyclerView, int height, int count);
    }

    /**
     * アイテムの高さと件数をリスナーに通知します。
     * mViewHolder は null の場合もあるため、その場合は何もしません。
     *
     * @param listener
     */
    public void resizeRecyclerView(final SearchResultRecyclerAdapterListener listener) {
        // Before onAttachedToRecyclerView has run there is no view to post to, so the call does
        // nothing.
        if (mRecyclerView == null) {
            return;
        }
        // Posting defers the read to a later turn of the UI thread's queue, so the height is not
        // read in the middle of the current update.
        mRecyclerView.post(new Runnable() {
            public void run() {
                if (mViewHolder == null) {
                    return;
                }


                // The height comes from whichever holder was created last, result or zero row, and
                // stands in for every row.
                int height = mViewHolder.itemView.getHeight();
                final int itemCount = getItemCount();
                if (itemCount == 0) {
                    return;
                } else {
                    listener.onResize(mRecyclerView, height, itemCount);
                }
            }
        });
    }

    /**
     * 更新
     *
     * @param searchResultList
     * @param somethingList
     */
    public void updateSearchResultData(List<String> searchResultList, List<?> somethingList) {
        // Copies are taken first because the fields may be the very lists passed in; clearing them
        // before copying would then lose the new data.
        List<String> newResultList = new ArrayList<>(searchResultList);
        List<?> newSomethingList = new ArrayList<>(somethingList);
        mSearchResultList.clear();
        mSomethingList.clear();

        if (!newResultList.isEmpty()) {
            mSearchResultList.addAll(newResultList);
        }
        if (!newSomethingList.isEmpty()) {
            mSomethingList.addAll(newSomethingList);
        }
        notifyDataSetChanged();
    }

    /**
     * View タイプを返します。
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // 0件の時で1アイテム追加されている想定
        if (mSearchResultList == null || mSearchResultList.isEmpty()) {
            return TYPE_ZERO;
        } else {
            return TYPE_RESULT;
        }
    }

    /**
     * ViewHolder を作成します。
     *
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_RESULT: {
                // Each new holder is kept so that resizeRecyclerView can measure a row.
                mViewHolder = new ResultViewHolder(mLayoutInflater.inflate(R.layout.shop_search_result_list_item, parent, false));
                break;
            }
            case TYPE_ZERO: {
                mViewHolder = new ZeroViewHolder(mLayoutInflater.inflate(R.layout.search_zero_item, parent, false));
                break;
            }
            default: {
                // Fails fast on a view type that getItemViewType never returns.
                throw new RuntimeException("予期せぬTYPE");
            }
        }
        return mViewHolder;
    }

    /**
     * ViewHolder に表示したいアイテムをセットします。
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_RESULT: {
                final ResultViewHolder vh = (ResultViewHolder) holder;
                // Sets the click and touch listeners again on each bind, so a recycled row reports
                // the data it now shows.
                vh.searchResult.setText(mSearchResultList.get(position));
                vh.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no value list every click passes null. Otherwise the value list
                        // must have at least as many entries as the strings, since it is indexed
                        // by the row's adapter position.
                        if (mSomethingList.isEmpty()) {
                            // 対応する値がない場合
                            onItemClicked(vh.searchResult, null);
                        } else if (vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // 対応する値がある場合
                            onItemClicked(vh.searchResult, mSomethingList.get(vh.getAdapterPosition()));
                        }
                    }
                });
                // The touch hook's result decides whether the touch is consumed; the default false
                // lets the click listener still fire.
                vh.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onItemTouched(v, event);
                    }
                });
                break;
            }
            case TYPE_ZERO: {
                ZeroViewHolder vh = (ZeroViewHolder)holder;
                // Uses the current mZeroMsg, so a message set with setZeroMsg shows on the next
                // bind.
                vh.msgZero.setText(mZeroMsg);
                vh.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * @param recyclerView
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stores the host view for resizeRecyclerView; without this call, resizing never reports.
        mRecyclerView = recyclerView;
    }

    /**
     * getItemViewType との組み合わせにより 0 件時を考慮する
     *
     * @return
     */
    @Override
    public int getItemCount() {
        if (mSearchResultList == null || mSearchResultList.isEmpty()) {
            // Returns 1 for an empty list, so the zero row that getItemViewType selects is shown.
            return 1;
        } else {
            return mSearchResultList.size();
        }
    }

    /**
     * 行がクリックされた場合に呼び出されるコールバック
     * 表示されている文言と、リストデータを使える状態にします
     *
     * @param view
     * @param obj
     */
    protected void onItemClicked(TextView view, Object obj) {
        // サブクラスで実装する
    }

    /**
     * タッチしたときを知らせる
     * 利用しない場合は override しなくてもよいです。
     *
     * @param view
     * @param event
     * @return
     *      false を返すことで、他のリスナーも反応するようにします。
     */
    protected boolean onItemTouched(View view, MotionEvent event) {
        // Returns false by default, so the touch is not consumed and normal click handling goes
        // on.
        return false;
    }

//------------------------------------------------------------------------------------------------
//              ViewHolder
//------------------------------------------------------------------------------------------------
    private static class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView searchResult;

        ResultViewHolder(View itemView) {
            super(itemView);
            searchResult = itemView.findViewById(R.id.searchResult);
        }
    }

    /**
     * 0件時表示用ViewHolder
     */
    private static class ZeroViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView msgZero;

        public ZeroViewHolder(View itemView) {
            super(itemView);
            // Binds the zero row's image layout and message text view from the search_zero_item
            // layout.
            itemLayout = itemView.findViewById(R.id.searchResultZeroImage);
            msgZero = itemView.findViewById(R.id.msgZero);
        }
    }
}
