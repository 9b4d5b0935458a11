/*
 * Reads and writes single string and int values in a named SharedPreferences file, which is opened
 * in private mode on every call.
 */
package jp.valnerio.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared Preferencesのユーティリティ
 */
class PrefUtil {
    companion object {

        /**
         * 文字列の取得
         */
        fun getString(context: Context, fileName: String, key: String): String {
            // A missing key comes back as an empty string, which looks the same as a stored empty
            // value.
            return getPreference(context, fileName).getString(key, "") ?: ""
        }

        /**
         * 数値の取得
         */
        fun getInt(context: Context, fileName: String, key: String): Int {
            // A missing key reads as 0, which looks the same as a stored 0.
            return getPreference(context, fileName).getInt(key, 0)
        }

        /**
         * 文字列の保存
         */
        fun setString(context: Context, fileName: String, key: String, value: String) {
            // apply() updates the in-memory copy at once and writes to disk in the background. A
            // following get sees the new value, but a failed disk write is not reported.
            getPreference(context, fileName).edit().putString(key, value).apply()
        }

        /**
         * 数値の保存
         */
        fun setInt(context: Context, fileName: String, key: String, value: Int) {
            getPreference(context, fileName).edit().putInt(key, value).apply()
        }

        private fun getPreference(context: Context, fileName: String): SharedPreferences {
            return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        }
    }
}
