/*
 * Hosts a two-tab pager of child fragments: the new-arrivals web page at position 0 and the sort
 * list at position 1. onViewCreated builds the adapter over the child fragment manager, attaches
 * it to the pager and links the tab layout. On each page selection it ends delete mode in the sort
 * tab, shows or hides the activity's memo launch button, and asks the selected page to
 * reloadIfCan. Children lock swiping through setViewPagerStatus, while canReload and stopLoading
 * reach the position-0 fragment through the adapter, so they need onViewCreated to have set the
 * lateinit fields first.
 */
package com.welterel.shufoo.android.fragments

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
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.CanReloadChecker
import com.welterel.shufoo.android.viewparts.WebViewPager

// お気に入り画面大元
class FavoriteShopsFragment: ShufooBaseFragment(), WebViewPager.ChangeStatusHandler, BaseFragmentActivity.OnLaunchMemoButtonListener, CanReloadChecker {

    private lateinit var mTab: TabLayout
    private lateinit var mViewPager: WebViewPager
    /**
     * Set only in onViewCreated; reading this or mViewPager earlier, for example through canReload
     * or stopLoading, throws UninitializedPropertyAccessException.
     */
    private lateinit var mViewPagerAdapter: FavoriteShopsPagerAdapter

     // お気に入り画面内Fragment向けタブ切替インタフェース
    interface FavoriteShopsContentListener {
        // タブ切り替え時に無条件更新を行わない場合に再読み込みの可否を判断して読み込みを行う
        fun reloadIfCan()
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorite_shops, container, false)
    }

    //お知らせバッヂがついていたら削除
    override fun onResume() {
        super.onResume()
        (activity as? BaseFragmentActivity)?.disableFavBadge()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //タブのタイトル
        val titles = ArrayList<String>()
        titles.add(getString(R.string.fav_tab_new))
        titles.add(getString(R.string.fav_tab_sort))

        // Fragmentは子Fragmentとして渡す
        val fragments = ArrayList<Fragment>()
        // List order must match TAB_NEW_POS (0) and TAB_SORT_POS (1), and the titles list above,
        // because getItem and getPageTitle index both lists by the same position.
        fragments.add(FavoriteShopsNewFragment.newInstance())
        fragments.add(FavoriteShopsSortFragment.newInstance())
        // Using childFragmentManager makes this fragment the pages' parentFragment, which
        // FavoriteShopsNewFragment casts to ChangeStatusHandler in onAttach.
        mViewPagerAdapter = FavoriteShopsPagerAdapter(childFragmentManager, titles, fragments)
        mTab = view.findViewById(R.id.tab)
        mViewPager = view.findViewById(R.id.viewPager)
        mViewPager.adapter = mViewPagerAdapter
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Runs on every completed selection, so endDeleteMode is called on the sort page
            // whichever tab is chosen, even when the sort tab itself is selected.
            override fun onPageSelected(position: Int) {//スクロール（タブ切り替え）完了時に呼ばれる
                //ソートタブから抜けたら削除モードを抜ける
                (mViewPagerAdapter.findFragmentByPosition(mViewPager!!, TAB_SORT_POS) as? FavoriteShopsSortFragment)?.endDeleteMode()
                //ボタン表示状況を変更する
                (activity as? BaseFragmentActivity)?.let {
                    // Only position 0 shows the memo launch button; selecting position 1 hides it.
                    if (position == TAB_NEW_POS) {
                        it.showMemoLaunchButton()
                    } else {
                        it.hideMemoLaunchButton()
                    }
                }
                (mViewPagerAdapter.findFragmentByPosition(mViewPager!!, position) as? FavoriteShopsContentListener)?.reloadIfCan()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //no action
            }

            override fun onPageScrollStateChanged(state: Int) {
                //no action
            }
        })
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        mTab.setupWithViewPager(mViewPager)
    }

    // タブ切り替えの可否を設定する
    override fun setViewPagerStatus(enabled: Boolean) {
        // Driven by the new-arrivals child's can-scroll state; false stops swiping between tabs.
        mViewPager.setPagingEnabled(enabled)
    }

    override fun onBeforeLaunchMemoButtonPress() {
        AnalyticsLogger.tapFavoriteMemo(context)
    }

    override fun canReload(): Boolean {
        // Returns false when the position-0 page is not a FavoriteShopsNewFragment, and otherwise
        // false until its first page load has finished.
        val frag = (mViewPagerAdapter.findFragmentByPosition(mViewPager, 0) as? FavoriteShopsNewFragment)
            ?: return false
        return frag.firstLoadEnded
    }

    //お気に入り画面のタブ用アダプタ
    class FavoriteShopsPagerAdapter(fm: FragmentManager?, private val mTitles: List<String>, private val mFragments: List<Fragment>) : FragmentStatePagerAdapter(fm!!,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getPageTitle(position: Int): CharSequence {
            return mTitles[position]
        }

        /**
         * Returns the pre-built instances from the constructor rather than creating a new fragment
         * per call.
         */
        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size
        }

        /**
         * @param viewPager マネージャによって管理されているページ ビュー
         * @param position ページの位置
         * @return ページ位置の Fragment（position が負またはページ数より大きい場合 null）
         */
        fun findFragmentByPosition(viewPager: ViewPager?, position: Int): FavoriteShopsFragment.FavoriteShopsContentListener? {
            // instantiateItem hands back the fragment the adapter already holds for the position,
            // or gets one from getItem; a negative position gives null instead.
            return if (position < 0 || position > mFragments.size) {
                null
            } else instantiateItem(viewPager!!, position) as FavoriteShopsFragment.FavoriteShopsContentListener
        }
    }

    /**
     * Does nothing when the position-0 page is not a FavoriteShopsNewFragment.
     */
    fun stopLoading() {
        getFavoriteNewFragment()?.stopLoading()
    }

    private fun getFavoriteNewFragment(): FavoriteShopsNewFragment? {
        return mViewPagerAdapter.findFragmentByPosition(mViewPager, TAB_NEW_POS) as? FavoriteShopsNewFragment
    }

    companion object {
        private const val TAB_NEW_POS = 0
        private const val TAB_SORT_POS = 1

        /**
         * @return 生成された FavoriteShopsFragment
         */
        @JvmStatic
        fun newInstance() = FavoriteShopsFragment()
    }

}
