/*
 * Hosts three web-content tabs in a swipeable pager with a tab strip and moves between them when a
 * page inside a tab asks to open one of the three launch pages. The adapter builds one content
 * fragment per title and URL pair. The view model supplies the starting tab, a pending column
 * item, a one-shot reload flag and an optional URL to open in a modal. On a navigation request the
 * fragment either reloads the tab already shown, or sets the reload flag and switches tabs, and
 * the page-change listener then uses up that flag and asks the shown page to track. onViewCreated
 * sets up the pager and tab layout, so it must run before any callback that uses them.
 */
package com.welterel.shufoo.android.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.back
import com.welterel.shufoo.android.fragments.CurationsWebViewModel.Companion.TAB_INDEX_COLUMN
import com.welterel.shufoo.android.fragments.CurationsWebViewModel.Companion.TAB_INDEX_CURATIONS
import com.welterel.shufoo.android.fragments.CurationsWebViewModel.Companion.TAB_INDEX_RECIPE
import com.welterel.shufoo.android.helper.SchemeParser
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.CanReloadChecker
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewparts.WebViewPager

class CurationsWebFragment : ShufooBaseWebFragment(), WebViewPager.ChangeStatusHandler, CanReloadChecker, BaseFragmentActivity.OnBackButtonListener, InformationContentFragment.InformationContentFragmentListener {
    private lateinit var mViewPager: WebViewPager
    private lateinit var mInformationTabLayout: TabLayout
    private lateinit var mViewPagerAdapter: InformationPagerAdapter

    /**
     * Cleared when the first page finishes loading, and canReload reports false until then.
     */
    private var mFirstLoad = true
    /**
     * Built with the fragment, but it holds no intent data until init runs in onViewCreated.
     */
    private val mViewModel = CurationsWebViewModel()

    override fun willPageFinished(view: WebView, url: String) {
        mFirstLoad = false
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    override fun canReload(): Boolean {
        return !mFirstLoad
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_curations_web, container, false)
    }

