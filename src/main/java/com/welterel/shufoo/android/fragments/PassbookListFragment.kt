/*
 * Shows the point passbook list in a RecyclerView, which currently holds one TSiteItem whose
 * cooperation flag comes from TLoginStatus.hasDone. prepareView builds a new adapter, fills it,
 * wires the click and error callbacks, and then attaches it; it runs from onActivityCreated and
 * again through updateView. When fetching points fails while the login status is 2, the fragment
 * logs out locally, rebuilds the list and starts a server-side logout behind a progress dialog.
 * The logout runner and the dialog are released in the logout callback or in onDestroy, whichever
 * comes first.
 */
package com.welterel.shufoo.android.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.logic.TLoginStatus
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.Passbook
import com.welterel.shufoo.android.util.TSiteManager
import com.welterel.shufoo.android.util.WebTransitionUtil
import com.welterel.shufoo.android.viewparts.adapter.Item
import com.welterel.shufoo.android.viewparts.adapter.PassbookListAdapter
import com.welterel.shufoo.android.viewparts.adapter.TSiteItem
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class PassbookListFragment : ShufooBaseFragment() {
    /**
     * Every prepareView call replaces this adapter, so updateView also replaces the callbacks set
     * on the old one.
     */
    private lateinit var mPassbookListAdapter: PassbookListAdapter

    private lateinit var mPassbookRecyclerView: RecyclerView
    /**
     * Holds whatever Common.endProgressDialog returns, so it is cleared once the dialog is ended.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Non-null only from the start of a logout in tSiteLogout until its callback runs or onDestroy
     * releases it.
     */
    private var mTSiteLogoutRunner: TSiteManager.TLogoutRunner? = null

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        handler?.setupBackAppBar(getString(R.string.title_point_passbook_list))
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendPointPassbookScreenLog(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a pending logout and its dialog so they do not outlive the fragment.
        mTSiteLogoutRunner?.destroy()
        mProgressDialog = Common.endProgressDialog(mProgressDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_passbook_list, container, false)
        mPassbookRecyclerView = view.findViewById(R.id.passbooks)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // prepareView needs the RecyclerView found in onCreateView and a non-null activity, so it
        // runs here.
        prepareView()
    }

    private fun prepareView() {
        mPassbookListAdapter = PassbookListAdapter(activity)
        // Does nothing when activity is null, which leaves the adapter empty.
        updateListItems()

        prepareAllCoop()

        prepareOnlyTSite()

        // The adapter is attached only after its items and callbacks are set.
        mPassbookRecyclerView.adapter = mPassbookListAdapter
    }

    private fun updateListItems() {
        activity?.let {
            // Replaces the whole list with one item. For example, if hasDone returns true, the
            // item is built with isCooperation = true.
            mPassbookListAdapter.updateAll(
                mutableListOf<Item>(TSiteItem(isCooperation = TLoginStatus.getInstance().hasDone(it)))
            )
        }
    }

    private fun prepareAllCoop() {
        // Every callback throws for Passbook.NONE, so each item given to the adapter must carry
        // T_SITE.
        mPassbookListAdapter.onCooperateClick = { pitem ->
            when (pitem.passbook) {
                Passbook.T_SITE -> {
                    val a = activity
                    // The tab change happens only when the host is a BaseFragmentActivity.
                    // Otherwise the tap does nothing.
                    if (a is BaseFragmentActivity) {
                        WebTransitionUtil.changeTab(a, "mypageWithTSite")
                    }
                }
                Passbook.NONE -> throw IllegalArgumentException(NOT_EXIST_CO)
            }
        }
        mPassbookListAdapter.onDetailClick = { pitem, point ->
            when (pitem.passbook) {
                Passbook.T_SITE -> {
                    val fragment = TSitePassbookFragment.newInstance(point)
                    // Puts the detail screen into the tabFragmentBase container and passes it the
                    // point value the adapter reported.
                    TransitionHelper.addPassBookDetailFragment(fragmentManager, R.id.tabFragmentBase, fragment)
                }
                Passbook.NONE -> throw IllegalArgumentException(NOT_EXIST_CO)
            }
        }
        mPassbookListAdapter.onPointGetError = { pitem, message ->
            when (pitem.passbook) {
                Passbook.T_SITE -> {
                    activity?.let {
                        val instance = TLoginStatus.getInstance()
                        val status = instance.status
                        // logout runs before updateView, so the rebuilt list reads the login state
                        // after the local logout.
                        if (status == 2) {
                            instance.logout(it)
                            updateView()
                            // Tログイン状態のままポイントを取得できない場合は、Tログアウトさせる
                            tSiteLogout()
                        } else {
                            // message is cast to String, so a non-String message throws
                            // ClassCastException.
                            TSiteManager.isPointResultErrorAndOpenErrorDialog(it, message as String)
                        }
                    }
                }
                Passbook.NONE -> throw IllegalArgumentException(NOT_EXIST_CO)
            }
        }
    }

    private fun prepareOnlyTSite() {
        mPassbookListAdapter.onTBarcodeClick = { v, _ ->
            activity?.let {
                val tLoginStatus = TLoginStatus.getInstance()
                // The barcode opens only when login is done and the status is not 2. In every
                // other case the tap is ignored.
                if (tLoginStatus.hasDone(it) &&
                    tLoginStatus.status != 2
                ) {
                    val tlsc = tLoginStatus.getTlsc(it)
                    // The view stays disabled until openTMobile calls back, so repeated taps are
                    // ignored while it opens.
                    v?.isEnabled = false
                    TSiteManager.openTMobile(
                        activity,
                        tlsc
                    ) { v?.isEnabled = true }
                }
            }
        }
    }

    // Tログアウトさせるのみ
    private fun tSiteLogout() {
        val logic = MyPageLogic(activity)
        // Returns without a dialog when not logged in or when memberID is null.
        if (!logic.isLogin) {
            return
        }
        val memberId = logic.memberID ?: return
        mProgressDialog = Common.showProgressDialog(activity)
        mTSiteLogoutRunner = TSiteManager.callTLogout(
            memberId,
            WebView(requireActivity())
        ) {
            // If the fragment is already detached, this callback does no cleanup and leaves it to
            // onDestroy.
            if (activity == null) return@callTLogout
            mTSiteLogoutRunner?.destroy()
            mTSiteLogoutRunner = null
            mProgressDialog = Common.endProgressDialog(mProgressDialog)
        }
    }

    companion object {
        private const val NOT_EXIST_CO = "存在しない連携先です"

        @JvmStatic
        fun newInstance(): Fragment {
            return PassbookListFragment()
        }
    }

    override fun setHierarchy() {
        // PermissionRequestFragment も同じ値に設定すること
        hierarchy = "third_"
    }

    /**
     * Rebuilds the adapter, items and callbacks from scratch instead of updating the existing
     * item.
     */
    fun updateView() {
        prepareView()
    }
}
