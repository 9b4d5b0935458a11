/*
 * Asks the subclass, through loadMore, for the next page when a RecyclerView with a
 * LinearLayoutManager is scrolled to its end.
 */
package com.welterel.shufoo.android.viewparts;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class LoadOnScrollListener extends RecyclerView.OnScrollListener {

    // 最後尾のViewと表示しているViewの差を設定する
    private int visibleThreshold = 0;
    // RecyclerViewの項目数を記憶
    private int previousTotal = 0;
    // ロード中かどうかフラグ true:ロード中 false:ロード終了
    private boolean loading = true;

    private int current_page = 1;

    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Other layout managers are ignored entirely.
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)){
            return;
        }
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = recyclerView.getLayoutManager().getItemCount();
        firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                // 取得した項目数を記憶
                previousTotal = totalItemCount;
            }
        }

        // With a threshold of 0, this fires once the last item is on screen. With 20 items, 5
        // visible and the first visible at 15, 15 <= 15, so loadMore(2) runs from page 1. loading
        // then stays true until the item count grows past the recorded total, so a page that adds
        // no items stops further requests.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // 最後尾
            current_page++;

            loadMore(current_page);

            loading = true;
        }
    }


    protected abstract void loadMore(int current_page);
}
