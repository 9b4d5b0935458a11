/*
 * Hosts a WebView in one of two modes chosen from the launch intent. In plain mode it browses a
 * given URL. In login mode it posts an encoded member id to a fixed authentication page and waits
 * for custom-scheme redirects that report the result. onCreate reads the extras, picks the click
 * listener for the header and footer buttons, configures the WebView and its clients, then either
 * loads the URL or calls callLoginPage. TSiteWebViewClient does most of the work: it intercepts
 * navigations, refreshes the title and back/forward icons, swaps in a local page on main-frame
 * errors, and shares mLinkUrl, mLoginPageFlag, mRootFlag and isTimeOut with the listeners and the
 * timeout thread.
 */
package com.welterel.shufoo.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.MobileAds
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.TLoginStatus
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.Logger

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Pattern

class TSiteWebViewActivity : ShufooBaseActivity() {

    private lateinit var mReload: ImageView
    private lateinit var mTitle: TextView
    private lateinit var mWebView: WebView
    private lateinit var mBackBtn: ImageView
    private lateinit var mForwardBtn: ImageView
    private lateinit var mClickListener: View.OnClickListener
    /**
     * Read from the access-key extra, defaulting to 0 when the extra is absent.
     */
    private var mKey: Int = 0
    /**
     * Set true when a page starts and false when one finishes on the main thread, and read from
     * the timeout worker thread, so writes must be visible across threads.
     */
    @Volatile
    private var isTimeOut = true
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so runnables posted from the worker thread may touch the WebView.
     */
    private val mHandler = Handler()
    /**
     * Counts every onPageStarted call for the activity's lifetime; only the call that makes it
     * exactly 2 starts the timeout watch.
     */
    var counter = 0
    private var mIsLogin = false
    private var mIsMobileT = false
    private var mLinkUrl: String? = null
    /**
     * True when the last intercepted navigation targeted the login host; while true, arriving back
     * at the authentication page does not repost the login request.
     */
    private var mLoginPageFlag = false
    /**
     * Toggled by arrivals at the authentication page in onPageFinished: the first arrival sets it,
     * the next one with mLoginPageFlag false clears it and reposts the login.
     */
    private var mRootFlag = false

