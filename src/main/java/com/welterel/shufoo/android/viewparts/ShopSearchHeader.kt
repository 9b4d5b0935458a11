/*
 * Implements a collapsible search header as a Toolbar that holds a text field, a search-history
 * list and a two-page pager of shop and address results. Typing drives the flow: the text watcher
 * switches between the history area and the search area, a timer debounces input, and the page for
 * the selected tab calls either the shop search API or the free-word address API and pushes the
 * results into its result adapter. Selecting a history entry, shop, keyword row or address records
 * history through mHistoryLogic, reports to the host through the on* callback properties and
 * collapses the header with hide(). The mSearching flag, mSearchedShopList and
 * mLastSearchStartedWord are shared across these paths. getActivity must be set before init(), and
 * init() must run before any other member is used.
 */
package com.welterel.shufoo.android.viewparts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mapbox.mapboxsdk.geometry.LatLng
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.ShufooApp
import com.welterel.shufoo.android.api.APIBelralorFreeWord
import com.welterel.shufoo.android.api.APIShopsSearch
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper
import com.welterel.shufoo.android.api.mapper.ShopsSearchRequestMapper
import com.welterel.shufoo.android.entities.CategorySelectItem
import com.welterel.shufoo.android.entities.BelralorFreewordResult
import com.welterel.shufoo.android.entities.SearchShop
import com.welterel.shufoo.android.entities.ShopList
import com.welterel.shufoo.android.entities.ShopSearchHistoryData
import com.welterel.shufoo.android.extension.dp
import com.welterel.shufoo.android.fragments.ShopSearchScemeInfo
import com.welterel.shufoo.android.helper.SearchHelper
import com.welterel.shufoo.android.logic.ShopSearchHistoryLogic
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.StringUtils
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchHistoryRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchSearchResultAdapter
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchSearchResultItem
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchTabPagerAdapter
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchTabPagerItem
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule

