/*
 * Displays a page from a URL passed in the launching intent inside a WebView, with close and
 * reload buttons. onCreate first styles the close button from the UiModel returned by
 * UiUtil.parseJsonIfNeeds, then sets up the WebView and its client, then loads the URL. The client
 * sends non-web links to other apps and closes the screen when the main page fails. On a
 * certificate error it stores the SslErrorHandler and shows a BbDialog whose buttons call back
 * into this activity to proceed or cancel.
 */
package jp.valnerio.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import jp.valnerio.logic.ui.UiModel
import jp.valnerio.logic.ui.UiUtil
import jp.valnerio.dialog.BbDialog
import jp.valnerio.enumurate.DialogStyle
import jp.valnerio.Define
import com.welterel.shufoo.android.R
import jp.valnerio.listener.BbDialogListener

class BbRichPushActivity : AppCompatActivity(), BbDialogListener {

    /**
     * Set only by onReceivedSslError. It stays null until a certificate error occurs, so the
     * dialog callbacks do nothing before then.
     */
    private var sslHandler: SslErrorHandler? = null
    /**
     * Becomes true on the first finished page load and never resets; until then the reload button
     * is ignored.
     */
    private var loaded = false
    private var uiModel: UiModel? = null

    /**
     * Lets the WebView continue loading despite the certificate error the dialog described; the
     * negative button cancels that load instead.
     */
    override fun onDialogPositiveButtonClicked(dialog: BbDialog) {
        sslHandler?.proceed()
    }

    override fun onDialogNegativeButtonClicked(dialog: BbDialog) {
        sslHandler?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bb_rich_push)

        uiModel = UiUtil.parseJsonIfNeeds(applicationContext)
        var closeButtonBackgroundColor: Int? = null
        // Only a six-character value is used, prefixed with '#'; for example "FF8800" becomes
        // #FF8800. Any other length, or a string Color.parseColor rejects, leaves the color null,
        // so the layout default stays.
        run {
            val colorText = uiModel?.richPush?.closeBgColor
            if (colorText != null && colorText.length == 6) {
                try {
                    closeButtonBackgroundColor = Color.parseColor("#$colorText")
                } catch (e: Exception) {
                }
            }
        }
        var closeButtonTextColor: Int? = null
        run {
            val colorText = uiModel?.richPush?.closeTextColor
            if (colorText != null && colorText.length == 6) {
                try {
                    closeButtonTextColor = Color.parseColor("#$colorText")
                } catch (e: Exception) {
                }
            }
        }
        // A missing size becomes 0, and only positive sizes are applied, so 0 or negative values
        // keep the layout default; setTextSize(float) takes the value in sp.
        val closeButtonTextSize = uiModel?.richPush?.buttonTextSize ?: 0

        val closeButton = findViewById<Button>(R.id.closeButton)!!
        if (closeButtonBackgroundColor != null) {
            closeButton.setBackgroundColor(closeButtonBackgroundColor)
        }
        if (closeButtonTextColor != null) {
            closeButton.setTextColor(closeButtonTextColor)
        }
        if (0 < closeButtonTextSize) {
            closeButton.setTextSize(closeButtonTextSize.toFloat())
        }

        val webView: WebView = findViewById<WebView>(R.id.wb_bb_rich_push)!!
        // This may be null, and the loadUrl call below uses !!, so the intent must carry this
        // extra or onCreate throws.
        val richUrl =
            intent.getStringExtra(IntentKey.CONTENT_RICH_URL.key)

        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.setWebChromeClient(WebChromeClient())
        webView.setWebViewClient(object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        this@BbRichPushActivity.startActivity(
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
                // Only a failure of the main document closes the screen; failed images, scripts or
                // subframes are ignored.
                if (request.isForMainFrame) {
                    finish()
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Kept so that the BbDialog's positive or negative button can later proceed with
                // or cancel this load.
                sslHandler = handler
                super.onReceivedSslError(view, handler, error)
                val args = Bundle()
                // Picks a message for each primary error. A code not listed here leaves the
                // message key unset, so the dialog gets only the title.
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
        webView.loadUrl(richUrl!!)

        findViewById<Button>(R.id.closeButton)!!.setOnClickListener(View.OnClickListener { v: View? -> finish() })
        findViewById<Button>(R.id.reloadButton)!!.setOnClickListener(View.OnClickListener { v: View? ->
            if (loaded) {
                webView.reload()
            }
        })
    }

    companion object {
        /** Intent の extras のキー */
        enum class IntentKey(val key: String) {
            /**
             * The extra key under which the caller passes the page URL that onCreate loads.
             */
            CONTENT_RICH_URL("key.bb.content.rich.url")
        }
    }
}