    private lateinit var mTitleBarBack: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_tsite_web_view)

        // Without an intent there is neither a mode nor a URL, so the activity closes at once.
        if (intent == null) {
            if (Constants.isDebug) {
                Log.d("TSiteWebViewActivity", "intent == null")
            }
            finish()
            return
        }
        mKey = intent.getIntExtra(INTENT_ACCESS_KEY, 0)
        mIsMobileT = intent.getBooleanExtra(INTENT_MOBILE_T, false)
        if (mIsMobileT) {
            intent.removeExtra(INTENT_MOBILE_T)
        }
        val url = intent.getStringExtra(INTENT_URL)
        mIsLogin = intent.getBooleanExtra(INTENT_LOGIN, false)

        // An empty URL is allowed only in login mode, because callLoginPage builds its own
        // request.
        if (TextUtils.isEmpty(url)) {
            if (!mIsLogin) {
                finish()
                return
            }
        }

        // Must be assigned before setupHeader and setupFooter, which attach mClickListener to
        // their buttons; reading the lateinit field earlier would throw.
        mClickListener = if (mIsLogin) {
            LoginPageClickListener()
        } else {
            ClickListener()
        }

        setupHeader()

        findViewById<View>(R.id.dummyView).visibility = View.GONE

        setupFooter()

        mWebView = findViewById(R.id.tsiteWebView)
        mWebView.clearCache(true)
        mWebView.setWebChromeClient(CustomWebChromeClient())
        setupWebViewSettings(mWebView)

        AndroidUtil.hardwareAccelerationSwitch(this, true)

        // The initial scale is 10 percent. Together with the overview mode and wide viewport set
        // in setupWebViewSettings, pages open zoomed out.
        mWebView.setInitialScale(10)
        mWebView.setWebViewClient(TSiteWebViewClient())

        // callLoginPage reads the member-id extra and finishes the activity if it is empty.
        if (mIsLogin) {
            callLoginPage()
        } else {
            mWebView.loadUrl(url!!)
        }
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
        // The WebView URL is null until the first load has started. On return to the screen,
        // brightness is set again from the page currently shown.
        if (mIsMobileT && mWebView.url != null) {
            switchBrightness(mWebView.url!!)
            AnalyticsLogger.sendTelAuthScreenLog(this)
        }
    }

    override fun onPause() {
        super.onPause()
        mWebView.onPause()
        // Brightness is turned off whenever the screen leaves the foreground; onResume reapplies
        // it from the current URL.
        if (mIsMobileT) {
            AndroidUtil.screenBrightenOff(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key is ignored on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super means the key neither finishes the activity
            // nor navigates the WebView. The screen closes only through the header button or a
            // login result.
            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows the web title bar with a close-labelled button wired to mClickListener. Hides the
     * back-button area and the close icon, and makes long page titles ellipsize at the end.
     */
    private fun setupHeader() {
        val layout = findViewById<LinearLayout>(R.id.titleBarForWeb)
        setupDrawable(layout, R.drawable.window_title_back)
        layout.visibility = View.VISIBLE
        mTitleBarBack = findViewById(R.id.titleBarBackBtn)
        mTitleBarBack.visibility = View.VISIBLE
        mTitleBarBack.setOnClickListener(mClickListener)
        mTitleBarBack.setText(R.string.button_name_close)
        mTitleBarBack.textSize = 12.toFloat()
        mTitleBarBack.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        setupDrawable(mTitleBarBack, R.drawable.window_button_t)

        findViewById<RelativeLayout>(R.id.backBtnRoot).visibility = View.GONE

        mTitle = findViewById(R.id.titleBarWeb)
        mTitle.setTextColor(Color.WHITE)
        mTitle.visibility = View.VISIBLE
        mTitle.ellipsize = TextUtils.TruncateAt.END

        layout.findViewById<ImageView>(R.id.titleBarClose).visibility = View.INVISIBLE
    }

    /**
     * API 16 and later use the background property; older versions use the older setter, which
     * takes the same drawable.
     */
    private fun setupDrawable(view: View, drawableId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = ContextCompat.getDrawable(this, drawableId)
        } else {
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, drawableId))
        }
    }

    /**
     * Each footer button gets WebViewActivity.ButtonFilterListener for touches and mClickListener
     * for clicks; the listeners tell the buttons apart by the stored view references or ids.
     */
    private fun setupFooter() {
        mBackBtn = findViewById(R.id.baseWebBack)
        mBackBtn.setOnTouchListener(WebViewActivity.ButtonFilterListener())
        mBackBtn.setOnClickListener(mClickListener)

        mForwardBtn = findViewById(R.id.baseWebForward)
        mForwardBtn.setOnTouchListener(WebViewActivity.ButtonFilterListener())
        mForwardBtn.setOnClickListener(mClickListener)

        mReload = findViewById(R.id.baseWebReload)
        mReload.setOnTouchListener(WebViewActivity.ButtonFilterListener())
        mReload.setOnClickListener(mClickListener)
    }

    private fun setupWebViewSettings(webView: WebView) {
        val webSetting = webView.settings

        webSetting.javaScriptEnabled = true
        webSetting.setGeolocationEnabled(true)

        webSetting.builtInZoomControls = true
        webSetting.loadWithOverviewMode = true
        webSetting.useWideViewPort = true

        webSetting.pluginState = WebSettings.PluginState.ON

        // Third-party cookies are accepted for this WebView only, and the WebView is registered
        // with the Mobile Ads SDK.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        MobileAds.registerWebView(webView)
    }

    /**
     * find() looks for the barcode pattern anywhere in the URL, so a barcode page URL with a query
     * string still raises brightness; any other URL takes the else branch. Each helper runs only
     * when checkScreenBrightness reports that the window is not already at 1.0f or -1.0f.
     */
    private fun switchBrightness(url: String) {
        val matcherTBarcode = mPatternMobileTBarcode.matcher(url)
        if (matcherTBarcode.find()) {
            if (!AndroidUtil.checkScreenBrightness(this, 1.0f)) {
                AndroidUtil.screenBrightUp(this)
            }
        } else {
            if (!AndroidUtil.checkScreenBrightness(this, -1.0f)) {
                AndroidUtil.screenBrightenOff(this)
            }
        }
    }

    /**
     * Changes only the icon; the click listeners check canGoBack again before navigating.
     */
    private fun switchWebBackButton(backButton: View, canGoBack: Boolean) {
        if (canGoBack) {
            (backButton as ImageView).setImageResource(R.mipmap.back_enable_t)
        } else {
            (backButton as ImageView).setImageResource(R.mipmap.back_disable_t)
        }
    }

    private fun switchWebForwardButton(forwardButton: View, canGoForward: Boolean) {
        if (canGoForward) {
            (forwardButton as ImageView).setImageResource(R.mipmap.forward_enable_t)
        } else {
            (forwardButton as ImageView).setImageResource(R.mipmap.forward_disable_t)
        }
    }

    /**
     * Plain-mode listener. Matches the clicked view against the stored views; the close button
     * finishes without setting a result.
     */
    private inner class ClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (view == mBackBtn) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack()
                }
            } else if (view == mForwardBtn) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward()
                }
            } else if (view == mReload) {
                mWebView.reload()
            } else if (view == mTitleBarBack) {
                finish()
            }
        }
    }

    /**
     * Login-mode listener. Clears mLoginPageFlag on every click and matches reload and close by
     * view id. Close finishes with result 0, which is RESULT_CANCELED.
     */
    private inner class LoginPageClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            if (view == null)
                return

            mLoginPageFlag = false
            if (view == mBackBtn) {
                if (mWebView.canGoBack()) {
                    if (mWebView.url!!.contains("login.yahoo.co.jp")) {
                        mLoginPageFlag = false
                    } else if (mWebView.url == "about:blank") {
                        mLoginPageFlag = false
                    }
                    mWebView.goBack()
                }
            } else if (view == mForwardBtn) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward()
                }
            } else if (view.id == R.id.baseWebReload) {
                // Three cases. If mLinkUrl contains the login host, it is reloaded with the flag
                // set, so onPageFinished will not repost the login. On about:blank, history is
                // cleared and the login is posted afresh. Otherwise the current page is reloaded.
                if (!TextUtils.isEmpty(mLinkUrl) && mLinkUrl!!.contains("login.yahoo.co.jp")) {
                    mLoginPageFlag = true
                    mWebView.loadUrl(mLinkUrl!!)
                    return
                } else if (mWebView.url == "about:blank") {
                    mWebView.clearHistory()
                    // Reset so the authentication page reached from this post counts as a first
                    // arrival and does not trigger another post.
                    mRootFlag = false
                    callLoginPage()
                } else {
                    mWebView.reload()
                }
            } else if (view.id == R.id.titleBarBackBtn) {
                setResult(0)
                finish()
            }
        }
    }

    private inner class CustomWebChromeClient : WebChromeClient() {
        /**
         * The dialog cannot be dismissed, so one button must answer. OK grants and cancel denies;
         * retain is false, so the choice is not remembered and each request prompts again.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            AlertDialog.Builder(this@TSiteWebViewActivity).setMessage(origin + " が現在地の使用を求めています。").setPositiveButton(android.R.string.ok) { _, _ ->
                callback.invoke(origin, true, false)
            }.setNegativeButton(android.R.string.cancel) { _, _ ->
                callback.invoke(origin, false, false)
            }.setCancelable(false).create().show()
        }
    }

    private inner class TSiteWebViewClient : WebViewClient() {

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            return handleShouldOverrideUrlLoading(view, url)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Before API 23 only this overload reports errors; from 23 the request-based overload
            // below handles them, so a failure is never handled twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleOnReceivedError(view)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures replace the page; a failed sub-resource such as an image
            // leaves the page in place.
            if (request != null && request.isForMainFrame) {
                if (view != null) {
                    handleOnReceivedError(view)
                }
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Example: the first page start makes counter 1 and returns; the second makes it 2 and
            // starts a thread that sleeps 30000 ms; the third and later return. If no page has
            // finished after the sleep, the thread posts to the main thread.
            isTimeOut = true
            counter += 1
            if (counter != 2) {
                return
            }

            val tSiteWebViewActivity = this@TSiteWebViewActivity
            Thread(Runnable {
                try {
                    Thread.sleep(30000)
                } catch (e: InterruptedException) {
                }

                if (isTimeOut) {
                    if (mHandler != null) {
                        mHandler.post {
                            // Checked again on the main thread, because a page may have finished,
                            // or the activity may be finishing, between the worker's check and
                            // this runnable running.
                            if (!isTimeOut || isFinishing) {
                                return@post
                            }
                            mWebView.stopLoading()
                            // Closing the dialog reposts the login request in either mode;
                            // callLoginPage finishes with a failure if no member id extra is
                            // present.
                            AlertDialog.Builder(tSiteWebViewActivity).setMessage("タイムアウトしました。").setNegativeButton("閉じる") { _, _ ->
                                callLoginPage()
                            }.create().show()
                        }
                    }
                }
            }).start()
        }

        override fun onPageFinished(view: WebView, url: String) {
            isTimeOut = false
            mTitle.text = view.title
            // The local fallback page default.html gets an empty title instead of its own.
            if (url.indexOf("default.html") != -1) {
                mTitle.text = ""
            }
            switchWebBackButton(mBackBtn, mWebView.canGoBack())
            switchWebForwardButton(mForwardBtn, mWebView.canGoForward())

            if (mIsMobileT) {
                switchBrightness(url)
            }

            // On the authentication page both icons are shown disabled and history is cleared, so
            // back cannot leave it. mRootFlag alternates: the first arrival sets it, the next
            // arrival clears it and reposts, and the reposted page's arrival sets it again.
            if (url.contains("https://tsite.jp/tm/pc/auth/STKIp1111001.do")) {
                switchWebBackButton(mBackBtn, false)
                switchWebForwardButton(mForwardBtn, false)
                mWebView.clearHistory()

                if (mRootFlag) {
                    if (!mLoginPageFlag) {
                        mRootFlag = false
                        callLoginPage()
                    }
                } else {
                    mRootFlag = true
                }
            }
        }

        // Http認証ダイアログを表示せずにBasic認証を行う(shufoo.netのホストのみ。他のホストは既定の処理で取り消す)
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            if (host.endsWith(".shufoo.net")) {
                handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD") // ユーザー名 , パスワード
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        private fun handleShouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            mLinkUrl = url.replace("https//", "https://")
            if (url == "reload://") {
                startActivity(intent)
                finish()
                return true
            }

            mLoginPageFlag = url.indexOf("login.yahoo.co.jp") != -1

            if (mIsMobileT) {
                switchBrightness(url)
            }

            if (!mIsLogin || !url.startsWith("shufootsite")) {
                return mIsMobileT && handleMobileTLink(url)
            }

            // Finishes with RESULT_FIRST_USER so the caller can tell a user-chosen return from a
            // login result.
            if (url.startsWith("shufootsiteback://")) {
                // back to applications
                loginWebFinish(Activity.RESULT_FIRST_USER)
                return false
            }

            if (url.startsWith("shufootsitetop://")) {
                if (url.startsWith("00_", "shufootsitetop://".length)) {
                    val id = url.substring("shufootsitetop://".length + "00_".length)
                    Logger.debug("got TLSC")

                    TLoginStatus.getInstance().init(this@TSiteWebViewActivity)
                    TLoginStatus.getInstance().succeeded(id, this@TSiteWebViewActivity)
                    loginWebFinish(Activity.RESULT_OK)
                    finish()
                } else {
                    var messageId = getString(R.string.t_id_login_error)
                    val startIndex = url.indexOf("_") + 1
                    if (startIndex > 0) {
                        Logger.debug("login error index:$url")
                        val error = url.substring(startIndex)
                        messageId = URLDecoder.decode(error)
                    } else {
                        Logger.debug("login error index null")
                    }

                    TLoginStatus.getInstance().failed(this@TSiteWebViewActivity, messageId)
                    loginWebFinish(Activity.RESULT_OK)
                }
            }

            // In login mode, any other "shufootsite" URL is consumed without loading.
            return true
        }

        /**
         * Clears history now and again after posting the fallback asset load, so back cannot
         * return to the failed page. The load runs after the current error callback returns.
         */
        private fun handleOnReceivedError(view: WebView) {
            view.clearHistory()
            if (mHandler != null) {
                mHandler.post {
                    mWebView.loadUrl("file:///android_asset/default.html")
                    mWebView.clearHistory()
                }
            }
        }

        /**
         * A URL that matches none of the three patterns opens in an external browser and returns
         * true, so the WebView does not load it; a match returns false and loads it in place.
         */
        private fun handleMobileTLink(url: String): Boolean {
            val patternMobileT = mPatternMobileT.matcher(url)
            val patternMobileTSystemError = mPatternMobileTSystemError.matcher(url)
            val patternVPoint = mPatternVPoint.matcher(url)
            if (!patternMobileT.find() && !patternMobileTSystemError.find() && !patternVPoint.find()) {
                TransitionHelper.openBrowser(this@TSiteWebViewActivity, url)
                return true
            }
            return false
        }
    }

    /**
     * Posts a form-encoded body to the authentication page with each value URL-encoded as UTF-8.
     * Without a member id, a failure is recorded and the activity finishes with RESULT_OK.
     */
    private fun callLoginPage() {
        val memberId = intent.getStringExtra(INTENT_ENCRYPTED_MEMBER_ID)
        if (TextUtils.isEmpty(memberId)) {
            TLoginStatus.getInstance().failed(this, getString(R.string.error_data))
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        val data = "net_id=2126" +
                "&s=" + URLEncoder.encode(Constants.S_PARAM_T_LOGIN, "UTF-8") +
                "&s_back=" + URLEncoder.encode(Constants.S_BACK_PARAM_T_LOGIN, "UTF-8") +
                "&url_param=" + URLEncoder.encode(memberId, "UTF-8")
        val postData = data.toByteArray()
        mWebView.postUrl("https://tsite.jp/tm/pc/auth/STKIp1111001.do", postData)
    }

    /**
     * Hides the window first, then sets the given result and finishes.
     */
    private fun loginWebFinish(result: Int) {
        setVisible(false)
        setResult(result)
        finish()
    }

    companion object {
        /**
         * Extra keys read by onCreate and callLoginPage from the launch intent.
         */
        const val INTENT_URL = "web_url"
        const val INTENT_LOGIN = "login"
        const val INTENT_ENCRYPTED_MEMBER_ID = "encrypted_member_id"
        const val INTENT_ACCESS_KEY = "web_key"
        const val INTENT_MOBILE_T = "web_mobile_t"
        const val REQUEST_CODE_LOGIN = 1
        private const val mMobileTBase = "https://tsite.jp/tm/"

        /**
         * Matched with find() in switchBrightness; the escaped dot matches only a literal dot, and
         * ".*" allows any trailing query.
         */
        private val mPatternMobileTBarcode = Pattern.compile(
                "https://tsite.jp/tm/pc/mbt/STKIp2601001\\.do.*")
        private val mPatternMobileT = Pattern.compile(
                "https://tsite.jp/tm/(pc|library)/mbt/*")
        private val mPatternMobileTSystemError = Pattern.compile(
                "https://tsite.jp/tm/library/html/busy_pc\\.html")
        private val mPatternVPoint = Pattern.compile(
                "web.tsite.jp/vpoint/*")
    }
}
