/*
 * A screen for managing favourite shops: it inflates a layout, builds a FavoriteEditViewModel and
 * wires its callbacks to the error view, a progress dialog, the empty view, the footer buttons and
 * the recycler adapter. Items go from the view model into the adapter, and a delete-check tap goes
 * back to the view model, which then reports the change. The callbacks use lateinit views that are
 * assigned later in onViewCreated, so initialLoad is called last.
 */
package com.welterel.shufoo.android.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.FooterButtonArea
import com.welterel.shufoo.android.viewparts.adapter.FavoriteShopSortEditRecyclerAdapter
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class FavoriteEditFragment : ShufooBaseFragment() {
    private lateinit var mFavList: RecyclerView

    private lateinit var mFavListAdapter: FavoriteShopSortEditRecyclerAdapter

    private lateinit var mEmptyView: View

    private lateinit var mNetworkErrorView: View

    private lateinit var mBottomArea: FooterButtonArea

    private lateinit var mVM: FavoriteEditViewModel

    /** バックグラウンド処理時のプログレスダイアログ */
    private var mProgressDialog: ProgressDialog? = null

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        handler?.setupBackCloseAppBar("お気に入り店舗の管理")
    }

    override fun setHierarchy() {
        hierarchy = "third_"
    }

    /**
     * life cycle method
     */
    override fun onResume() {
        super.onResume()

        // Sends the screen log on every resume, including a return from the background, not only
        // on first display.
        AnalyticsLogger.sendFavManageScreenLog(context)
    }

    /**
     * life cycle method
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_favorite_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The "shopid" argument is read only on first creation; after a restore from saved state
        // the view model gets null.
        val selectedShopId: String? =
                if (null == savedInstanceState) arguments?.getString("shopid") else null

        mVM = FavoriteEditViewModel(requireContext(), selectedShopId).also {vm ->
            vm.onErrorLoadShops = {
                mNetworkErrorView.visibility = View.VISIBLE
            }
            vm.onStartLoad = {
                mProgressDialog = Common.showUnCancelableProgressDialog(activity)
            }
            vm.onEndLoad = {
                mProgressDialog?.run {
                    // The result of endProgressDialog replaces the field. If no dialog was ever
                    // shown, run is skipped.
                    mProgressDialog = Common.endProgressDialog(this)
                }
            }
            // A list change hides the footer, and the empty view is made visible when no items are
            // left.
            vm.onListChanged = {
                mBottomArea.hideFooterButtonArea()
                if (vm.items.isEmpty()) {
                    mEmptyView.visibility = View.VISIBLE
                }
                mFavListAdapter.update(vm.items)
            }
            // The adapter is refreshed so the check marks redraw. The footer stays visible only
            // while at least one item is checked.
            vm.onCheckChanged = {
                mFavListAdapter.update(vm.items)
                if (vm.hasAnyCheck) {
                    mBottomArea.showFooterButtonArea()
                } else {
                    mBottomArea.hideFooterButtonArea()
                }
            }
        }

        mEmptyView = view.findViewById(R.id.emptyView)
        mNetworkErrorView = view.findViewById(R.id.networkErrorView)

        // 下段のボタンエリア
        mBottomArea = view.findViewById<FooterButtonArea>(R.id.footerArea).apply {
            // The footer starts hidden and appears only after the first check.
            hideFooterButtonArea()
            // Negative clears every check. Positive asks for confirmation and then deletes all
            // checked shops.
            completeButtonLabel(R.string.button_name_complete)
                    .onNegativeClick {
                        mVM.clearAllCheck()
                        hideFooterButtonArea()
                    }
                    .onPositiveClick {
                        // 削除
                        Common.showFavoriteShopsDeleteConfirmDialog(requireActivity()
                        ) { dialog, which ->
                            mVM.deleteAllChecked(requireContext())
                        }
                    }
                    .setCompleteButtonEnabled(true)
        }

        // カスタムアダプタ.
        mFavListAdapter = FavoriteShopSortEditRecyclerAdapter(
                requireActivity(),
                mOnShopInfoClicked = { item: FavoriteShopSortEditRecyclerAdapter.Item ->
                    // ショップカードをタップしたときの処理は無し
                },
                mOnDeleteCheckClicked = { item: FavoriteShopSortEditRecyclerAdapter.Item ->
                    mVM.changeCheck(item)
                }
        ).also {
            // The list view is looked up here so that mFavList is assigned at the moment the
            // adapter is attached.
            mFavList = view.findViewById(R.id.favoriteEditList)
            mFavList.adapter = it
        }

        // Runs last, because every callback above relies on views that are assigned only by this
        // point.
        mVM.initialLoad()
    }
    companion object {
        /**
         * The bundle becomes the fragment's arguments; onViewCreated reads its "shopid" key.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle? = null) = FavoriteEditFragment().apply {
            arguments = bundle
        }
    }
}
