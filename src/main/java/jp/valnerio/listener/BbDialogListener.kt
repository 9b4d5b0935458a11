/*
 * Callback contract with one method per dialog button, each receiving the BbDialog whose button
 * was tapped.
 */
package jp.valnerio.listener

import jp.valnerio.dialog.BbDialog

/**
 * onDialogPositiveButtonClicked：「はい」ボタンタップ時のcallback関数
 * onDialogNegativeButtonClicked：「いいえ」ボタンタップ時のcallback関数
 *
 */
interface BbDialogListener {
    fun onDialogPositiveButtonClicked(dialog: BbDialog)
    fun onDialogNegativeButtonClicked(dialog: BbDialog)
}
