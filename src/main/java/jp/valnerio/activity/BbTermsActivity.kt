/*
 * Shows a terms-of-use page in a WebView with accept and reject buttons styled from the UiModel
 * returned by UiUtil.parseJsonIfNeeds. It returns the user's choice to the caller as a "value"
 * extra of "agree" or "reject". Intent extras decide whether the reject button appears, the text
 * of the scroll-guide balloon, and whether both buttons stay disabled until the page is scrolled
 * to the bottom. ScrollWebView reports each scroll to the activity held by its listener, which
 * then calls enableButtonsIfScrolled and fadeOutBalloon. A certificate error stores the
 * SslErrorHandler and shows a BbDialog whose buttons proceed or cancel it.
 */
package jp.valnerio.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import jp.valnerio.logic.ui.UiModel
import jp.valnerio.logic.ui.UiUtil
import jp.valnerio.dialog.BbDialog
import jp.valnerio.enumurate.DialogStyle
import jp.valnerio.Define
import com.welterel.shufoo.android.R
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.manager.BbManager
import jp.valnerio.view.BbTermsBalloonView
import jp.valnerio.listener.BbDialogListener

class BbTermsActivity : AppCompatActivity(), BbDialogListener {

    /**
     * Holds the handler from the latest onReceivedSslError so the dialog callbacks can proceed or
     * cancel it. It is null before any certificate error, which makes the callbacks do nothing.
     */
    private var sslHandler: SslErrorHandler? = null
    /**
     * Turns true after the first finished page load and stays true; reload clicks before then are
     * ignored.
     */
    private var loaded = false
    private var uiModel: UiModel? = null
    private val tag = BbTermsActivity::class.java.simpleName
    /**
     * Set once the fade starts, so the animation runs at most once per activity instance.
     */
    private var balloonFaded = false

