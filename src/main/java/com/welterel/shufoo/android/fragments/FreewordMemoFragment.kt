/*
 * Shows one memo tab in which recipe memos and free-text memos share one list, optionally filtered
 * by a shop chosen from a horizontal shop strip. onViewCreated builds the view model and adapters,
 * but the lists are filled only after the parent's MemoViewModel reports its initial fetch end.
 * That event hides the progress view and routes every later view-model state change to loadScreen.
 * The parent fragment, found on attach, drives page selection and delete mode through the observer
 * callbacks, and each callback compares its tab position with the one stored at creation. Screen
 * logs are held back while the shop dialog is open, while loading, before the initial load ends,
 * and when the tab is not the selected one.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.dp
import com.welterel.shufoo.android.fragments.viewmodel.FreewordMemoViewModel
import com.welterel.shufoo.android.fragments.viewmodel.MemoViewModel
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.EditFreewordMemoArea
import com.welterel.shufoo.android.viewparts.adapter.FreewordMemoShopListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordRecipeMemoListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordTextMemoListAdapter

class FreewordMemoFragment : ShufooBaseFragment(), MemoFragmentObserver, FreewordMemoShopSelectListDialogFragmentListener {

    companion object {
        private const val KEY_POSITION = "KEY_POSITION"
        private const val KEY_RECIPE_ID = "key_recipe_id"

        @JvmStatic
        fun newInstance(position: Int, recipeId: String? = null): FreewordMemoFragment {
            val fragment = FreewordMemoFragment()
            val args = Bundle()
            args.putInt(KEY_POSITION, position)
            args.putString(KEY_RECIPE_ID, recipeId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    private lateinit var mFreewordVm: FreewordMemoViewModel
    private lateinit var mEditFreewordMemoArea: EditFreewordMemoArea
    private lateinit var mEditView: View
    private lateinit var mShopListAdapter: FreewordMemoShopListAdapter
    private lateinit var mMemoListAdapter: ConcatAdapter
    private lateinit var mTextMemoListAdapter: FreewordTextMemoListAdapter
    private lateinit var mRecipeMemoListAdapter: FreewordRecipeMemoListAdapter
    private lateinit var mProgressView: View
    private lateinit var mEmpty: View
    private lateinit var mAddMemo: View
    private lateinit var mShopList: RecyclerView
    private lateinit var mMemoList: RecyclerView
    /**
     * Stays -1 until onCreate. Observer callbacks carrying a different position are treated as
     * belonging to another tab.
     */
    private var mPosition: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be built through newInstance, because without arguments this line
        // throws.
        this.mPosition = arguments!!.getInt(KEY_POSITION)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_freeword_memo, container, false)
    }

    override fun onResumeMemoFragment() {
        sendScreenLog()
    }

    private var mMemoFragmentListener: MemoFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the parent fragment implements MemoFragmentListener.
        // Otherwise it stays null and every later listener call is skipped by the safe calls.
        // Registering lets the parent call this fragment's MemoFragmentObserver methods, and
        // onDetach unregisters before clearing the reference.
        mMemoFragmentListener = parentFragment as? MemoFragmentListener
        mMemoFragmentListener?.listen(this)
    }

    override fun onDetach() {
        super.onDetach()
        mMemoFragmentListener?.unListen(this)
        mMemoFragmentListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mFreewordVm = FreewordMemoViewModel(requireActivity())

        mEditFreewordMemoArea = view.findViewById(R.id.editFreewordMemoArea)
        mEditFreewordMemoArea.init(requireActivity(), mFreewordVm)
        mEditFreewordMemoArea.onShouldSendScreenLog = {
            sendScreenLog()
        }
        // Non-empty text is added as a text memo, and the scroll is posted so it reads the item
        // count on a later pass of the main thread. Because text memos follow recipe memos in the
        // concatenated list, the last position is the end of the text memos. Empty text adds
        // nothing, and only that case sends a screen log after the editor closes.
        mEditFreewordMemoArea.onEndEdit = { text ->
            if (text.isNotEmpty()) {
                mFreewordVm.addFreewordTextMemo(requireContext(), text)

                mMemoList.post {
                    if (mMemoListAdapter.itemCount > 0) {
                        mMemoList.smoothScrollToPosition(mMemoListAdapter.itemCount - 1)
                    }
                }
            }

            toggleEmptyView()

            mEditFreewordMemoArea.hide()

            showTutorialIfNeed()

            if (text.isEmpty()) {
                sendScreenLog()
            }
        }

        mProgressView = view.findViewById(R.id.progress)

        mEmpty = view.findViewById(R.id.empty)

        mAddMemo = view.findViewById(R.id.addMemo)
        // The tap is logged with whether the empty view is showing and whether a shop filter is
        // set. When the view model reports that the text-memo limit error was shown, the editor
        // stays closed. Otherwise this tab's delete-mode start button is hidden while editing.
        mAddMemo.setOnClickListener {
            val isEmpty = mEmpty.visibility == View.VISIBLE
            AnalyticsLogger.tapMemoAddFreeword(context, isEmpty, mFreewordVm.selectedShopId != null)

            if (mFreewordVm.showFreewordTextMaxOverErrorIfNeed()) {
                return@setOnClickListener
            }

            mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.GONE)
            mEditFreewordMemoArea.show()
        }

        setupShopList(view)
        setupMemoList(view)

        mEditView = view.findViewById(R.id.edit)
        mEditView.setOnClickListener {
            val selectedShop = mShopListAdapter.getSelectedShop()
            // Opens the shop dialog preset with the current strip selection. Both id and label are
            // null when no shop is selected.
            FreewordMemoShopSelectListDialogFragment.showIfNotExists(childFragmentManager, selectedShop?.shopId, selectedShop?.label)
        }
    }

    private fun showTutorialIfNeed() {
        // No tutorial when there is no data or while the initial fetch is still running.
        if (!mFreewordVm.hasData || mProgressView.visibility == View.VISIBLE) {
            return
        }

        // Only an explicit "not selected" answer stops here. With no parent listener the code
        // continues, but the tutorial call below then does nothing.
        if (mMemoFragmentListener?.isSelectedTabPosition(mPosition) == false) {
            return
        }

        // Posted so the first shop item's on-screen rect is read after layout. A null rect means
        // no tutorial is shown.
        mShopList.post {
            val rectOnScreen = mShopListAdapter.initialShopRect ?: return@post
            mMemoFragmentListener?.showFreewordMemoTutorial(rectOnScreen)
        }
    }

    private fun setupMemoList(view: View) {
        mMemoList = view.findViewById(R.id.memoList)

        mTextMemoListAdapter = FreewordTextMemoListAdapter(requireContext())
        // The view model's stored status and the item's local flag are flipped separately, so both
        // must change together before the single item is rebound.
        mTextMemoListAdapter.onItemClicked = {
            mFreewordVm.toggleFreewordMemoStatus(it)
            it.isSelected = !it.isSelected
            mTextMemoListAdapter.update(it)
        }
        // A trailing check only changes the item and the parent's delete button. Nothing reaches
        // the view model until onClickDeleteMemo.
        mTextMemoListAdapter.onTrailingCheckClicked = {
            it.isTrailingChecked = !it.isTrailingChecked
            mTextMemoListAdapter.update(it)
            setupDeleteButtonEnabled()
        }

        mRecipeMemoListAdapter = FreewordRecipeMemoListAdapter(requireContext())
        mRecipeMemoListAdapter.onOpenerClicked = { header ->
            mRecipeMemoListAdapter.toggleHeader(header)
        }
        mRecipeMemoListAdapter.onChirashiSearchClicked = {
            AnalyticsLogger.tapMemoFreewordAllFindChirashi(context)
            mMemoFragmentListener?.goHomeChirashi()
        }
        mRecipeMemoListAdapter.onRecipeItemClicked = {
            mFreewordVm.toggleRecipeMemoStatus(it)
            it.isSelected = !it.isSelected
            mRecipeMemoListAdapter.notifyChild(it)
        }
        // Same pattern as the text checks: the recipe header's delete mark is local until the
        // delete button is pressed.
        mRecipeMemoListAdapter.onDeleteClicked = {
            it.isDeleteChecked = !it.isDeleteChecked
            mRecipeMemoListAdapter.update(it)
            setupDeleteButtonEnabled()
        }

        // Recipe memos come first and text memos second. bindingAdapterPosition used below is the
        // position inside each child adapter, not inside the concatenated list.
        mMemoListAdapter = ConcatAdapter(mRecipeMemoListAdapter, mTextMemoListAdapter)
        mMemoList.adapter = mMemoListAdapter

        val itemTouchHelper = createMemoListTouchHelper({ viewHolder ->
            if (viewHolder is FreewordRecipeMemoListAdapter.HeaderViewHolder) {
                // The view model receives an index into its own recipe or text list, matching the
                // child adapter's position. Recipe children never get here, because getSwipeDirs
                // gives them no swipe direction.
                mFreewordVm.removeRecipeMemo(viewHolder.bindingAdapterPosition)
            } else if (viewHolder is FreewordTextMemoListAdapter.ViewHolder) {
                mFreewordVm.removeTextMemo(viewHolder.bindingAdapterPosition)
            }
        }) {
            isMemoItemRemoveEnabled(it)
        }
        itemTouchHelper.attachToRecyclerView(mMemoList)
    }

    private fun isMemoItemRemoveEnabled(viewHolder: RecyclerView.ViewHolder) : Boolean {
        // 店舗選択中は、スワイプでの削除禁止。
        if (mFreewordVm.selectedShopId != null) {
            // Returning false makes getMovementFlags return 0, which disables the swipe entirely
            // for this row.
            return false
        }

        // Any holder that is not a text-memo holder, including recipe children, is checked against
        // the recipe adapter.
        return if (viewHolder is FreewordTextMemoListAdapter.ViewHolder) {
            mTextMemoListAdapter.isTrailingCheckEnabled(viewHolder.bindingAdapterPosition)
        } else {
            mRecipeMemoListAdapter.isRemoveEnabled(viewHolder.bindingAdapterPosition)
        }
    }

    private fun setupShopList(view: View) {
        mShopList = view.findViewById(R.id.shopList)

        // The shop-select item opens the dialog with no preset shop, and logs the tap. The
        // all-shops item clears the filter by setting null, and any other item filters to its own
        // shopId.
        mShopListAdapter = FreewordMemoShopListAdapter(requireContext()) { sender, data ->
            if (data.isShopSelectItem) {
                AnalyticsLogger.tapMemoFreewordLinkToShop(context)
                FreewordMemoShopSelectListDialogFragment.showIfNotExists(childFragmentManager)
            } else {
                val shopId = if (data.isAllShopItem) null else data.shopId
                mFreewordVm.selectedShopId = shopId
            }
        }
        mShopList.adapter = mShopListAdapter

    }

    /**
     * Rebuilds all three adapters from the view model using the current shop filter. The boolean
     * passed to each list adapter is true exactly when a shop is selected. The flag comes from the
     * view model's onStateChanged.
     */
    fun loadScreen(sendScreenLog: Boolean) {
        // The progress view is hidden only by the initial-fetch callback in
        // onMemoViewModelCreated, so earlier calls change nothing.
        if (mProgressView.visibility == View.VISIBLE) {
            // ロード中は表示を更新しない
            return
        }

        val selectedShopId = mFreewordVm.selectedShopId
        mShopListAdapter.update(mFreewordVm.readShopItems(selectedShopId))

        val recipeId = arguments?.getString(KEY_RECIPE_ID)
        val recipeItems = mFreewordVm.readRecipes(recipeId = recipeId, filterShopId = selectedShopId)
        mRecipeMemoListAdapter.update(recipeItems, selectedShopId != null)

        val freewordItems = mFreewordVm.readFreewords(filterShopId = selectedShopId)
        mTextMemoListAdapter.update(freewordItems, selectedShopId != null)

        toggleEmptyView()

        showTutorialIfNeed()

        // Sends only when a parent exists and reports this tab as selected. sendScreenLog then
        // applies its own checks on top.
        if (sendScreenLog && mMemoFragmentListener?.isSelectedTabPosition(mPosition) == true) {
            sendScreenLog()
        }
    }

    private fun setupDeleteButtonEnabled() {
        mMemoFragmentListener?.let {
            // The delete button is enabled while at least one text memo or recipe header is
            // checked in either adapter.
            val enabled = mTextMemoListAdapter.hasTrailingCheck || mRecipeMemoListAdapter.hasRemoveCheck
            it.setDeleteButtonEnabled(enabled)
        }
    }

    /**
     * Sets one of three states. With data and a shop selected, the edit button shows and the
     * delete-mode start button hides. With data and no shop, the edit button hides and the delete
     * start button shows. With no data, the empty view shows and the strip, edit button and delete
     * start button are hidden.
     */
    private fun toggleEmptyView() {
        if (mFreewordVm.hasData) {
            mEmpty.visibility = View.GONE
            mShopList.visibility = View.VISIBLE
            if (mFreewordVm.selectedShopId != null) {
                mEditView.visibility = View.VISIBLE
                mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.GONE)
            } else {
                mEditView.visibility = View.GONE
                mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.VISIBLE)
            }
        } else {
            mEmpty.visibility = View.VISIBLE
            mShopList.visibility = View.GONE
            mEditView.visibility = View.GONE
            mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.GONE)
        }
    }

    /**
     * SimpleCallback(0, LEFT) gives no drag directions and only left swipes. handleEnabled can
     * veto a row through getMovementFlags, and getSwipeDirs removes swiping for recipe child rows.
     */
    private fun createMemoListTouchHelper(onRemoved: (RecyclerView.ViewHolder) -> Unit, handleEnabled: (RecyclerView.ViewHolder) -> Boolean): ItemTouchHelper {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            val mDelTextPaint = Paint().apply {
                color = Color.WHITE
                // Converts 15sp to pixels with the screen's display metrics.
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, this@FreewordMemoFragment.resources.displayMetrics)
                textAlign = Paint.Align.RIGHT
            }
            // One drawable is reused for every row. Its bounds are reset on each draw call.
            val mDelBackGround: ColorDrawable = ColorDrawable(ResourcesCompat.getColor(this@FreewordMemoFragment.resources, R.color.mainColor, null))

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder is FreewordRecipeMemoListAdapter.ChildViewHolder) {
                    0
                } else {
                    super.getSwipeDirs(recyclerView, viewHolder)
                }
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (handleEnabled(viewHolder)) {
                    super.getMovementFlags(recyclerView, viewHolder)
                } else {
                    0
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // The row is only handed to onRemoved here. Whether it disappears depends on the view
            // model's removal updating the adapters.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                onRemoved(viewHolder)
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Runs after the default swipe translation. The background and label are drawn on
                // the RecyclerView canvas beneath the sliding row, so they show through the space
                // it uncovers.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                drawDelete(viewHolder, dX, c)
            }

            // スワイプ時に「削除」と表示して背景に色を付ける
            // --------------------------------------------------
            private fun drawDelete(viewHolder: RecyclerView.ViewHolder, dX: Float, c: Canvas) {
                val itemView = viewHolder.itemView
                // dX is negative during a left swipe, so the background's left edge moves left of
                // the item's left edge by the swipe distance.
                mDelBackGround.setBounds(itemView.left + dX.toInt(), itemView.top, itemView.right, itemView.bottom)

                val textBounds = Rect()
                val text = resources.getString(R.string.delete)
                mDelTextPaint.getTextBounds(text, 0, text.length, textBounds)

                val textHeight = textBounds.height().toFloat()
                // The label's right edge sits 22dp inside the row's right edge, because the paint
                // aligns text to the right.
                val textX = (itemView.right - 22.dp).toFloat()
                // This baseline centers the text vertically. For example, a 100px row with
                // 20px-tall text gives a baseline at top+60, so the text spans roughly top+40 to
                // top+60.
                val textY = itemView.top + (itemView.height + textHeight) / 2

                mDelBackGround.draw(c)
                c.drawText(text, textX, textY, mDelTextPaint)
            }
        })
    }

    private fun sendScreenLog() {
        if (mFreewordVm.isShopSelectShowing) {
            // 店舗選択ダイアログ表示中はスクリーンログを送らない。
            return
        }

        if (mProgressView.visibility == View.VISIBLE) {
            // ロード中は送らない
            return
        }

        if (!mFreewordVm.initialLoadEnded) {
            return
        }

        // Using != false means the log is also sent when there is no parent listener.
        if (mMemoFragmentListener?.isSelectedTabPosition(mPosition) != false) {
            sendScreenLogForce()
        }
    }

    private fun sendScreenLogForce() {
        // Picks exactly one screen log by precedence: editor (history or register), then empty,
        // then all shops, then the selected shop.
        if (mEditFreewordMemoArea.visibility == View.VISIBLE) {
            // 入力/編集モード
            if (mEditFreewordMemoArea.isVisibleHistory()) {
                AnalyticsLogger.sendFreewordMemoHistoryScreenLog(context)
            } else {
                AnalyticsLogger.sendFreewordMemoRegisterScreenLog(context)
            }

        } else if (mEmpty.visibility == View.VISIBLE) {
            // 空
            AnalyticsLogger.sendFreewordMemoEmptyScreenLog(context)

        } else if (mFreewordVm.selectedShopId == null) {
            // 全店
            AnalyticsLogger.sendFreewordMemoAllScreenLog(context)

        } else {
            // 指定店
            val selectedShop = mShopListAdapter.getSelectedShop() ?: return
            AnalyticsLogger.sendFreewordMemoShopListScreenLog(context, selectedShop.shopId, selectedShop.label)
        }
    }

    //MemoFragmentObserver
    override fun onStartDeleteMode() {
        // With no view, nothing happens. If closeHeaders reports true, delete mode is entered 500
        // ms later, otherwise on the next posted pass. The add button is hidden at that same
        // moment.
        view?.let { view ->
            val shouldDelay = mRecipeMemoListAdapter.closeHeaders()
            val delayMs = if (shouldDelay) 500L else 0L

            view.postDelayed({
                mRecipeMemoListAdapter.setDeleteMode(true)
                mTextMemoListAdapter.setTrailingCheckMode(true)
                mAddMemo.visibility = View.GONE
            }, delayMs)
        }
    }

    override fun onStopDeleteMode() {
        mRecipeMemoListAdapter.setDeleteMode(false)
        mTextMemoListAdapter.setTrailingCheckMode(false)
        mAddMemo.visibility = View.VISIBLE
    }

    /**
     * Only the tab whose position matches acts. Checked recipe ids and checked text positions are
     * removed in one view-model call.
     */
    override fun onClickDeleteMemo(position: Int) {
        if (mPosition != position) {
            return
        }

        val removeRecipeMemos = mRecipeMemoListAdapter.removeTargetRecipeIdList
        val removeFreewordMemos = mTextMemoListAdapter.getTrailingCheckedPositions()

        mFreewordVm.removeMemos(removeRecipeMemos, removeFreewordMemos)
    }

    override fun onPageSelected(position: Int) {
        if (mPosition != position) {
            // Leaving this tab closes any open editor without refreshing or logging.
            mEditFreewordMemoArea.hide()
            return
        }

        toggleEmptyView()

        showTutorialIfNeed()

        sendScreenLog()
    }

    override fun onMemoViewModelCreated(vm: MemoViewModel) {
        // onStateChanged is assigned before init, so state changes raised from init already reach
        // loadScreen. Each update is posted to the view and is dropped while no view exists.
        vm.registerOnInitialFetchEnd {
            mProgressView.visibility = View.GONE

            mAddMemo.visibility = View.VISIBLE

            mFreewordVm.onStateChanged = {
                view?.post {
                    loadScreen(it)
                }
            }
            mFreewordVm.init()
        }
    }

    //FreewordMemoShopSelectListDialogFragmentListener //////////////////////////////
    override fun onShowFreewordMemoListFreewordMemoShopSelectListDialogFragment(shopId: String?): FreewordMemoShopSelectListDialogFragment.ItemSet {
        // No shop filter: every memo is listed, and the given shop's memos are the marked ones;
        // each text memo shows its check, which is how the dialog picks it.
        val recipes = mFreewordVm.readRecipes(
            selectShopId = shopId
        )
        val freewords = mFreewordVm.readFreewords(
            visibleTrailingCheck = true,
            selectShopId = shopId
        )

        return FreewordMemoShopSelectListDialogFragment.ItemSet(recipes, freewords)
    }

    override fun onDissmissFreewordMemoShopSelectListDialogFragment(selectedShopId: String?) {
        // The flag is cleared first so later sendScreenLog calls are no longer suppressed.
        mFreewordVm.isShopSelectShowing = false

        // A null selection only logs the current screen. Any shop id reloads the view model for
        // that shop and scrolls the strip back to its start.
        if (selectedShopId == null) {
            sendScreenLogForce()
            return
        }

        mFreewordVm.reload(selectedShopId)
        mShopList.scrollToPosition(0)
    }

    override fun onShowFreewordMemoShopSelectListDialogFragment() {
        // While this flag is true, sendScreenLog returns without logging.
        mFreewordVm.isShopSelectShowing = true
    }

    override fun onSearchShopFreewordMemoShopSelectListDialogFragment() {
        (activity as? BaseFragmentActivity)?.goSearch()
    }
}
