/*
 * Builds share text for the given content type and opens a share sheet through ShareHelper,
 * showing its progress dialog first. Column, present-list and prize-gift content use fixed
 * templates filled from the URL-encoded path parameters. Any other content type takes its text
 * directly from those parameters. Each case prepares a general message and a separate Twitter
 * message that adds hashtags.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.helper.ShareHelper
import java.net.URLDecoder

class ShufooShare(val fragment: ShufooBaseWebFragment?, val content: String, val path: String) : SchemeRunner {

    override fun run() {
        // Without a fragment there is no context or fragment manager to show anything with, so
        // nothing is done.
        if (fragment == null) {
            return
        }

        ShareHelper.showProgressDialog(fragment.childFragmentManager)

        when (content) {
            "column" -> {
                val map = getParam(path)
                val title = map["title"] ?: ""
                val columnId = map["columnId"] ?: ""
                val categoryName = map["categoryName"] ?: ""
                // The column URL is built from categoryName and then columnId; a missing key
                // becomes an empty string.
                val url = String.format("https://www.web.example/plus/%s/%s", categoryName, columnId)
                val message = listOf(String.format("%s| Leaflo!（リーフロ）", title), url).joinToString("\n")
                val twitterMessage = listOf(String.format("%s| Leaflo!（リーフロ）", title), "#Leaflo #リーフロ", url).joinToString("\n")
                ShareHelper.showShareSheet(fragment.context!!, message, twitterMessage, content)
            }
            "present_list" -> {
                // プレゼント一覧から
                val message = "リーフロアプリでは、毎日応募できるプレゼントキャンペーン実施中！\n" +
                        "https://link.example/app"
                val twitterMessage = "リーフロアプリでは、毎日応募できるプレゼントキャンペーン実施中！\n" +
                        "#Leaflo #リーフロ #リーフロで当たる\n" +
                        "https://link.example/app"
                ShareHelper.showShareSheet(fragment.context!!, message, twitterMessage, content)
            }
            "prize_gift" -> {
                // 当選報告から
                val map = getParam(path)

                val message = String.format("Leaflo!（リーフロ）で「%s」当選！\n", map["present"]) +
                        "https://link.example/app"
                val twitterMessage =  String.format("Leaflo!で「%s」当選！\n", map["present"]) +
                        "#リーフロ #リーフロ当選 #当選報告\n" +
                        "https://link.example/app"
                // The prize id is used as the whole raw query string of the image URL, and this
                // image is shared along with the text.
                val imageUrl = String.format("https://www.web.example/t/app/present/pntPresentLotWin.php?%s", map["id"])
                ShareHelper.showShareSheetWithImage(fragment.context!!, message, twitterMessage, imageUrl, content)
            }
            else -> {
                val map = getParam(path)

                val message = map["message"]
                // No sheet is opened when the path has no message key; message_twitter falls back
                // to the plain message.
                if (message != null) {
                    val twitterMessage = map["message_twitter"] ?: message
                    ShareHelper.showShareSheet(fragment.context!!, message, twitterMessage, content)
                }
            }
        }
    }

    /**
     * Splits the path on & and each pair on =, URL-decoding both sides as UTF-8; a key given twice
     * keeps its last value, so a=1&a=2 maps a to 2.
     */
    private fun getParam(param: String): Map<String, String> {
        val params: MutableMap<String, String> = mutableMapOf()
        param.split("&").forEach {
            val keyValue = it.split("=")
            params[URLDecoder.decode(keyValue[0], "UTF-8")] = URLDecoder.decode(keyValue[1], "UTF-8")
        }
        return params
    }

    override fun isEnd(): Boolean {
        return true
    }
}
