/*
 * Shows a modal progress dialog that the user cannot cancel, with a message passed through the
 * fragment arguments. newInstance builds the fragment and stores the message only when it is
 * non-empty. onCreateDialog and onCreateView supply the themed dialog and its layout.
 * onViewCreated then reads the message back, or uses a fixed default text when none was stored.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.R

/**
 * 処理中のダイアログのためのフラゴメント
 */
class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = activity!!
        return Dialog(
            context,
            R.style.CustomDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val messageText = view.findViewById<TextView>(R.id.message)
        // With no arguments, or no stored message, the default text is shown, so an empty or null
        // message passed to newInstance ends up here.
        messageText.text = arguments?.getString(ARG_MESSAGE) ?: "設定中です"
    }

    fun show(fm: FragmentManager?) {
        fm?.let {
            // The simple class name is used as the tag. When fm is null, nothing is shown and
            // nothing fails.
            show(it, javaClass.simpleName)
        }
    }

    companion object {
        /**
         * メッセージ
         */
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * 処理中ダイアログのインスタンスを生成するメソッド
         *
         * @param message 表示するメッセージ（空の場合は既定のメッセージ）
         * @return インスタンス
         */
        fun newInstance(message: String?): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()
            fragment.isCancelable = false
            fragment.dialog?.setCancelable(false)
            // A null or empty message leaves arguments unset, which makes onViewCreated use its
            // default text.
            if (!TextUtils.isEmpty(message)) {
                val bundle = Bundle()
                bundle.putString(ARG_MESSAGE, message)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
