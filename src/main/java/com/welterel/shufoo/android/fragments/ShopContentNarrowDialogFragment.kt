/*
 * Shows a bottom-sheet filter dialog for ticking shop categories and choosing whether the map
 * shows the saved home area or the current location. When the view is created, the parent fragment
 * (through the listener) supplies the starting selection. The dialog then copies CATEGORIES into
 * its own items, ticks the ones already selected and binds them to a RecyclerView. Ticking,
 * clearing and switching tabs change only this local state. Confirming, or asking to change the
 * home area, builds a new ShopContentNarrowItem from the ticked items and the selected tab, passes
 * it to the listener and dismisses.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Constants.ALL_CATEGORY
import com.welterel.shufoo.android.entities.CategorySelectItem
import com.welterel.shufoo.android.util.BottomSheetDialogUtil
import com.welterel.shufoo.android.util.ModelUtil
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.NarrowItemRecyclerAdapter

@Suppress("SameParameterValue")
class ShopContentNarrowDialogFragment : BottomSheetDialogFragment() {
    /**
     * Links each map-area mode to a tab position. tabIndex must match the tab order in the layout,
     * because the selected tab position is turned back into a mode with fromInt.
     */
    enum class VisibleArea(val tabIndex: Int, val mode: String) {
        MyArea(VISIBLE_AREA_TAB_MY_AREA_POS, "myarea"),
        Location(VISIBLE_AREA_TAB_LOCATION_POS, "location");

        companion object {
            /**
             * Returns the entry whose tabIndex equals value. first throws NoSuchElementException
             * for any other value, such as the -1 that TabLayout reports when no tab is selected.
             */
            fun fromInt(value: Int) = VisibleArea.values().first { it.tabIndex == value }
        }
    }

    /**
     * Category row item: it passes icon, title and initial check state to NarrowItem and adds the
     * categoryId that selections are reported by.
     */
    data class WrapNarrowItem(
        val wrapIconResId: Int?,
        val wrapTitle: String,
        var wrapIsChecked: Boolean = false,
        val categoryId: String
    ) : NarrowItem(wrapIconResId, wrapTitle, wrapIsChecked)

    /**
     * Selection passed between the dialog and its listener: the ticked categories plus the map
     * area mode, defaulting to none and MyArea.
     */
    data class ShopContentNarrowItem(
        val selectedNarrowItems: MutableList<WrapNarrowItem> = mutableListOf(),
        var visibleArea: VisibleArea = VisibleArea.MyArea
    ) {
        companion object {
            @JvmStatic
            fun newInstance(
                categories: List<String>,
                useLocation: Boolean
            ): ShopContentNarrowItem {
                // useLocation true selects Location and false selects MyArea.
                return ShopContentNarrowItem(
                    createItemFromCategories(categories).toMutableList(),
                    if (useLocation) VisibleArea.Location else VisibleArea.MyArea
                )
            }

            @JvmStatic
            fun newInstance(categories: List<String>): ShopContentNarrowItem {
                return ShopContentNarrowItem(
                    createItemFromCategories(categories).toMutableList()
                )
            }

            /**
             * The output follows CATEGORIES order, not input order, and ids missing from
             * CATEGORIES are dropped. For example, one id listed twice plus an unknown id yields a
             * single item. Each call creates new items with their own mutable check flags.
             */
            private fun createItemFromCategories(selectedCategories: List<String>): List<WrapNarrowItem> {
                return CATEGORIES
                    .filter { selectedCategories.contains(it.id) }
                    .map {
                        WrapNarrowItem(
                            it.iconResId,
                            it.title,
                            it.isChecked,
                            it.id
                        )
                    }
            }

            /**
             * Fixed catalogue of selectable categories in display order. ALL_CATEGORY rows are
             * taken out of sequence and row 0 is not used. Each entry has its own drawable, which
             * the pre-ticking in onViewCreated relies on.
             */
            val CATEGORIES: List<CategorySelectItem> = listOf(
                CategorySelectItem(R.drawable.cate01, ALL_CATEGORY[1][0], ALL_CATEGORY[1][1], false),
                CategorySelectItem(R.drawable.cate02, ALL_CATEGORY[3][0], ALL_CATEGORY[3][1], false),
                CategorySelectItem(R.drawable.cate03, ALL_CATEGORY[4][0], ALL_CATEGORY[4][1], false),
                CategorySelectItem(R.drawable.cate04, ALL_CATEGORY[5][0], ALL_CATEGORY[5][1], false),
                CategorySelectItem(R.drawable.cate05, ALL_CATEGORY[7][0], ALL_CATEGORY[7][1], false),
                CategorySelectItem(R.drawable.cate06, ALL_CATEGORY[2][0], ALL_CATEGORY[2][1], false),
                CategorySelectItem(R.drawable.cate07, ALL_CATEGORY[6][0], ALL_CATEGORY[6][1], false),
                CategorySelectItem(R.drawable.cate08, ALL_CATEGORY[8][0], ALL_CATEGORY[8][1], false),
                CategorySelectItem(R.drawable.cate09, ALL_CATEGORY[9][0], ALL_CATEGORY[9][1], false),
                CategorySelectItem(R.drawable.cate10, ALL_CATEGORY[10][0], ALL_CATEGORY[10][1], false),
                CategorySelectItem(R.drawable.cate11, ALL_CATEGORY[11][0], ALL_CATEGORY[11][1], false),
                CategorySelectItem(R.drawable.cate12, ALL_CATEGORY[12][0], ALL_CATEGORY[12][1], false),
                CategorySelectItem(R.drawable.cate13, ALL_CATEGORY[13][0], ALL_CATEGORY[13][1], false),
                CategorySelectItem(R.drawable.cate14, ALL_CATEGORY[14][0], ALL_CATEGORY[14][1], false),
                CategorySelectItem(R.drawable.cate15, ALL_CATEGORY[15][0], ALL_CATEGORY[15][1], false),
                CategorySelectItem(R.drawable.cate16, ALL_CATEGORY[16][0], ALL_CATEGORY[16][1], false),
                CategorySelectItem(R.drawable.cate17, ALL_CATEGORY[17][0], ALL_CATEGORY[17][1], false),
                CategorySelectItem(R.drawable.cate18, ALL_CATEGORY[18][0], ALL_CATEGORY[18][1], false),
                CategorySelectItem(R.drawable.cate19, ALL_CATEGORY[19][0], ALL_CATEGORY[19][1], false),
                CategorySelectItem(R.drawable.cate20, ALL_CATEGORY[20][0], ALL_CATEGORY[20][1], false),
                CategorySelectItem(R.drawable.cate21, ALL_CATEGORY[21][0], ALL_CATEGORY[21][1], false),
                CategorySelectItem(R.drawable.cate22, ALL_CATEGORY[22][0], ALL_CATEGORY[22][1], false),
                CategorySelectItem(R.drawable.cate23, ALL_CATEGORY[23][0], ALL_CATEGORY[23][1], false),
                CategorySelectItem(R.drawable.cate24, ALL_CATEGORY[24][0], ALL_CATEGORY[24][1], false),
                CategorySelectItem(R.drawable.cate25, ALL_CATEGORY[25][0], ALL_CATEGORY[25][1], false),
                CategorySelectItem(R.drawable.cate26, ALL_CATEGORY[26][0], ALL_CATEGORY[26][1], false),
                CategorySelectItem(R.drawable.cate27, ALL_CATEGORY[27][0], ALL_CATEGORY[27][1], false),
                CategorySelectItem(R.drawable.cate28, ALL_CATEGORY[28][0], ALL_CATEGORY[28][1], false),
                CategorySelectItem(R.drawable.cate29, ALL_CATEGORY[29][0], ALL_CATEGORY[29][1], false),
                CategorySelectItem(R.drawable.cate30, ALL_CATEGORY[30][0], ALL_CATEGORY[30][1], false),
                CategorySelectItem(R.drawable.cate31, ALL_CATEGORY[31][0], ALL_CATEGORY[31][1], false)
            )
        }

        /**
         * Recomputed from selectedNarrowItems on each call, so items added later are included.
         */
        fun getSelectedCategoryIds() = selectedNarrowItems.map { it.categoryId }

        /**
         * 地図での表示エリアを「現在地」に変更する
         */
        fun changeAreaToLocation() {
            visibleArea = VisibleArea.Location
        }

        /**
         * 既存の選択済みカテゴリリストに、新規のカテゴリを追加する。
         * 既にカテゴリが選択済みのものについては変更しない。
         *
         * @param categories 追加するカテゴリ
         */
        fun addSelectedCategories(categories: List<String>) {
            // 選択済みのカテゴリを省いた新規選択カテゴリ
            val newSelectedItems = categories.filter { !getSelectedCategoryIds().contains(it) }
            // getSelectedCategoryIds is re-evaluated for each candidate inside the filter above.
            // Duplicate ids survive that filter, but createItemFromCategories yields one item per
            // id, so a single call adds no duplicates.
            if (newSelectedItems.isEmpty()) {
                return
            }

            // 新規追加するアイテム
            val items = createItemFromCategories(newSelectedItems)
            this.selectedNarrowItems.addAll(items)
        }
    }

    /**
     * The parent fragment must implement this, because onViewCreated casts parentFragment to it.
     * onPreLoad supplies the starting selection, and the other two methods receive a newly built
     * selection.
     */
    interface ShopContentNarrowDialogFragmentListener {
        fun onPreLoadShopContentNarrowDialogFragment(): ShopContentNarrowItem
        fun onConfirmShopContentNarrowDialogFragment(data: ShopContentNarrowItem)
        fun onShouldMyAreaChangeShopContentNarrowDialogFragment(data: ShopContentNarrowItem)
    }

    /**
     * Per-dialog copy of CATEGORIES whose check flags hold the user's edits. The adapter's list
     * shares these same objects, and confirm and change-area read the ticked items from here.
     */
    private val mCategoryItems: List<WrapNarrowItem> =
        ShopContentNarrowItem.CATEGORIES
            .map {
                WrapNarrowItem(
                    it.iconResId,
                    it.title,
                    it.isChecked,
                    it.id
                )
            }
    private lateinit var mShopContentNarrowItem: ShopContentNarrowItem
    private lateinit var mCategoryListAdapter: NarrowItemRecyclerAdapter
    private lateinit var mTitle: TextView
    private lateinit var mClose: View
    private lateinit var mClear: View
    private lateinit var mRoot: View
    private lateinit var mCategoryList: RecyclerView
    /**
     * Internal so that BottomSheetSlideCallback can set its y during slides.
     */
    internal lateinit var mBottomArea: View
    private lateinit var mConfirm: View
    private lateinit var mMyAreaInfoArea: View
    private lateinit var mMyAreaAddress: TextView
    private lateinit var mChangeMyArea: View
    private lateinit var mVisibleAreaTab: TabLayout
    private lateinit var mTitleArea: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 状態復元時はダイアログを閉じる
        if (savedInstanceState != null) {
            // A recreated dialog is closed instead of rebuilt, so the selection never has to
            // survive recreation.
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_shop_content_narrow_dialog,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null parent, or one that does not implement the listener, makes this cast throw. The
        // starting selection is read first because the tab selection and pre-ticking below depend
        // on it.
        val listener = parentFragment as ShopContentNarrowDialogFragmentListener
        mShopContentNarrowItem = listener.onPreLoadShopContentNarrowDialogFragment()

        mTitle = view.findViewById(R.id.title)
        mTitle.text = "絞り込み"

        mClose = view.findViewById(R.id.close)
        mClose.setOnClickListener {
            // 閉じるだけ
            dismiss()
        }

        mMyAreaInfoArea = view.findViewById(R.id.myAreaInfoArea)
        mMyAreaAddress = view.findViewById(R.id.myAreaAddress)
        mMyAreaAddress.text = getMyAreaAddress(requireContext())
        mChangeMyArea = view.findViewById(R.id.changeMyArea)
        mChangeMyArea.setOnClickListener {
            // The lambda reads mVisibleAreaTab, which is assigned further down. It only runs on
            // click, after setup has finished. It sends the current unconfirmed ticks and tab, not
            // mShopContentNarrowItem.
            listener.onShouldMyAreaChangeShopContentNarrowDialogFragment(
                ShopContentNarrowItem(
                    mCategoryItems.filter { it.isChecked }.toMutableList(),
                    VisibleArea.fromInt(mVisibleAreaTab.selectedTabPosition)
                )
            )
            dismiss()
        }

        mVisibleAreaTab = view.findViewById(R.id.visibleAreaTab)
        // Registered before the selectTab call below so that the initial selection can set the
        // info area: the MyArea tab shows it, and any other tab makes it INVISIBLE, which keeps
        // its layout space. A null tab is ignored.
        setupVisibleAreaTab { tab ->
            if (tab == null)
                return@setupVisibleAreaTab

            when (tab.position) {
                VISIBLE_AREA_TAB_MY_AREA_POS -> mMyAreaInfoArea.visibility = View.VISIBLE
                else -> mMyAreaInfoArea.visibility = View.INVISIBLE
            }
        }
        // If the target tab is already selected, TabLayout reports a reselect, which
        // VisibleAreaTabListener ignores. In that case the info area keeps its layout visibility.
        mVisibleAreaTab.selectTab(mVisibleAreaTab.getTabAt(mShopContentNarrowItem.visibleArea.tabIndex))
        // Runs after selectTab so that its INVISIBLE overrides the tab callback. Selected and
        // unselected text share one color, the indicator takes the background color and both tab
        // views are disabled, so the chosen tab stays but cannot be changed. arguments!! throws if
        // no arguments were set, as they are by show().
        if (arguments!!.getBoolean(ARG_IS_FAVORITE_ONLY, false)) {
            mMyAreaInfoArea.visibility = View.INVISIBLE
            mVisibleAreaTab.setTabTextColors(
                mVisibleAreaTab.tabTextColors!!.defaultColor,
                mVisibleAreaTab.tabTextColors!!.defaultColor
            )
            mVisibleAreaTab.setSelectedTabIndicatorColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.shopContentNarrowBg
                )
            )
            mVisibleAreaTab.getTabAt(0)?.view?.isEnabled = false
            mVisibleAreaTab.getTabAt(1)?.view?.isEnabled = false
        }

        mClear = view.findViewById(R.id.clear)
        mClear.setOnClickListener {
            // Unticks everything without touching the tab or calling the listener. Nothing is
            // reported until confirm.
            mCategoryItems.forEach { it.isChecked = false }
            mCategoryListAdapter.update(mCategoryItems)
        }

        mConfirm = view.findViewById(R.id.confirm)
        mConfirm.setOnClickListener {
            // Builds a new selection from the ticked items and the current tab.
            // mShopContentNarrowItem itself is left unchanged.
            listener.onConfirmShopContentNarrowDialogFragment(
                ShopContentNarrowItem(
                    mCategoryItems.filter { it.isChecked }.toMutableList(),
                    VisibleArea.fromInt(mVisibleAreaTab.selectedTabPosition)
                )
            )
            dismiss()
        }

        // Pre-ticks items by comparing icon resource ids rather than categoryId. This works
        // because each CATEGORIES entry has a different drawable.
        mCategoryItems.forEach { category ->
            category.isChecked =
                mShopContentNarrowItem.selectedNarrowItems.any { it.iconResId == category.iconResId }
        }

        // The adapter gets a new list holding the same item objects. The callback indexes
        // mCategoryItems by adapter position and stores the inverse of the flag it receives, so
        // both lists must keep the same order.
        mCategoryListAdapter = NarrowItemRecyclerAdapter(
            requireActivity(),
            mCategoryItems.toMutableList(),
            { _, position, isChecked ->
                mCategoryItems[position].isChecked = !isChecked
            }
        )
        mCategoryList = view.findViewById(R.id.categoryItemList)
        mCategoryList.adapter = mCategoryListAdapter

        mTitleArea = view.findViewById(R.id.titleArea)
        mBottomArea = view.findViewById(R.id.bottomArea)

        mRoot = view.findViewById(R.id.root)

        // The default dialog of BottomSheetDialogFragment is a BottomSheetDialog, so this cast
        // gives access to its behavior.
        val behavior = (dialog as BottomSheetDialog).behavior
        // Uses the same 0.9f ratio as the slide callback below, so change both together.
        BottomSheetDialogUtil.adjustHeight(
            view,
            mTitleArea,
            0.9f,
            behavior,

            mCategoryList
        )

        val slideCallback = BottomSheetSlideCallback(view, 0.9f, this)

        // Posted so it runs after layout, once view and mBottomArea heights are known. It places
        // the bottom area once before any drag happens, and onSlide ignores the bottomSheet
        // argument.
        mRoot.post {
            slideCallback.onSlide(mRoot.parent as View, 0f)
        }

        // スライドに合わせて下部エリアの位置を調整する
        behavior.addBottomSheetCallback(slideCallback)
    }


    /**
     * 表示エリア変更タブの制御を行う
     */
    private fun setupVisibleAreaTab(onTabSelected: (TabLayout.Tab?) -> Unit) {
        // Adds a new listener on each call, and the view setup calls it once.
        mVisibleAreaTab.addOnTabSelectedListener(VisibleAreaTabListener(onTabSelected))
    }

    /**
     * Joins three stored strings, each defaulting to empty, as zip, a space, then pref and address
     * with no separator. For example, zip 100-0001, pref A and address B give "100-0001 AB".
     */
    private fun getMyAreaAddress(context: Context): String {
        val pref = ModelUtil.readString(context, "pref name", "")
        val zip = ModelUtil.readString(context, "zip name", "")
        val address = ModelUtil.readString(context, "address name", "")

        return "${zip} ${pref}${address}"
    }

    companion object {
        private const val ARG_IS_FAVORITE_ONLY: String = "ARG_IS_FAVORITE_ONLY"
        /**
         * Tab positions shared by VisibleArea and the tab callback. They must match the layout's
         * tab order, as must the literal indexes 0 and 1 that favorite-only mode disables.
         */
        private const val VISIBLE_AREA_TAB_MY_AREA_POS: Int = 0
        private const val VISIBLE_AREA_TAB_LOCATION_POS: Int = 1

        fun isExists(fm: FragmentManager): Boolean {
            // Finds any instance held by the manager, whatever its tag.
            return fm.fragments.any { it is ShopContentNarrowDialogFragment }
        }

        @JvmStatic
        fun show(tag: String, isFavoriteOnly: Boolean, fragmentManager: FragmentManager) {
            // Passes the favorite-only flag through arguments, which onViewCreated reads, then
            // shows the dialog under the given tag.
            val f = ShopContentNarrowDialogFragment()
            f.arguments = Bundle().apply {
                putBoolean(ARG_IS_FAVORITE_ONLY, isFavoriteOnly)
            }
            f.show(fragmentManager, tag)
        }
    }

}
