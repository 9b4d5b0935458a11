/*
 * Shows the user's favorite shops as a list that can be reordered by dragging and switched into a
 * delete mode. onViewCreated builds a view model whose callbacks switch the progress, error and
 * empty views and push its items into the adapter. A drag swaps adapter rows live and commits the
 * order once, on release, through mVM.updateSort, whose callback swaps the rows back. In delete
 * mode, checking rows enables the footer's complete button, which asks for confirmation and then
 * calls deleteAllChecked.
 */
package com.welterel.shufoo.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewparts.FooterButtonArea
import com.welterel.shufoo.android.viewparts.FooterButtonAreaHandler
import com.welterel.shufoo.android.viewparts.adapter.FavoriteShopSortEditRecyclerAdapter

/**
 * reloadIfCan is the FavoriteShopsContentListener method this fragment implements.
 */
class FavoriteShopsSortFragment : ShufooBaseFragment(), FavoriteShopsFragment.FavoriteShopsContentListener {
    /**
     * Assigned in onViewCreated, so reloadIfCan or endDeleteMode called before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mVM: FavoriteShopsSortViewModel

    private lateinit var mFavoriteList: RecyclerView
    private lateinit var mFavoriteListAdapter: FavoriteShopSortEditRecyclerAdapter
    private lateinit var mDeleteView: View
    private lateinit var mProgressView: View
    private lateinit var mNetworkErrorView: View
    private lateinit var mEmptyView: View
    /**
     * Nullable because the host activity may not implement FooterButtonAreaHandler; every use is a
     * safe call, so footer steps then do nothing.
     */
    private var mFooterButtonArea: FooterButtonArea? = null

    override fun reloadIfCan() {
        // The progress view's visibility serves as the in-flight flag, so a second load cannot
        // start while one is running.
        if (mProgressView.visibility == View.VISIBLE) {
            // 通信中は再ロードできない
            return
        }
        // With no attached activity nothing is loaded.
        activity?.also {
            mVM.loadFavShops(it)
        }
    }