    /**
     * Accepts exactly six characters and prefixes '#'; for example "00FF00" gives green. "#00FF00"
     * (seven characters), "FFF", or a string Color.parseColor rejects such as "ZZZZZZ" all give
     * null, and callers then keep the layout default.
     */
    private fun parseColorOrNull(colorText: String?): Int? {
        if (colorText == null || colorText.length != 6) {
            return null
        }
        return try {
            Color.parseColor("#$colorText")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The positive button continues loading despite the certificate error, and the negative button
     * cancels the load.
     */
    override fun onDialogPositiveButtonClicked(dialog: BbDialog) {
        sslHandler?.proceed()
    }

    override fun onDialogNegativeButtonClicked(dialog: BbDialog) {
        sslHandler?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bb_terms)

        val context = applicationContext
        uiModel = UiUtil.parseJsonIfNeeds(context)

        val titleBGColor = parseColorOrNull(uiModel?.terms?.titleBgColor)
        val titleTextColor = parseColorOrNull(uiModel?.terms?.titleTextColor)
        // -1 marks an unset size here and for the other sizes below.
        val titleTextSize = uiModel?.terms?.titleTextSize ?: -1

        // Setting any one title value hides the action bar and shows the layout's textTitle
        // instead. For example, setting only a size of 18 gives an 18sp title with the layout's
        // default colors. With no title value set, the action bar stays.
        if (titleBGColor != null || titleTextColor != null || titleTextSize != -1) {
            supportActionBar?.hide()
            val titleView = findViewById<TextView>(R.id.textTitle)!!
            titleView.setVisibility(View.VISIBLE)
            if (titleBGColor != null) {
                titleView.setBackgroundColor(titleBGColor)
            }
            if (titleTextColor != null) {
                titleView.setTextColor(titleTextColor)
            }
            if (titleTextSize != -1) {
                titleView.setTextSize(titleTextSize * 1.0f)
            }
        }

        val rejectButtonBgColor = parseColorOrNull(uiModel?.terms?.notAgreeBgColor)
        val rejectButtonTextColor = parseColorOrNull(uiModel?.terms?.notAgreeTextColor)
        val acceptButtonBgColor = parseColorOrNull(uiModel?.terms?.agreeBgColor)
        val acceptButtonTextColor = parseColorOrNull(uiModel?.terms?.agreeTextColor)
        // Any value other than -1, including 0, is applied to both buttons.
        val buttonTextSize = uiModel?.terms?.buttonTextSize ?: -1

        val rejectButton = findViewById<Button>(R.id.rejectButton)!!
        val acceptButton = findViewById<Button>(R.id.acceptButton)!!

        if (rejectButtonBgColor != null) {
            rejectButton.setBackgroundColor(rejectButtonBgColor)
        }
        if (rejectButtonTextColor != null) {
            rejectButton.setTextColor(rejectButtonTextColor)
        }
        if (acceptButtonBgColor != null) {
            acceptButton.setBackgroundColor(acceptButtonBgColor)
        }
        if (acceptButtonTextColor != null) {
            acceptButton.setTextColor(acceptButtonTextColor)
        }
        if (buttonTextSize != -1) {
            val textSize = buttonTextSize * 1.0f
            rejectButton.setTextSize(textSize)
            acceptButton.setTextSize(textSize)
        }

        // The reject button is hidden unless the caller passes key.bb.AgreeBtnEnable as true.
        if (!intent.getBooleanExtra("key.bb.AgreeBtnEnable", false)) {
            rejectButton.setVisibility(View.GONE)
        }

        val customBalloon = findViewById<BbTermsBalloonView>(R.id.custom_balloon)!!
        // Without this extra, the balloon keeps the text from its layout.
        val scrollGuideText = intent.getStringExtra("key.bb.ScrollMessage")
        if (scrollGuideText != null) {
            customBalloon.textView.setText(scrollGuideText)
        }
        val scrollGuideBGColor = parseColorOrNull(uiModel?.terms?.scrollTextBgColor)
        val scrollTextColor = parseColorOrNull(uiModel?.terms?.scrollTextColor)
        val scrollTextSize = uiModel?.terms?.scrollTextSize ?: -1

        if (scrollGuideBGColor != null) {
            customBalloon.bgColor = scrollGuideBGColor
        }
        if (scrollTextColor != null) {
            customBalloon.textView.setTextColor(scrollTextColor)
        }
        if (scrollTextSize != -1) {
            customBalloon.textView.textSize = scrollTextSize * 1.0f
        }

        // When the caller requires scrolling, both buttons start disabled and dimmed to 0.6 alpha.
        // Only enableButtonsIfScrolled turns them back on.
        if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
            findViewById<Button>(R.id.acceptButton)!!.apply {
                isEnabled = false
                alpha = 0.6f
            }
            findViewById<Button>(R.id.rejectButton)!!.apply {
                isEnabled = false
                alpha = 0.6f
            }
        }

        val webView: WebView = findViewById<WebView>(R.id.wb_bb_terms)!!
        (webView as? ScrollWebView)?.listener = ScrollChangeListener(this)
        // The URL is the server constant plus the caller's key.bb.apiKey extra; for example, key
        // abc gives the constant followed by ?key=abc. A missing extra is joined as the text null.
        val privacyPoliciesUrl =
            Define.ATBMS_SERVER_REQUEST_TERMSOFUSE + "?key=" + intent.getStringExtra("key.bb.apiKey")

        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.setWebChromeClient(WebChromeClient())
        webView.setWebViewClient(object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        this@BbTermsActivity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                        )
                    } catch (e: Exception) {
                        //暗黙的IntentでActivityが起動できなかった場合の例外処理
                    }
                    return true
                }
                view.loadUrl(url)
                return false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only a main-document failure closes the screen. This path sets no result, so the
                // caller receives the default RESULT_CANCELED.
                if (request.isForMainFrame) {
                    finish()
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Stored before the dialog is shown, so the dialog's callbacks act on this
                // handler.
                sslHandler = handler
                super.onReceivedSslError(view, handler, error)
                val args = Bundle()
                // A primary error not listed here leaves the message unset, so the dialog shows
                // only the title.
                when (error.getPrimaryError()) {
                    SslError.SSL_EXPIRED -> args.putString(Define.KEY_DIALOG_MESSAGE, getString(R.string.message_ssl_expired))
                    SslError.SSL_IDMISMATCH -> args.putString(Define.KEY_DIALOG_MESSAGE, getString(R.string.message_ssl_idmismatch))
                    SslError.SSL_UNTRUSTED -> args.putString(Define.KEY_DIALOG_MESSAGE, getString(R.string.message_ssl_untrusted))
                    SslError.SSL_DATE_INVALID, SslError.SSL_NOTYETVALID -> args.putString(Define.KEY_DIALOG_MESSAGE, getString(R.string.message_ssl_date_invalid))
                    SslError.SSL_INVALID -> args.putString(Define.KEY_DIALOG_MESSAGE, getString(R.string.message_ssl_invalid))
                }
                args.putString(Define.KEY_DIALOG_TITLE, getString(R.string.bb_dialog_title_error))
                args.putSerializable(Define.KEY_DIALOG_STYLE, DialogStyle.NORMAL)
                BbDialog.newInstance(args).show(supportFragmentManager, "NotificationDialog")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loaded = true
                super.onPageFinished(view, url)
            }
        })
        webView.loadUrl(privacyPoliciesUrl)

        findViewById<Button>(R.id.acceptButton)!!.setOnClickListener { v: View? ->
            val resultIntent = Intent()
            resultIntent.putExtra("value", "agree")
            // 同意を記録し、開始待ちの検知があれば再開する
            BbSettingsDao.getInstance().setBbSettings(agreementTimestamp = System.currentTimeMillis())
            BbManager.getInstance(applicationContext).sendNotificationToApp(ResultStatusCode.BB_TERMS_AGREED, "")
            // Both buttons report RESULT_OK; the caller tells them apart only by the value extra.
            this@BbTermsActivity.setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        findViewById<Button>(R.id.rejectButton)!!.setOnClickListener { v: View? ->
            val resultIntent = Intent()
            // Rejecting stores no timestamp and sends no notification; only the result extra
            // differs from accepting.
            resultIntent.putExtra("value", "reject")
            this@BbTermsActivity.setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        // Reload is ignored until the first page load has finished.
        findViewById<Button>(R.id.reloadButton)!!.setOnClickListener { v: View? ->
            if (loaded) {
                webView.reload()
            }
        }
    }

    /**
     * Called on every scroll change, and it only ever enables. Once the page is at the bottom and
     * key.bb.NeedScrollToAgree is set, both buttons go to full opacity and nothing disables them
     * again. Without that flag the buttons were never disabled, so nothing changes.
     */
    fun enableButtonsIfScrolled() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)!!

        if (webView.isAtBottom()) {
            // User has reached the bottom, enable buttons
            if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
                // Enable the buttons and set their alpha to 1.0f (fully visible)
                findViewById<Button>(R.id.rejectButton)!!.apply {
                    isEnabled = true
                    alpha = 1.0f
                }
                findViewById<Button>(R.id.acceptButton)!!.apply {
                    isEnabled = true
                    alpha = 1.0f
                }
            }
        }
    }

    /**
     * Also called on every scroll. Once the page is at the bottom or more than 10% scrolled, the
     * balloon fades from opaque to transparent over 500 ms. fillAfter keeps it transparent after
     * the animation ends, and balloonFaded stops later scrolls from restarting the fade.
     */
    fun fadeOutBalloon() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)!!
        val scrolledToBottom = webView.isAtBottom()
        val isPastThreshold = webView.isScrolledPastThreshold()
        if (scrolledToBottom || isPastThreshold) {
            val balloon = findViewById<BbTermsBalloonView>(R.id.custom_balloon)!!
            if (!balloonFaded) {
                val fadeOut = AlphaAnimation(1f, 0f).apply {
                    duration = 500
                    fillAfter = true
                }
                balloon.startAnimation(fadeOut)
                balloonFaded = true
            }
        }
    }

    /**
     * A WebView subclass with the (Context, AttributeSet) constructor used to inflate it from a
     * layout. The context must be non-null because of the !!. It forwards every scroll change to
     * the activity held by its listener.
     */
    class ScrollWebView(context: Context?, attrs: AttributeSet?) : WebView(context!!, attrs) {
        private val tag: String = ScrollWebView::class.java.simpleName
        var listener: ScrollChangeListener? = null

        /**
         * True once the offset reaches the last scrollable position; for example, range 3000,
         * height 1000 and offset 2000 give 2000 <= 2000. Content shorter than the view, such as
         * range 800 with height 1000, gives -200 <= 0, so it counts as at the bottom before any
         * scroll.
         */
        fun isAtBottom(): Boolean {
            return computeVerticalScrollRange() - measuredHeight <= computeVerticalScrollOffset()
        }

        /**
         * The ratio of offset to scrollable distance must exceed 0.1; for example, offset 250 with
         * range 3000 and height 1000 gives 0.125, which is true. When range equals height and the
         * offset is 0, the float division gives NaN, which compares false.
         */
        fun isScrolledPastThreshold(): Boolean {
            val verticalOffset = computeVerticalScrollOffset() * 1.0f
            val rangeWithoutOffset = (computeVerticalScrollRange() - measuredHeight)
            val percentage = verticalOffset / rangeWithoutOffset
            return (percentage > 0.1f)
        }

        /**
         * Runs after the WebView's own scroll handling. listener.activity must be a
         * BbTermsActivity, or the cast throws. On each call the buttons are checked before the
         * balloon.
         */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            listener?.let {
                // The listener carries the terms activity that owns this view
                val termsActivity = it.activity as BbTermsActivity
                termsActivity.enableButtonsIfScrolled()
                termsActivity.fadeOutBalloon()
            }
        }

    }

}
