package com.welterel.shufoo.android.viewparts.appbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Page
import com.welterel.shufoo.android.fragments.ShopSearchFragment
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.ModelUtil

/**
 * Top header of the tab screens. The title, point, notice and setting controls shown depend on the
 * activity's pageNumber.
 */
class TabScreenHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * お知らせ未読あり表示
     */
    private var mHeaderNoticeFrame: ViewGroup? = null
    private var mHeaderNoticeBadge: ImageView? = null

    /**
     * 別画面の設定ボタン
     */
    private var mHeaderSetting: ImageView? = null

    /**
     * These are lateinit, so loadShufooPoint and reloadHeaderContent throw if called before
     * initViews has run.
     */
    private lateinit var mHeaderPoint: ViewGroup
    private lateinit var mHeaderPointValue: TextView


    private var mHeaderMenuListener: HeaderMenuListener? = null

    // ヘッダーメニューIDs
    private val mHeaderMenuIds = intArrayOf(
        R.id.header_point,
        R.id.header_notice,
        R.id.header_setting
    )

    /**
     * Returns the setting-button visibility chosen by reloadHeaderContent. With a null activity it
     * returns 0, the value of View.VISIBLE, and sets nothing up.
     */
    fun createHeaderMenu(activity: BaseFragmentActivity?): Int {
        activity ?: return 0
        initViews()
        val settingButtonVisibility = reloadHeaderContent(activity)
        initClickListener(activity)
        return settingButtonVisibility
    }

    /**
     * SFポイントをクッキーから読み込む
     */
    fun loadShufooPoint() {
        // Shows the cookie value, or "0" when the cookie is absent.
        mHeaderPointValue.text = CookieHelper.getCookieValueEncoded(
            "shufoo_point",
            "0"
        )
    }

    /**
     * Wires clicks and the badge but does not reset the title or visibilities. With a null
     * activity the listener ignores every tap.
     */
    fun loadHeaderContentForHome(activity: BaseFragmentActivity?) {
        initViews()
        initClickListener(activity)
        reloadNoticeBadge(activity)
    }

    /**
     * ヘッダーコンテンツ（ボタン、テキスト）の再読込
     */
    fun reloadHeaderContent(activity: BaseFragmentActivity?): Int {
        activity ?: return 0
        val pageNumber = activity.pageNumber
        val screenTitle: TextView = findViewById(R.id.common_header_title)

        // 別画面の設定を非表示
        mHeaderSetting?.visibility = View.GONE
        // Every optional control is hidden first, so each page case only has to show its own.
        mHeaderNoticeFrame?.visibility = View.GONE
        mHeaderPoint.visibility = View.GONE

        var title = ""
        // The Point case leaves this at 0, which equals View.VISIBLE.
        var settingButtonVisibility = 0

        when (pageNumber) {
            Page.Point.pageNumber() -> {
                title = "ポイント"
                mHeaderSetting?.visibility = View.VISIBLE
                // お知らせボタン表示
                mHeaderNoticeFrame?.visibility = View.VISIBLE
            }
            Page.Favorite.pageNumber() -> {
                title = "お気に入り"
                settingButtonVisibility = View.GONE
            }
            Page.Memo.pageNumber() -> {
                title = "メモ"
                settingButtonVisibility = View.GONE
            }
            Page.SearchShop.pageNumber() -> {
                // 検索窓
                val fragmentList: List<Fragment> = activity.supportFragmentManager.fragments
                var searchShopFragment: ShopSearchFragment? = null
                for (fragment in fragmentList) {
                    if (fragment is ShopSearchFragment) {
                        searchShopFragment = fragment
                        break
                    }
                }
                title = "お店を探す"
                settingButtonVisibility = View.GONE
            }
            Page.SearchRecipe.pageNumber() -> {
                title = "レシピを探す"
                settingButtonVisibility = View.VISIBLE
            }
            // No title is set here, so the title view is hidden below.
            Page.Curations.pageNumber() -> {
                settingButtonVisibility = View.GONE
            }
            else -> {
                mHeaderPoint.visibility = View.VISIBLE
                mHeaderSetting?.visibility = View.VISIBLE
                // お知らせボタン表示
                mHeaderNoticeFrame?.visibility = View.VISIBLE
                settingButtonVisibility = View.GONE
            }
        }

        screenTitle.text = title
        // An empty title hides the view so it takes no space.
        screenTitle.visibility = if (screenTitle.text.isEmpty()) View.GONE else View.VISIBLE

        reloadNoticeBadge(activity)

        return settingButtonVisibility
    }

    private fun initViews() {
        mHeaderSetting = findViewById(R.id.header_setting)
        mHeaderNoticeBadge = findViewById(R.id.notice_badge)
        mHeaderNoticeFrame = findViewById(R.id.header_notice_frame)
        mHeaderPoint = findViewById(R.id.header_point)
        mHeaderPointValue = findViewById(R.id.point)
    }

    private fun initClickListener(activity: BaseFragmentActivity?) {
        mHeaderMenuListener = HeaderMenuListener(activity)

        // ボタンにリスナーセットしていく
        mHeaderMenuIds.forEach {
            findViewById<View>(it).setOnClickListener(mHeaderMenuListener)
        }
    }

    /**
     * お知らせ未読あり表示を更新
     */
    private fun reloadNoticeBadge(activity: BaseFragmentActivity?) {
        activity ?: return
        // 未読バッジ
        if (ModelUtil.readBoolean(activity, "key_notice_badge_on", true)) {
            mHeaderNoticeBadge?.visibility = View.VISIBLE
        } else {
            mHeaderNoticeBadge?.visibility = View.INVISIBLE
        }
    }

    private inner class HeaderMenuListener(private val activity: BaseFragmentActivity?) : View.OnClickListener {
        override fun onClick(v: View) {
            goSelectedPage(v.id)
        }

        private fun goSelectedPage(headerButtonId: Int) {
            activity ?: return
            // isEnabled is the header's own state, so disabling the header blocks all three
            // buttons.
            if (!isEnabled) {
                return
            }
            when (headerButtonId) {
                R.id.header_setting -> {
                    AnalyticsLogger.tapHeaderMenu(activity as Context)
                    activity.callSettingRootFragment()
                }
                R.id.header_notice -> {
                    AnalyticsLogger.tapHeaderInformation(activity as Context)
                    activity.goInformation()
                    // Re-reads the flag after goInformation so the badge reflects any change made
                    // during that call.
                    reloadNoticeBadge(activity)
                }
                R.id.header_point -> {
                    AnalyticsLogger.tapHeaderPoint(activity as Context)
                    activity.goMypagePresentList()
                }
            }
        }
    }
}