    /**
     * 削除モード終了
     */
    fun endDeleteMode() {
        // The delete button appears only when there are items and neither the error nor the
        // progress view is showing; for example, three loaded items with no error give VISIBLE,
        // while any item count during a load gives GONE.
        mDeleteView.visibility =
            if (mVM.items.isNotEmpty() && mNetworkErrorView.visibility != View.VISIBLE && mProgressView.visibility != View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }
        mFooterButtonArea?.visibility = View.GONE
        // Disabled so that the next delete mode starts with the complete button off until a row is
        // checked.
        mFooterButtonArea?.setCompleteButtonEnabled(false)
        mFavoriteListAdapter.setDeleteMode(false)
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendFavSortScreenLog(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite_shops_sort, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        // These callbacks read view fields assigned below, so they rely on the view model not
        // firing them before those lookups finish.
        mVM = FavoriteShopsSortViewModel(MyPageLogic(context)).apply {
            onStartLoad = {
                // 読み込み開始時
                mDeleteView.visibility = View.GONE
                mNetworkErrorView.visibility = View.GONE
                mProgressView.visibility = View.VISIBLE
            }
            onEndLoad = {
                // 読み込み終了時
                mProgressView.visibility = View.GONE
            }
            onErrorLoadShops = {
                // 読み込みエラー時
                mNetworkErrorView.visibility = View.VISIBLE
            }
            // Every list change leaves delete mode, so check boxes never stay shown over a
            // reloaded or shortened list.
            onListChanged = {
                // リスト更新時
                endDeleteMode()
                // The empty view is shown only while there are no items.
                mEmptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                mFavoriteListAdapter.update(items)
            }
        }

        mEmptyView = view.findViewById(R.id.emptyView)
        mNetworkErrorView = view.findViewById(R.id.networkErrorView)
        mFavoriteList = view.findViewById(R.id.favoriteEditList)
        // The adapter reports row taps to open shop info, and check taps that flip the item's
        // deleteCheck in place before refreshing that row.
        mFavoriteListAdapter = FavoriteShopSortEditRecyclerAdapter(context,
            mOnShopInfoClicked = {
                TransitionHelper.callShopInfoFragment(this, it.shopId, true)
            },
            mOnDeleteCheckClicked = {
                // チェック済みだったら未チェックにする
                it.deleteCheck = !it.deleteCheck
                // UI更新
                mFavoriteListAdapter.update(it)
                mFooterButtonArea?.setCompleteButtonEnabled(mVM.hasAnyCheck)
            })
        mFavoriteList.adapter = mFavoriteListAdapter

        mProgressView = view.findViewById(R.id.progress)

        mDeleteView = view.findViewById(R.id.delete)
        mDeleteView.setOnClickListener {
            // 削除モード開始
            startDeleteMode()
        }

        // The footer belongs to the activity, not this fragment; its negative button leaves delete
        // mode and its positive button deletes only after the dialog's OK.
        mFooterButtonArea = (activity as? FooterButtonAreaHandler)?.footerButtonArea
        mFooterButtonArea?.apply {
            completeButtonLabel(R.string.button_name_complete)
                ?.onNegativeClick {
                    // 削除モード終了
                    endDeleteMode()
                }
                ?.onPositiveClick {
                    // お気に入りから削除するか確認
                    Common.showFavoriteShopsDeleteConfirmDialog(requireActivity()) { _, _ ->
                        // OKボタン押下時
                        // チェックの入っているお店をお気に入りから削除
                        mVM.deleteAllChecked(requireContext())
                    }
                }
                ?.setCompleteButtonEnabled(false)
        }

        // 並び替え
        val helper = createSortTouchHelper(onMove = { indexFrom, indexTo ->
            mFavoriteListAdapter.swap(indexFrom, indexTo)
        }, onMoveStart = {
            mVM.holdSortingViewHolder(it)
        }, onMoveEnd = {
            // 並び替え確定
            mVM.updateSort(requireContext()) { indexFrom, indexTo ->
                // 並び替えを元に戻す
                mFavoriteListAdapter.swap(indexTo, indexFrom)
            }
        }, handleEnabled = {
            // 削除チェックが表示されていたら並び替え不可
            it.bindingAdapterPosition != RecyclerView.NO_POSITION &&
                !(mVM.items[it.bindingAdapterPosition] as FavoriteShopSortEditRecyclerAdapter.Item).visibleDeleteCheck
        })
        // Rows are swapped during the drag for feedback only; the view model saves the order on
        // release, and if that fails its callback swaps indexTo back to indexFrom.
        helper.attachToRecyclerView(mFavoriteList)
    }

    /**
     * 削除モード開始
     */
    private fun startDeleteMode() {
        // Hiding the delete button and showing the footer swaps which controls are active;
        // endDeleteMode reverses both.
        mDeleteView.visibility = View.GONE
        mFooterButtonArea?.visibility = View.VISIBLE
        mFavoriteListAdapter.setDeleteMode(true)
    }

    /**
     * Wraps the drag callbacks so the fragment supplies only the list actions; handleEnabled
     * decides per row whether dragging is allowed.
     */
    private fun createSortTouchHelper(
        onMove: (indexFrom: Int, indexTo: Int) -> Unit,
        onMoveStart: (holder: RecyclerView.ViewHolder?) -> Unit,
        onMoveEnd: () -> Unit,
        handleEnabled: (holder: RecyclerView.ViewHolder) -> Boolean
    ): ItemTouchHelper {
        // Drags may go in all four directions; the swipe flags are 0, so swiping is off.
        val simpleCallback = object :
            ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                0
            ) {
            // ドラッグが始まってから終わるか否かをキャッチするためのフラグ
            private var mDragStarted = false
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Called each time the dragged row passes another, so one drag can cause many
                // swaps; returning true tells the helper the move was applied.
                onMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            // Never used for work because swipe directions are 0.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    // IDLE marks the end of a drag.
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        // ドラッグ終了
                        if (mDragStarted) {
                            onMoveEnd()
                        }
                        mDragStarted = false
                    }
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        // ドラッグ開始
                        mDragStarted = true
                        // The held view holder lets the view model know which row is being moved.
                        onMoveStart(viewHolder)
                    }
                }
                Logger.debug("$actionState")
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // A row that is not allowed gets zero flags, so it cannot be dragged; for example,
                // while delete checks are visible or when its position is NO_POSITION.
                if (handleEnabled(viewHolder)) {
                    return super.getMovementFlags(recyclerView, viewHolder)
                } else {
                    return makeMovementFlags(0, 0)
                }
            }
        }
        return ItemTouchHelper(simpleCallback)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FavoriteShopsSortFragment {
            return FavoriteShopsSortFragment()
        }
    }
}
