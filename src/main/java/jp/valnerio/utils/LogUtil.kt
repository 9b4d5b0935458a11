/*
 * Wraps android.util.Log at the debug, info and warn levels behind one compile-time switch.
 */
package jp.valnerio.utils

import android.util.Log

/**
 * ログのユーティリティ
 */
class LogUtil {
    companion object {
        // SDKのリリース状態
        // ログを出力するときはtrueに、ログ出力しないときはfalseに
        private const val isDebugMode = false

        /**
         * DEBUGログ出力
         */
        internal fun d(tag: String, text: String) {
            if (isDebugMode) {
                Log.d(tag, text)
            }
        }

        /**
         * INFOログ出力
         */
        internal fun i(tag: String, text: String) {
            if (isDebugMode) {
                Log.i(tag, text)
            }
        }

        /**
         * WARNログ出力
         */
        internal fun w(tag: String, text: String) {
            if (isDebugMode) {
                Log.w(tag, text)
            }
        }
    }
}
