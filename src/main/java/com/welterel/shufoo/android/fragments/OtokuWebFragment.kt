/*
 * Hosts the deals WebView and holds back its first page load until the startup data fetches are
 * done. onActivityCreated creates OtokuWebLogic as its listener, registers the JsRelay bridge and
 * calls loadDefaultURL, which starts the favourite-shop, tlsc and coupon-count fetches as the
 * login state requires. Each fetch callback sets an end flag on the logic, and when the logic
 * calls onInitialFetchsEnd, doLoadDefaultURL writes the fetched values into cookies and loads
 * either a scheme-launch URL that passes the host check or the fixed top URL. After each page
 * finishes, and on a JavaScript signal, the header back button is shown or hidden, and clicking it
 * moves back in WebView history or pops the fragment back stack.
 */
package com.welterel.shufoo.android.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebView

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.logic.OtokuWebLogic
import com.welterel.shufoo.android.logic.TLoginStatus
import com.welterel.shufoo.android.util.CanReloadChecker
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.util.TSiteManager
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * おトクWebのフラグメント
 */
class OtokuWebFragment : ShufooBaseWebFragment()
    , BaseFragmentActivity.PageAttachmentInterface
    , View.OnClickListener
    , CanReloadChecker
    , OtokuWebLogic.Listener
{
    companion object {
        fun newInstance(): ShufooBaseFragment = OtokuWebFragment()
    }

    /** ヘッダー */
    private var mHeader: BackCloseHeader? = null
    /** おトクWebロジック */
    private lateinit var mOtokuWebLogic: OtokuWebLogic

    // Stays true until the first willPageFinished, so canReload reports false while the first page
    // is still loading.
    private var mFirstLoad = true

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)

        // Falls back to the fixed label when either the WebView or its title is null.
        val title = webView?.title ?: "らくトク"
        mHeader = handler?.setupBackCloseAppBar(title)
        mHeader?.apply {
            updateOnBackButtonClick(null)   //とりあえずボタンはonClickを持たない
            // The back button starts hidden and inert, and changeHeaderState shows it only once a
            // finished page has history to go back to.
            setBackButtonVisibility(View.INVISIBLE)
        }

        // Also asks the current page, through the JavaScript bridge, whether the back button must
        // be hidden.
        this.handleBackButton(webView)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_header_type_otoku, container, false)
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //ロジック
        mOtokuWebLogic = OtokuWebLogic()
        mOtokuWebLogic.listener = this
        mOtokuWebLogic.isSchemeOpen = this.activity!!.intent.getBooleanExtra("scheme", false)
        // Resets the flag in the activity intent, so a later read of the same intent sees false
        // and does not treat the launch as a scheme open again.
        this.activity!!.intent.putExtra("scheme",false)

        //WebViewセットアップ
        this.setupWebView(view, R.id.typeAWebViewFrame)

        //固有ビューの初期化
        this.initView(view)

        //JavaScriptRelay登録
        val relay = JsRelay()
        // The name "android" must match the object that the script injected by handleBackButton
        // calls.
        this.webView.addJavascriptInterface(relay, "android")

        //初期表示URL
        this.loadDefaultURL()

        //チャンネル
        mChannel = "RCP"
    }

    /**
     * デフォルトURLのロード準備
     */
    override fun loadDefaultURL() {
        if (this.activity == null) {
            return
        }
        //おトク状態の取得
        mOtokuWebLogic.initOtokuStatus()

        //お気に入り、tlscを取得
        val myPageLogic = MyPageLogic(this.activity!!)
        // A logged-in user with a stored tlsc skips the tlsc fetch and goes straight to the coupon
        // count, with the tlsc step marked done.
        val tLoginStatus = TLoginStatus.instance
        mOtokuWebLogic.fetchFavoriteShops(this.activity!!)

        //ログインしてれば
        if (myPageLogic.isLogin) {
            val tlsc = tLoginStatus.getTlsc(this.activity!!)
            if (TextUtils.isEmpty(tlsc)) {
                //tlscの取得
                mOtokuWebLogic.fetchTlsc(myPageLogic.memberID)
            } else {
                //Tポイント新着枚数の取得
                mOtokuWebLogic.endFirstFetchTlsc = true
                mOtokuWebLogic.fetchTSiteCouponNewArrival(this.activity!!, tlsc)
            }
        } else {
            // When not logged in, both tlsc-related steps are marked done, so only the
            // favourite-shop fetch is still outstanding.
            mOtokuWebLogic.endFirstFetchTlsc = true
            mOtokuWebLogic.endFirstFetchTSiteCouponNewArrival = true
        }

    }

    override fun setHierarchy() {
        hierarchy = "third_"
    }

    override fun canReload(): Boolean {
        return !mFirstLoad
    }

    override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Logger.debug("OtokuWebFragment willPageStarted")
    }

    override fun willPageFinished(view: WebView?, url: String?) {
        mFirstLoad = false

        // A null view still clears mFirstLoad above but skips the header update.
        view ?: return
        this.changeHeaderState(view.canGoBack())
        this.handleBackButton(view)
    }

    fun changeHeaderState(canBack: Boolean) {
        // Does nothing if the app bar has not been set up yet. Showing the button and attaching
        // this fragment as its click listener always go together, and so do hiding it and
        // detaching the listener.
        val header = mHeader ?: return

        if (canBack) {
            header.setBackButtonVisibility(View.VISIBLE)
            header.updateOnBackButtonClick(this)
        } else {
            header.setBackButtonVisibility(View.INVISIBLE)
            header.updateOnBackButtonClick(null)
        }

    }

    override fun willReceivedTitle(view: WebView?, title: String?) {
        // Ignores titles that arrive after the fragment's view has been destroyed.
        if (this.view == null) return

        if (title != null) {
            mHeader?.setTitle(title)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the login screen started with
        // TSiteManager.loginRequestCode is handled.
        if (requestCode == TSiteManager.loginRequestCode && resultCode == Activity.RESULT_OK) {
            this.handleTLogin()
        }
    }

    override fun shouldOverrideUrl(webView: WebView?, url: String?, schemeList: ArrayList<String>?): Boolean {
        return false
    }

    override fun willJsAlert(webView: WebView?, alertUrl: String?, message: String?, jsResult: JsResult?): Boolean {
        return false
    }

    override fun onError(error: Exception?, where : OtokuWebLogic.Where) {
        if (this.activity == null) return

        // Retrying runs loadDefaultURL again, so every startup fetch is restarted, not only the
        // one that failed.
        Common.showRetry(
            this.activity,
            null,
            DialogInterface.OnClickListener { _, _ -> loadDefaultURL() }
        )
    }

    /**
     *　お気に入りStoreの取得完了
     * @param favoriteShops お気に入りストアのShopNumリスト
     */
    override fun onFetchFavoriteShops(favoriteShops: List<String>) {
        if (this.activity == null) return

        mOtokuWebLogic.endFirstFetchFavoriteShop = true

        if (favoriteShops != null) {
            // The existing list is cleared before the new entries are added, so a repeated fetch
            // replaces the list instead of appending to it.
            if (mFavShops != null) {
                mFavShops!!.clear()
            } else {
                mFavShops = ArrayList<String>()
            }
            mFavShops!!.addAll(favoriteShops)
        }
    }

    /**
     * tlscを取得完了
     */
    override fun onFetchTlsc(tlsc: String?) {
        if (this.activity == null) return

        mOtokuWebLogic.endFirstFetchTlsc = true

        // Without a tlsc the coupon count cannot be fetched, so that step is marked done here to
        // let the startup sequence finish.
        if (!tlsc.isNullOrEmpty()) {
            TLoginStatus.instance.succeeded(tlsc, this.activity!!)
            mOtokuWebLogic.fetchTSiteCouponNewArrival(this.activity!!, tlsc)
        } else {
            mOtokuWebLogic.endFirstFetchTSiteCouponNewArrival = true
        }
    }

    /** Tポイント新着枚数取得完了
     * @param couponCount :Tポイント新着枚数
     */
    override fun onFetchTSiteCouponNewArrival(couponCount: Int) {
        if (this.activity == null) return

        mOtokuWebLogic.endFirstFetchTSiteCouponNewArrival = true
    }

    /** 初回フェッチ完了 **/
    override fun onInitialFetchsEnd() {
        this.doLoadDefaultURL()
    }

    private fun doLoadDefaultURL() {
        // Cookies are written before loadUrl so the first request carries the tlsc, favourite
        // shops and coupon count.
        this.bakeCookies()
        var initialUrl :String? = null
        if(this.activity != null) {
            if(this.activity!!.intent != null) {
                if(mOtokuWebLogic.isSchemeOpen) {
                    initialUrl = handleIntent(this.activity!!.intent)
                    mOtokuWebLogic.isSchemeOpen = false
                }
            }
        }
        // Used when the launch was not a scheme open or handleIntent rejected the URL.
        if( TextUtils.isEmpty(initialUrl)) {
            initialUrl = "https://www.flyers.example/t/appwv/otoku/top"
        }
        // failedUrl keeps the URL before it is passed through Common.addSiteCatalystParam.
        failedUrl = initialUrl
        this.webView.loadUrl(Common.addSiteCatalystParam(initialUrl!!))
    }

    /**
     * スキーム起動の場合、IntentのUrlのホストが対象ホストであればInitialUrlとして返す
     */
    private fun handleIntent(intent: Intent) :String? {
        val url = intent.getStringExtra("key_url_") ?: return null
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return null
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        return if ((scheme == "https" || scheme == "http")
            && (host == "www.flyers.example" || host == "rcp.flyers.example")) url
        else null
    }

    /**
     * 戻るボタンのハンドル
     */
    override fun onClick(v: View?) {
        v ?: return
        val viewId = v.id
        val header = mHeader
        if (header != null && viewId == header.getBackButtonId()) {

            // History is checked first, so a click steps back within the site and the fragment is
            // popped only when there is nothing left to go back to.
            if ( webView != null && this.webView.canGoBack() ) {
                //webのバックヒストリに戻りがある場合
                this.webView.goBack()
            } else {
                //backStackをpopする
                fragmentManager!!.popBackStack()
            }
        }
    }

    private fun handleTLogin() {
        if (this.activity == null) {
            return
        }
        val tLoginStatus = TLoginStatus.instance
        // A status of 2 shows the stored message in a dismiss-only dialog. Otherwise, if the login
        // has completed, the connect-completion page is loaded.
        if (2 == tLoginStatus.popStatus()) {
            Common.showCloseLabelDialog(this.activity!!, null, tLoginStatus.message, DialogInterface.OnClickListener { dialog: DialogInterface, _ ->
                dialog.dismiss()
            })
        } else if (tLoginStatus.hasDone(this.activity!!)) {
            this.webView.loadUrl(Common.addSiteCatalystParam("https://www.flyers.example/t/appwv/partners/tpoint/connect_comp/"))
            this.bakeCookies()
        }
    }

    private fun bakeCookies() {
        if (this.activity == null) {
            return
        }
        val tLoginStatus = TLoginStatus.instance
        // Reads the tlsc fresh from TLoginStatus each time, so a tlsc saved by onFetchTlsc or a
        // login is picked up.
        CookieHelper.setTlsc(tLoginStatus.getTlsc(this.activity!!))
        CookieHelper.setFavoriteShopForRcpServer(mFavShops)
        CookieHelper.setTpointNewArrivalCoupon(mOtokuWebLogic.couponCount)
    }

    //webviewの戻るボタンハンドル
    private fun handleBackButton(webView: WebView?) {
        // The script looks for an element with id backButtonHide and, if it exists, passes its
        // value to JsRelay.hideBackButton. Pages without that element leave the header unchanged.
        webView?.loadUrl("javascript:var bh=document.getElementById('backButtonHide'); if(bh){ android.hideBackButton(bh.value);  }")
    }

    //webviewからの戻るボタンハンドルの結果
    inner class JsRelay {
        @JavascriptInterface
        fun hideBackButton(value: String?) {
            val msg = value ?: return
            // Only the exact string "value" hides the button, and any other value is ignored.
            if (msg == "value") {

                // JavascriptInterface methods run on a WebView background thread, so the header
                // change is posted to the main thread.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object :Runnable {
                    override fun run() {
                        // The fragment may have been detached by the time the posted task runs.
                        if (this@OtokuWebFragment.activity != null) {
                            this@OtokuWebFragment.changeHeaderState(false)
                            Logger.debug("hide rakutoku back button")
                        }
                    }
                })
            }
        }
    }

    //初期化
    private fun initView(v: View?) {
        val view = v ?: return
    }

    //BaseWebFragmentオーバーライド
    fun deliverSiteCatalystDidLoad(currentPageNum: Int) {}
    override fun pictureUpdateDidLoad() {}
    override fun loadJSTrack() {}
}