class ShopSearchHeader @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null,
    defStyleAttr: Int = 0
) : Toolbar(context, attrs, defStyleAttr) {

    /**
     * The chained values give VISIBLE_NO = -1, VISIBLE_HISTORY = 0, VISIBLE_SHOP_SEARCH = 1 and
     * VISIBLE_ADDRESS_SEARCH = 2. TAB_SHOP_SEARCH = 0 and TAB_ADDRESS_SEARCH = 1 match the pager
     * positions that the TabLayoutMediator labels in initTab.
     */
    companion object {
        const val VISIBLE_NO = -1
        const val VISIBLE_HISTORY = VISIBLE_NO + 1
        const val VISIBLE_SHOP_SEARCH = VISIBLE_HISTORY + 1
        const val VISIBLE_ADDRESS_SEARCH = VISIBLE_SHOP_SEARCH + 1

        const val TAB_SHOP_SEARCH = 0
        const val TAB_ADDRESS_SEARCH = TAB_SHOP_SEARCH + 1

        /**
         * Evaluates to 7. It is the page size for debounced address suggestions and also the hit
         * threshold for the address hasMore flag. SEARCH_SIZE (100) is the shop page size, the cap
         * passed to mSearchedShopList.replace and the result limit for a full address search.
         */
        private const val SUGGEST_BELRALOR_SEARCH_SIZE = 6 + 1
        private const val SEARCH_SIZE = 100
    }

    /**
     * Read afresh on every access through mActivity. If it yields null when init() runs, initTab
     * and initHistory return early and leave their adapters unassigned, so it must be set first.
     */
    var getActivity: (() -> Activity?)? = null

    /**
     * The item is null when actionSearch completes a shop search, and its inner item is null for
     * the keyword row. The list is the shops from the latest shop search.
     */
    var onShopSelected: ((ShopSearchSearchResultItem<SearchShop>?, shops: List<SearchShop>) -> Unit)? = null
    var onAddressSelected: ((ShopSearchSearchResultItem<BelralorFreewordResult>) -> Unit)? = null
    var onHistorySelected: ((ShopSearchHistoryData) -> Unit)? = null
    var onSearchAreaHideEnded: (() -> Unit)? = null
    var onClearKeywordOnMap: (() -> Unit)? = null

    /**
     * On a failed request, receives an action object built from that request's arguments so the
     * host can repeat it.
     */
    var onRetry: ((() -> Unit) -> Unit)? = null

    /**
     * Invoked for every shop mapped after a successful shop search. A null supplier counts as no
     * favourites.
     */
    var favShops: (() -> List<String>)? = null

    private val mActivity: Activity?
        get() = getActivity?.invoke()

    private lateinit var mInfo: ShopSearchScemeInfo
    /**
     * Invoked at request and history time, so each search and history entry uses the location
     * current at that moment.
     */
    private lateinit var mCurrentLatLng: () -> LatLng

    private lateinit var mHistoryLogic: ShopSearchHistoryLogic

    private lateinit var mSearchEdit: AppCompatEditText
    private lateinit var mClearSearchEdit: ImageView
    private lateinit var mSearchCancel: AppCompatButton
    private lateinit var mNarrowBtn: View
    private lateinit var mHistoryArea: View
    private lateinit var mHistoryList: RecyclerView
    private lateinit var mHistoryListAdapter: ShopSearchHistoryRecyclerAdapter
    private lateinit var mSearchTitle: AppCompatTextView
    private lateinit var mClearHistory: View
    private lateinit var mSearchArea: View
    private lateinit var mSearchLoading: View
    private lateinit var mTab: TabLayout
    private lateinit var mSearchPager: ViewPager2
    private lateinit var mShopSearchShopSearchResultAdapter: ShopSearchSearchResultAdapter<SearchShop>
    private lateinit var mShopSearchAddressSearchResultAdapter: ShopSearchSearchResultAdapter<BelralorFreewordResult>
    private lateinit var mShopSearchTabPagerAdapter: ShopSearchTabPagerAdapter

    /**
     * Attached to the history list and handed to the tab pager adapter. Every intercepted touch
     * hides the keyboard, and returning false lets the list still handle the gesture.
     */
    private val mKeyboardHideTouchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            hideKeyboard()
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }

    val keyword: String
        get() = mSearchEdit.text.toString()

    /**
     * History wins over search. If the search area is visible, the selected tab decides between
     * the two search states. Example: search area visible with tab 1 selected gives
     * VISIBLE_ADDRESS_SEARCH (2). With neither area visible the result is VISIBLE_NO.
     */
    val visibleStatus: Int
        get() {
            if (mHistoryArea.visibility == View.VISIBLE) {
                return VISIBLE_HISTORY
            }

            if (mSearchArea.visibility == View.VISIBLE) {
                if (mTab.selectedTabPosition == TAB_SHOP_SEARCH) {
                    return VISIBLE_SHOP_SEARCH
                }
            }
            if (mSearchArea.visibility == View.VISIBLE) {
                if (mTab.selectedTabPosition == TAB_ADDRESS_SEARCH) {
                    return VISIBLE_ADDRESS_SEARCH
                }
            }

            return VISIBLE_NO
        }

    /**
     * True only in the collapsed state, because hide() shows the narrow button and showCommon()
     * removes it.
     */
    private val isNotVisibleSearch: Boolean
        get() {
            return mNarrowBtn.visibility == View.VISIBLE
        }

    /**
     * Last text for which the watcher started a debounce, so repeated change events with equal
     * text do not restart it. hide() resets it to null.
     */
    private var mLastSearchStartedWord: String? = null

    /**
     * The field is disabled in initSearchEdit, and only this call enables it.
     */
    fun ready() {
        mSearchEdit.isEnabled = true
    }

    fun onPause() {
        if (visibleStatus == VISIBLE_NO) {
            return
        }
        hide()
    }

    private val mSearchedShopList = ShopList()

    /**
     * Set when a shop or address request starts and cleared in its callback. While it is set, new
     * requests and actionSearch return at once, so only one request runs at a time.
     */
    private var mSearching = false

    /**
     * Views are looked up first. initTab must run before hide() because hide() clears the result
     * adapters that initTab creates, and the final hide() leaves the header collapsed.
     */
    fun init(info: ShopSearchScemeInfo, currentLatLng: () -> LatLng) {
        mInfo = info
        mCurrentLatLng = currentLatLng
        mHistoryLogic = ShufooApp.sShopSearchHistoryLogic()

        mNarrowBtn = findViewById(R.id.header_narrow_frame)
        mSearchEdit = findViewById(R.id.search_edit)
        mSearchCancel = findViewById(R.id.search_cancel)
        mHistoryList = findViewById(R.id.historyList)
        mHistoryList.addOnItemTouchListener(mKeyboardHideTouchListener)
        mHistoryArea = findViewById(R.id.historyArea)
        mSearchTitle = findViewById(R.id.searchTitle)
        mClearHistory = findViewById(R.id.clearHistory)
        mSearchArea = findViewById(R.id.searchArea)
        mSearchLoading = findViewById(R.id.search_loading)
        mTab = findViewById(R.id.tab)
        mSearchPager = findViewById(R.id.searchPager)
        // Pages change only through the tabs or setCurrentItem, never by swiping.
        mSearchPager.isUserInputEnabled = false
        mClearSearchEdit = findViewById(R.id.clear_search_edit)
        // Stays hidden until the text watcher sees text.
        mClearSearchEdit.visibility = View.GONE
        mClearSearchEdit.setOnClickListener {
            mSearchEdit.text?.clear()
            // In the collapsed state, clearing the field also tells the map to drop its keyword.
            if (visibleStatus == VISIBLE_NO) {
                onClearKeywordOnMap?.invoke()
            }
        }

        // hide() runs before clearText(), so the text watcher sees VISIBLE_NO and only hides the
        // clear icon instead of reopening the history area.
        mSearchCancel.setOnClickListener {
            hide()
            clearText()
        }

        initTab()
        initSearchEdit()
        initHistory()

        hide()
    }

    /**
     * Opens the panel first so that setText fires the watcher in an expanded state, which switches
     * to the search area and starts a suggestion. setCurrentItem then moves to the scheme's tab,
     * and its page callback restarts the debounce for that tab.
     */
    fun handleSchemeIfNeed() {
        if (!mInfo.hasScheme) {
            return
        }

        showHistoryOrSearch()

        if (mInfo.keyword.isNotEmpty()) {
            mSearchEdit.setText(mInfo.keyword)
            mSearchPager.setCurrentItem(mInfo.tab, false)
        }
    }

    fun clearText() {
        mSearchEdit.text?.clear()
    }

    fun setText(text: String?) {
        mSearchEdit.setText(text)
    }

    /**
     * Without text there is nothing being searched, so no spinner is shown.
     */
    fun startLoading() {
        if (mSearchEdit.text.isNullOrEmpty()) {
            return
        }
        mSearchLoading.visibility = View.VISIBLE
    }

    fun endLoading() {
        mSearchLoading.visibility = View.GONE
    }

    /**
     * Appends to the existing items without removing duplicates.
     */
    fun addCategoryItems(items: List<CategorySelectItem>) {
        mSearchedShopList.categoryItems.addAll(items)
    }

    fun addNarrowItems(items: List<NarrowItem>) {
        mSearchedShopList.narrowItems.addAll(items)
    }

    fun setOnNarrowButtonClicked(listener: View.OnClickListener) {
        mNarrowBtn.setOnClickListener(listener)
    }

    /**
     * Shows results when the current text is accepted by isCorrectQueryBySuggest, and the history
     * list otherwise.
     */
    private fun showHistoryOrSearch() {
        if (SearchHelper.isCorrectQueryBySuggest(keyword)) {
            showSearch()
        } else {
            showHistory()
        }
    }

    /**
     * Reloads history from mHistoryLogic on every call and clears both result lists, so leaving
     * and re-entering the search area never shows old results.
     */
    private fun showHistory() {
        AnalyticsLogger.sendShopSearchFreeWordHistoryScreenLog(mActivity)

        mHistoryArea.visibility = View.VISIBLE
        mHistoryListAdapter.update(mHistoryLogic.getAll())
        mShopSearchShopSearchResultAdapter.clear()
        mShopSearchAddressSearchResultAdapter.clear()
        toggleHistoryHeaderVisibility()

        showCommon()
    }

    /**
     * Logs the screen view for the selected tab and reinitialises the pager adapter before showing
     * the area.
     */
    private fun showSearch() {
        sendSearchAreaLog()
        mShopSearchTabPagerAdapter.init()
        mSearchArea.visibility = View.VISIBLE
        showCommon()
    }

    /**
     * Shared expanded-state setup. Hiding the narrow button makes isNotVisibleSearch false, which
     * the text watcher needs before it starts suggestions. Elevation goes to 999dp here and back
     * to 1dp in hide().
     */
    private fun showCommon() {
        mClearSearchEdit.setImageResource(R.drawable.icon_text_clear_on)
        mSearchCancel.visibility = View.VISIBLE
        mNarrowBtn.visibility = View.GONE
        elevation = 999.dp.toFloat()
    }

    private fun toggleHistoryHeaderVisibility() {
        // INVISIBLE instead of GONE keeps the header's layout space when history is empty.
        mClearHistory.visibility =
            if (mHistoryListAdapter.itemCount == 0) View.INVISIBLE else View.VISIBLE
    }

    private fun hideHistory() {
        mHistoryArea.visibility = View.GONE
    }

    private fun hideSearch() {
        mSearchArea.visibility = View.GONE
    }

    /**
     * Resets to the collapsed state. Both areas are hidden before the first tab is selected, so a
     * page callback triggered by that selection sees VISIBLE_NO and starts no search. Cancelling
     * the timer stops any pending suggestion from firing after the collapse.
     */
    private fun hide() {
        elevation = 1.dp.toFloat()
        mHistoryArea.visibility = View.GONE
        mNarrowBtn.visibility = View.VISIBLE
        mSearchCancel.visibility = View.GONE
        mSearchArea.visibility = View.GONE
        hideKeyboard()
        onSearchAreaHideEnded?.invoke()
        mSearchEdit.clearFocus()
        mSearchedShopList.clear()
        mShopSearchShopSearchResultAdapter.clear()
        mShopSearchAddressSearchResultAdapter.clear()
        mLastSearchStartedWord = null
        mSuggestSearchTimer?.cancel()
        mClearSearchEdit.setImageResource(R.drawable.icon_text_clear)
        mTab.getTabAt(0)?.select()
    }

    private fun hideKeyboard() {
        AndroidUtil.hideSoftKeyboard(mActivity)
    }

    /**
     * Holds at most one pending debounce. It is cancelled by hide(), by emptying the text and by
     * the next suggestSearch call.
     */
    private var mSuggestSearchTimer: Timer? = null

    // Debounces suggestion requests while the user is typing
    private fun suggestSearch() {
        // Each call discards the previous timer, so only the last change within 400 ms leads to a
        // request.
        mSuggestSearchTimer?.cancel()

        mSuggestSearchTimer = Timer().also { timer ->
            timer.schedule(delay = TimeUnit.MILLISECONDS.toMillis(400)) {
                // The Timer callback runs on a background thread, so the view work is posted to
                // the main looper.
                Handler(Looper.getMainLooper()).post {
                    val text = mSearchEdit.text ?: return@post
                    // The text is re-read when the timer fires, not when it was scheduled.
                    val q = StringUtils.trim(text.toString())
                    if (!SearchHelper.isCorrectQueryBySuggest(q)) {
                        return@post
                    }
                    if (mTab.selectedTabPosition == TAB_SHOP_SEARCH) {
                        // Skips the request when this adapter already holds results for the same
                        // word.
                        if (mShopSearchShopSearchResultAdapter.searchedWord == q) {
                            return@post
                        }
                        suggestShopSearch(q)
                    } else {
                        if (mShopSearchAddressSearchResultAdapter.searchedWord == q) {
                            return@post
                        }
                        // Debounced address suggestions request 7 items, keep at most 21 and do
                        // not show all of them.
                        suggestAddressSearch(q, SUGGEST_BELRALOR_SEARCH_SIZE, 21, false)
                    }
                }
            }
        }
    }

    /**
     * Used by the address show-more row and by actionSearch. Without a keyword it repeats the
     * adapter's last searched word, requesting 34 items, keeping up to 100 and showing all.
     */
    private fun suggestAddressSearch(keyword: String? = null) {
        val q = keyword ?: mShopSearchAddressSearchResultAdapter.searchedWord
        suggestAddressSearch(q, 34, SEARCH_SIZE, true)
    }

    internal fun suggestAddressSearch(
        keyword: String,
        pageSize: Int,
        obtainResultMaxSize: Int,
        showAll: Boolean
    ) {
        if (mSearching) {
            return
        }
        mSearching = true

        // The loading state and an emptied list appear on the address page before the response
        // arrives.
        mShopSearchTabPagerAdapter.startLoading(TAB_ADDRESS_SEARCH)
        mShopSearchAddressSearchResultAdapter.clear()

        val q = keyword

        APIBelralorFreeWord().start(
            "Shufoo_app",
            q,
            pageSize
        ) { res, e ->
            mActivity ?: return@start
            // The callback stops early once the activity is gone. If the header collapsed while
            // the request was running, it ends loading but discards the response.
            mSearching = false
            mShopSearchTabPagerAdapter.endLoading(TAB_ADDRESS_SEARCH)
            if (visibleStatus == VISIBLE_NO) {
                return@start
            }

            // On error, both the shop list and the address results are emptied before the retry
            // action is handed to onRetry.
            if (e != null) {
                mSearchedShopList.clear()
                mShopSearchAddressSearchResultAdapter.clear()
                mShopSearchTabPagerAdapter.notify(TAB_ADDRESS_SEARCH)
                onRetry?.invoke(
                    SuggestAddressSearchAction(this, keyword, pageSize, obtainResultMaxSize, showAll)
                )
                return@start
            }

            val belralorResult = createBelralorResultMap(q, res, obtainResultMaxSize)
            val items = belralorResult.map {
                ShopSearchSearchResultItem(
                    it.getIconResId(),
                    it.title,
                    item = it
                )
            }.toMutableList()

            // True when any result whose category is in SEARCH_USE_CATEGORY_LIST reports more than
            // 7 hits. For example, a hit count of 12 in such a category sets it.
            val hasMore = res.result
                .filter { SearchHelper.SEARCH_USE_CATEGORY_LIST.contains(it.category) }
                .any { it.hit.toInt() > SUGGEST_BELRALOR_SEARCH_SIZE }

            mShopSearchAddressSearchResultAdapter.update(q, items, hasMore, showAll)
            mShopSearchTabPagerAdapter.notify(TAB_ADDRESS_SEARCH)
        }
    }

    /**
     * onSuccess runs only after a successful response has been written to the adapter.
     * actionSearch uses it to select the keyword.
     */
    internal fun suggestShopSearch(keyword: String, onSuccess: (() -> Unit)? = null) {
        if (mSearching) {
            return
        }
        mSearching = true

        mShopSearchTabPagerAdapter.startLoading(TAB_SHOP_SEARCH)
        mShopSearchShopSearchResultAdapter.clear()

        // Only the API request uses the escaped form. The adapter and the keyword row keep the
        // keyword as given.
        val q = SearchHelper.escapeShopSearchNGWord(keyword)

        APIShopsSearch().call(
            ShopsSearchRequestMapper.Builder()
                .latLng(
                    mCurrentLatLng.invoke().latitude,
                    mCurrentLatLng.invoke().longitude
                )
                .keyword(q)
                .pageSize(SEARCH_SIZE)
                .build()
        ) { e, shops ->
            mActivity ?: return@call
            mSearching = false
            mShopSearchTabPagerAdapter.endLoading(TAB_SHOP_SEARCH)
            if (visibleStatus == VISIBLE_NO) {
                return@call
            }

            if (e != null) {
                mSearchedShopList.clear()
                mShopSearchShopSearchResultAdapter.clear()
                mShopSearchTabPagerAdapter.notify(TAB_SHOP_SEARCH)
                onRetry?.invoke(SuggestShopSearchAction(this, keyword, onSuccess ?: {}))
                return@call
            }

            // Replaces the stored shops with the mapped response, capped at SEARCH_SIZE. A null
            // response list becomes an empty list.
            mSearchedShopList.replace(
                shops?.map { shopMapper ->
                    SearchShop.fromMapper(shopMapper, favShops?.invoke() ?: emptyList())
                } ?: mutableListOf(),
                SEARCH_SIZE
            )

            // Rows come from the filtered view of the stored shops.
            val items = mSearchedShopList.filtered.map {
                ShopSearchSearchResultItem(
                    R.drawable.icon_loc,
                    it.name,
                    it.connectedAddress,
                    it
                )
            }.toMutableList().also { list ->
                if (list.isNotEmpty()) {
                    // A keyword row with a null item goes on top only when there is at least one
                    // shop. selectShop treats that null item as a keyword search.
                    list.add(0, ShopSearchSearchResultItem(
                        R.drawable.icon_search_on_suggest,
                        keyword,
                        item = null
                    ))
                }
            }

            // The count includes the keyword row, so 21 shops plus the row (22 items) sets the
            // more flag.
            mShopSearchShopSearchResultAdapter.update(
                keyword,
                items,
                items.size > 21
            )

            mShopSearchTabPagerAdapter.notify(TAB_SHOP_SEARCH)

            onSuccess?.invoke()
        }
    }

    private fun createBelralorResultMap(
        q: String,
        res: BelralorFreeWordSearchMapper,
        size: Int
    ): List<BelralorFreewordResult> = if (TextUtils.isDigitsOnly(q.substring(0, 1))) {
        // A leading digit, as in "1234", selects the zip-prioritising processing, and any other
        // first character selects the general one. q must not be empty, because substring(0, 1)
        // throws on an empty string.
        SearchHelper.processFreeWordAPIDataPrioritizeZip2(res, size)
    } else {
        SearchHelper.processFreeWordAPIData2(res, size)
    }

    /**
     * Nothing is set up if no activity is available. Deleting one entry or all entries redraws the
     * list through showHistory().
     */
    private fun initHistory() {
        val context: Context = mActivity ?: return
        mClearHistory.setOnClickListener {
            mHistoryLogic.deleteAll()
            showHistory()
        }
        mHistoryListAdapter = ShopSearchHistoryRecyclerAdapter(
            context,
            mHistoryLogic.getAll(),
            {
                mHistoryLogic.delete(it)
                showHistory()
            },
            { item ->
                hide()
                // The header collapses before the text is written, so setText only toggles the
                // clear icon and starts no suggestion. Only shop and keyword entries put their
                // word back into the field.
                if (item.isShopHistory || item.isKeywordHistory) {
                    setText(item.getSearchWord())
                }
                mHistoryLogic.reAddHistory(item)
                onHistorySelected?.invoke(item)
            }
        )
        mHistoryList.adapter = mHistoryListAdapter
    }

    private fun initTab() {
        val activity: Context = mActivity ?: return
        mShopSearchShopSearchResultAdapter = ShopSearchSearchResultAdapter(
            activity,
            R.string.shop_search_shop_show_more,
            mutableListOf(),
            { suggest, item ->
                when {
                    // A null item is the keyword row, and the suggest flag separates suggestion
                    // taps from result taps for analytics.
                    item.item == null -> {
                        AnalyticsLogger.sendTapShopSearchKeywordShop(context, mShopSearchShopSearchResultAdapter.searchedWord)
                    }
                    suggest -> {
                        AnalyticsLogger.sendTapShopSearchSuggestShop(context, mShopSearchShopSearchResultAdapter.searchedWord)
                    }
                    else -> {
                        AnalyticsLogger.sendTapShopSearchResultShop(context, mShopSearchShopSearchResultAdapter.searchedWord)
                    }
                }
                selectShop(item)
            },
            {
                // On the shop tab, show-more only expands the loaded list. On the address tab it
                // sends a new, larger request.
                AnalyticsLogger.sendTapShopSearchShopMore(context)
                mShopSearchShopSearchResultAdapter.showMore()
            }
        )
        mShopSearchAddressSearchResultAdapter = ShopSearchSearchResultAdapter(
            activity,
            R.string.shop_search_address_show_more,
            mutableListOf(),
            func@{ suggest, item ->
                if (suggest) {
                    AnalyticsLogger.sendTapShopSearchSuggestAddress(context, mShopSearchAddressSearchResultAdapter.searchedWord)
                } else {
                    AnalyticsLogger.sendTapShopSearchResultAddress(context, mShopSearchAddressSearchResultAdapter.searchedWord)
                }
                // The header collapses even when the row has no item. In that case the tap records
                // no history and fires no callback.
                hide()
                val result = item.item ?: return@func
                if (result.isStation()) {
                    mHistoryLogic.addStation(
                        mShopSearchAddressSearchResultAdapter.searchedWord,
                        item.title,
                        result.latLng.latitude,
                        result.latLng.longitude
                    )
                } else {
                    mHistoryLogic.addAddress(
                        mShopSearchAddressSearchResultAdapter.searchedWord,
                        item.title,
                        result.latLng.latitude,
                        result.latLng.longitude
                    )
                }
                clearText()
                onAddressSelected?.invoke(item)
            },
            {
                AnalyticsLogger.sendTapShopSearchAddressMore(context)
                suggestAddressSearch()
            }
        )
        mShopSearchTabPagerAdapter = ShopSearchTabPagerAdapter(
            activity, listOf(
                ShopSearchTabPagerItem(
                    R.string.shop_search_shop_zero,
                    mShopSearchShopSearchResultAdapter
                ),
                ShopSearchTabPagerItem(
                    R.string.shop_search_address_zero,
                    mShopSearchAddressSearchResultAdapter
                )
            ),
            mKeyboardHideTouchListener
        )
        mSearchPager.adapter = mShopSearchTabPagerAdapter

        mSearchPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            // -1 means no page has been seen yet, so the first selection logs no screen view,
            // because showSearch already logs it.
            private var mPrevPagePos = -1

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // While collapsed, position 0 is recorded to match the tab that hide() selects,
                // and nothing else happens.
                if (visibleStatus == VISIBLE_NO) {
                    mPrevPagePos = 0
                    return
                }
                if (mPrevPagePos == position) {
                    return
                }

                val prev = mPrevPagePos

                mPrevPagePos = position

                if (prev != -1) {
                    sendSearchAreaLog()
                }
                // Switching tabs empties both lists and debounces a suggestion for the new tab
                // using the current text.
                mShopSearchAddressSearchResultAdapter.clear()
                mShopSearchShopSearchResultAdapter.clear()
                suggestSearch()
            }
        })
        TabLayoutMediator(mTab, mSearchPager) { tab, pos ->
            tab.setText(if (pos == 0) R.string.shop_search_tab_shop else R.string.shop_search_tab_address)
        }.attach()
    }

    private fun initSearchEdit() {
        mSearchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        mSearchEdit.isEnabled = false

        // Focusing while collapsed opens the panel. Setting the same text again then runs the
        // watcher in the expanded state, and because hide() cleared mLastSearchStartedWord, this
        // starts a suggestion for the existing text.
        mSearchEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && visibleStatus == VISIBLE_NO) {
                showHistoryOrSearch()
                if (!mSearchEdit.text.isNullOrEmpty()) {
                    setText(mSearchEdit.text.toString())
                }
            }
        }

        mSearchEdit.setOnEditorActionListener func@{ _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionSearch()
                return@func true
            }
            return@func false
        }

        mSearchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // The clear icon tracks the text in every state, but the rest of the handler runs
                // only while the panel is open.
                val notText = text.isNullOrEmpty()
                if (notText) {
                    mClearSearchEdit.visibility = View.GONE
                } else {
                    mClearSearchEdit.visibility = View.VISIBLE
                }
                val visibleStatus = visibleStatus
                if (visibleStatus == VISIBLE_NO) {
                    return
                }
                if (notText) {
                    // Emptying the field returns to the history list and drops any pending
                    // suggestion.
                    hideSearch()
                    showHistory()
                    mSuggestSearchTimer?.cancel()
                } else {
                    if (mHistoryArea.visibility == View.VISIBLE) {
                        hideHistory()
                        showSearch()
                    }
                    // Suggests only for text that differs from the last started word, and only
                    // while expanded.
                    if (mLastSearchStartedWord != text.toString() && !isNotVisibleSearch) {
                        mLastSearchStartedWord = text.toString()
                        suggestSearch()
                    }
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        mSearchEdit.setOnClickListener {
            showHistoryOrSearch()
        }
    }

    private fun selectShop(item: ShopSearchSearchResultItem<SearchShop>?) {
        // A null item or the keyword row records a keyword entry at the current location, while a
        // shop records a shop entry and puts its name in the field. The callback runs before
        // hide(), which clears mSearchedShopList.
        if (item?.item == null) {
            mHistoryLogic.addKeyword(
                mShopSearchShopSearchResultAdapter.searchedWord,
                mCurrentLatLng.invoke().latitude,
                mCurrentLatLng.invoke().longitude
            )
        } else {
            mHistoryLogic.addShop(
                item.item.id,
                mShopSearchShopSearchResultAdapter.searchedWord,
                item.title,
                item.item.latitude,
                item.item.longitude
            )
            setText(item.item.name)
        }
        onShopSelected?.invoke(item, mSearchedShopList.shops)
        hide()
    }

    private fun actionSearch() {
        // Does nothing while a request is running. Blank text only hides the keyboard.
        if (mSearching) {
            return
        }
        val trimmed = StringUtils.trim(mSearchEdit.text.toString())
        if (trimmed.isNullOrEmpty()) {
            hideKeyboard()
            return
        }
        if (mTab.selectedTabPosition == TAB_SHOP_SEARCH) {
            AnalyticsLogger.sendTapShopSearchKeywordShop(context, mShopSearchShopSearchResultAdapter.searchedWord)
            // On the shop tab, the search selects the keyword with a null item once results
            // arrive. On the address tab, it runs the full address search.
            suggestShopSearch(trimmed) {
                selectShop(null)
            }
        } else if (mTab.selectedTabPosition == TAB_ADDRESS_SEARCH) {
            AnalyticsLogger.sendTapShopSearchAddressMore(context)
            suggestAddressSearch(trimmed)
        }
        hideKeyboard()
    }

    private fun sendSearchAreaLog() {
        // Any tab other than the shop tab is logged as the address screen.
        if (mTab.selectedTabPosition == TAB_SHOP_SEARCH) {
            AnalyticsLogger.sendShopSearchFreeWordShopScreenLog(mActivity)
        } else {
            AnalyticsLogger.sendShopSearchFreeWordAddressScreenLog(mActivity)
        }
    }
}
