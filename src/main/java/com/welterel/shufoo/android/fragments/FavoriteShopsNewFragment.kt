/*
 * Shows the favorite shops' new-arrivals web page inside the favorites pager. Loading runs in
 * stages: loadDefaultURL sets mPreLoadRunning, then, for a logged-in user, either fetches the
 * server favorites list or first syncs it, and the end callbacks loop back. doLoadDefaultURL then
 * writes favorite and memo shop IDs into cookies, clears the flag, acts once on launch-intent
 * extras and loads the page. mFirstLoad stays true until the first willPageFinished, and the
 * parent reads it through firstLoadEnded; can-scroll changes go to the parent so it can lock tab
 * swiping.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.state.ShufooShopInfo
import com.welterel.shufoo.android.util.WebTransitionUtil
import com.welterel.shufoo.android.viewparts.OnCanScrollStateChangedListener
import com.welterel.shufoo.android.viewparts.WebViewPager

// お気に入り店舗新着表示Fragment
class FavoriteShopsNewFragment: ShufooBaseWebFragment(), OnCanScrollStateChangedListener, FavoriteShopsFragment.FavoriteShopsContentListener {
    /**
     * Null before attach, after detach, or when the parent is not a ChangeStatusHandler;
     * onCanScrollStateChanged then does nothing.
     */
    private var mPagerHandler: WebViewPager.ChangeStatusHandler? = null
    /**
     * True from loadDefaultURL until doLoadDefaultURL, covering the asynchronous fetch or sync in
     * between.
     */
    private var mPreLoadRunning = false
    private var mFirstLoad = true // 初回のページ読み込みが未完了ならtrue

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    // 読み込み準備中でなければデフォルトURLを読み込み直す
    override fun reloadIfCan() {
        // Skipping here keeps a tab switch from starting a second fetch or sync chain while one is
        // still pending.
        if (mPreLoadRunning) return
        loadDefaultURL()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mPagerHandler = parentFragment as? WebViewPager.ChangeStatusHandler
    }

    override fun onDetach() {
        super.onDetach()
        // 親タブ切替Fragmentへの参照を切っておく
        mPagerHandler = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorite_shops_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView(view, R.id.typeDWebViewFrame)
        webView.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.shufooBaseColor3))
        // Routes the web view's can-scroll changes to onCanScrollStateChanged below.
        webView.setListener(this)
        startWebView()
    }

    override fun loadJSTrack() {
    }

    override fun willJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return false
    }

    override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    }

    // Page Finished Action
    override fun willPageFinished(view: WebView?, url: String?) {
        // 初回のページ読み込み完了
        mFirstLoad = false
    }

    override fun willReceivedTitle(view: WebView?, title: String?) {
    }

    override fun shouldOverrideUrl(view: WebView?, url: String?, scheme: ArrayList<String>?): Boolean {
        if ("reload://" == url) {
            loadDefaultURL()
            return true
        }
        if (scheme != null) {
            val type = scheme[1]

            if (type != null) {
                val data = scheme[2]
                // 店舗詳細画面に遷移する
                if (ShufooShopInfo.SCHEME == type) {
                    ShufooShopInfo(this).callFavShopInfo(data)
                    return true
                }
            }
        }
        return false
    }

    /**
     * デフォルトURLの読み込み
     */
    override fun loadDefaultURL() {
        // Set before any branch so that reloadIfCan is ignored during the fetch or sync below.
        mPreLoadRunning = true
        // ログイン時はサーバーのお気に入りリストを取得してからCookieをベイクする
        val logic = MyPageLogic(activity)
        if (logic.isLogin()) {
            // When favSyncStatus is true, the list is fetched and getServerFavoriteListEnded loads
            // with login cookies. Otherwise, trySyncServerFavListEnded re-enters this method and
            // checks favSyncStatus again.
            if (logic.favSyncStatus) {
                getServerFavoriteList()
            } else {
                trySyncServerFavList()
            }
        } else {
            doLoadDefaultURL(false)
        }
    }

    override fun getServerFavoriteListEnded() {
        doLoadDefaultURL(true)
    }

    override fun trySyncServerFavListEnded() {
        loadDefaultURL()
    }

    // お気に入り店舗IDリストとメモ掲載中の店舗IDリストのCookieを設定する
    // ログイン時のみ同期済みのお気に入り店舗リストを利用されるようにしておく
    private fun bakeCookie(isLogin: Boolean) {
        // Logged in: uses mFavShops from the server fetch. Logged out: uses the local favorite IDs
        // ordered by index, descending.
        CookieHelper.setFavoriteShop(if (isLogin) mFavShops else Favorite.getFavoriteShopIDsOrderByIndexDesc())
        val memos = T_ShoppingMemoImpl().selectShops()
        // One ID per memo row, in the order selectShops returns them, duplicates kept.
        val memoShopIdList = ArrayList<String>(memos.size)
        for (memo in memos) {
            memoShopIdList.add(memo.shopId)
        }
        CookieHelper.setMemoShops(memoShopIdList)
    }

    private fun doLoadDefaultURL(isLogin: Boolean) {
        // CookieをベイクしたあとデフォルトURL読み込みへ
        bakeCookie(isLogin)
        // Cleared before loadUrl, so reloadIfCan can already restart loading while this page is
        // still in flight.
        mPreLoadRunning = false

        var url = "https://web.example/t/appwv/android/v10/favorite"
        val intent = activity!!.intent
        // Extras apply only once per launch, because the scheme flag is reset to false after the
        // load below.
        if (intent.getBooleanExtra("scheme", false)) {
            val urlExtra = intent.getStringExtra("key_url_")
            if (urlExtra != null) {
                callModal(urlExtra)
                url = addParam(urlExtra, url)
                // The exact value "setfavmanage" also opens the favorites editor, with no shop
                // preselected.
                if (urlExtra == "setfavmanage") {
                    goSetFavManage(null)
                }
            } else {
                // Without key_url_, a non-empty shopid opens the editor for that shop.
                val shopId = intent.getStringExtra("shopid")
                if (!TextUtils.isEmpty(shopId)) {
                    goSetFavManage(shopId)
                }
            }
        }

        webView.loadUrl(url)
        intent.putExtra("scheme", false)
    }

    private fun addParam(url: String, base: String): String {
        // Only "page=" strings change the URL. For "page=2&tab=1" the split gives ["page=2",
        // "tab=1"], and only "tab=1" is added to base. Later parameters are ignored, and "page=2"
        // alone returns base unchanged.
        if (!url.startsWith("page=")) return base

        var newUrl = base
        val params = url.split("&")
        if (params.size > 1) {
            newUrl = WebTransitionUtil.addParam(params[1], newUrl)
        }
        return newUrl
    }

    private fun callModal(url: String) {
        if (!url.startsWith("shufoowebview_url")) return

        WebTransitionUtil.getPath(url)?.let {
            // Posted to the current thread's looper, so the modal opens after doLoadDefaultURL
            // returns rather than in the middle of it.
            Handler().post {
                callModalFragment(it, null, true, "innerweb")
            }
        }
    }

    private fun goSetFavManage(shopId: String?) {
        if (activity == null) return

        // Registered before navigating, so closing the editor reloads this page.
        addPageReloadListener()
        val bundle = Bundle()
        bundle.putBoolean("key_edit_only", true)
        if (!TextUtils.isEmpty(shopId)) {
            bundle.putString("shopid", shopId)
        }
        (activity as BaseFragmentActivity?)?.goEditFavWithBundle(bundle)
    }

    private fun addPageReloadListener() {
        val fm = fragmentManager ?: return

        fm.addOnBackStackChangedListener(object: FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (activity == null) return
                // Reloads once the back stack is empty again, then removes itself so it fires only
                // once per registration.
                if (fm.backStackEntryCount == 0) {
                    startWebView()
                    fm.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    private fun startWebView() {
        // Sets failedUrl to the same address doLoadDefaultURL loads, then starts the full load
        // chain.
        failedUrl = "https://web.example/t/appwv/android/v10/favorite"
        loadDefaultURL()
    }

    override fun onCanScrollStateChanged(state: Boolean) {
        mPagerHandler?.setViewPagerStatus(state)
    }

    // 初回のページ読み込みが完了していればtrue
    val firstLoadEnded: Boolean
        get() { return !mFirstLoad }

    companion object {
        @JvmStatic
        fun newInstance() = FavoriteShopsNewFragment()
    }
}
