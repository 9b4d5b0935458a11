/*
 * Feeds a RecyclerView with name suggestions. It shows one placeholder row with a message when
 * there are no names, and it can add a trailing "more" button row. Names, plus a list of objects
 * that runs in parallel with them, come from the constructor or from updateSearchResultData.
 * getItemCount and getItemViewType map each position to a result row, the placeholder or the more
 * row, and onCreateViewHolder and onBindViewHolder inflate and fill the matching layout. Clicks on
 * result rows, touches and the more button go to protected hooks that do nothing here, so a
 * subclass overrides them to react.
 */
package com.welterel.shufoo.android.viewparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class WatchMoreSuggestSearchResultRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids. getItemViewType returns one of them, onCreateViewHolder inflates a different
     * layout for each, and any other value throws.
     */
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_ZERO = 1;
    private static final int TYPE_MORE = 2;

    private LayoutInflater mLayoutInflater;
    /**
     * String resource for the placeholder row's message; setZeroMsg replaces it, and the new text
     * appears the next time that row is bound.
     */
    private int mZeroMsg = R.string.search_result_zero_shop_name;
    /**
     * Names shown one per result row; a name's index is also the index read from mSomethingList
     * when its row is clicked.
     */
    private List<String> mSearchResultList = new ArrayList<>();
    /**
     * Objects parallel to the names, passed to onItemClicked; when this is empty, clicks pass null
     * instead.
     */
    private List mSomethingList = new ArrayList<>();
    /**
     * When true and at least one name exists, one extra row for the more button follows the names.
     */
    private boolean mShouldShowMore = false;

    public WatchMoreSuggestSearchResultRecyclerAdapter(
            Context context, List<String> nameList, List<?> somethingList) {
        mLayoutInflater = LayoutInflater.from(context);
        // The lists are kept as given, not copied, so a later updateSearchResultData clears and
        // refills the caller's own lists; a null argument keeps the empty default.
        if (nameList != null) {
            mSearchResultList = nameList;
        }
        if (somethingList != null) {
            mSomethingList = somethingList;
        }
    }

    public void setZeroMsg(int stringResId) {
        mZeroMsg = stringResId;
    }

    /**
     * Unlike the constructor, this throws on null lists. The given lists are copied before the
     * held lists are cleared, so passing the list already held keeps its rows.
     */
    public void updateSearchResultData(boolean shouldShowMore, List<String> nameList, List<?> somethingList) {
        List<String> names = new ArrayList<>(nameList);
        List<?> somethings = new ArrayList<>(somethingList);
        mSearchResultList.clear();
        mSomethingList.clear();
        // The flag is set before notifyDataSetChanged so that the recount already sees the new
        // value.
        mShouldShowMore = shouldShowMore;
        if (!names.isEmpty()) {
            mSearchResultList.addAll(names);
        }
        if (!somethings.isEmpty()) {
            mSomethingList.addAll(somethings);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Only positions inside the name list get an id, taken from the name's hashCode, so rows
        // with equal names get equal ids; the more row and the placeholder use the base
        // implementation.
        return (!mSearchResultList.isEmpty() && position <= mSearchResultList.size() - 1) ?
                mSearchResultList.get(position).hashCode() : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty name list always yields the placeholder type, and getItemCount then reports a
        // single row at position 0.
        if (mSearchResultList == null || mSearchResultList.isEmpty()) {
            return TYPE_ZERO;
        } else if (position == mSearchResultList.size()) {
            return TYPE_MORE;
        } else {
            return TYPE_RESULT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        switch (type) {
            case TYPE_RESULT:
                return new ResultViewHolder(
                        mLayoutInflater.inflate(
                                R.layout.suggest_search_list_item, viewGroup, false));
            case TYPE_ZERO:
                return new ZeroViewHolder(
                        mLayoutInflater.inflate(
                                R.layout.search_zero_item_2, viewGroup, false));
            case TYPE_MORE:
                return new MoreViewHolder(
                        mLayoutInflater.inflate(
                                R.layout.suggest_more_button_item, viewGroup, false));
            default:
                throw new RuntimeException("予期せぬTYPE");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, which onCreateViewHolder chose from getItemViewType,
        // so each cast below matches the holder class built for that type.
        int type = holder.getItemViewType();
        switch (type) {
            case TYPE_RESULT:
                final ResultViewHolder viewHolder = (ResultViewHolder) holder;
                viewHolder.searchResult.setText(mSearchResultList.get(position));
                // The divider color is tagged on the item view under the list_divider_color key:
                // result rows get the shop background color, the placeholder gets NONE, and the
                // more row gets no tag.
                viewHolder.itemView.setTag(
                        R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                // Listeners are set again on every bind, replacing the ones from the holder's
                // previous position when the view is recycled.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object something = null;
                        if (!mSomethingList.isEmpty()) {
                            // The position is read at click time rather than captured at bind,
                            // since rows can move; NO_POSITION means the holder has left the
                            // adapter, so the click is dropped without calling the hook.
                            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            something = mSomethingList.get(viewHolder.getAdapterPosition());
                        }
                        WatchMoreSuggestSearchResultRecyclerAdapter.this.onItemClicked(viewHolder.searchResult, something);
                    }
                });
                viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // If the hook returns true the touch is consumed and the click listener
                        // does not fire; the default false lets clicks through.
                        return WatchMoreSuggestSearchResultRecyclerAdapter.this.onItemTouched(v, event);
                    }
                });
                break;
            case TYPE_ZERO:
                ZeroViewHolder zeroViewHolder = (ZeroViewHolder) holder;
                zeroViewHolder.msgZero.setText(mZeroMsg);
                zeroViewHolder.itemView.setTag(
                        R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
                break;
            case TYPE_MORE:
                MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
                moreViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WatchMoreSuggestSearchResultRecyclerAdapter.this.onMoreClicked();
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 names with mShouldShowMore true give 4 rows (three results, then more), with
        // it false 3 rows; no names give 1 placeholder row whatever the flag.
        return (mSearchResultList == null || mSearchResultList.isEmpty()) ?
                1 : (mShouldShowMore) ? mSearchResultList.size() + 1 : mSearchResultList.size();
    }

    /**
     * The textView is the clicked row's label, so its text is the clicked name; something is the
     * parallel object at that position, or null.
     */
    protected void onItemClicked(TextView textView, Object something) {
    }

    protected boolean onItemTouched(View v, MotionEvent event) {
        return false;
    }

    protected void onMoreClicked() {}

    private static class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView searchResult;

        ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            searchResult = itemView.findViewById(R.id.searchResult);
        }
    }

    private static class ZeroViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView msgZero;

        public ZeroViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.searchResultZeroImage);
            msgZero = itemView.findViewById(R.id.msgZero);
        }
    }

    private static class MoreViewHolder extends RecyclerView.ViewHolder {
        TextView moreButton;

        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);
            moreButton = itemView.findViewById(R.id.moreButton);
        }
    }
}
