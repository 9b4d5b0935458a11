/*
 * Shows a full-screen web page explaining one runtime permission, with a next button that requests
 * that permission. The PermissionRequestType stored under ARG_TYPE by bt() or notification()
 * chooses the page URL, the analytics screen log and the permission handler. A tap creates the
 * handler, and onRequestPermissionsResult forwards the system result to it. Whether the permission
 * is granted or denied, the fragment pops the back stack. The web page hooks are all left empty.
 */
package com.welterel.shufoo.android.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.permissions.RuntimePermissionHandler
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class PermissionRequestFragment : ShufooBaseWebFragment() {
    private lateinit var mType: PermissionRequestType
    private lateinit var mNext: View

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        handler?.setupNoHeader()
    }

    override fun onResume() {
        super.onResume()
        mType.sendAnalytics(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created through bt() or notification(). Without ARG_TYPE this cast
        // fails, and both onResume and loadDefaultURL read mType.
        mType = arguments?.getSerializable(ARG_TYPE) as PermissionRequestType
    }

    /**
     * Left empty, so this screen loads no tracking script.
     */
    override fun loadJSTrack() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_permission_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNext = view.findViewById(R.id.next)
        mNext.setOnClickListener { requestPermission() }
        // The WebView is set up before loadDefaultURL because that call loads into webView.
        setupWebView(view, R.id.webviewFrame)
        loadDefaultURL()
    }

    /**
     * Kept in a field so onRequestPermissionsResult can route the result to it. It is null until
     * the first tap.
     */
    private var mPermissionHandler: RuntimePermissionHandler<PermissionRequestFragment>? = null
    private fun requestPermission() {
        // Each tap creates a new handler, which replaces the previous one along with its
        // callbacks.
        mPermissionHandler = mType.createPermission(this)
        // Granted or denied, the fragment closes itself by popping the back stack.
        mPermissionHandler?.onPermissionOk = {
            fragmentManager?.popBackStack()
        }
        mPermissionHandler?.onPermissionNg = {
            fragmentManager?.popBackStack()
        }
        mPermissionHandler?.requestPermission()
    }

    override fun setHierarchy() {
        // PassbookListFragment も同じ値に設定すること
        hierarchy = "third_"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Nothing is forwarded when no tap has created a handler yet.
        mPermissionHandler?.permissionResult(requestCode, permissions, grantResults)
    }

    override fun loadDefaultURL() {
        loadWebView(webView, mType.url)
    }

    override fun willPageFinished(view: WebView?, url: String?) {}

    override fun willJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return false
    }

    override fun willPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    override fun willReceivedTitle(view: WebView?, title: String?) {}

    override fun shouldOverrideUrl(view: WebView?, url: String?, scheme: ArrayList<String>?): Boolean {
        return false
    }

    companion object {
        private const val ARG_TYPE = "ARG_TYPE"

        @JvmStatic
        fun bt(): PermissionRequestFragment {
            val fragment = PermissionRequestFragment()
            val args = Bundle()
            // Serialized into the arguments so onCreate can read the type back.
            args.putSerializable(ARG_TYPE, PermissionRequestType.BT)
            fragment.arguments = args
            return fragment
        }
        @JvmStatic
        fun notification(): PermissionRequestFragment {
            val fragment = PermissionRequestFragment()
            val args = Bundle()
            args.putSerializable(ARG_TYPE, PermissionRequestType.Notification)
            fragment.arguments = args
            return fragment
        }
    }
}
