/*
 * Lets the user reorder the rows of a ListView by dragging. onTouchEvent handles a drag only when
 * sort and edit mode are on, deleting is off, and the adapter, unwrapped from any header wrapper,
 * implements SortableAdapter; otherwise it falls back to ListView's own handling. ACTION_DOWN on a
 * row starts the drag, ACTION_MOVE updates the hovered row, and ACTION_UP moves the item inside
 * the ArrayAdapter and then calls update(to, from) while mDragFlag is set. ACTION_CANCEL ends the
 * drag without moving anything. Positions never count header rows.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be reordered by dragging while it is in sort and edit mode. Its adapter is
 * an ArrayAdapter implementing SortableAdapter: it is told the picked and the hovered row, and,
 * after the drop, the new and the old position of the moved row.
 */
public class DragnDropListView extends ListView {

    /** Told of every touch on the list, before the list handles it. */
    public interface OnTouchListener {
        void onTouch(MotionEvent event);
    }

    /**
     * Positions here exclude header rows; INVALID_POSITION is passed to clear the selection and
     * hover once the row is dropped.
     */
    public interface SortableAdapter {
        void setSelectedPosition(int position);

        void setHoverPosition(int position);

        /** to is INVALID_POSITION (-1) when the row was not dropped on a row. */
        void update(int to, int from);
    }

    private OnTouchListener mOnTouchListener;
    private boolean mSortMode;
    private boolean mEditMode;
    private boolean mDeleting;
    /** True while the adapter is told of a row moved by a drag. */
    private boolean mDragFlag;
    /**
     * Adapter position of the row being dragged, set on ACTION_DOWN and reset on ACTION_UP or
     * ACTION_CANCEL; INVALID_POSITION means no drag is running.
     */
    private int mDragFrom = INVALID_POSITION;

    public DragnDropListView(Context context) {
        super(context);
    }

    public DragnDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragnDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parameter type differs from View.OnTouchListener, so this overloads rather than replaces
     * View.setOnTouchListener; the listener is called only for ACTION_DOWN.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public void setSortMode(boolean sortMode) {
        mSortMode = sortMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public void setDeleting(boolean deleting) {
        mDeleting = deleting;
    }

    /**
     * True only while adapter.update runs after a drop, so code reached from update can tell that
     * a drag caused the change.
     */
    public boolean isDragFlag() {
        return mDragFlag;
    }

    /** Moves the row at to back to from, undoing a drag. */
    public void undoSort(int to, int from) {
        // E.g. after a drag from 1 to 3, undoSort(3, 1) moves the item now at 3 back to 1.
        move(to, from);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees ACTION_DOWN in every mode, even when dragging is off.
        if (mOnTouchListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mOnTouchListener.onTouch(event);
        }
        SortableAdapter adapter = sortableAdapter();
        if (!mSortMode || !mEditMode || mDeleting || adapter == null) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position != INVALID_POSITION) {
            // pointToPosition counts header rows: with one header, a touch on list row 3 gives
            // adapter position 2, and a touch on the header gives -1, which is treated as no row.
            position -= getHeaderViewsCount();
            if (position < 0) {
                position = INVALID_POSITION;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (position == INVALID_POSITION) {
                    // A press outside the rows is left to ListView, so no drag starts.
                    return super.onTouchEvent(event);
                }
                mDragFrom = position;
                adapter.setSelectedPosition(position);
                adapter.setHoverPosition(position);
                // Consuming ACTION_DOWN is what makes the list receive the MOVE and UP events of
                // this gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragFrom != INVALID_POSITION && position != INVALID_POSITION) {
                    adapter.setHoverPosition(position);
                }
                // During a drag every move is consumed, so the list does not scroll; a move over
                // no row keeps the last hover.
                return mDragFrom != INVALID_POSITION || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragFrom == INVALID_POSITION) {
                    return super.onTouchEvent(event);
                }
                int from = mDragFrom;
                // A cancel counts as a drop on no row.
                int to = event.getActionMasked() == MotionEvent.ACTION_UP ? position : INVALID_POSITION;
                // The drag state is cleared before the adapter callbacks run.
                mDragFrom = INVALID_POSITION;
                adapter.setSelectedPosition(INVALID_POSITION);
                adapter.setHoverPosition(INVALID_POSITION);
                // A drop on the starting row or outside the rows moves nothing, but update is
                // still called.
                if (to != INVALID_POSITION && to != from) {
                    move(from, to);
                }
                mDragFlag = true;
                adapter.update(to, from);
                mDragFlag = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Returns null when the adapter is not a SortableAdapter, which turns dragging off.
     */
    private SortableAdapter sortableAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SortableAdapter ? (SortableAdapter) adapter : null;
    }

    @SuppressWarnings("unchecked")
    private void move(int from, int to) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // For any other adapter type, or a position outside the item range, nothing is moved.
        if (!(adapter instanceof ArrayAdapter) || from < 0 || to < 0
                || from >= adapter.getCount() || to >= adapter.getCount()) {
            return;
        }
        ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
        Object item = arrayAdapter.getItem(from);
        // Notifying is switched off so that remove and insert do not each redraw; e.g. [A,B,C,D]
        // with move(0, 2) becomes [B,C,D] and then [B,C,A,D], followed by one notify.
        arrayAdapter.setNotifyOnChange(false);
        arrayAdapter.remove(item);
        arrayAdapter.insert(item, to);
        arrayAdapter.notifyDataSetChanged();
    }
}
