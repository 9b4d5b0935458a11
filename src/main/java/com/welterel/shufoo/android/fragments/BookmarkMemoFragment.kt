/*
 * Shows one page of bookmarked memo content inside a parent fragment that implements
 * MemoFragmentListener. The page switches between four categories (chirashi, coupon, pickup and
 * recipe) with a selector list. All four share one RecyclerView: the MemoViewModel callbacks swap
 * in the matching adapter and layout manager, then loadBookmarks shows either the items or one of
 * two empty states. The parent drives page selection, delete mode and resume events, and hands
 * over the view model through onMemoViewModelCreated. That call must come after onViewCreated,
 * because it reads the selector adapter built there, and every tap handler in turn relies on mVm
 * having been assigned by it.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.viewmodel.MemoViewModel
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoContentSelectRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter

class BookmarkMemoFragment : ShufooBaseFragment(), MemoFragmentObserver {

    override fun setHierarchy(){
        hierarchy = "first_"
    }

    private lateinit var mProgressView: View
    private lateinit var mNetworkErrorView: View
    private lateinit var mEmpty: View
    private lateinit var mEmptyBookmarkBodyA: View
    private lateinit var mEmptyBookmarkBodyB: View
    private lateinit var mContentSelectList: RecyclerView
    private lateinit var mContentSelectListAdapter: BookmarkMemoContentSelectRecyclerAdapter
    /**
     * Single list view reused by all four categories; which adapter is currently attached is the
     * only record of the visible category, and sendScreenLog compares against it by identity.
     */
    private lateinit var mChirashiList: RecyclerView
    private lateinit var mChirashiListAdapter: BookmarkMemoRecyclerAdapter
    private lateinit var mCouponListAdapter: BookmarkMemoRecyclerAdapter
    private lateinit var mPickupListAdapter: BookmarkMemoRecyclerAdapter
    private lateinit var mRecipeListAdapter: BookmarkMemoRecyclerAdapter
    private lateinit var mVm: MemoViewModel

    /**
     * Page index within the parent, -1 until onCreate reads the argument; events carrying another
     * position are ignored by comparing against it.
     */
    private var mPosition = -1
    private var mMemoFragmentListener: MemoFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments; newInstance is the path that
        // supplies them.
        mPosition = arguments!!.getInt(KEY_POSITION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark_memo, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the parent does not implement the listener this stays null, and every later ?. call
        // to it is skipped.
        mMemoFragmentListener = parentFragment as? MemoFragmentListener
        mMemoFragmentListener?.listen(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Unregisters before dropping the reference, so the parent stops calling into a detached
        // fragment.
        mMemoFragmentListener?.unListen(this)
        mMemoFragmentListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prepareViews(view)

        // Taps are ignored while the view model's initial fetch has not ended or when the tapped
        // category is already selected, so re-tapping the current one triggers no reload.
        mContentSelectListAdapter = BookmarkMemoContentSelectRecyclerAdapter(requireContext()) { item ->
            if (!mVm.initialFetchNotEnded && !item.isSelected) {
                mContentSelectListAdapter.select(item)
                mVm.changeBookmarkContent(item.type)
            }
        }
        mContentSelectList.adapter = mContentSelectListAdapter
        // Each adapter's click handler casts the item to the subtype that category produces
        // (ChirashiItem here), so an adapter fed a different item type would throw
        // ClassCastException.
        mChirashiListAdapter = BookmarkMemoRecyclerAdapter(requireContext(),
            { item ->
                val ci = item as BookmarkMemoRecyclerAdapter.ChirashiItem
                AnalyticsLogger.tapMemoBookmarkChirashi(
                    requireContext(),
                    item.contentId.toString(),
                    ci.shopId,
                    ci.shopName
                )
                mVm.showChirashi(this, requireActivity(), item.contentId.toString(), ci.shopId)
            },
            { sender, item -> onDeleteCheckClicked(sender, item) }
        )
        // Coupon and pickup items share BasicItem; note the analytics calls take shopId and
        // shopName before contentId, unlike the chirashi call.
        mCouponListAdapter =
            BookmarkMemoRecyclerAdapter(requireContext(),
                {
                    val bi = it as BookmarkMemoRecyclerAdapter.BasicItem
                    AnalyticsLogger.tapMemoBookmarkCoupon(
                        requireContext(),
                        bi.shopId,
                        bi.shopName,
                        bi.contentId.toString()
                    )
                    TransitionHelper.callCouponDetailFragment(
                            requireActivity(),
                            bi.shopId,
                            bi.contentId.toString(), true)
                },
                { sender, item -> onDeleteCheckClicked(sender, item) }
            )
        mPickupListAdapter =
            BookmarkMemoRecyclerAdapter(requireContext(),
                {
                    val bi = it as BookmarkMemoRecyclerAdapter.BasicItem
                    AnalyticsLogger.tapMemoBookmarkPickup(
                        requireContext(),
                        bi.shopId,
                        bi.shopName,
                        bi.contentId.toString()
                    )
                    TransitionHelper.callPickupDetailFragment(
                        requireActivity(),
                        bi.shopId,
                        bi.contentId.toString(),
                        true
                    )
                },
                { sender, item -> onDeleteCheckClicked(sender, item) }
            )
        mRecipeListAdapter =
            BookmarkMemoRecyclerAdapter(requireContext(),
                {
                    val rcpItem = it as BookmarkMemoRecyclerAdapter.RecipeItem
                    AnalyticsLogger.tapMemoBookmarkRecipe(
                        requireContext(),
                        rcpItem.contentId.toString()
                    )
                    TransitionHelper.callRecipeDetailFragment(
                        requireActivity(),
                        it.contentId.toString(),
                        true
                    )
                },
                { sender, item -> onDeleteCheckClicked(sender, item) }
            )
    }

    /**
     * Called by the parent on resume; sendScreenLog decides whether a log is actually sent.
     */
    override fun onResumeMemoFragment() {
        sendScreenLog()
    }

    private fun onDeleteCheckClicked(
        sender: BookmarkMemoRecyclerAdapter,
        item: BookmarkMemoRecyclerAdapter.Item
    ) {
        // Toggles the mark, redraws that row, then enables the parent's delete button only while
        // at least one item in this adapter is still marked.
        item.deleteCheck = !item.deleteCheck
        sender.update(item)
        mMemoFragmentListener?.setDeleteButtonEnabled(sender.hasDeleteCheck)
    }

    private fun prepareViews(view: View) {
        mProgressView = view.findViewById(R.id.progress)
        mNetworkErrorView = view.findViewById(R.id.networkErrorView)
        mEmpty = view.findViewById(R.id.empty)
        mEmptyBookmarkBodyA = view.findViewById(R.id.emptyBookmarkBodyA)
        mEmptyBookmarkBodyB = view.findViewById(R.id.emptyBookmarkBodyB)
        mContentSelectList = view.findViewById(R.id.contentSelectList)
        mChirashiList = view.findViewById(R.id.chirashiList)
    }

    /**
     * Display happens indirectly: the view model is expected to answer through one of the
     * on*BookmarksLoaded callbacks set in onMemoViewModelCreated.
     */
    private fun loadScreen() {
        mVm.notifyBookmarkListLoaded()
    }

    /**
     * sendLog receives the boolean passed to those callbacks. Example: an empty list with
     * hasNotAnyBookmark true leads to showAllEmpty, where the selector is hidden; with other
     * categories still holding bookmarks it leads to showEmpty, where the selector stays visible.
     */
    private fun loadBookmarks(items: List<BookmarkMemoRecyclerAdapter.Item>, sendLog: Boolean = true) {
        mContentSelectList.visibility = View.VISIBLE
        // Callers attach the category adapter just before calling, so this cast reads the adapter
        // for the category being loaded.
        val adapter = mChirashiList.adapter as BookmarkMemoRecyclerAdapter
        if (items.isEmpty()) {
            adapter.clear()
            if (mVm.hasNotAnyBookmark) {
                showAllEmpty()
            } else {
                showEmpty()
            }
        } else {
            hideEmpty()
            adapter.update(items)
        }
        if (sendLog)
            sendScreenLog()
    }

    /**
     * Shown when no category has any bookmark; body A is the message for that case and the
     * selector is hidden because switching categories would not help.
     */
    private fun showAllEmpty() {
        mContentSelectList.visibility = View.GONE
        mEmpty.visibility = View.VISIBLE
        mEmptyBookmarkBodyA.visibility = View.VISIBLE
        mEmptyBookmarkBodyB.visibility = View.GONE
        // Nothing can be deleted, so the parent hides its delete-mode start button for this page
        // position.
        mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.GONE)
    }

    private fun showEmpty() {
        mEmpty.visibility = View.VISIBLE
        mChirashiList.visibility = View.GONE
        mEmptyBookmarkBodyA.visibility = View.GONE
        mEmptyBookmarkBodyB.visibility = View.VISIBLE
        mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.GONE)
    }

    /**
     * Non-empty list: restores the list view and lets the parent show the delete-mode start
     * button.
     */
    private fun hideEmpty() {
        mEmpty.visibility = View.GONE
        mChirashiList.visibility = View.VISIBLE
        mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(mPosition, View.VISIBLE)
    }

    /**
     * Skips logging while an error or progress view is showing, or when the parent reports another
     * tab selected; with no listener the comparison null == false is false, so logging still
     * proceeds.
     */
    private fun sendScreenLog() {
        if (mNetworkErrorView.visibility == View.VISIBLE || mProgressView.visibility == View.VISIBLE
            || mMemoFragmentListener?.isSelectedTabPosition(mPosition) == false)
            return

        // A visible selector on an empty page means only the selected category is empty, so its
        // label is logged; a hidden selector means everything is empty.
        if (mEmpty.visibility == View.VISIBLE) {
            if (mContentSelectList.visibility == View.VISIBLE) {
                val item = mContentSelectListAdapter.findSelected()
                if (item != null)
                    AnalyticsLogger.sendBookmarkMemoEmptyContentScreenLog(context, getString(item.type.label))
            } else {
                AnalyticsLogger.sendBookmarkMemoAllEmptyScreenLog(context)
            }
        } else {
            // Identity comparison against the four adapter fields tells which category is on
            // screen.
            if (mChirashiList.adapter === mChirashiListAdapter) {
                AnalyticsLogger.sendBookmarkMemoChirashiScreenLog(context)
            } else if (mChirashiList.adapter === mCouponListAdapter) {
                AnalyticsLogger.sendBookmarkMemoCouponScreenLog(context)
            } else if (mChirashiList.adapter === mPickupListAdapter) {
                AnalyticsLogger.sendBookmarkMemoPickupScreenLog(context)
            } else if (mChirashiList.adapter === mRecipeListAdapter) {
                AnalyticsLogger.sendBookmarkMemoRecipeScreenLog(context)
            }
        }
    }

    /**
     * The safe cast makes this a no-op if no adapter has been attached yet.
     */
    override fun onStartDeleteMode() {
        val adapter = mChirashiList.adapter as? BookmarkMemoRecyclerAdapter
        adapter?.setDeleteMode(true)
    }

    override fun onStopDeleteMode() {
        val adapter = mChirashiList.adapter as? BookmarkMemoRecyclerAdapter
        adapter?.setDeleteMode(false)
    }

    /**
     * Only the page whose position matches removes memos; other pages receive the same broadcast
     * and return.
     */
    override fun onClickDeleteMemo(position: Int) {
        if (mPosition != position)
            return
        mVm.removeBookmarkMemos()
    }

    override fun onPageSelected(position: Int) {
        if (mPosition != position)
            return
        loadScreen()
    }

    /**
     * Restores the selector highlight from the view model's current bookmarkContent before any
     * data arrives.
     */
    override fun onMemoViewModelCreated(vm: MemoViewModel) {
        mVm = vm

        val selected = mContentSelectListAdapter.find(mVm.bookmarkContent)
        if (selected != null)
            mContentSelectListAdapter.select(selected)
        // On error the progress view gives way to the network error view; otherwise the screen
        // loads normally.
        mVm.registerOnInitialFetchEnd { error ->
            mProgressView.visibility = View.GONE
            if (error) {
                mNetworkErrorView.visibility = View.VISIBLE
            } else {
                loadScreen()
            }
        }
        // Chirashi uses a single-column list; the three other categories use a two-column grid.
        // The layout manager is set before the adapter, and both before loadBookmarks reads
        // mChirashiList.adapter.
        mVm.onChirashiBookmarksLoaded = { sender ->
            mChirashiList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
            mChirashiList.adapter = mChirashiListAdapter
            loadBookmarks(mVm.chirashis, sender)
        }
        mVm.onCouponBookmarksLoaded = { sender ->
            mChirashiList.layoutManager = androidx.recyclerview.widget.GridLayoutManager(requireContext(), 2)
            mChirashiList.adapter = mCouponListAdapter
            loadBookmarks(mVm.coupons, sender)
        }
        mVm.onPickupBookmarksLoaded = { sender ->
            mChirashiList.layoutManager = androidx.recyclerview.widget.GridLayoutManager(requireContext(), 2)
            mChirashiList.adapter = mPickupListAdapter
            loadBookmarks(mVm.pickups, sender)
        }
        mVm.onRecipeBookmarksLoaded = { sender ->
            mChirashiList.layoutManager = androidx.recyclerview.widget.GridLayoutManager(requireContext(), 2)
            mChirashiList.adapter = mRecipeListAdapter
            loadBookmarks(mVm.recipes, sender)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the viewer request reloads the chirashi bookmarks. Other results are ignored.
        if (requestCode == TransitionHelper.REQ_CODE_VIEWER) {
            // The reload result is not used here; the empty lambda satisfies the callback
            // parameter.
            mVm.reloadChirashis {}
        }
    }

    companion object {
        private const val KEY_POSITION = "KEY_POSITION"
        @JvmStatic
        fun newInstance(position: Int): BookmarkMemoFragment {
            val fragment = BookmarkMemoFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_POSITION, position)
            fragment.arguments = bundle
            return fragment
        }
    }
}
