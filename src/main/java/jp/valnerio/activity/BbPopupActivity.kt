package jp.valnerio.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import constants.ExtraKey
import dialog.InfoDialog
import listener.DialogListener
import style.DisplayStyle

class BbPopupActivity : AppCompatActivity(), DialogListener {

    override fun onDialogConfirm(dialog: InfoDialog) {
        // Nothing to do on confirm
    }

    override fun onDialogCancel(dialog: InfoDialog) {
        dialog.dismiss()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent: Intent = intent
        val info = intent.getExtras()
        if (info == null) {
            finish()
            return
        }

        intent.putExtra(ExtraKey.DIALOG_STYLE.key, DisplayStyle.POPUP)

        val newDialog = InfoDialog()
        newDialog.arguments = info
        newDialog.show(supportFragmentManager, "POPUP")
    }

}