    override fun willJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return false
    }

    override fun setViewPagerStatus(status: Boolean) {
        mViewPager.setPagingEnabled(status)
    }

    override fun willPageStarted(view: WebView, url: String, favicon: Bitmap?) {}

    override fun willReceivedTitle(view: WebView, title: String) {}
    override fun loadDefaultURL() {}
    override fun loadJSTrack() {}

    override fun shouldOverrideUrl(
        view: WebView,
        url: String,
        scheme: ArrayList<String>
    ): Boolean {
        return false
    }

    override fun onBackButtonPressed(): Boolean {
        return mInformationTabLayout.back()
    }

    /**
     * Gives the pending column item to a content fragment just before it loads, but only when that
     * fragment is the column tab and the column tab is the one shown. popColumnItem clears the
     * item, so a second call gets one with three empty strings.
     */
    override fun onInformationContentPreLoad(tabPosition: Int): InformationContentFragment.InformationContentItem? {
        // ignore unless it is column
        if (TAB_INDEX_COLUMN != tabPosition) { return null }
        if (mViewPager.currentItem != TAB_INDEX_COLUMN) { return null }

        val (tag, category, keyword) = mViewModel.popColumnItem()
        return InformationContentFragment.InformationContentItem(tag, category, keyword)
    }

    /**
     * Returns true when the URL names the column, curations or recipe launch page, so the child
     * page does not load it. Any other URL returns false.
     */
    override fun onInformationContentShouldOverrideUrl(url: String): Boolean {
        // COLUMN
        if (SchemeParser.isLaunchPageName(url, "column")) {
            mViewModel.addColumnItemIfNeed(url)
            if (mViewModel.isColumnPosition(mViewPager.currentItem)) {
                mViewPagerAdapter.findFragmentByPosition(mViewPager, TAB_INDEX_COLUMN)?.forceReload()
            } else {
                // This is set before the switch because setCurrentItem fires onPageSelected, which
                // reads and clears the flag to reload the newly shown page.
                mViewModel.forceReloadPageOnce = true
                mViewPager.setCurrentItem(TAB_INDEX_COLUMN)
            }
            return true
        }
        // CURATIONS
        if (SchemeParser.isLaunchPageName(url, "curations")) {
            // For example, if the recipe tab (1) is shown, this flags a reload and moves to tab 0.
            // If tab 0 is already shown, nothing reloads.
            if (mViewModel.isNotCurationsPosition(mViewPager.currentItem)) {
                mViewModel.forceReloadPageOnce = true
                mViewPager.setCurrentItem(TAB_INDEX_CURATIONS)
            }
            return true
        }
        // RECIPE
        if (SchemeParser.isLaunchPageName(url, "recipetop")) {
            if (mViewModel.isNotRecipePosition(mViewPager.currentItem)) {
                mViewModel.forceReloadPageOnce = true
                mViewPager.setCurrentItem(TAB_INDEX_RECIPE)
            }
            return true
        }
        return false
    }

    override fun onInformationContentShouldSendLog(
        sender: InformationContentFragment,
        tabPosition: Int
    ) {
        Logger.debug("onInformationContentShouldSendLog ${sender.webView.url} $tabPosition")
        // その時の画面ではない場合、処理できない
        if (mViewPager.currentItem != tabPosition) {
            Logger.debug("onInformationContentShouldSendLog ignore ${sender.webView.url}")
            return
        }

        // When the error page is shown in the column tab, the app sends a screen log itself. In
        // every other case the page's own sendLogOnLoad function is run.
        if (sender.isShufooPlusErrorHtmlShowing() && mViewModel.isColumnPosition(tabPosition)) {
            AnalyticsLogger.sendColumnHttpErrorScreenLog(context)
        } else {
            sender.webView.evaluateJavascript("javascript:sendLogOnLoad()", null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must come before initialTabIndex is read below, because init reads the launching
        // intent and sets the starting tab, column item and modal URL.
        mViewModel.init(requireActivity())
        // List positions must match the TAB_INDEX constants: 0 is curations (the new tab), 1 is
        // recipe and 2 is column. The page count comes from the URL list.
        mViewPagerAdapter = InformationPagerAdapter(
            childFragmentManager,
            listOf(
                getString(R.string.information_tab_new),
                getString(R.string.information_tab_recipe),
                getString(R.string.information_tab_column)
            ),
            listOf(
                "https://www.flyers.example/t/appwv/android/v10/curations/",
                "https://www.flyers.example/t/appwv/android/v10/recipe/",
                "https://www.flyers.example/plus/flyers_appli/v10/column/"
            )
        )

        mInformationTabLayout = view.findViewById(R.id.informationTab)
        mViewPager = view.findViewById(R.id.informationViewPager)
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not recreate their fragments.
        mViewPager.offscreenPageLimit = 2
        mViewPager.adapter = mViewPagerAdapter
        // This is set after the adapter is attached, so the starting page exists when it is
        // selected.
        mViewPager.currentItem = mViewModel.initialTabIndex

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // shouldForceReload clears the flag, so only the first selection after a request
                // reloads. Ordinary swipes do not reload.
                val shouldForceReload = mViewModel.shouldForceReload()
                if (shouldForceReload) {
                    mViewPagerAdapter.findFragmentByPosition(mViewPager, position)?.forceReload()
                }
                mViewPagerAdapter
                    .findFragmentByPosition(mViewPager, mViewPager.currentItem)
                    ?.requestTracking()
            }
        })
        // Tab titles come from the adapter's getPageTitle. false means the tabs are not rebuilt
        // when the adapter's data changes.
        mInformationTabLayout.setupWithViewPager(mViewPager, false)

        // The modal opens from a posted message, so it runs after this setup returns.
        mViewModel.openUrlIfNeed(Handler(Looper.getMainLooper()), this)
    }

    /**
     * Only the page shown is resumed. The other pages are created but kept below the resumed
     * state.
     */
    class InformationPagerAdapter(
        fm: FragmentManager?,
        private val mTitles: List<String>,
        private val mUrls: List<String>
    ) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            return mTitles[position]
        }

        override fun getItem(position: Int): InformationContentFragment {
            return InformationContentFragment.newInstance(mUrls[position], position)
        }

        override fun getCount(): Int {
            return mUrls.size
        }

        /**
         * Returns null for an index outside the URL list. Otherwise instantiateItem returns the
         * fragment already held for that position, or creates one through getItem.
         */
        fun findFragmentByPosition(viewPager: ViewPager?, position: Int): InformationContentFragment? {
            return if (position < 0 || position >= mUrls.size) {
                null
            } else {
                instantiateItem(viewPager!!, position) as InformationContentFragment
            }
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(): CurationsWebFragment {
            return CurationsWebFragment()
        }
    }
}
