/*
 * A bottom sheet in which the user picks a favorite shop and then checks recipe and text memos to
 * link to it. When it is opened with a shop id, it edits the links for that shop directly. The
 * companion builds the fragment with shop id and name arguments. onViewCreated wires the view
 * model, both memo adapters, the shop adapter and the footer, then starts loading shops; the view
 * model's callbacks switch between progress, error, empty and list states. Picking a shop asks the
 * parent's listener for memo items, and the complete button passes checked and unchecked memo ids
 * to the view model. sendScreenLog reads the current view visibilities to pick one analytics
 * event.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.viewmodel.FreewordMemoShopSelectListViewModel
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.BottomSheetDialogUtil
import com.welterel.shufoo.android.viewparts.FooterButtonArea
import com.welterel.shufoo.android.viewparts.adapter.FreewordMemoShopSelectListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordRecipeMemoListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordTextMemoListAdapter

/**
 * The listener comes only from parentFragment, so every callback is skipped when the sheet's
 * parent fragment does not implement FreewordMemoShopSelectListDialogFragmentListener.
 */
class FreewordMemoShopSelectListDialogFragment : BottomSheetDialogFragment() {

    companion object {

        private const val KEY_ARG_SHOP_ID = "KEY_ARG_SHOP_ID"
        private const val KEY_ARG_SHOP_NAME = "KEY_ARG_SHOP_NAME"

        /**
         * Every BottomSheetDialogUtil call here gets this same ratio, so the initial sizing and
         * the later resizings agree.
         */
        private const val HEIGHT_RATIO = 0.9f

        @JvmStatic
        fun isExists(fm: FragmentManager): Boolean {
            // The match is by type, not tag, because showInternal adds the fragment with a null
            // tag.
            return fm.fragments.any { it is FreewordMemoShopSelectListDialogFragment }
        }

        @JvmStatic
        fun showInternal(
            fragmentManager: FragmentManager,
            shopId: String?,
            shopName: String?,
        ) {
            FreewordMemoShopSelectListDialogFragment()
                .also {
                    it.arguments = Bundle().apply {
                        putString(
                            KEY_ARG_SHOP_ID,
                            shopId,
                        )
                        putString(KEY_ARG_SHOP_NAME, shopName)
                    }
                }
                .show(fragmentManager, null)
        }

        @JvmStatic
        fun showIfNotExists(
            fragmentManager: FragmentManager,
            shopId: String? = null,
            shopName: String? = null,
        ) {
            // Repeated calls while one sheet is already in this manager add nothing, and the
            // existing sheet keeps its arguments.
            if (isExists(fragmentManager)) return
            showInternal(fragmentManager, shopId, shopName)
        }
    }

    /**
     * The parent's listener returns this for a shop id; showRecipeMemoList feeds recipes to the
     * recipe adapter and texts to the text adapter.
     */
    data class ItemSet(
        val recipes: List<FreewordRecipeMemoListAdapter.Item>,
        val texts: List<FreewordTextMemoListAdapter.Item>,
    )

    private var mListener: FreewordMemoShopSelectListDialogFragmentListener? = null

    private lateinit var mVm: FreewordMemoShopSelectListViewModel
    private lateinit var mRoot: View
    private lateinit var mFavoriteShopList: RecyclerView
    private lateinit var mProgressView: View
    private lateinit var mNetworkErrorView: View
    private lateinit var mEmptyView: ViewGroup
    private lateinit var mFreewordMemoList: RecyclerView
    private lateinit var mTitleView: TextView
    private lateinit var mCloseView: View
    private lateinit var mSearchShopView: View
    private lateinit var mFooterArea: FooterButtonArea
    private lateinit var mFreewordRecipeMemoListAdapter: FreewordRecipeMemoListAdapter
    private lateinit var mFreewordTextMemoListAdapter: FreewordTextMemoListAdapter
    private lateinit var mMemoListAdapter: ConcatAdapter
    private lateinit var mFreewordMemoShopSelectListAdapter: FreewordMemoShopSelectListAdapter
    /**
     * A non-null shop id puts the sheet in edit mode: the edit title, the complete label, no back
     * button, the shop list skipped, and the complete button always enabled.
     */
    private var mArgsShopId: String? = null
    private var mArgsShopName: String? = null

