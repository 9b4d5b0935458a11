/*
 * Loads one tab's WebView page and sends a tracking log once per finished load. loadDefaultURL
 * asks the parent fragment for this tab's tag, category and keyword and adds them to the stored
 * URL as query parameters. The flags mLoadEnded and mLogSended decide whether requestTracking
 * sends the log at once or leaves it for willPageFinished. URL interception and scroll-state
 * changes go to the parent fragment.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewparts.OnCanScrollStateChangedListener
import com.welterel.shufoo.android.viewparts.WebViewPager
import kotlin.jvm.JvmStatic

class InformationContentFragment : ShufooBaseWebFragment(), OnCanScrollStateChangedListener {
    override fun setHierarchy() {
        hierarchy = "first_"
    }

    /**
     * Set only when the parent fragment implements the interface; while null, the preload, log and
     * URL callbacks are skipped and defaults are used.
     */
    private var mListener: InformationContentFragmentListener? = null

    data class InformationContentItem(val columnTag: String, val columnCategory: String, val columnKeyword: String)

    interface InformationContentFragmentListener {
        fun onInformationContentPreLoad(tabPosition: Int): InformationContentItem?
        fun onInformationContentShouldSendLog(sender: InformationContentFragment, tabPosition: Int)
        fun onInformationContentShouldOverrideUrl(url: String): Boolean
    }

    fun forceReload() {
        loadDefaultURL()
    }

    /**
     * Marks that this load's log has gone out; false makes the next willPageFinished send it.
     */
    private var mLogSended = false
    /**
     * Sends at once if the page has finished loading; otherwise it clears the flag so the log goes
     * out when the load completes.
     */
    fun requestTracking() {
        if (mLoadEnded) {
            loadSendLog()
            mLogSended = true
        } else {
            mLogSended = false
        }
    }

    private fun loadSendLog() {
        mListener?.onInformationContentShouldSendLog(this, arguments!!.getInt(ARG_TAB_POSITION))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.debug( "onAttach")

        mListener = parentFragment as? InformationContentFragmentListener
    }

    override fun onDetach() {
        super.onDetach()

        mListener = null
    }

    override fun willJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean = false

    override fun willReceivedTitle(view: WebView, title: String) {
    }

    override fun onShowShufooPlusHttpError() {
    }

    override fun loadJSTrack() {
    }

    override fun willPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        mLoadEnded = false
    }

    /**
     * Sends only if no log went out for this load, then marks the load finished so a later
     * requestTracking sends immediately.
     */
    override fun willPageFinished(view: WebView, url: String) {
        if (!mLogSended) {
            loadSendLog()
        }
        mLogSended = true
        mLoadEnded = true
    }

    override fun shouldOverrideUrl(view: WebView, url: String, scheme: ArrayList<String>): Boolean {
        if (url == "reload://") {
            // リロード時は読み込み完了後にログを送り直す。
            mLogSended = false
        }
        // Returns false when no listener is attached.
        return mListener?.onInformationContentShouldOverrideUrl(url) ?: false
    }

    companion object {
        private const val ARG_URL = "ARG_URL"
        private const val ARG_TAB_POSITION = "ARG_TAB_POSITION"

        /**
         * loadDefaultURL and loadSendLog read these arguments with !!, so instances must be
         * created here.
         */
        @JvmStatic
        fun newInstance(url: String, tabPosition: Int): InformationContentFragment {
            val fragment = InformationContentFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putInt(ARG_TAB_POSITION, tabPosition)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_information_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupWebView(view, R.id.webview_frame,false)

        webView.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.shufooBaseColor3))
        webView.setListener(this)

        loadDefaultURL()
    }

    /**
     * With an ARG_URL of U, a tag of "a b" and an empty category and keyword, the loaded URL is
     * U?tag=a%20b&category=&keyword=. A null item gives all three parameters empty.
     */
    override fun loadDefaultURL() {
        val item = mListener?.onInformationContentPreLoad(arguments!!.getInt(ARG_TAB_POSITION))

        val url = arguments!!.getString(ARG_URL)
        // Cleared before loading, so requestTracking defers the log until this load finishes.
        mLoadEnded = false
        loadWebView(webView!!, "$url?tag=${Uri.encode(item?.columnTag ?: "")}&category=${Uri.encode(item?.columnCategory ?: "")}&keyword=${Uri.encode(item?.columnKeyword ?: "")}")

    }

    /**
     * Passed on only when the parent implements WebViewPager.ChangeStatusHandler; otherwise the
     * change is ignored.
     */
    override fun onCanScrollStateChanged(state: Boolean) {
        val parent = parentFragment
        if (parent is WebViewPager.ChangeStatusHandler) {
            parent.setViewPagerStatus(state)
        }
    }
}
