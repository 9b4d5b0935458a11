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
import common.Constants
import config.UiConfig
import constants.DialogText
import dialog.InfoDialog
import jp.valnerio.R
import jp.valnerio.view.BbTermsBalloonView
import listener.DialogListener
import scroll.TermsScrollListener
import style.DisplayStyle
import app.geo.mapper.JsonUtils

class BbTermsActivity : AppCompatActivity(), DialogListener {

    private var sslHandler: SslErrorHandler? = null
    private var loaded = false
    private var uiModel: UiConfig? = null
    private val tag = BbTermsActivity::class.java.simpleName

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

    override fun onDialogConfirm(dialog: InfoDialog) {
        sslHandler?.proceed()
    }

    override fun onDialogCancel(dialog: InfoDialog) {
        sslHandler?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bb_terms)

        val context = applicationContext
        uiModel = JsonUtils.loadUiConfig(context)

        val titleBGColor = parseColorOrNull(uiModel?.terms?.titleBgColor)
        val titleTextColor = parseColorOrNull(uiModel?.terms?.titleTextColor)
        val titleTextSize = uiModel?.terms?.titleTextSize ?: -1

        if (titleBGColor != null || titleTextColor != null || titleTextSize != -1) {
            supportActionBar?.hide()
            val titleView = findViewById<TextView>(R.id.textTitle)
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

        val accept_buttonBGColor = parseColorOrNull(uiModel?.terms?.buttonBgColor)
        val accept_textBGColor = parseColorOrNull(uiModel?.terms?.buttonTextColor)
        val reject_buttonBGColor = parseColorOrNull(uiModel?.terms?.agreeButtonBgColor)
        val reject_textBGColor = parseColorOrNull(uiModel?.terms?.agreeButtonTextColor)
        val buttonTextSize = uiModel?.terms?.buttonTextSize ?: -1

        val rejectButton = findViewById<Button>(R.id.rejectButton)
        val acceptButton = findViewById<Button>(R.id.acceptButton)

        if (accept_buttonBGColor != null) {
            rejectButton.setBackgroundColor(accept_buttonBGColor)
        }
        if (accept_textBGColor != null) {
            rejectButton.setTextColor(accept_textBGColor)
        }
        if (reject_buttonBGColor != null) {
            acceptButton.setBackgroundColor(reject_buttonBGColor)
        }
        if (reject_textBGColor != null) {
            acceptButton.setTextColor(reject_textBGColor)
        }
        if (buttonTextSize != -1) {
            val textSize = buttonTextSize * 1.0f
            rejectButton.setTextSize(textSize)
            acceptButton.setTextSize(textSize)
        }

        if (!intent.getBooleanExtra("key.bb.AgreeBtnEnable", false)) {
            acceptButton.setVisibility(View.GONE)
        }

        val customBalloon = findViewById<BbTermsBalloonView>(R.id.custom_balloon)
        val scrollGuideText = intent.getStringExtra("key.bb.ScrollMessage")
        if (scrollGuideText != null) {
            customBalloon.getTextView().setText(scrollGuideText)
        }
        val scrollGuideBGColor = parseColorOrNull(uiModel?.terms?.scrollBgColor)
        val scrollTextColor = parseColorOrNull(uiModel?.terms?.scrollTextColor)
        val scrollTextSize = uiModel?.terms?.scrollTextSize ?: -1

        if (scrollGuideBGColor != null) {
            customBalloon.setBgColor(scrollGuideBGColor)
        }
        if (scrollTextColor != null) {
            customBalloon.getTextView().setTextColor(scrollTextColor)
        }
        if (scrollTextSize != -1) {
            customBalloon.getTextView().textSize = scrollTextSize * 1.0f
        }

        if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
            findViewById<Button>(R.id.acceptButton).apply {
                isEnabled = false
                alpha = 0.6f
            }
            findViewById<Button>(R.id.rejectButton).apply {
                isEnabled = false
                alpha = 0.6f
            }
        }

