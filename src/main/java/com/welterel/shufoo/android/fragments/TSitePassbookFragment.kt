/*
 * Shows a point passbook detail screen whose point text comes from the fragment arguments and
 * whose four buttons open the coupon, mobile card and history pages or start the release flow.
 * Taps go through onClick, which first filters them with checkShouldNotClick and disables the
 * tapped view until its action has been started. The release button shows ReleaseDialog as a child
 * fragment. Its negative button calls back into release(), which runs the logout through a WebView
 * while a progress dialog is shown. On success, every PassbookListFragment in the same fragment
 * manager is refreshed and this screen is popped; on failure, an error dialog offers a retry.
 */
package com.welterel.shufoo.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.logic.TLoginStatus
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.TSiteManager
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class TSitePassbookFragment : ShufooBaseFragment(), View.OnClickListener {

    override fun setHierarchy() {}

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        handler?.setupBackAppBar(getString(R.string.title_point_passbook_detail))
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, not only the first, so returning from an opened page logs the
        // screen again.
        AnalyticsLogger.sendPointDetailScreenLog(activity)
    }

    // View
    private lateinit var mPoint: TextView
    private lateinit var mCoupon: ImageButton    //パスポート、クーポン
    private lateinit var mTMobile: ImageButton   //モバイル会員証
    private lateinit var mTHistory: ImageButton  //使い方方法はこちらに
    private lateinit var mRelease: ImageView

    /**
     * Set while a logout is in progress and cleared in its callback; onDestroy destroys it if the
     * screen goes away first.
     */
    private var mLogoutRunner: TSiteManager.TLogoutRunner? = null
    private var mProgressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tsite_passbook, container, false)

        mPoint = view.findViewById(R.id.point)
        mCoupon = view.findViewById(R.id.coupon)
        mTMobile = view.findViewById(R.id.t_mobile)
        mTHistory = view.findViewById(R.id.t_history)
        mRelease = view.findViewById(R.id.release)
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached here rather than in onCreateView, after the views have been
        // looked up.
        mCoupon.setOnClickListener(this)
        mTMobile.setOnClickListener(this)
        mTHistory.setOnClickListener(this)
        mRelease.setOnClickListener(this)
        arguments?.let {
            // The value is set by newInstance; an empty string is shown if the key is absent.
            mPoint.text = it.getString(ARG_T_POINT, "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogoutRunner?.destroy()
        // The returned value is stored back so that the field no longer holds the ended dialog.
        mProgressDialog = Common.endProgressDialog(mProgressDialog)
    }

    override fun onClick(v: View?) {
        val tLoginStatus = TLoginStatus.getInstance()
        var view = checkShouldNotClick(v, tLoginStatus) ?: return
        // Disabling the view blocks repeated taps while the action starts; each branch sets it
        // back to enabled.
        view.isEnabled = false
        when (view.id) {
            //クーポン画面に遷移
            R.id.coupon -> {
                val activity = this.activity
                if (activity != null) {
                    val tlsc = TLoginStatus.getInstance().getTlsc(activity)
                    TSiteManager.openTCoupon(this.activity, tlsc)
                    view.isEnabled = true
                }
            }
            //t会員会員証ページへ遷移
            R.id.t_mobile -> {
                val activity = this.activity
                if (activity != null) {
                    val tlsc = TLoginStatus.getInstance().getTlsc(activity)
                    // Here the button is re-enabled only from the completion callback, and only if
                    // the fragment is still attached to an activity.
                    TSiteManager.openTMobile(this.activity, tlsc) {
                        if (this.activity == null) return@openTMobile
                        view.isEnabled = true
                    }
                }
            }
            //使い方
            R.id.t_history -> {
                TSiteManager.openTHistory(activity)
                view.isEnabled = true
            }
            // 退会確認ダイアログ
            R.id.release -> {
                val fragmentManager = childFragmentManager
                // If a dialog with this tag already exists, nothing happens, so a second release
                // dialog is never stacked on the first.
                if (fragmentManager.findFragmentByTag(ReleaseDialog.TAG) != null) return
                val dialog = ReleaseDialog()
                dialog.show(fragmentManager, ReleaseDialog.TAG)
                view.isEnabled = true
            }
            else -> {
            }
        }
    }

    /**
     * 未ログイン時に制限する必要のある要素
     * @return null なら何もするな
     */
    private fun checkShouldNotClick(
        targetView: View?,
        tLoginStatus: TLoginStatus
    ): View? {
        val view = targetView ?: return null
        when (view.id) {
            R.id.coupon,
            R.id.t_history,
            R.id.t_mobile -> {
                // When the status is 2, the coupon, history and mobile buttons are ignored by
                // returning null; all other views pass through unchanged.
                if (tLoginStatus.status == 2) {
                    return null
                } else {
                    return view
                }
            }
            else -> {
                return view
            }
        }
    }

    /**
     * 退会処理
     */
    class ReleaseDialog : DialogFragment() {

        /**
         * The positive button has no listener, so it only closes the dialog.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setMessage(R.string.message_release_info)
                .setPositiveButton(R.string.button_name_close, null)
                .setNegativeButton(R.string.btn_passbook_release_t) { _, _, ->
                    val fragment = parentFragment
                    // The dialog is shown through the passbook fragment's childFragmentManager, so
                    // parentFragment is that fragment unless it has been detached.
                    if (fragment is TSitePassbookFragment) {
                        fragment.release()
                    }
                    dismiss()
                }
                .create()
        }

        companion object {
            const val TAG = "release"
        }
    }

    private fun release() {
        val logicMyPage = MyPageLogic(activity)
        // Returns without any feedback when the user is not logged in or has no member ID.
        if (!logicMyPage.isLogin) return
        val memberId = logicMyPage.memberID ?: return

        mProgressDialog = Common.showProgressDialog(activity)

        // The WebView is built from the host activity and used only to run this logout call.
        mLogoutRunner = TSiteManager.callTLogout(memberId, WebView(requireActivity())) { result ->
            if (activity == null) return@callTLogout

            mLogoutRunner?.destroy()
            mLogoutRunner = null

            mProgressDialog = Common.endProgressDialog(mProgressDialog)

            if (result === TSiteManager.Result.SUCCESS_LOGOUT) {
                updateAndPopPassbookList()
            } else {
                Common.showSettingError(
                    activity,
                    "設定できませんでした",
                    false
                ) { _, _ -> release() }
            }
        }
    }

    /**
     * [PassbookListFragment] を更新した後、戻る
     */
    private fun updateAndPopPassbookList() {
        // This is the manager that holds this fragment, so the passbook list is looked up among
        // its siblings.
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            val fragments = fragmentManager.fragments
            if (fragments != null) {
                for (fragment in fragments) {
                    if (fragment is PassbookListFragment) {
                        fragment.updateView()
                    }
                }
            }
            // The back stack is popped only when a fragment manager is present; otherwise the
            // screen stays open.
            fragmentManager.popBackStack()
        }
    }

    companion object {

        private const val ARG_T_POINT = "arg_t_point"

        @JvmStatic
        fun newInstance(point: String): ShufooBaseFragment {
            val fragment = TSitePassbookFragment()
            val args = Bundle()
            args.putString(ARG_T_POINT, point)
            fragment.arguments = args
            return fragment
        }
    }
}
