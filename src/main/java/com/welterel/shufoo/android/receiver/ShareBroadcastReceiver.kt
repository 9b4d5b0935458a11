/*
 * Logs which app the user chose in a share chooser: it reads the chosen component from the
 * broadcast and sends its package name, with the stored content and type, to AnalyticsLogger.
 */
package com.welterel.shufoo.android.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.welterel.shufoo.android.util.AnalyticsLogger

class ShareBroadcastReceiver : BroadcastReceiver()
{
    companion object {
        /**
         * These fields are static, so they must be set before the chooser is shown, and each
         * broadcast logs the values written last.
         */
        var shareContent: String = ""
        var type: String = ""
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val chosenComponent: ComponentName? = intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        AnalyticsLogger.sendShareLog(context, shareContent, chosenComponent?.packageName, type)
    }
}