        val webView: WebView = findViewById(R.id.wb_bb_terms)
        val privacyPoliciesUrl =
            Constants.termsUrl + "?key=" + intent.getStringExtra("key.bb.apiKey")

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
                finish()
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                sslHandler = handler
                super.onReceivedSslError(view, handler, error)
                val dialog = InfoDialog()
                when (error.getPrimaryError()) {
                    SslError.SSL_EXPIRED -> dialog.setMessage(getString(R.string.message_ssl_expired))
                    SslError.SSL_IDMISMATCH -> dialog.setMessage(getString(R.string.message_ssl_idmismatch))
                    SslError.SSL_UNTRUSTED -> dialog.setMessage(getString(R.string.message_ssl_untrusted))
                    SslError.SSL_DATE_INVALID -> dialog.setMessage(getString(R.string.message_ssl_date_invalid))
                    SslError.SSL_INVALID -> dialog.setMessage(getString(R.string.message_ssl_invalid))
                }
                dialog.setPositiveLabel(DialogText.DIALOG_BUTTON_CONTINUE.text)
                dialog.setNegativeLabel(DialogText.DIALOG_BUTTON_CANCEL.text)
                dialog.setTitle(DialogText.DIALOG_TITLE_ERROR.text)
                dialog.setStyle(DisplayStyle.NORMAL)
                dialog.show(supportFragmentManager, "NotificationDialog")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loaded = true
                super.onPageFinished(view, url)
            }
        })
        webView.loadUrl(privacyPoliciesUrl)

        findViewById<Button>(R.id.acceptButton).setOnClickListener { v: View? ->
            val resultIntent = Intent()
            resultIntent.putExtra("value", "agree")
            this@BbTermsActivity.setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        findViewById<Button>(R.id.rejectButton).setOnClickListener { v: View? ->
            val resultIntent = Intent()
            resultIntent.putExtra("value", "reject")
            this@BbTermsActivity.setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        findViewById<Button>(R.id.reloadButton).setOnClickListener { v: View? ->
            if (loaded) {
                webView.reload()
            }
        }
    }

    fun enableButtonsIfScrolled() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)

        if (webView.isAtBottom()) {
            // User has reached the bottom, enable buttons
            if (intent.getBooleanExtra("key.bb.NeedScrollToAgree", false)) {
                // Enable the buttons and set their alpha to 1.0f (fully visible)
                findViewById<Button>(R.id.rejectButton).apply {
                    isEnabled = true
                    alpha = 1.0f
                }
                findViewById<Button>(R.id.acceptButton).apply {
                    isEnabled = true
                    alpha = 1.0f
                }
            }
        }
    }

    fun fadeOutBalloon() {
        val webView = findViewById<ScrollWebView>(R.id.wb_bb_terms)
        val scrolledToBottom = webView.isAtBottom()
        val isPastThreshold = webView.isScrolledPastThreshold()
        if (scrolledToBottom || isPastThreshold) {
            val balloon = findViewById<BbTermsBalloonView>(R.id.custom_balloon)
            if (!balloon.enabled) {
                val fadeOut = AlphaAnimation(1f, 0f).apply {
                    duration = 500
                    fillAfter = true
                }
                balloon.startAnimation(fadeOut)
                balloon.enabled = true
            }
        }
    }

    class ScrollWebView(context: Context?, attrs: AttributeSet?) : WebView(context!!, attrs) {
        private val tag: String = ScrollWebView::class.java.simpleName
        var listenr: ScrollChangeListener? = null

        fun isAtBottom(): Boolean {
            return computeVerticalScrollRange() - measuredHeight <= computeVerticalScrollOffset()
        }

        fun isScrolledPastThreshold(): Boolean {
            val verticalOffset = computeVerticalScrollOffset() * 1.0f
            val rangeWithoutOffset = (computeVerticalScrollRange() - measuredHeight)
            val percentage = verticalOffset / rangeWithoutOffset
            return (percentage > 0.1f)
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            listenr?.let {
                // The listener carries the terms activity that owns this view
                val scrollListener = it as TermsScrollListener
                val termsActivity = scrollListener.activity as BbTermsActivity
                termsActivity.enableButtonsIfScrolled()
                termsActivity.fadeOutBalloon()
            }
        }

    }

}
