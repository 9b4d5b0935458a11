/*
 * Shows one page of a home list in a WebView and builds that page's query URL from conditions
 * supplied by the parent fragment. The parent must implement HomeContentFragmentListener. Through
 * it, each page reports its creation, asks for a HomeContentItem before loading, and reports when
 * loading finishes or is cancelled. On every resume and before every load, bakeCookies writes
 * location, my-area, favorite, clip, history and app cookies through CookieHelper. The page start
 * and finish callbacks toggle the loading flags.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.ClipDao
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.entities.History
import com.welterel.shufoo.android.fragments.ShopContentNarrowDialogFragment.VisibleArea
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewparts.HomeSortPopup.HomeSortType
import com.welterel.shufoo.android.viewparts.OnCanScrollStateChangedListener
import com.welterel.shufoo.android.viewparts.WebViewPager

/**
 * HomeFragmentコンテンツのView部分
 *
 */
class HomeContentFragment : ShufooBaseWebFragment(), OnCanScrollStateChangedListener {

    companion object {
        private const val URL_KEY = "url_key"
        private const val POSITION_KEY = "position_key"

        // インスタンスの生成
        @JvmStatic
        fun newInstance(url: String, position: Int) = HomeContentFragment().apply {
            // The URL and pager position travel in the fragment arguments. Later code reads them
            // back with arguments!!, so instances must come from newInstance.
            arguments = Bundle().apply {
                putString(URL_KEY, url)
                putInt(POSITION_KEY, position)
            }
        }
    }

    /**
     * このクラスが持つデータ
     */
    data class HomeContentItem(
        val isFavoriteOnly: Boolean,
        val sortType: HomeSortType,
        val visibleArea: VisibleArea,
        val selectedCategoryIds: List<String>,
        val addEventTag: Boolean,
        val addNewShopTag: Boolean
    )

    /**
     * 親に公開するためのリスナー
     */
    interface HomeContentFragmentListener {
        /** 自身のViewが生成されたことを通知する */
        fun onHomeContentViewCreated(position: Int)

        /** 自身のWebViewが読み込まれる前に呼ばれる */
        fun onHomeContentPreLoad(position: Int): HomeContentItem

        /** 自身のWebViewの読み込みが完了する */
        fun onHomeContentPageFinished()

        /** 自身のWebViewの読み込みをキャンセルする */
        fun onHomeContentCancelPageLoad()

        /** お気に入り店舗一覧を読み込む */
        fun onHomeContentLoadFavShops(): List<String>

        /** Web Page を読み込み前に呼ぶ */
        fun onHomeContentShouldOverrideUrl(url: String?): Boolean
    }

    /**
     * This holds the parent fragment when it implements the listener. Every callback goes through
     * ?., so with no listener the page is never loaded and nobody is notified.
     */
    private var mListener: HomeContentFragmentListener? = null

    /** データ読み込み中かどうか */
    private var mLoading = false

    /** 最初の読み込みかどうか */
    private var mFirstLoad = true

    /** ここでデータ取得を許可する */
    var canLoad = !mLoading


