/*
 * Shows a terms page in a web view, builds the screen title and checkbox label from the terms
 * versions found in that page's URL, and lets the user agree. The checkbox row toggles whether the
 * agree button is enabled. Tapping agree sends the agreement with the member ID and SUID and then
 * closes the screen. Closing removes this fragment from its fragment manager and tells a host that
 * implements OnTermsFragmentClosedListener. The back key is consumed, and reaching the bundled
 * default page also closes the screen.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.APISetTerms
import com.welterel.shufoo.android.api.mapper.SetTermsMapper
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.util.AnalyticsLogger

class TermsFragment : ShufooBaseWebFragment(), View.OnClickListener {

    private lateinit var mTitle: TextView
    private lateinit var mAgreeButton: Button
    private lateinit var mTermsCheckBoxView: LinearLayout
    private lateinit var mTermsCheckBoxImage: ImageView
    private lateinit var mTermsCheckBoxLabel: TextView

    /**
     * Set only when the host context implements the listener; otherwise it stays null and closing
     * notifies no one.
     */
    private var mOnTermsFragmentClosed: OnTermsFragmentClosedListener? = null

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendTermsScreenLog(context)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTermsFragmentClosedListener) {
            mOnTermsFragmentClosed = context
        }
    }

    /**
     * Clearing the listener keeps the fragment from calling into an activity it is no longer
     * attached to.
     */
    override fun onDetach() {
        super.onDetach()
        mOnTermsFragmentClosed = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The root view is made focusable and given focus so that its key listener receives the
        // back key.
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Returning true for KEYCODE_BACK consumes it, so back does not leave the
                    // terms screen; every other key passes through.
                    return keyCode == KeyEvent.KEYCODE_BACK
                }
            })

            mTitle = it.findViewById(R.id.title)
            mAgreeButton = it.findViewById(R.id.agree_button)
            mTermsCheckBoxView = it.findViewById(R.id.term_check_box_view)
            mTermsCheckBoxImage = it.findViewById(R.id.checkbox_terms)
            mTermsCheckBoxLabel = it.findViewById(R.id.term_check_box_label)
        }

        // Order matters: the web view is set up before loading, and the labels below parse
        // webView.url, which is asserted non-null right after loadDefaultURL.
        setupWebView(view, R.id.webview_frame)
        loadDefaultURL()

        // The same URL gives two labels that differ only in the string resource used for the
        // privacy entry.
        val termsLabel = getTermsLabel(webView.url!!, R.string.terms_privacy)
        val titleLabel = getTermsLabel(webView.url!!, R.string.terms_privacy_title)

        mTitle.text = titleLabel

        // Has the same id as mTermsCheckBoxLabel; its text embeds the joined terms label into
        // terms_check_label.
        val label = mTermsCheckBoxView.findViewById<TextView>(R.id.term_check_box_label)
        label.text = getString(R.string.terms_check_label, termsLabel)

        mAgreeButton.setOnClickListener(this)
        mTermsCheckBoxView.setOnClickListener(this)

        mTermsCheckBoxLabel.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.firstTextColor,
                null
            )
        )
    }

    override fun setHierarchy() {
        hierarchy = "third_"
    }

    /**
     * Both the agree button and the checkbox row route here and are told apart by view id.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.agree_button -> {
                    val logic = MyPageLogic(activity)
                    val memberId = logic.getMemberID()
                    val suid = Common.getSUID(activity)
                    // The request parameter is built from the current page URL, so it carries the
                    // same terms versions that the labels were built from.
                    val param = APISetTerms.Parameter.fromUrl(webView.url!!, suid, memberId)
                    onAgreeButton(param)
                }

                R.id.term_check_box_view -> {
                    // The icon is chosen from the button's state before the flip below, so it
                    // reflects the state after the tap; each tap toggles whether agreeing is
                    // possible.
                    if (mAgreeButton.isEnabled) {
                        mTermsCheckBoxImage.setImageResource(R.drawable.icon_checkbox03)
                    } else {
                        mTermsCheckBoxImage.setImageResource(R.drawable.icon_checkbox04)
                    }
                    mAgreeButton.isEnabled = !mAgreeButton.isEnabled
                }
            }
        }
    }

    // 同意するボタン
    private fun onAgreeButton(param: APISetTerms.Parameter) {
        // An uncancelable progress dialog blocks input until the call returns.
        val dialog = Common.showUnCancelableProgressDialog(activity)

        val api = APISetTerms()
        // Error and result are both ignored, so the screen closes after any response; if the
        // fragment has lost its activity, the callback returns before touching the dialog or
        // closing.
        api.call(param) { _: Exception?, _: SetTermsMapper? ->

            activity ?: return@call

            Common.endProgressDialog(dialog)

            endTerms()
        }
    }

    override fun loadJSTrack() {
        // do nothing.
    }

    /**
     * Landing on the bundled default.html asset is treated as done and closes the screen.
     */
    override fun willPageFinished(view: WebView?, url: String?) {
        if (url == "file:///android_asset/default.html") {
            endTerms()
        }
    }

    protected override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    }

    protected override fun willReceivedTitle(view: WebView?, title: String?) {
    }

    protected override fun willJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return false
    }

    protected override fun shouldOverrideUrl(
        view: WebView?,
        url: String?,
        scheme: ArrayList<String>
    ): Boolean {
        return false
    }

    override fun loadDefaultURL() {
        // Requires the path argument that newInstance stores, since the !! throws when arguments
        // are missing; the URL is kept in failedUrl as well as loaded.
        val url = String.format("https://www.flyer-service.example/%s", arguments!!.getString(ARG_PATH))
        failedUrl = url
        loadWebView(webView, url)
    }

    // 規約へ同意したのちに規約画面を閉じる処理
    private fun endTerms() {
        // The fragment removes itself through a transaction and then notifies the host; if
        // fragmentManager is null, only the notification happens.
        fragmentManager?.let { f ->
            f.beginTransaction()?.let { t ->
                t.remove(this)?.commit()
            }
        }
        mOnTermsFragmentClosed?.onTermsFragmentClosed()
    }

    // URLの規約バージョンから規約のラベルを取得
    private fun getTermsLabel(url: String, privacy_resourceID: Int): String {
        // Each of the service, privacy and point entries with a non-empty version adds its label,
        // in that order, joined by ・. Example: service and point versions present with privacy
        // absent gives the service label, then ・, then the point label. If none are present, the
        // result is an empty string.
        val versionMap = APISetTerms.Parameter.getTermsVersion(Uri.parse(url))
        var termsLabel = ""

        val termsLabelList = mutableListOf<String>()

        val service = versionMap["service"] ?: ""
        val privacy = versionMap["privacy"] ?: ""
        val point = versionMap["point"] ?: ""

        if (service.isNotEmpty()) {
            termsLabelList.add(getString(R.string.terms_service))
        }

        if (privacy.isNotEmpty()) {
            termsLabelList.add(getString(privacy_resourceID))
        }

        if (point.isNotEmpty()) {
            termsLabelList.add(getString(R.string.terms_point))
        }

        if (termsLabelList.isNotEmpty()) {
            for (string in termsLabelList) {
                termsLabel = if (termsLabel.isEmpty()) {
                    string
                } else {
                    "$termsLabel・$string"
                }
            }
        }
        return termsLabel
    }

    interface OnTermsFragmentClosedListener {
        fun onTermsFragmentClosed()
    }

    companion object {
        private const val ARG_PATH = "arg_path"

        @JvmStatic
        fun newInstance(path: String): ShufooBaseFragment {
            val fragment = TermsFragment()
            val args = Bundle()
            // Uses a literal key equal to ARG_PATH, which loadDefaultURL reads back.
            args.putString("arg_path", path)
            fragment.arguments = args
            return fragment
        }
    }
}
