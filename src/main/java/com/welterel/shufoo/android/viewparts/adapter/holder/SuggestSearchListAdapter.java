/*
 * Feeds a RecyclerView with name suggestions and shows a single placeholder row with a message
 * when the name list is empty. Names, plus a list of objects that runs in parallel with them, come
 * from the constructor or from updateSearchResultData. getItemCount and getItemViewType choose
 * between that one placeholder row and one row per name, and onCreateViewHolder and
 * onBindViewHolder inflate and fill the matching layout. Clicks and touches on result rows go to
 * protected hooks that do nothing here, so a subclass overrides them to react.
 */
package com.welterel.shufoo.android.viewparts.adapter.holder;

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

public class SuggestSearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_ZERO = 1;

    private Context mContext;
    /**
     * Set when the adapter is attached to a RecyclerView.
     */
    private RecyclerView mRecyclerView;
    private LayoutInflater mLayoutInflater;
    private int mZeroMsg = R.string.search_result_zero_shop_name;
    private List<String> mSearchResultList = new ArrayList<>();
    /**
     * Objects parallel to the names, passed to onItemClicked by index; when this is empty, clicks
     * pass null.
     */
    private List mSomethingList = new ArrayList<>();
    /**
     * Holds the holder created most recently; every onCreateViewHolder call overwrites it before
     * returning it.
     */
    private RecyclerView.ViewHolder mViewHolder;

    public SuggestSearchListAdapter(
            Context context, List<String> nameList, List<?> somethingList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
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
     * Null lists throw here. The given lists are copied before the held lists are cleared, so
     * passing the list already held keeps its rows.
     */
    public void updateSearchResultData(List<String> nameList, List<?> somethingList) {
        List<String> names = new ArrayList<>(nameList);
        List<?> somethings = new ArrayList<>(somethingList);
        mSearchResultList.clear();
        mSomethingList.clear();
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
        // With no names the only row is the placeholder, which uses the base id; otherwise the id
        // is the hashCode of the name at that position, so equal names share an id.
        return mSearchResultList.isEmpty() ?
                super.getItemId(position) : mSearchResultList.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // There are only two types: an empty list means the one placeholder row, and anything else
        // makes every position a result row.
        return (mSearchResultList == null || mSearchResultList.isEmpty()) ? TYPE_ZERO : TYPE_RESULT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        switch (type) {
            case TYPE_RESULT:
                mViewHolder = new ResultViewHolder(
                        mLayoutInflater.inflate(R.layout.suggest_search_list_item, viewGroup, false));
                break;
            case TYPE_ZERO:
                mViewHolder = new ZeroViewHolder(
                        mLayoutInflater.inflate(R.layout.search_zero_item_2, viewGroup, false));
                break;
            default:
                throw new RuntimeException("予期せぬTYPE");
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, set at creation from getItemViewType, so each cast
        // matches the holder class built for that type.
        int type = holder.getItemViewType();
        switch (type) {
            case TYPE_RESULT:
                final ResultViewHolder viewHolder = (ResultViewHolder) holder;
                viewHolder.searchResult.setText(mSearchResultList.get(position));
                // Result rows are tagged with the shop background color under the
                // list_divider_color key, while the placeholder is tagged NONE.
                viewHolder.itemView.setTag(
                        R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR);
                // Listeners are set again on every bind, replacing those left over from the
                // holder's previous position after recycling.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object something = null;
                        if (!mSomethingList.isEmpty()) {
                            // The position is read at click time rather than at bind; NO_POSITION
                            // means the holder has left the adapter, so the click is dropped
                            // without calling the hook.
                            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            something = mSomethingList.get(viewHolder.getAdapterPosition());
                        }
                        SuggestSearchListAdapter.this.onItemClicked(viewHolder.searchResult, something);
                    }
                });
                viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // If the hook returns true the touch is consumed and the click listener
                        // does not fire; the default false lets clicks through.
                        return SuggestSearchListAdapter.this.onItemTouched(v, event);
                    }
                });
                break;
            case TYPE_ZERO:
                ZeroViewHolder zeroViewHolder = (ZeroViewHolder) holder;
                zeroViewHolder.msgZero.setText(mZeroMsg);
                zeroViewHolder.itemView.setTag(
                        R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.NONE);
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // Example: 4 names give 4 rows, and no names give 1 row, which is the placeholder.
        return (mSearchResultList == null || mSearchResultList.isEmpty()) ? 1: mSearchResultList.size();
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
}
