/*
 * Shows a modal dialog with a title, a thumbnail image loaded from a file, a close control and a
 * confirm control. The static show builds the arguments bundle, and onViewCreated reads those
 * values back. If the parent fragment implements ChirashiClipDialogFragmentListener, it receives
 * show, dismiss and confirm callbacks. The dialog listens to the activity's back stack and closes
 * itself once any entry exists. It also closes right away when it is recreated from saved state.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.ImageUtil
import java.io.File

class ChirashiClipDialogFragment : DialogFragment(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mTitleView: TextView
    private lateinit var mCloseView: View
    private lateinit var mThumbnailView: ImageView
    private lateinit var mConfirmView: View
    private var mListener: ChirashiClipDialogFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the parent fragment is checked, not the activity; if the parent does not implement
        // the listener, no callbacks are sent.
        mListener = parentFragment as? ChirashiClipDialogFragmentListener
        if (activity?.supportFragmentManager != null) {
            // Registered here and removed in onDetach, so the activity's manager does not keep
            // notifying a detached dialog.
            activity!!.supportFragmentManager.addOnBackStackChangedListener(this)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
        if (activity?.supportFragmentManager != null) {
            activity!!.supportFragmentManager.removeOnBackStackChangedListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ChirashiClipDialogStyle)
        // A non-null saved state means the fragment is being recreated, so it dismisses itself
        // instead of showing again.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()

        // The screen log is sent only when the activity back stack is empty, the opposite of the
        // test in onBackStackChanged.
        val isTop =
            (activity?.supportFragmentManager != null && activity!!.supportFragmentManager.backStackEntryCount == 0)
        if (isTop) {
            AnalyticsLogger.sendClipDetailMemoScreenLog(context)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mListener != null) {
            mListener!!.onDissmissChirashiClipDialogFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_dialog_clip_chirashi, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The listener is read when the dialog appears, so it uses whatever onAttach assigned.
        dialog.setOnShowListener {
            if (mListener != null) {
                mListener!!.onShowChirashiClipDialogFragment()
            }
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // title
        mTitleView = view.findViewById(R.id.title)
        mTitleView.text =
            requireArguments().getString(KEY_TITLE)

        // close
        mCloseView = view.findViewById(R.id.close)
        mCloseView.setOnClickListener { dismiss() }

        // thumbnail
        mThumbnailView = view.findViewById(R.id.thumbnail)
        // On API 33 and above the typed overload is used; older releases use the untyped call with
        // a cast, and both throw if the thumbnail is absent.
        val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(KEY_THUMBNAIL, File::class.java)!!
        } else {
            requireArguments().getSerializable(KEY_THUMBNAIL) as File
        }
        ImageUtil.loadImage(mThumbnailView, file)

        // confirm
        mConfirmView = view.findViewById(R.id.confirm)
        mConfirmView.setOnClickListener {
            // The ids are read at click time, and each !! throws if a key is missing; show always
            // puts all three.
            val contentId = requireArguments().getString(KEY_CONTENT_ID)!!
            val shopId = requireArguments().getString(KEY_SHOP_ID)!!
            val shopName = requireArguments().getString(KEY_SHOP_NAME)!!

            AnalyticsLogger.tapMemoClipChirashiDetail(context, shopId, shopName, contentId)
            if (mListener != null) {
                mListener!!.onClickShowChirashi(contentId, shopId)
            }
        }
    }

    override fun onBackStackChanged() {
        // Any count of 1 or more dismisses the dialog, so pushing another screen onto the back
        // stack closes it.
        val isTop =
            (activity?.supportFragmentManager != null && activity!!.supportFragmentManager.backStackEntryCount > 0)
        if (isTop) {
            dismiss()
        }
    }

    companion object {
        private const val KEY_TITLE = "key_title"
        private const val KEY_THUMBNAIL = "key_thumbnail"
        private const val KEY_SHOP_ID = "key_shop_id"
        private const val KEY_SHOP_NAME = "key_shop_name"
        private const val KEY_CONTENT_ID = "key_content_id"

        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            title: String,
            thumbnail: File,
            shopId: String,
            shopName: String,
            contentId: String,
        ) {
            val fragment = ChirashiClipDialogFragment()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putSerializable(KEY_THUMBNAIL, thumbnail)
            args.putString(KEY_SHOP_ID, shopId)
            args.putString(KEY_SHOP_NAME, shopName)
            args.putString(KEY_CONTENT_ID, contentId)
            fragment.arguments = args
            // It is added with a null tag, so isExists finds it by type rather than by tag.
            fragment.show(fragmentManager, null)
        }

        @JvmStatic
        fun isExists(fm: FragmentManager): Boolean {
            // Only fragments added directly to this manager are scanned, not those in child
            // managers.
            val fragments = fm.fragments

            for (fragment in fragments) {
                if (fragment is ChirashiClipDialogFragment) {
                    return true
                }
            }

            return false
        }
    }
}
