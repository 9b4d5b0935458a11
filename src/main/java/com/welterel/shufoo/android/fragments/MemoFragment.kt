/*
 * MemoFragment hosts a three-page pager of freeword, bookmark and clip child fragments and runs a
 * shared delete mode across them. onViewCreated builds a MemoViewModel, wires its callbacks, sets
 * up the footer buttons and pager, then posts a step that hands the view model to observers and
 * starts the initial fetch. Child fragments register through listen and receive broadcast events:
 * resume, page selection, delete-mode start and stop, and delete confirmation. They call back
 * through the MemoFragmentListener overrides to show the delete start button or enable the
 * footer's delete button. Delete mode has no separate flag; it is read from mDeleteInfo's
 * visibility.
 */
package com.welterel.shufoo.android.fragments

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.fragments.viewmodel.MemoViewModel
import com.welterel.shufoo.android.helper.SchemeParser
import com.welterel.shufoo.android.viewparts.FooterButtonArea
import com.welterel.shufoo.android.viewparts.FooterButtonAreaHandler
import com.welterel.shufoo.android.viewparts.WebViewPager
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class MemoFragment : ShufooBaseFragment(), MemoFragmentListener {

    /**
     * Null when the activity is not a FooterButtonAreaHandler; every use is null-safe, so footer
     * actions are then skipped.
     */
    private var mFooterArea: FooterButtonAreaHandler? = null
    private lateinit var mVm: MemoViewModel
    private lateinit var mTab: TabLayout
    private lateinit var mViewPager: WebViewPager
    private lateinit var mMemoPagerAdapter: MemoPagerAdapter
    private lateinit var mDeleteInfo: View
    private lateinit var mDeleteView: View
    /**
     * A plain list, so an observer passed to listen twice gets every event twice. remove drops
     * only its first entry.
     */
    private val mMemoFragmentObservers: MutableList<MemoFragmentObserver> = mutableListOf()

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        if (handler != null) {
            handler.setupNoHeader()
        }
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    override fun onResume() {
        super.onResume()

        mMemoFragmentObservers.forEach { it.onResumeMemoFragment() }
    }

    override fun onDetach() {
        super.onDetach()

        mVm.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_memo, container, false)
    }

    /**
     * Returns early while the info area is already visible, so observers never get
     * onStartDeleteMode twice in a row.
     */
    private fun showDeleteMode() {
        if (mDeleteInfo.visibility == View.VISIBLE) {
            return
        }

        mDeleteInfo.visibility = View.VISIBLE
        val layoutParams = mDeleteInfo.layoutParams
        // The freeword and bookmark tabs need a taller delete info area
        if (listOf(
                InitialTabPosition.toParentTabPos(InitialTabPosition.Freeword),
                InitialTabPosition.toParentTabPos(InitialTabPosition.BookmarkChirashi)
            ).contains(mViewPager.currentItem)
        ) {
            // toParentTabPos gives 0 for Freeword and 1 for BookmarkChirashi, so pages 0 and 1 get
            // 118dp and the clip page (2) gets 48dp.
            layoutParams.height = 118.getDp()
        } else {
            layoutParams.height = 48.getDp()
        }
        mDeleteInfo.layoutParams = layoutParams

        mFooterArea?.let {
            it.showFooterButtonArea()
            // The delete button stays disabled until a child calls setDeleteButtonEnabled(true).
            it.setFooterButtonAreaCompleteButtonEnabled(false)
        }

        // Hides the start button during delete mode; hideDeleteMode restores it.
        mDeleteView.visibility = View.GONE

        mMemoFragmentObservers.forEach { it.onStartDeleteMode() }
    }

    private fun hideDeleteMode() {
        // Mirrors showDeleteMode's guard, so page changes outside delete mode send no
        // onStopDeleteMode.
        if (mDeleteInfo.visibility == View.GONE) {
            return
        }

        mDeleteInfo.visibility = View.GONE

        mFooterArea?.hideFooterButtonArea()
        mDeleteView.visibility = View.VISIBLE

        mMemoFragmentObservers.forEach { it.onStopDeleteMode() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.mVm = MemoViewModel(this.requireContext())
        this.mVm.init(this.requireActivity())
        this.mVm.onInitialFetchApiStarted = {

        }
        this.mVm.onFetchItemsRetry = {
            Common.showRetry(activity, false) { _, _ -> it() }
        }
        mVm.onExpiredChecked = setOnExpiredChecked@{ shopExpired, contentExpired ->
            val activity = getActivity() ?: return@setOnExpiredChecked
            val messages: MutableList<String> = mutableListOf()

            if (shopExpired) {
                messages.add(
                    getString(
                        R.string.message_expired_shop_memo
                    )
                )
            }
            if (contentExpired) {
                messages.add(
                    getString(
                        R.string.message_expired_content_memo
                    )
                )
            }

            if (messages.isEmpty()) {
                return@setOnExpiredChecked
            }

            Common.showCloseLabelDialog(
                activity,
                null,
                messages.joinToString("\n")
            )
        }

        this.mTab = view.findViewById(R.id.tab)
        this.mViewPager = view.findViewById(R.id.memoViewPager)
        this.mFooterArea = activity as? FooterButtonAreaHandler
        this.mDeleteInfo = view.findViewById(R.id.memoDeleteInfo)
        this.mDeleteView = view.findViewById(R.id.delete)
        this.mDeleteView.setOnClickListener { showDeleteMode() }

        this.mFooterArea?.let {
            it.footerButtonArea
                ?.completeButtonLabel(R.string.delete)
                ?.onNegativeClick { hideDeleteMode() }
                ?.onPositiveClick {
                    Common.showConfirmDialog(
                        requireActivity(),
                        getString(R.string.message_memo_delete_confirm_title),
                        getString(R.string.message_memo_delete_confirm_message),
                        getString(R.string.dialog_positive_label),
                        getString(R.string.dialog_label_cancel),
                        { _, _ ->
                            mMemoFragmentObservers.forEach { it.onClickDeleteMemo(mViewPager.currentItem) }
                            hideDeleteMode()
                        },
                        null
                    )
                }
        }

        // The order must match the fragments list and the TAB_POS constants, since both are read
        // by pager index.
        val titles = listOf(
            R.string.memo_tab_freeword,
            R.string.memo_tab_bookmark,
            R.string.memo_tab_clip
        ).map { getString(it) }

        val fragments = listOf<Fragment>(
            FreewordMemoFragment.newInstance(
                TAB_POS_FREEWORD,
                this.mVm.initialNotifyRecipeId
            ),
            BookmarkMemoFragment.newInstance(TAB_POS_BOOKMARK),
            ClipMemoFragment.newInstance(TAB_POS_CLIP)
        )
        this.mMemoPagerAdapter = MemoPagerAdapter(childFragmentManager, titles, fragments)
        this.mViewPager.run {
            // With three pages, a limit of 2 keeps the other two pages around whichever page is
            // selected.
            offscreenPageLimit = 2
            adapter = mMemoPagerAdapter
            // Set before the listener is added, so the initial page selection does not trigger
            // hideDeleteMode or onPageSelected.
            setCurrentItem(this@MemoFragment.mVm.initialTabPosition)
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // Switching pages cancels delete mode before observers learn the new position.
                    this@MemoFragment.hideDeleteMode()

                    this@MemoFragment.mMemoFragmentObservers.forEach { it.onPageSelected(position) }
                }
            })
            // Tab labels come from MemoPagerAdapter.getPageTitle.
            this@MemoFragment.mTab.setupWithViewPager(this)
        }

        // Posted to run after this method returns. Observers registered by then receive the view
        // model before fetchInitialItems starts.
        view.post {
            mMemoFragmentObservers.forEach { it.onMemoViewModelCreated(mVm) }
            mVm.fetchInitialItems()
        }
    }

    override fun showFreewordMemoTutorial(initialShopRect: Rect) {
        // This mutates the caller's Rect. Example: tab bottom 100px at 2x density gives top += 92
        // and bottom += 110.
        initialShopRect.top += mTab.bottom - 4.getDp()
        initialShopRect.bottom += mTab.bottom + 5.getDp()
        val activity = activity as? BaseFragmentActivity ?: return
        activity.showFreewordMemoTutorialIfNeed(initialShopRect)
    }

    override fun requestDeleteModeStartButtonVisibility(position: Int, visibility: Int) {
        // Requests from a page that is not selected, or made while the initial fetch is still
        // running, are ignored.
        if (mViewPager.currentItem != position
            || mVm.initialFetchNotEnded
        ) {
            return
        }

        // Applied in a posted runnable; nothing happens if the view is already gone.
        view?.post {
            mDeleteView.visibility = visibility
        }
    }

    override fun setDeleteButtonEnabled(canDelete: Boolean) {
        mFooterArea?.setFooterButtonAreaCompleteButtonEnabled(canDelete)
    }

    override fun goHomeChirashi() {
        val activity = activity as BaseFragmentActivity
        // Hands a launch string to goHomeTop on the hosting activity.
        activity.goHomeTop("shufoo://launch/?page=home&tab=chirashi&category=101")
    }

    /**
     * Each child registers here; the list keeps insertion order for every broadcast.
     */
    override fun listen(observer: MemoFragmentObserver) {
        mMemoFragmentObservers.add(observer)
    }

    override fun unListen(observer: MemoFragmentObserver) {
        mMemoFragmentObservers.remove(observer)
    }

    override fun isSelectedTabPosition(position: Int): Boolean {
        return mViewPager.currentItem == position
    }

    /**
     * These values (1–6) are not pager indices; toParentTabPos maps them, and the four bookmark
     * variants share page 1.
     */
    enum class InitialTabPosition(val value: Int) {
        Freeword(1),
        BookmarkChirashi(2),
        BookmarkCoupon(3),
        BookmarkPickup(4),
        BookmarkRecipe(5),
        Clip(6),
        ;

        companion object {
            fun from(value: Int): InitialTabPosition {
                // first throws NoSuchElementException when no value matches, for example from(0)
                // or from(7).
                return values().first { value == it.value }
            }

            fun from(scheme: SchemeParser.ShufooAddBookmark): InitialTabPosition {
                // Checks run in order recipe, pickup, coupon, and the first true one wins; a
                // scheme with none set maps to BookmarkChirashi.
                return when {
                    scheme.isRecipe -> BookmarkRecipe
                    scheme.isPickup -> BookmarkPickup
                    scheme.isCoupon -> BookmarkCoupon
                    else -> BookmarkChirashi
                }
            }

            fun toParentTabPos(tabPosition: InitialTabPosition) = when (tabPosition) {
                InitialTabPosition.Freeword -> TAB_POS_FREEWORD
                InitialTabPosition.BookmarkPickup -> TAB_POS_BOOKMARK
                InitialTabPosition.BookmarkCoupon -> TAB_POS_BOOKMARK
                InitialTabPosition.BookmarkRecipe -> TAB_POS_BOOKMARK
                InitialTabPosition.BookmarkChirashi -> TAB_POS_BOOKMARK
                InitialTabPosition.Clip -> TAB_POS_CLIP
            }
        }
    }

    /**
     * Serves a fixed, prebuilt list: getItem returns the same instance for a position every time
     * instead of creating a new one. mTitles needs an entry for every fragment index.
     */
    class MemoPagerAdapter(
        fm: FragmentManager,
        private val mTitles: List<String>,
        private val mFragments: List<Fragment>
    ) : FragmentStatePagerAdapter(
        fm,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getPageTitle(position: Int): CharSequence? {
            return mTitles[position]
        }

        override fun getCount(): Int {
            return mFragments.count()
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }
    }

    companion object {
        /**
         * Pager indices, matching the order of the titles and fragments lists built in
         * onViewCreated.
         */
        const val TAB_POS_FREEWORD = 0
        const val TAB_POS_BOOKMARK = 1
        const val TAB_POS_CLIP = 2

        @JvmStatic
        fun newInstance(): MemoFragment {
            return MemoFragment()
        }
    }
}
