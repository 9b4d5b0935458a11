/*
 * Shows a simple alert dialog whose title, message and two button labels travel in the fragment
 * arguments, while the button, cancel and dismiss listeners live only in instance fields. Builder
 * collects both kinds of input, and build() turns the strings into a Bundle through newInstance.
 * showStateLoss then copies the listeners onto the new fragment and adds it without a back-stack
 * entry. When the dialog is created, onCreateDialog reads the arguments back and leaves out any
 * part whose string is null or empty. It wires the buttons to the stored OnButtonPressedListener.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.R

class AlertDialogFragment : DialogFragment() {
    companion object {
        /**
         * These keys are shared by newInstance, which writes the arguments, and onCreateDialog,
         * which reads them, so both sides must use the same constant.
         */
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        /**
         * Only the four strings go into the Bundle, and a null field is stored as null. The
         * listeners on the builder are not copied here.
         */
        fun newInstance(builder: Builder): AlertDialogFragment {
            val bundle = Bundle()
            bundle.putString(TITLE, builder.mTitle)
            bundle.putString(MESSAGE, builder.mMessage)
            bundle.putString(POSITIVE, builder.mPositiveButtonLabel)
            bundle.putString(NEGATIVE, builder.mNegativeButtonLabel)

            val fragment = AlertDialogFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * build() alone leaves the fragment without listeners, so this copies them over before
         * adding it. commitAllowingStateLoss lets the add go through even after the host state is
         * saved. Repeated calls add a further dialog under the same tag.
         */
        fun showStateLoss(fm: FragmentManager, builder: Builder, tag: String = "AlertDialog") {
            val fragment = builder.build()
            fragment.setListener(builder.listener)
            fragment.setOnCancelListener(builder.onCancelListener)
            fragment.setOnDismissListener(builder.onDismissListener)
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
        }

        /**
         * This gives an error dialog with no title, a close button and a retry button. Both
         * buttons report to the given listener.
         */
        fun showRetry(fm: FragmentManager, context: Context, listener: OnButtonPressedListener, cancelListener: DialogInterface.OnCancelListener? = null) {
            val builder = Builder()
                    .message(context.getString(R.string.error_data))
                    .negativeButtonLabel(context.getString(R.string.button_name_close))
                    .positiveButtonLabel(context.getString(R.string.reget_button_label))
                    .listener(listener)
                    .cancelListener(cancelListener)
            showStateLoss(fm, builder)
        }
    }

    /**
     * These are set only through the setters, and each may stay null. Every call through them uses
     * a safe call.
     */
    private var mListener: OnButtonPressedListener? = null
    private var mOnCancelListener: DialogInterface.OnCancelListener? = null
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null

    fun setListener(listener: OnButtonPressedListener?) {
        mListener = listener
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        mOnCancelListener = listener
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        mOnDismissListener = listener
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        mOnCancelListener?.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mOnDismissListener?.onDismiss(dialog)
    }

    /**
     * On any configuration change the dialog is dismissed and shown again under the same tag. This
     * runs onDismiss, and so the dismiss listener, once each time.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismiss()
        fragmentManager?.let { it -> show(it, tag) }
    }

    /**
     * `which` is the button id passed on unchanged from the AlertDialog click callback.
     */
    interface OnButtonPressedListener {
        fun onNegative(dialog: DialogInterface, which: Int)
        fun onPositive(dialog: DialogInterface, which: Int)
    }

    /**
     * Each setter returns the same builder, so calls can be chained. Any field left unset stays
     * null.
     */
    class Builder {
        var mTitle: String? = null
        var mMessage: String? = null
        var mPositiveButtonLabel: String? = null
        var mNegativeButtonLabel: String? = null
        var listener: OnButtonPressedListener? = null
        var onCancelListener: DialogInterface.OnCancelListener? = null
        var onDismissListener: DialogInterface.OnDismissListener? = null

        fun title(title: String): Builder {
            mTitle = title
            return this
        }

        fun message(message: String): Builder {
            mMessage = message
            return this
        }

        fun positiveButtonLabel(label: String): Builder {
            mPositiveButtonLabel = label
            return this
        }

        fun negativeButtonLabel(label: String): Builder {
            mNegativeButtonLabel = label
            return this
        }

        fun listener(listener: OnButtonPressedListener): Builder {
            this.listener = listener
            return this
        }

        fun cancelListener(listener: DialogInterface.OnCancelListener?): Builder {
            this.onCancelListener = listener
            return this
        }

        fun dismissListener(listener: DialogInterface.OnDismissListener?): Builder {
            this.onDismissListener = listener
            return this
        }

        fun build(): AlertDialogFragment = AlertDialogFragment.newInstance(this)
    }

    /**
     * If there is no activity yet, this falls back to the base dialog without any content.
     * Otherwise each element is added only when its string is non-empty: with only a message and a
     * positive label, the dialog has no title and a single button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = this.activity ?: return super.onCreateDialog(savedInstanceState)
        val title = arguments?.getString(TITLE)
        val message = arguments?.getString(MESSAGE)
        val positive = arguments?.getString(POSITIVE)
        val negative = arguments?.getString(NEGATIVE)
        val builder = AlertDialog.Builder(activity)
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message)
        }
        if (!TextUtils.isEmpty(negative)) {
            // The click is forwarded to whatever listener is set at click time. If none is set,
            // the dialog still closes but nothing is reported.
            builder.setNegativeButton(negative) { di, i -> mListener?.onNegative(di, i) }
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive) { di, i -> mListener?.onPositive(di, i) }
        }
        return builder.create()
    }
}
