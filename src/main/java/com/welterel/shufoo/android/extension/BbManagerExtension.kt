/*
 * Restarts BbManager monitoring by stopping and then starting it, but only if it is already
 * running. A null context or an idle manager leaves everything unchanged.
 */
package com.welterel.shufoo.android.extension

import android.content.Context
import com.welterel.shufoo.android.util.Logger
import jp.valnerio.manager.BbManager

fun BbManager.Companion.restartMonitoring(context: Context?) {
    if (context == null) return

    // BbManagerの停止と開始
    val manager = getInstance(context)
    Logger.debug("BbManager restartMonitoring start")
    // Checking first keeps this from switching monitoring on when it was off.
    if (manager.isMonitoring()) {
        Logger.debug("BbManager restartMonitoring run")
        manager.stopMonitoring()
        manager.startMonitoring()
    } else {
        Logger.debug("BbManager restartMonitoring no run")
    }
    Logger.debug("BbManager restartMonitoring end")
}