    private var mBottomSheetCallback: BottomSheetCallback? = null

    /**
     * For example, with no shop id argument the title is memo_shop_select_title; with any id it is
     * memo_shop_select_edit_title.
     */
    private val titleRes: Int
        @StringRes
        get() = if (mArgsShopId == null) R.string.memo_shop_select_title
        else R.string.memo_shop_select_edit_title

    private val completeButtonRes: Int
        @StringRes
        get() = if (mArgsShopId == null) R.string.button_name_create
        else R.string.button_name_complete

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet rebuilt from saved state dismisses itself instead of restoring its previous
        // screen.
        if (savedInstanceState != null) {
            dismiss()
        }
        mArgsShopId = arguments?.getString(KEY_ARG_SHOP_ID)
        mArgsShopName = arguments?.getString(KEY_ARG_SHOP_NAME)
    }

    override fun onResume() {
        super.onResume()
        sendScreenLog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = parentFragment as? FreewordMemoShopSelectListDialogFragmentListener
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The parent learns the outcome from the shop the view model holds as selected, whichever
        // path led to the dismissal.
        mListener?.onDissmissFreewordMemoShopSelectListDialogFragment(
            mVm.selectedShop,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_freeword_memo_shop_select_list_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // The listener hears about the dialog only once its window is actually shown, not when
            // it is created.
            it.setOnShowListener {
                mListener?.onShowFreewordMemoShopSelectListDialogFragment()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        mVm = FreewordMemoShopSelectListViewModel(context)
        mRoot = view.findViewById(R.id.root)
        // The cast holds because onCreateDialog returns the dialog from BottomSheetDialogFragment,
        // which is a BottomSheetDialog.
        val dialog: BottomSheetDialog = dialog as BottomSheetDialog
        val behavior = dialog.behavior
        // The footer stays hidden until a memo list is shown; showRecipeMemoList makes it visible
        // and hideMemoList hides it again.
        mFooterArea = view.findViewById<FooterButtonArea>(R.id.footerArea).apply {
            cancelButtonLabel(R.string.button_name_go_back)
                .completeButtonLabel(completeButtonRes)
                .cancelButtonVisibility(mArgsShopId == null)
                .onNegativeClick {
                    // キャンセルはレシピ表示の場合のみ
                    hideMemoList(view, behavior)
                }
                .onPositiveClick {
                    // 紐づけるがクリックされた
                    val selected = mFreewordMemoShopSelectListAdapter.findSelected()
                    // 引数の店舗より選択中の店舗を優先する
                    var shopId = mArgsShopId
                    // A shop picked in the list overrides the arguments; in edit mode with nothing
                    // picked, the argument id and name are used.
                    var shopName = mArgsShopName
                    if (selected != null) {
                        shopId = selected.shopId
                        shopName = selected.shopName
                    }
                    // If neither source yields both an id and a name, the click is ignored and the
                    // sheet stays open.
                    if (shopId == null || shopName == null) {
                        return@onPositiveClick
                    }
                    AnalyticsLogger.tapMemoFreewordLinktoShopCreate(
                        this@FreewordMemoShopSelectListDialogFragment.context,
                        shopId,
                        shopName,
                        mArgsShopId != null,
                    )
                    // The ids come from both adapters, so the view model can link the checked
                    // memos and unlink the others for shopId in a single call.
                    val shopCheckedMemoIds =
                        listOf(mFreewordRecipeMemoListAdapter.shopCheckedMemoIds, mFreewordTextMemoListAdapter.getTrailingCheckedMemoIds())
                            .flatten()
                    val shopDisCheckedMemoIds = listOf(mFreewordRecipeMemoListAdapter.shopNotCheckedMemoIds(shopId), mFreewordTextMemoListAdapter.shopNotCheckedMemoIds(shopId))
                        .flatten()
                    mVm.connectShop(
                        requireContext(),
                        shopCheckedMemoIds,
                        shopDisCheckedMemoIds,
                        shopId,
                        shopName,
                    )
                    // Dismissing runs onDismiss, which reports mVm.selectedShop to the listener.
                    dismiss()
                }
            visibility = View.GONE
        }
        mProgressView = view.findViewById(R.id.progress)
        mTitleView = view.findViewById<TextView>(R.id.title).apply {
            setText(titleRes)
        }
        mCloseView = view.findViewById<View>(R.id.close).apply {
            setOnClickListener {
                dismiss()
            }
        }
        mEmptyView = view.findViewById(R.id.empty)
        mNetworkErrorView = view.findViewById(R.id.networkErrorView)
        mFreewordMemoList = view.findViewById(R.id.freewordMemoList)
        // A recipe row click flips its shop check, redraws that row and then re-evaluates whether
        // completing is allowed.
        mFreewordRecipeMemoListAdapter = FreewordRecipeMemoListAdapter(
            requireContext(),
            1,
        ).also {
            it.onRecipeItemClicked = {
                it.isShopChecked = !it.isShopChecked
                mFreewordRecipeMemoListAdapter.update(it)
                toggleCompleteButtonEnabled()
            }
        }
        mFreewordTextMemoListAdapter = FreewordTextMemoListAdapter(requireContext(), false)
            .also {
                it.onTrailingCheckClicked = {
                    it.isTrailingChecked = !it.isTrailingChecked
                    mFreewordTextMemoListAdapter.update(it)
                    toggleCompleteButtonEnabled()
                }
            }
        // A single list shows the recipe rows first, followed by the text rows.
        mMemoListAdapter = ConcatAdapter(mFreewordRecipeMemoListAdapter, mFreewordTextMemoListAdapter)
        mFreewordMemoList.adapter = mMemoListAdapter
        mSearchShopView = view.findViewById<View>(R.id.searchShop).apply {
            setOnClickListener {
                // The sheet closes before the listener is told to open the shop search.
                dismiss()
                mListener?.onSearchShopFreewordMemoShopSelectListDialogFragment()
            }
        }
        mFavoriteShopList = view.findViewById(R.id.favoriteShopList)
        // Tapping a shop toggles and selects it, then moves straight to that shop's memo list.
        mFreewordMemoShopSelectListAdapter = FreewordMemoShopSelectListAdapter(requireContext()) {
            it.isSelected = !it.isSelected
            mFreewordMemoShopSelectListAdapter.select(it)
            showRecipeMemoList(
                it.shopId,
                view,
                behavior,
            )
        }
        mFavoriteShopList.adapter = mFreewordMemoShopSelectListAdapter

        // The first height is fitted around the shop list; later changes only re-apply the bottom
        // padding.
        BottomSheetDialogUtil.adjustHeight(view, mTitleView, HEIGHT_RATIO, behavior, mFavoriteShopList)
        // In edit mode, a loaded list goes directly to the memos of the argument shop and never
        // shows the favorite shops.
        mVm.onListChanged = {
            mProgressView.visibility = View.GONE
            if (mArgsShopId != null) {
                // 編集モード
                showRecipeMemoList(mArgsShopId!!, view, behavior)
            } else {
                // 通常モード
                val items = mVm.shops.map {
                    FreewordMemoShopSelectListAdapter.Item(it.shopId, it.shopName, false)
                }
                // An empty shop list shows the empty view, which sendScreenLog then reports as the
                // empty screen.
                if (items.isEmpty()) {
                    // 空
                    mEmptyView.visibility = View.VISIBLE
                    mFavoriteShopList.visibility = View.GONE
                } else {
                    // 通常
                    mEmptyView.visibility = View.GONE
                    mFavoriteShopList.visibility = View.VISIBLE
                }
                mFreewordMemoShopSelectListAdapter.update(items)
                BottomSheetDialogUtil.adjustHeightOnlyForceBottomPadding(
                    view,
                    mTitleView,
                    HEIGHT_RATIO,
                    behavior,
                    mFavoriteShopList,
                )
                // 空表示でなければ画面ログを送る
                if (mEmptyView.visibility == View.GONE) {
                    // The screen log is sent here only when the list is visible; the empty case
                    // was already logged through onResume's call, or is not logged at all.
                    sendScreenLog()
                }
            }
        }
        // A load failure always ends in the error view and the error screen log.
        mVm.onErrorLoadShops = {
            mProgressView.visibility = View.GONE
            mNetworkErrorView.visibility = View.VISIBLE
            sendScreenLog()
        }
        // While the progress view is visible, sendScreenLog returns early, so the call from
        // onResume logs nothing until one of the callbacks above hides it.
        mVm.loadFavShops()
    }

    private fun toggleCompleteButtonEnabled() {
        // For example, in create mode with no memo checked this is false and completing is
        // disabled; checking one text memo makes it true. In edit mode it is always true, so all
        // links can be removed.
        val canComplete: Boolean =
            mArgsShopId != null ||
                    // メモが1つでもチェックされていれば完了を押せる
                    mFreewordRecipeMemoListAdapter.hasShopCheck || mFreewordTextMemoListAdapter.hasTrailingCheck
        mFooterArea.setCompleteButtonEnabled(canComplete)
    }

    private fun showRecipeMemoList(shopId: String, view: View, behavior: BottomSheetBehavior<FrameLayout>) {
        // When there is no listener or it returns null, nothing changes and the shop list stays on
        // screen.
        mListener?.onShowFreewordMemoListFreewordMemoShopSelectListDialogFragment(shopId)?.apply {
            mFreewordRecipeMemoListAdapter.update(recipes)
            mFreewordTextMemoListAdapter.update(texts)
            // The adapter is assigned again so the list picks up the newly updated contents.
            mFreewordMemoList.adapter = mMemoListAdapter
            // The sheet is resized around the memo list because it replaces the shop list.
            BottomSheetDialogUtil.adjustHeightOnlyForceBottomPadding(
                view,
                mTitleView,
                HEIGHT_RATIO,
                behavior,
                mFreewordMemoList,
            )
            mFreewordMemoList.visibility = View.VISIBLE
            mFavoriteShopList.visibility = View.GONE
            mFooterArea.visibility = View.VISIBLE
            toggleCompleteButtonEnabled()
            // remove bottom sheet callback
            mBottomSheetCallback?.let {
                // The previous footer callback is removed before a new one is added, so choosing
                // several shops in turn leaves only one callback attached.
                behavior.removeBottomSheetCallback(it)
            }
            mBottomSheetCallback = BottomSheetDialogUtil
                .createFixFooterBottomSheetCallback(
                    view,
                    mFooterArea,
                    mRoot,
                    HEIGHT_RATIO,
                )
            behavior.addBottomSheetCallback(mBottomSheetCallback!!)
            sendScreenLog()
        }
    }

    private fun hideMemoList(view: View, behavior: BottomSheetBehavior<FrameLayout>) {
        // Going back clears the recipe memos, resizes the sheet for the shop list and hides the
        // footer again.
        mFreewordRecipeMemoListAdapter.clear()
        BottomSheetDialogUtil.adjustHeightOnlyForceBottomPadding(
            view,
            mTitleView,
            HEIGHT_RATIO,
            behavior,
            mFavoriteShopList,
        )
        mFreewordMemoList.visibility = View.GONE
        mFavoriteShopList.visibility = View.VISIBLE
        mFooterArea.visibility = View.GONE
        sendScreenLog()
    }

    /**
     * The checks run in a fixed order and the first match wins. For example, in edit mode with the
     * memo list visible, the edit event is sent and the memo selection event never is.
     */
    private fun sendScreenLog() {
        if (mProgressView.visibility == View.VISIBLE) {
            // ロード中
            return
        }

        if (mNetworkErrorView.visibility == View.VISIBLE) {
            AnalyticsLogger.sendFreewordMemoShopSelectErrorScreenLog(context)
            return
        }

        if (mEmptyView.visibility == View.VISIBLE) {
            AnalyticsLogger.sendFreewordMemoShopEmptyScreenLog(context)
            return
        }

        if (mArgsShopId != null) {
            // 編集
            AnalyticsLogger.sendFreewordMemoShopSelectEditScreenLog(context)
            return
        }

        // In create mode the shop list and the memo list are never visible together, so this
        // branch and the next one tell the shop step apart from the memo step.
        if (mFavoriteShopList.visibility == View.VISIBLE) {
            // 店選択
            AnalyticsLogger.sendFreewordMemoShopSelectScreenLog(context)
            return
        }

        if (mFreewordMemoList.visibility == View.VISIBLE) {
            // フリーワードメモ選択
            AnalyticsLogger.sendFreewordMemoFreewordSelectScreenLog(context)
            return
        }
    }
}
