/*
 * Creates broadcast and activity PendingIntents, adding FLAG_MUTABLE on Android 12 (API 31) and
 * later. On older versions the caller's flags are passed through unchanged. Both methods are
 * @JvmStatic so Java callers can use them without the object instance.
 */
package com.welterel.shufoo.android.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

object PendingIntentUtil {
    /**
     * Android12の変更でPendingIntentのFlagにMutabilityの設定が追加されている
     * この処理の中でSDKバージョンチェックを行って適切なmutableによる取得を行う
     */
    @JvmStatic
    fun getMutableBroadcast(context: Context, requestCode: Int, intent: Intent, flag : Int): PendingIntent?
    {
        return when {
            // From Android 12, a PendingIntent created by an app targeting it needs an explicit
            // mutability flag or creation throws, so FLAG_MUTABLE is OR-ed into the caller's
            // flags.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.getBroadcast(
                    context, requestCode, intent,
                    flag or PendingIntent.FLAG_MUTABLE
                )
            }
            else -> {
                // FLAG_MUTABLE does not exist below Android 12, so the flags are left as given.
                PendingIntent.getBroadcast(context, requestCode, intent, flag)
            }
        }
    }

    /**
     * Android12の変更でPendingIntentのFlagにMutabilityの設定が追加されている
     * この処理の中でSDKバージョンチェックを行って適切なmutableによる取得を行う
     */
    @JvmStatic
    fun getMutableActivity(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags : Int,
        options: Bundle? = null
    ): PendingIntent
    {
        // Same version split as getMutableBroadcast; the optional options bundle and the nullable
        // context are forwarded in both branches.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.getActivity(
                    context, requestCode, intent,
                    flags or PendingIntent.FLAG_MUTABLE, options
                )
            }
            else -> {
                PendingIntent.getActivity(context, requestCode, intent, flags, options)
            }
        }
    }
}
