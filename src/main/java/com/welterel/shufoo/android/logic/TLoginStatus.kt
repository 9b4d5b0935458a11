/*
 * Tracks the outcome of a login attempt as an in-memory status code and message, and keeps the
 * tlsc string in default shared preferences so that hasDone still holds after a restart. Callers
 * share one instance from the companion. succeeded and failed set the status, and popStatus
 * returns it once and resets it to UNKNOWN, so a second call returns UNKNOWN until another outcome
 * is recorded.
 */
package com.welterel.shufoo.android.logic

import android.content.Context
import android.preference.PreferenceManager

class TLoginStatus {

    var status: Int = 0

    private var mPoint = "-"

    var message = ""

    fun init(context: Context) {
        setTlsc("", context)
        mPoint = "-"
        status = UNKNOWN
    }

    /**
     * True once a non-empty tlsc is stored; init, failed and logout each store an empty one, so
     * this turns false again.
     */
    fun hasDone(context: Context) = getTlsc(context).isNotEmpty()

    fun succeeded(tlsc: String, context: Context) {
        setTlsc(tlsc, context)
        message = ""
        status = SUCCESS
    }

    fun failed(context: Context, msg: String) {
        setTlsc("", context)
        message = msg
        status = ERROR
    }

    fun logout(context: Context) {
        status = UNKNOWN
        setTlsc("", context)
        message = ""
    }

    private fun setTlsc(tlsc: String, context: Context) {
        // commit writes synchronously, so a getTlsc call right afterwards already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_TPOINT_TLSC, tlsc)
                .commit()
    }

    fun getTlsc(context: Context): String {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(KEY_TPOINT_TLSC, "") ?: ""
    }

    fun popStatus(): Int {
        val ret = status
        status = UNKNOWN
        return ret
    }

    companion object {

        private const val KEY_TPOINT_TLSC = "key_tpoint_tlsc_"

        const val UNKNOWN = 0
        const val SUCCESS = 1
        const val ERROR = 2

        private var mInstance = TLoginStatus()
        @JvmStatic
        fun getInstance(): TLoginStatus {
            return mInstance
        }

        /** The same shared instance, for Kotlin callers that read it as a property. */
        @get:JvmName("instance")
        val instance: TLoginStatus
            get() = mInstance
    }
}
