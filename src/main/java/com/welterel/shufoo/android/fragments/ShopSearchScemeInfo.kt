/*
 * Fills this holder from a launch Intent whose "scheme" extra is true, reading the scheme string
 * from the "key_url_" extra. A "shufoosearch" string sets hasScheme, picks the tab and URL-decodes
 * a keyword. A "shufoowebview_url" string stores its path in url. Every path past the flag check
 * writes "scheme" back to false, so parsing the same intent again changes nothing.
 */
package com.welterel.shufoo.android.fragments

import android.content.Intent
import android.text.TextUtils
import com.welterel.shufoo.android.util.HttpUtil
import com.welterel.shufoo.android.util.WebTransitionUtil

data class ShopSearchScemeInfo(
    var hasScheme: Boolean = false,
    var keyword: String = "",
    var tab: Int = 0, // デフォルトはお店タブ
    var url: String? = null
) {
    fun parse(intent: Intent) {

        if (!intent.getBooleanExtra("scheme", false)) {
            return
        }

        val sch = intent.getStringExtra("key_url_") ?: let {
            // sch が null 場合、scheme に false を設定して処理終了
            intent.putExtra("scheme", false)
            return
        }

        if (sch.startsWith("shufoosearch")) {
            // schemeオブジェクト取得
            hasScheme = true
            val split = WebTransitionUtil.parseScheme(sch) ?: run {
                intent.putExtra("scheme", false)
                return
            }

            val pathSegment = split[3]
            // Only the "shufoosearchshop" prefix gives tab 0; any other "shufoosearch…" string
            // gives tab 1.
            tab = if (sch.startsWith("shufoosearchshop")) {
                // お店タブ表示
                0
            } else {
                // 商品タブ表示
                1
            }

            if (!TextUtils.isEmpty(pathSegment) && pathSegment.contains("=")) {
                // The limit of 2 keeps everything after the first "=": "k=a=b" yields "a=b", which
                // is then decoded.
                keyword = HttpUtil.decodeURLEncodingText(pathSegment.split("=".toRegex(), 2)[1])
            }
        }

        if (sch.startsWith("shufoowebview_url")) {
            url = WebTransitionUtil.getPath(sch)
        }

        // フラグクリア
        intent.putExtra("scheme", false)
    }
}
