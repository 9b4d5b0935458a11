/*
 * Shows a favorites web page in a WebView hosted by a pager, taking the URL from the arguments
 * that newInstance sets. onViewCreated sets up the WebView and starts loadDefaultURL, and the page
 * callbacks show or hide the progress bar and record when loading ends. A page-view script runs
 * once the page has loaded, either from willPageFinished when currentPage is set or afterwards
 * through requestLoadJs. Scroll-state changes from the WebView go to the parent fragment, which
 * can then enable or disable pager swiping.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.util.CanReloadChecker
import com.welterel.shufoo.android.util.WebTransitionUtil
import com.welterel.shufoo.android.viewparts.OnCanScrollStateChangedListener
import com.welterel.shufoo.android.viewparts.WebViewPager.ChangeStatusHandler
import kotlin.jvm.JvmStatic

class FavoriteContentFragment : ShufooBaseWebFragment(), CanReloadChecker, OnCanScrollStateChangedListener {
    private val TAG = "FavoriteContentFragment"

    /**
     * Set from outside and read only in willPageFinished, to decide whether to send the page view
     * as soon as loading ends.
     */
    var currentPage = false
    private lateinit var progress: ProgressBar

    /**
     * Only requestLoadJs sets this, so willPageFinished does not send the page view a second time
     * after requestLoadJs has sent it.
     */
    private var mJsLoaded = false
    private var mPagerHandler: ChangeStatusHandler? = null
    /**
     * Stays true until the first willPageFinished, so canReload returns false while the first page
     * is still loading.
     */
    private var mFirstLoad = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Becomes null when the parent does not implement ChangeStatusHandler, and scroll changes
        // are then dropped.
        mPagerHandler = parentFragment as? ChangeStatusHandler
    }

    override fun onDetach() {
        super.onDetach()
        mPagerHandler = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favorite_content_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // WebView初期設定
        progress = view.findViewById(R.id.favWebviewLoadingProgress)
        setupWebView(view, R.id.favoriteWebView)
        // Needs the fragment to be attached, because activity!! throws when there is no activity.
        webView.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.shufooBaseColor3))
        // Registers this fragment so the WebView's scroll-state changes reach
        // onCanScrollStateChanged.
        webView.setListener(this)
        progress.visibility = View.VISIBLE

        loadDefaultURL()
    }

    fun requestLoadJs() {
        // Before any page has finished, nothing happens and mJsLoaded stays false, which leaves
        // the send to willPageFinished if this is the current page.
        if (mLoadEnded) {
            loadSendPageViewJs()
            mJsLoaded = true
        }
    }

    private fun loadSendPageViewJs() {
        if (Constants.isDebug) Log.d(TAG, "will load js: pageViewEvent()")
        webView.evaluateJavascript("javascript:pageViewEvent()", null)
    }

    // ***** ShufooBaseWebFragment専用 *****
    override fun setHierarchy() {
        hierarchy = "first_"
    }

    // ***** ShufooBaseWebFragment=>ShufooBasicWebView(WebView)専用 *****
    override fun loadJSTrack() {}

    override fun willReceivedTitle(view: WebView?, title: String?) {}

    override fun shouldOverrideUrl(view: WebView?, url: String?, schemes: ArrayList<String>?): Boolean {
        return false
    }

    override fun willJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return false
    }

    override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        progress.visibility = View.VISIBLE
    }

    override fun willPageFinished(view: WebView?, url: String?) {
        // 表示中のページでまだページビューJSを呼んでいなければ呼ぶ
        if (!mJsLoaded && currentPage) loadSendPageViewJs()
        // After the first finish, canReload returns true for the rest of this instance's life.
        mFirstLoad = false
        mLoadEnded = true
        progress.visibility = View.GONE
    }

    // ***** CanReloadChecker *****
    override fun canReload(): Boolean = !mFirstLoad

    /**
     * The enum ordinal is what goes into the arguments. Only SPECIFIED_FAV_SHOP changes the URL,
     * by adding the shop id.
     */
    enum class FavLoadType {
        NONE {
            override fun arrangeURL(url: String, shopId: String) = url
        },
        ALL_FAV_SHOP {
            override fun arrangeURL(url: String, shopId: String) = url
        },
        SPECIFIED_FAV_SHOP {
            override fun arrangeURL(url: String, shopId: String): String = createSpecifiedUrl(url, shopId) }
        ;

        abstract fun arrangeURL(url: String, shopId: String): String
    }

    public override fun loadDefaultURL() {
        var type = FavLoadType.NONE
        var shopId = ""
        arguments?.let {
            // A missing key defaults to ordinal 0, which is NONE. An ordinal outside the enum's
            // range throws.
            type = FavLoadType.values()[it.getInt(LOAD_TYPE, 0)]
            shopId = it.getString(SHOP_ID_KEY, "")
        }
        // 各ローディング単位のURL文字列
        var baseUrl = "https://www.flyer-app.example/t/appwv/android/v3/favorite/"
        // For example, SPECIFIED_FAV_SHOP with shopId "123" keeps the favorite base, and
        // arrangeURL passes "shopId=123" to WebTransitionUtil.addParam.
        if (type == FavLoadType.ALL_FAV_SHOP) baseUrl = "https://www.flyer-app.example/t/appwv/android/v3/favorite_cardlist/"
        val url = type.arrangeURL(baseUrl, shopId)
        loadWebView(webView, url)
    }

    override fun onCanScrollStateChanged(state: Boolean) {
        // Lets the parent pager follow whether the WebView can scroll.
        mPagerHandler?.setViewPagerStatus(state)
    }

    companion object {
        private const val LOAD_TYPE = "load_type"
        private const val POSITION_KEY = "position_key"
        private const val SHOP_ID_KEY = "shop_id_key"

        @JvmStatic
        fun createSpecifiedUrl(url: String, shopId: String): String {
            val addKey = "shopId=$shopId"
            return WebTransitionUtil.addParam(addKey, url)
        }

        @JvmStatic
        fun newInstance(position: Int, shopId: String? = null, type: FavLoadType): FavoriteContentFragment {
            return FavoriteContentFragment().apply {
                arguments = args(position, shopId, type)
            }
        }
        private fun args(position: Int, shopId: String?, type: FavLoadType) = Bundle().apply {
            putInt(POSITION_KEY, position)
            putInt(LOAD_TYPE, type.ordinal)
            // Null and empty ids are both stored as an empty string, so loadDefaultURL always
            // reads a non-null value.
            if (TextUtils.isEmpty(shopId)) {
                putString(SHOP_ID_KEY, "")
            } else {
                putString(SHOP_ID_KEY, shopId)
            }
        }
    }
}
