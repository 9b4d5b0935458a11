/*
 * Shows a BbDialog as a popup hosted by this activity. onCreate takes the launching intent's
 * extras, sets the style to POPUP and passes them as the dialog's arguments. The negative button
 * dismisses the dialog and closes the activity, and the positive button does nothing.
 */
package jp.valnerio.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.valnerio.Define
import jp.valnerio.dialog.BbDialog
import jp.valnerio.enumurate.DialogStyle
import jp.valnerio.listener.BbDialogListener

class BbPopupActivity : AppCompatActivity(), BbDialogListener {

    override fun onDialogPositiveButtonClicked(dialog: BbDialog) {
        // Nothing to do on confirm
    }

    override fun onDialogNegativeButtonClicked(dialog: BbDialog) {
        dialog.dismiss()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val info = intent.getExtras()
        // Without extras there is nothing to show, so the activity closes at once.
        if (info == null) {
            finish()
            return
        }

        // This overwrites any style the caller put in the extras, so the dialog always uses POPUP.
        info.putSerializable(IntentKey.DIALOG_STYLE.key, DialogStyle.POPUP)

        val newDialog = BbDialog.newInstance(info)
        newDialog.show(supportFragmentManager, "POPUP")
    }

    companion object {
        /** Intent の extras のキー (BbDialog の引数のキー) */
        enum class IntentKey(val key: String) {
            DIALOG_TITLE(Define.KEY_DIALOG_TITLE),
            DIALOG_MESSAGE(Define.KEY_DIALOG_MESSAGE),
            DIALOG_STYLE(Define.KEY_DIALOG_STYLE)
        }
    }

}
