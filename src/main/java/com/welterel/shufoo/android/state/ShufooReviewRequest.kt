/*
 * Handles the review-request scheme by reading an action and a version from the parameter string.
 * When that version is newer than the one saved for the action, it clears the action's
 * review-shown flag in default shared preferences and saves the new version. Each action has its
 * own keys, so each one resets on its own, and an unknown action changes nothing.
 */
package com.welterel.shufoo.android.state

import androidx.preference.PreferenceManager
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment

/**
 * 「shufooreviewrequest」_[パラメータ名]_[パラメータの順番 ※パラメータ名をイコールでつなげる_＆で複数パラメータつなげる]_
 *
 * パラメータ
 * action : [presentApplyComplete, prizeGiftList] version : [n]
 *
 */
class ShufooReviewRequest(private val fragment: ShufooBaseWebFragment, private val param: String): SchemeRunner {

    companion object {
        const val SCHEME = "shufooreviewrequest"
    }

    override fun run() {
        val pref = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        // Parameters are read by position, action first and version second, e.g.
        // action=prizeGiftList&version=3.
        val list = param.split("&")
        val action = list[0].split("=")[1]
        val version = list[1].split("=")[1].toInt()

        when(action) {
            "presentApplyComplete" -> {
                val nowVer = pref.getInt("key_present_apply_complete_ver", 0)
                // With 2 stored and 3 received, the flag resets and 3 is stored; receiving 3 again
                // changes nothing.
                if (version > nowVer) {
                    pref.edit()
                        .putBoolean("key_present_apply_complete_is_review_show", false)
                        .putInt("key_present_apply_complete_ver", version)
                        .apply()
                }
            }
            "prizeGiftList" -> {
                val nowVer = pref.getInt("key_prize_gift_list_ver", 0)
                if (version > nowVer) {
                    pref.edit()
                        .putBoolean("key_prize_gift_list_is_review_show", false)
                        .putInt("key_prize_gift_list_ver", version)
                        .apply()
                }
            }
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
