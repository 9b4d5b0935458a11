/*
 * Shows a non-cancelable AlertDialog in one of two styles and reports button presses to the
 * hosting activity as a BbDialogListener. The style, title and message come from the arguments
 * Bundle given to newInstance. onAttach rejects any host that is not a listener, which is what
 * keeps the later casts of activity in the button handlers from failing.
 */
package jp.valnerio.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.valnerio.Define
import jp.valnerio.enumurate.DialogStyle
import jp.valnerio.listener.BbDialogListener

class BbDialog: DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): BbDialog {
            return BbDialog().apply {
                arguments = bundle
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if(context !is BbDialogListener) {
            throw UnsupportedOperationException("BbDialogInterfaceを実装してください")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // A missing or null style makes this cast throw, so callers must always set that key.
        val dialogStyle = arguments?.getSerializable(Define.KEY_DIALOG_STYLE) as DialogStyle
        // Back presses and outside taps cannot dismiss it, so every close goes through a button
        // callback.
        setCancelable(false)

        return when(dialogStyle) {
            DialogStyle.NORMAL -> createNormalDialog()
            DialogStyle.POPUP -> createPopupDialog()
        }
    }

    private fun createNormalDialog(): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(arguments?.getString(Define.KEY_DIALOG_TITLE))
        builder.setMessage(arguments?.getString(Define.KEY_DIALOG_MESSAGE))
        builder.setPositiveButton("はい", { _, _ ->
            (activity as BbDialogListener).onDialogPositiveButtonClicked(this)
        })
        builder.setNegativeButton("いいえ", { _, _ ->
            (activity as BbDialogListener).onDialogNegativeButtonClicked(this)
        })
        return builder.create()
    }

    private fun createPopupDialog(): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(arguments?.getString(Define.KEY_DIALOG_TITLE))
        builder.setMessage(arguments?.getString(Define.KEY_DIALOG_MESSAGE))
        builder.setView(view)
        // Closing a popup is reported as a negative press, the same callback as "いいえ" in the
        // normal dialog.
        builder.setNegativeButton("閉じる", { _, _ ->
            (activity as BbDialogListener).onDialogNegativeButtonClicked(this)
        })
        return builder.create()
    }
}
