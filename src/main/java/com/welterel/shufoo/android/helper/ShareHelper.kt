/*
 * Opens the system share sheet for text or for a downloaded image, with a progress dialog shown
 * while the share is prepared. An image share downloads the URL on an IO coroutine, writes it as a
 * JPEG in the external cache and gets a FileProvider URI; on failure, a retry dialog either reruns
 * the whole share or dismisses the progress dialog. Both paths set ShareBroadcastReceiver's static
 * type and content, then build a chooser that reports the user's pick through a broadcast
 * PendingIntent and swaps in a tagged message for the Twitter package. dismissProgressDialog
 * resets the shared companion state.
 */
package com.welterel.shufoo.android.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.fragments.ProgressDialogFragment
import com.welterel.shufoo.android.receiver.ShareBroadcastReceiver
import com.welterel.shufoo.android.util.PendingIntentUtil
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareHelper {
    companion object {
        /**
         * Cleared each time the progress dialog is dismissed, so every finished or abandoned share
         * ends with it false.
         */
        var isSharingFlg = false

        var progressDialog: ProgressDialogFragment? = null

        /**
         * Replaces progressDialog without dismissing any dialog that was shown earlier.
         */
        fun showProgressDialog(fm: FragmentManager) {
            progressDialog = ProgressDialogFragment.newInstance("共有準備中")
            progressDialog?.show(fm)
        }

        internal fun dismissProgressDialog() {
            progressDialog?.dismiss()
            progressDialog = null
            isSharingFlg = false
        }

        fun showShareSheetWithImage(context: Context, message: String, messageWithTag: String, imageUrl: String, shareContent: String) {
            // 画像を取得し、一時ファイルに書き出し
            CoroutineScope(Dispatchers.IO).launch {
                val res = async {
                    getImageUri(context, imageUrl)
                }

                // Uri.EMPTY is getImageUri's marker for any download, decode, write or URI
                // failure. The retry dialog is posted 500 ms later on the main looper; its first
                // button ends the attempt by dismissing the progress dialog, and the second
                // restarts showShareSheetWithImage with the same arguments.
                if (res.await() == Uri.EMPTY) {
                    withContext(Dispatchers.Main) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            Common.showUncancelableRetry(context, {_, _ ->
                                dismissProgressDialog()
                            }, { _, _ ->
                                showShareSheetWithImage(context, message, messageWithTag, imageUrl, shareContent)
                            })
                        }, 500)
                    }
                    return@launch
                }

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // Awaiting a Deferred that has already completed just returns the same URI again.
                sendIntent.putExtra(Intent.EXTRA_STREAM, res.await())
                sendIntent.putExtra(Intent.EXTRA_TEXT, message)
                // Lets the receiving app read the FileProvider URI.
                sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                sendIntent.setDataAndType(res.await(), "image/jpeg")
                ShareBroadcastReceiver.type = "image"

                showShareSheet(context, sendIntent, shareContent, messageWithTag)
            }
        }

        fun showShareSheet(context: Context, message: String, messageWithTag: String, shareContent: String) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            sendIntent.type = "text/plain"
            ShareBroadcastReceiver.type = "text"

            showShareSheet(context, sendIntent, shareContent, messageWithTag)
        }

        private fun showShareSheet(context: Context, sendIntent: Intent, shareContent: String, messageWithTag: String) {
            // These receiver fields are static, so each new share overwrites the values set by the
            // one before.
            ShareBroadcastReceiver.shareContent = shareContent

            val intent = Intent(context, ShareBroadcastReceiver::class.java)
            // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent slot and
            // updates its extras each time; if the util returns null, no sheet is shown and the
            // progress dialog is left open.
            val pendingIntent = PendingIntentUtil.getMutableBroadcast(context, 1, intent,  PendingIntent.FLAG_UPDATE_CURRENT) ?: return

            // Twitter向けにはタグ付きのメッセージを渡す
            val bundleForTwitter = bundleOf(Intent.EXTRA_TEXT to messageWithTag)
            val bundle = bundleOf("com.twitter.android" to bundleForTwitter)

            // The IntentSender makes the system send the broadcast when the user picks a target; a
            // null title gives the default chooser title.
            val shareIntent = Intent.createChooser(sendIntent, null, pendingIntent.intentSender)
            // EXTRA_REPLACEMENT_EXTRAS maps a package name to extras that override sendIntent's
            // for that app only, here swapping EXTRA_TEXT for messageWithTag.
            shareIntent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, bundle)
            context.startActivity(shareIntent)

            // 少し遅らせてプログレスダイアログを閉じる
            Handler(Looper.getMainLooper()).postDelayed({
                dismissProgressDialog()
            }, 500)
        }

        internal fun getImageUri(context: Context, imageUrl: String): Uri {
            // Stays Uri.EMPTY if any step below throws, which the caller treats as failure.
            var uri = Uri.EMPTY

            try {
                // decodeStream returns null for data it can't decode; the compress call on it then
                // throws and is caught below.
                val bm = URL(imageUrl).openStream().use {
                    BitmapFactory.decodeStream(it)
                }

                // The fixed name means each share overwrites the previous temp.jpeg.
                val tmpFile = File(context.externalCacheDir, "temp.jpeg")

                // 画像を書き出し
                FileOutputStream(tmpFile).use { fos ->
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                    fos.flush()
                }

                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // no provider with that authority covers the file, and the catch then returns
                // Uri.EMPTY.
                uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", tmpFile)
            } catch (e: Exception) {
                Log.d("shareHelper", "ERROR: " + e.toString())
            }

            return uri
        }
    }

}
