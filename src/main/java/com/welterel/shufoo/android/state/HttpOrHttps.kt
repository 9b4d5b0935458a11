/*
 * Sends an http or https URL to the place that suits it: a timeline modal, the current WebView,
 * the flyer viewer, shop info, or openUrl. run tries these cases in order and stops at the first
 * one that matches. isChirashiUrl matches parts 2 and 3 of params against the companion patterns
 * and returns the matchers, so run can read their groups and reuse the domain matcher for the shop
 * check.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.helper.TransitionHelper
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * http あるいは https から始まる URL の処理クラス
 */
class HttpOrHttps(
    private val fragment: ShufooBaseWebFragment?,
    private val url: String,
    private val scheme: String,
    private val path: String,
    private val params: List<String>,
) : SchemeRunner {

    override fun run() {
        if (scheme != "http" && scheme != "https") {
            return
        }
        if (isMinichiraPostsPath(path)) {
            // The modal needs both a fragment and its WebView; if either is missing, the URL is
            // dropped.
            if (fragment == null || fragment.getWebView() == null) {
                return
            }
            // タイムラインをモーダルで開く
            fragment.callModalFragment(url, fragment.getString(R.string.title_timeline), true, "timeline", "third_");
            return
        }
        // Example: "t/miniwv/top" loads here, while "t/miniwv/posts/1" was already taken by the
        // modal branch above.
        if (path?.startsWith("t/miniwv") == true && path?.startsWith("t/miniwv/posts") == false) {
            // posts 以外の miniwv はそのまま WebView で読み込む
            fragment?.loadWebView(fragment.getWebView(), url)
            return
        }

        // チラシのときにはその専用画面を開く
        val chirashiResult: IsChirashiUrlResult = isChirashiUrl(params)
        if (chirashiResult.isChirashiUrl) {
            // For params[3] "chirashi/123/456", group 1 gives chirashiId "123" and group 2 gives
            // shopId "456".
            val chirashiId = chirashiResult.path.group(1)
            val shopId = chirashiResult.path.group(2)

            fragment?.callViewer(shopId, chirashiId, false)
            return
        }

        // params must hold at least four elements, as isChirashiUrl also requires. matches() must
        // cover the whole part, so "chirashi/123" opens shop info, and a host that fails
        // REGX_DOMAIN falls through to openUrl.
        val m = REGX_SHOP.matcher(params[3]) // shop
        if (chirashiResult.domain.matches() && m.matches()) {
            val shopId = m.group(1)
            TransitionHelper.callShopInfoFragment(fragment, shopId)
            return
        }

        openUrl(url)
    }

    /**
     * URLを開く<br/>
     * shufoo.net 以外のリンクはブラウザで、shufoo.net のリンクは WebView で開く
     */
    private fun openUrl(url: String) {
        val urlWithParams = Common.addParam(fragment?.getActivity(), url);

        // If the URL can't be parsed, the whole string is tested against the suffix instead of a
        // host.
        var host = try {
            URL(urlWithParams).host
        } catch (e: MalformedURLException) {
            urlWithParams
        }

        // Example: host "s.shufoo.net" ends with ".shufoo.net" and loads in the WebView, while a
        // bare "shufoo.net" lacks the leading dot and goes to the browser.
        if (!host.endsWith(".shufoo.net")) {
            fragment?.openBrowser(urlWithParams)
        } else {
            // WebViewで開く
            fragment?.webView?.stopLoading()
            fragment?.webView?.loadUrl(urlWithParams)
        }
    }

    /**
     * 特定のpathであるかを判定する
     *
     * @param path 判定対象のpath
     * @return 判定結果（true:該当/false:非該当)
     */
    private fun isMinichiraPostsPath(path: String?): Boolean {
        return path != null && path.startsWith("t/miniwv/posts")
    }

    companion object {
        private val REGX_DOMAIN = Pattern.compile("s.(test.)?shufoo.net")
        private val REGX_PATH = Pattern.compile("^chirashi/([0-9]+)/([0-9]+)/?")
        private val REGX_SHOP = Pattern.compile("^chirashi/([0-9]+)/?")

        /**
         * チラシの URL かどうかのチェック
         */
        @JvmStatic
        fun isChirashiUrl(params: List<String>): IsChirashiUrlResult {
            val domain = REGX_DOMAIN.matcher(params[2])
            val path = REGX_PATH.matcher(params[3])
            val isChirashi = domain.matches() && path.matches()

            return IsChirashiUrlResult(isChirashi, domain, path)
        }
    }

    override fun isEnd(): Boolean {
        return true
    }

    /**
     * A matcher's groups can only be read after matches() returned true, so read path groups only
     * when isChirashiUrl is true.
     */
    data class IsChirashiUrlResult(
        val isChirashiUrl: Boolean,
        val domain: Matcher,
        val path: Matcher
    )
}
