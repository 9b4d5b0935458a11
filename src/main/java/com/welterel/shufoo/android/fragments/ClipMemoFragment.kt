/*
 * Shows the clip memo list as one tab page inside a parent memo screen, switching between
 * progress, network error, empty and list views. The parent fragment, reached as a
 * MemoFragmentListener, hands over a shared MemoViewModel and forwards delete-mode, delete and
 * page-selection events; events carrying a position are ignored unless it matches this page's
 * KEY_POSITION. Tapping an item opens a ChirashiClipDialogFragment in the child fragment manager
 * and remembers the item, so the dialog can be reopened once the activity back stack empties.
 * Screen logs are posted to the main looper and sent only when nothing hides the list.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.viewmodel.MemoViewModel
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.adapter.ClipMemoRecyclerAdapter

class ClipMemoFragment : ShufooBaseFragment(),
    MemoFragmentObserver,
    ChirashiClipDialogFragmentListener,
    FragmentManager.OnBackStackChangedListener {

    companion object {
        private const val KEY_POSITION = "KEY_POSITION"
        @JvmStatic
        fun newInstance(position: Int): ClipMemoFragment {
            return ClipMemoFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }

    /**
     * Set only in onMemoViewModelCreated; loading, deleting and result handling all read it, so
     * none of them may run before the parent hands over the model.
     */
    private lateinit var mVm: MemoViewModel
    private var mMemoFragmentListener: MemoFragmentListener? = null

    private lateinit var mProgressView: View
    private lateinit var mNetworkErrorView: View
    private lateinit var mEmptyView: View
    private lateinit var mClipList: RecyclerView
    private lateinit var mClipListAdapter: ClipMemoRecyclerAdapter

    /**
     * Set true and false by the dialog's show and dismiss callbacks; while true no screen log is
     * sent.
     */
    private var mChirashiClipDetailShowing = false
    /**
     * The last tapped item. It is kept after a dismissal caused by another fragment covering the
     * screen, so onBackStackChanged can reopen it, and cleared when the dialog is dismissed with
     * an empty back stack.
     */
    private var mShowedChirashiClipDetailData: ClipMemoRecyclerAdapter.Item? = null

    /**
     * Copied from the arguments in onCreate and used for the selected-tab check; the other
     * position checks read the arguments again.
     */
    private var mPosition = -1

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created through newInstance, otherwise the non-null assertion
        // throws here.
        arguments!!.let {
            mPosition = it.getInt(KEY_POSITION)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the parent does not implement the interface; every listener call is then
        // skipped, and sendScreenLog treats the page as selected.
        mMemoFragmentListener = parentFragment as? MemoFragmentListener
        mMemoFragmentListener?.listen(this)
        // Registered on the activity's fragment manager, not the child one, so only activity-level
        // back stack changes reach this page; onDetach removes it again.
        activity?.supportFragmentManager?.addOnBackStackChangedListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        mMemoFragmentListener?.unListen(this)
        mMemoFragmentListener = null
        activity?.supportFragmentManager?.removeOnBackStackChangedListener(this)
    }

    override fun onResumeMemoFragment() {
        sendScreenLog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clip_memo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mProgressView = view.findViewById(R.id.progress)
        mNetworkErrorView = view.findViewById(R.id.networkErrorView)
        mEmptyView = view.findViewById(R.id.empty)
        mClipList = view.findViewById(R.id.clipList)

        // The first lambda handles item taps, the second the delete check box. The existence check
        // stops a second dialog from opening while one is already shown.
        mClipListAdapter = ClipMemoRecyclerAdapter(requireContext(), {
            if (!ChirashiClipDialogFragment.isExists(childFragmentManager)) {
                AnalyticsLogger.tapMemoClipChirashi(
                    context,
                    it.metaMemo.shopId,
                    it.metaMemo.shopName,
                    it.metaMemo.contentId
                )
                mShowedChirashiClipDetailData = it
                showChirashiDetail(it)
            }
        }, {
            onDeleteCheckClicked(it)
        })
        mClipList.adapter = mClipListAdapter
    }

    private fun showChirashiDetail(item: ClipMemoRecyclerAdapter.Item) {
        ChirashiClipDialogFragment.show(
            childFragmentManager,
            item.title,
            item.thumbnail,
            item.metaMemo.shopId,
            item.metaMemo.shopName,
            item.metaMemo.contentId
        )
    }

    private fun onDeleteCheckClicked(item: ClipMemoRecyclerAdapter.Item) {
        // The item is flipped in place, then the delete button is enabled only if at least one
        // item in the adapter is still checked.
        item.isDeleteChecked = !item.isDeleteChecked
        mClipListAdapter.update(item)
        mMemoFragmentListener?.setDeleteButtonEnabled(mClipListAdapter.getHasDeleteCheck())
    }

    /**
     * showScreen picks the empty or list state from mVm.clips, then the adapter receives that same
     * list.
     */
    private fun loadScreen(sendScreenLog: Boolean = true) {
        showScreen(sendScreenLog)
        mClipListAdapter.update(mVm.clips)
    }

    override fun onMemoViewModelCreated(vm: MemoViewModel) {
        mVm = vm
        // On error the progress view is hidden and the error view shown, while the list is left
        // untouched.
        mVm.registerOnInitialFetchEnd { isError ->
            mProgressView.visibility = View.GONE
            if (isError) {
                mNetworkErrorView.visibility = View.VISIBLE
            } else {
                loadScreen()
            }
        }

        // Later loads pass their own flag through, so a reload can refresh the list without
        // sending a screen log.
        mVm.onClipListItemsLoaded = { sendScreenLog ->
            loadScreen(sendScreenLog)
        }
    }

    override fun onStartDeleteMode() {
        mClipListAdapter.setDeleteMode(true)
    }

    override fun onStopDeleteMode() {
        mClipListAdapter.setDeleteMode(false)
    }

    override fun onClickDeleteMemo(position: Int) {
        // Every page receives this event; for example a page created with position 1 returns here
        // when the delete is for position 0.
        if (arguments!!.getInt(KEY_POSITION) != position) {
            return
        }
        mVm.removeClipMemos()
    }

    override fun onPageSelected(position: Int) {
        if (arguments!!.getInt(KEY_POSITION) != position) {
            return
        }
        loadScreen()
    }

    override fun onBackStackChanged() {
        // The check is deferred to a later main-thread message and reopens the dialog only if it
        // is not already shown.
        Handler(Looper.getMainLooper()).post {
            // Reopen the last shown detail dialog once nothing else is on the back stack
            if (hasNotAnotherFragment()) {
                if (mShowedChirashiClipDetailData != null) {
                    if (!ChirashiClipDialogFragment.isExists(childFragmentManager)) {
                        mShowedChirashiClipDetailData?.let { showChirashiDetail(it) }
                    }
                }
            }
        }
    }

    private fun showScreen(sendScreenLog: Boolean = true) {
        // With no clips the parent is also asked to hide the button that starts delete mode for
        // this page's position.
        if (mVm.clips.isEmpty()) {
            mEmptyView.visibility = View.VISIBLE
            mClipList.visibility = View.GONE
            mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(
                arguments!!.getInt(KEY_POSITION), View.GONE
            )
        } else {
            mEmptyView.visibility = View.GONE
            mClipList.visibility = View.VISIBLE
            mMemoFragmentListener?.requestDeleteModeStartButtonVisibility(
                arguments!!.getInt(KEY_POSITION), View.VISIBLE
            )
        }
        if (sendScreenLog) {
            sendScreenLog()
        }
    }

    private fun sendScreenLog() {
        // The conditions are read when the posted message runs, not when sendScreenLog is called.
        Handler(Looper.getMainLooper()).post {
            // Log only when this tab is selected and no progress, error, dialog or other fragment covers it
            if (mProgressView.visibility != View.VISIBLE
                && mNetworkErrorView.visibility != View.VISIBLE
                && (mMemoFragmentListener == null || mMemoFragmentListener!!.isSelectedTabPosition(mPosition))
                && !mChirashiClipDetailShowing
                && !hasAnotherFragment()
            ) {
                if (mEmptyView.visibility == View.VISIBLE) {
                    AnalyticsLogger.sendClipEmptyMemoScreenLog(context)
                } else {
                    AnalyticsLogger.sendClipMemoScreenLog(context)
                }
            }
        }
    }

    private fun hasAnotherFragment(): Boolean {
        // A missing activity counts as zero entries.
        return (activity?.supportFragmentManager?.backStackEntryCount ?: 0) > 0
    }

    private fun hasNotAnotherFragment(): Boolean {
        return !hasAnotherFragment()
    }

    override fun onShowChirashiClipDialogFragment() {
        mChirashiClipDetailShowing = true
    }

    override fun onDissmissChirashiClipDialogFragment() {
        mChirashiClipDetailShowing = false
        // If another fragment is still on the back stack, the remembered item and the log are left
        // for onBackStackChanged to act on.
        if (hasNotAnotherFragment()) {
            mShowedChirashiClipDetailData = null
            sendScreenLog()
        }
    }

    override fun onClickShowChirashi(contentId: String, shopId: String) {
        // Returns early while detached, since requireActivity would throw.
        if (activity == null) {
            return
        }
        mVm.showChirashi(this, requireActivity(), contentId, shopId)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The clips are reloaded for the viewer request whatever the resultCode.
        if (requestCode == TransitionHelper.REQ_CODE_VIEWER) {
            // Only the adapter is refreshed here; the empty and list visibility and the delete
            // button state stay as they were.
            mVm.reloadChirashis {
                mClipListAdapter.update(mVm.clips)
            }
        }
    }
}