    // region onXxxxxx

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves the listener null when the parent does not implement the interface.
        // The later cast in onViewCreated is unchecked and throws in that case.
        mListener = parentFragment as? HomeContentFragmentListener
        Logger.debug("onAttach")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // Cookieの設定
        bakeCookies(MyPageLogic(activity).isLogin)
    }

    // endregion onXxxxxx


    // region Public

    /**
     * URLをリロードする
     */
    fun reload() {
        // Without an activity, loadDefaultURL would fail on activity!! inside bakeCookies, so
        // reloading is skipped.
        if (activity == null) return

        Logger.debug("reload HomeContent url: ${arguments!!.getString(URL_KEY)}")

        loadDefaultURL()
    }

    /**
     * JavaScriptで動画の停止をする
     */
    fun stopVideo() {
        if (activity == null) return

        if (Constants.isDebug) {
            Log.d(this::class.simpleName, "${arguments!!.getString(URL_KEY)} run stopVideo")
        }

        // This calls a stopVideo function that the loaded page is expected to define. The
        // JavaScript result is discarded.
        webView.evaluateJavascript("javascript:stopVideo()", null)
    }

    // endregion Public


    // region ShufooBaseWebFragment 実装

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // webView is used right below, so setupWebView must run first.
        setupWebView(view, R.id.webview_frame, true)

        mListener = parentFragment as HomeContentFragmentListener

        webView.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.shufooBaseColor3))
        webView.setListener(this)

        // とりあえず自身の生成を通知する
        mListener?.onHomeContentViewCreated(arguments!!.getInt(POSITION_KEY))
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    /**
     * mLoading is set here and cleared in willPageFinished, bracketing each load.
     */
    override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        mLoading = true
    }

    override fun willPageFinished(view: WebView?, url: String?) {
        mFirstLoad = false
        mLoading = false
        // 親へ読み込み終了を通知する
        mListener?.onHomeContentPageFinished()
    }

    override fun loadJSTrack() {
    }

    override fun willJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return false
    }

    override fun willReceivedTitle(view: WebView?, title: String?) {
    }

    /**
     * The parent decides whether a URL is intercepted.
     */
    override fun shouldOverrideUrl(view: WebView?, url: String?, scheme: ArrayList<String>?): Boolean {
        // 親の判定結果を返す(リスナーがなければ false)
        return mListener?.onHomeContentShouldOverrideUrl(url) ?: false
    }

    override fun loadDefaultURL() {
        // Cookieの設定
        bakeCookies(MyPageLogic(activity).isLogin)
        // ParentFragmentから条件読み込み
        mListener?.let { listener ->
            val position = arguments!!.getInt(POSITION_KEY)
            // Destructuring follows the component order of HomeContentItem, so reordering its
            // fields would silently swap these values.
            val (favoriteOnly, sortType, visibleArea, selectedCategoryIdList, addEventTag, addNewShopTag) =
                listener.onHomeContentPreLoad(position)

            // URLの決定
            var url = arguments!!.getString(URL_KEY) ?: ""
            // favorite
            url += "?favorite=${if (favoriteOnly) "1" else "0"}"
            // sort
            url += "&sort=${sortType.getValue()}"
            // mode
            url += "&mode=${visibleArea.mode}"
            // catid　商品カテゴリのID
            url += "&catid=${selectedCategoryIdList.joinToString("_")}"
            // Tag
            url += if (addEventTag) {
                "#event"
            } else if (addNewShopTag) {
                "#newShop"
            } else {
                ""
            }

            // Location mode loads only after a location check. If that check fails,
            // onLocationGetFailure tells the parent the load was cancelled.
            if (visibleArea == VisibleArea.Location) {
                loadWebViewWithLocationCheck(url)
            } else {
                loadWebView(webView, url)
            }
        }
    }

    // endregion ShufooBaseWebFragment 実装


    // region OnCanScrollStateChangedListener 実装

    override fun onCanScrollStateChanged(state: Boolean) {
        // The scroll state is passed to the parent pager, if it handles status changes, so paging
        // can follow the page's scrollability.
        val listener = parentFragment as? WebViewPager.ChangeStatusHandler
        listener?.setViewPagerStatus(state)
    }

    // endregion OnCanScrollStateChangedListener 実装


    // region Override

    override fun onLocationGetFailure() {
        super.onLocationGetFailure()
        mListener?.onHomeContentCancelPageLoad()
    }

    // endregion Override


    // region Private

    private fun bakeCookies(isLogin: Boolean) {
        // The activity must be attached and must be a BaseFragmentActivity. Otherwise the !! or
        // the cast throws.
        CookieHelper.setGpsLatLng((activity!! as BaseFragmentActivity).location())

        // マイエリア位置(世界測地系)の登録
        val myArea = MyAreaLogic().getMyArea(activity!!)
        // The stored my-area latitude and longitude must be non-null, or the !! throws.
        CookieHelper.setMyAreaWgsLatLng(myArea.lat!!, myArea.lng!!)

        // 位置(東京)の登録
        val pair = MyAreaLogic.getTkyLocation(myArea)
        CookieHelper.setMyAreaTkyLatLng(pair.latitude, pair.longitude)

        // ログイン状態に応じて参照先のお気に入り一覧を変える
        if (isLogin) {
            // ログイン状態なら、未取得の場合のみ親からお気に入り一覧を読み込む
            if (mFavShops == null) {
                // The favorite list is fetched from the parent only once and reused afterwards. An
                // empty result still counts as fetched, so the parent is not asked again.
                mFavShops = ArrayList()
                mFavShops?.addAll(mListener?.onHomeContentLoadFavShops() ?: emptyList())
            }
        }
        // When logged in, the cached list from the parent is used. When logged out, local favorite
        // shop IDs are used, ordered by index descending.
        val favoriteShops = if (isLogin) mFavShops else Favorite.getFavoriteShopIDsOrderByIndexDesc()

        // The same list feeds both the full and the mini favorite cookies.
        CookieHelper.setFavoriteShop(favoriteShops)
        CookieHelper.setMiniFavoriteShop(favoriteShops)

        // クリップ登録IDの登録
        CookieHelper.setClip(ClipDao.getClipedIDs())

        // 閲覧履歴の登録
        CookieHelper.setHistory(activity!!, History.getChirashiIDs())

        // 最近の検索ワードの登録
        CookieHelper.setSearchHistory(activity!!)

        // Pnt認証の登録
        CookieHelper.setPntAuth(activity!!)

        // Pntバージョンの登録
        CookieHelper.setPntVersion(activity!!)

        // appwv_devの登録
        CookieHelper.setAppwv_dev()

        // appwv_verの登録
        CookieHelper.setAppwv_ver()
    }

    // endregion Private

}
