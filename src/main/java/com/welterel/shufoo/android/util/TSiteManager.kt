/*
 * Groups the app's T-site work: opening TSiteWebViewActivity screens, calling the point, coupon,
 * token, tlsc and member-id APIs, and running a logout inside a WebView the caller supplies. The
 * screen openers pass a URL or flags through Intent extras. The API helpers turn asynchronous
 * mapper results into simple callback values, such as a formatted point string or a coupon count.
 * TLoginStatus is shared state: openLogin pops its status, callTPoint resets it and may change it,
 * and a successful logout calls its logout. Logout runs through a TLogoutRunner, whose destroy
 * releases the WebView.
 */
package com.welterel.shufoo.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.TSiteWebViewActivity
import com.welterel.shufoo.android.api.APIEncryptMemberId
import com.welterel.shufoo.android.api.APIGetMobileTBCDToken
import com.welterel.shufoo.android.api.APIGetTlsc
import com.welterel.shufoo.android.api.APIServerTime
import com.welterel.shufoo.android.api.APITConnectCancel
import com.welterel.shufoo.android.api.APITGetNewArrivalCoupon
import com.welterel.shufoo.android.api.APITPointBalance
import com.welterel.shufoo.android.api.mapper.TGetNewArrivalCouponMapper
import com.welterel.shufoo.android.helper.CookieHelper
import com.welterel.shufoo.android.logic.TLoginStatus
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Date

/**
 * T-SITE関連の処理をまとめたクラス
 */
class TSiteManager {

    //region Web View
    enum class Result(val messageId: Int) {
        /**
         * -1 is not a string resource; only ERROR_LOGOUT carries a message to show.
         */
        SUCCESS_LOGOUT(-1),
        ERROR_LOGOUT(R.string.message_entry_point_failure),
    }

    /**
     * Holds an optional WebView for the logout; both methods do nothing to the view when it is
     * null.
     */
    class TLogoutRunner(private val webView: WebView?) {
        /**
         * Stops any load, detaches the chrome client and destroys the view, so the same runner
         * cannot run execute again afterwards.
         */
        fun destroy() {
            webView?.stopLoading()
            webView?.webChromeClient = null
            webView?.destroy()
        }

        /**
         * Clears cookies and cache, sets up the view, installs a client that acts on the first
         * finished page, then loads the logout URL. The callback is called at most once.
         */
        fun execute(memberId: String, callback: ((Result) -> Unit)?) {
            if (webView == null) return

            // An empty id returns without calling the callback, so a caller waiting for a Result
            // gets none.
            if (memberId.isEmpty()) {
                Logger.debug("memberId is empty")
                return
            }

            CookieHelper.getYahooCookiesForDelete(CookieManager.getInstance())
            webView.clearCache(true)
            webView.webChromeClient = WebChromeClient()
            val settings = webView.settings
            settings.javaScriptEnabled = true
            settings.pluginState = WebSettings.PluginState.ON
            webView.webViewClient = object : WebViewClient() {
                // Both flags belong to this client instance, so each execute call starts with
                // fresh state.
                private var endFlag = false     // ページ読み込み完了済みフラグ
                private var erroFlag = false    // データを正常に取れなかったときのフラグ

                @Suppress("DEPRECATION")
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?,
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // Only records the failure; the result is reported later from onPageFinished.
                    erroFlag = true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (view == null) {
                        return
                    }

                    // エラーが複数発生した場合に2重に呼ばれる可能性があるので複数回の実行を防止
                    if (endFlag) {
                        return
                    }
                    // Set before any branch, so a second finished event returns at the check
                    // above.
                    endFlag = true
                    if (erroFlag) {
                        callback?.invoke(Result.ERROR_LOGOUT)
                        return
                    }

                    // Reached only when no load error was recorded; the cookies are deleted before
                    // the disconnect call, so they are gone even if that call fails.
                    CookieHelper.deleteCookiesForTLogout()
                    APITConnectCancel().call(memberId) { e ->
                        if (e != null) {
                            callback?.invoke(Result.ERROR_LOGOUT)
                            return@call
                        }

                        // Local login state is cleared only after the disconnect API reports no
                        // exception.
                        TLoginStatus.getInstance().logout(view.context)
                        Logger.debug("T-logout success!")
                        callback?.invoke(Result.SUCCESS_LOGOUT)
                    }
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning false keeps every navigation, including redirects, inside this
                    // WebView.
                    return false
                }
            }
            // The load starts last so that the client above is already in place for the first page
            // events.
            webView.loadUrl("https://login.yahoo.co.jp/config/login?logout=1")
        }
    }
    //endregion

    companion object {

        /**
         * Success value checked in the point, token and login-error handling.
         */
        const val T_SITE_POINT_SUCCESS_CODE = "00" // ステータスコード：正常(成功時)

        /**
         * Shown instead of a balance whenever the lookup fails or the point cannot be parsed.
         */
        private const val POINT_NONE = "****"
        private const val COUPON_DEFAULT_COUNT = 0

        /**
         * Request code passed to startActivityForResult in openLogin; callers match returned
         * results against it.
         */
        @JvmStatic
        val loginRequestCode: Int
            get() = 1

        //region WebView起動系
        fun openLogin(fragment: Fragment?, memberId: String) {
            TLoginStatus.getInstance().popStatus()

            // The Activity starts only inside this callback. A blank memberId never calls it, and
            // a fragment that is null by then drops the result. The encrypted id is null when the
            // API returned no mapper.
            fetchEncryptedMemberId(memberId) { encryptedMemberId ->
                fragment ?: return@fetchEncryptedMemberId
                val intent = Intent(fragment.activity, TSiteWebViewActivity::class.java).apply {
                    putExtra("login", true)
                    putExtra("encrypted_member_id", encryptedMemberId)
                }
                fragment.startActivityForResult(intent, loginRequestCode)
            }
        }

        /**
         * Returns silently when activity is null; otherwise opens TSiteWebViewActivity with only a
         * web_url extra.
         */
        fun openTCoupon(activity: Activity?, tlsc: String) {
            activity ?: return

            val url = String.format("https://www.shufoo.net/t/shufooapp/tpoint/tc.php?tlsc=%s", tlsc)
            val intent = Intent(activity, TSiteWebViewActivity::class.java).apply {
                putExtra("web_url", url)
            }
            activity.startActivity(intent)
        }

        fun openTHistory(activity: Activity?) {
            activity ?: return

            val url = "https://mypage.tsite.jp/#point-history-tab"
            val intent = Intent(activity, TSiteWebViewActivity::class.java).apply {
                putExtra("web_url", url)
            }
            activity.startActivity(intent)
        }

        /**
         * モバイルTカードのページをWebViewで開く
         *
         * @param onEndGoMobileT 処理終了時(成功・失敗どちらも)に呼ばれる
         */
        fun openTMobile(activity: Activity?, tlsc: String, onEndGoMobileT: () -> Unit) {
            // Each path calls onEndGoMobileT exactly once: every early exit returns that call, and
            // the success path falls through to the final call.
            APIGetMobileTBCDToken().start(tlsc) { e, mapper ->
                activity ?: return@start onEndGoMobileT()

                // 通信エラー
                if (e != null && mapper == null) {
                    Common.showCloseLabelDialog(activity, null, activity.getString(R.string.error_data)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    return@start onEndGoMobileT()
                }

                // ステータスによる共通エラー処理
                val status = mapper?.header?.status ?: return@start onEndGoMobileT()
                // Known failure codes show their message and stop here. For example, "80" shows
                // message_under_maintenance, while "00" maps to -1 and continues.
                val resourceId = getBcdErrorResId(status)
                if (resourceId != -1) {
                    Common.showErrorNoTitle(activity, activity.getString(resourceId), false)
                    return@start onEndGoMobileT()
                }

                // A status that is neither a mapped error nor "00" opens nothing but still reaches
                // onEndGoMobileT below.
                if (status == T_SITE_POINT_SUCCESS_CODE) {
                    val dataList = mapper?.body?.row?.data ?: return@start onEndGoMobileT()
                    // The token is the data entry named app_id_tkn; without it no page is opened.
                    val token = dataList.find { item -> item.name == "app_id_tkn" } ?: return@start onEndGoMobileT()
                    val urlEnc = try {
                        URLEncoder.encode(token.item, "UTF-8")
                    } catch (e: UnsupportedEncodingException) { } // エンコードに失敗した場合はココに来る

                    val url = String.format("https://tsite.jp/tm/pc/mbt/STKIp2601001.do?app_id_tkn=%s", urlEnc)
                    val intent = Intent(activity, TSiteWebViewActivity::class.java).apply {
                        putExtra("web_url", url)
                        putExtra("web_mobile_t", true)
                    }
                    activity.startActivity(intent)
                }

                onEndGoMobileT()
            }
        }
        //endregion

        //region API呼び出し系
        private fun fetchEncryptedMemberId(memberId: String, callback: ((String?) -> Unit)?) {
            // A blank id returns without calling the callback, so openLogin then starts no
            // Activity.
            if (memberId.isBlank()) {
                Logger.debug("memberId is blank")
                return
            }

            // The error argument is ignored; the callback gets null whenever the mapper is
            // missing.
            APIEncryptMemberId().call(memberId) { _, mapper ->
                callback?.invoke(mapper?.memberId)
            }
        }

        fun callTPoint(tlsc: String, callback: ((pointStr: String, pointResult: String?) -> Unit)?) {
            // Reset to 0 before each request; the response handler may change it to 2.
            TLoginStatus.getInstance().status = 0

            val api = APITPointBalance()
            api.setEndAPITPoint { e, mapper ->
                var pointStr = POINT_NONE
                if (e == null && mapper != null) {
                    if (mapper.pointResult == T_SITE_POINT_SUCCESS_CODE &&
                        !TextUtils.isEmpty(mapper.point)
                    ) {
                        try {
                            // Formats with grouping separators and a minimum width of 3 in the
                            // default locale. For example, "12345" becomes "12,345" and "5"
                            // becomes "  5". A non-numeric point keeps POINT_NONE.
                            pointStr = String.format("%1\$,3d", mapper.point.toInt())
                        } catch (ex: NumberFormatException) {
                        }

                    } else {
                        // An unsuccessful result whose response has an empty tlsc is treated as
                        // not linked and sets status 2; any other failure is only logged.
                        if (TextUtils.isEmpty(mapper.tlsc)) {
                            Logger.debug("T-Point未連携")
                            TLoginStatus.getInstance().status = 2
                        } else {
                            Logger.debug("T-Point残高取得失敗")
                        }
                    }
                }
                // Runs for every response, failures included, so the callback gets either a
                // formatted balance or POINT_NONE; pointResult is null when the mapper is null.
                callback?.invoke(pointStr, mapper?.pointResult)
            }

            api.sendPostRequest(tlsc)
        }

        /**
         * Returns -1 for any status without its own message, "00" included, so callers compare
         * against -1 before showing an error.
         */
        internal fun getBcdErrorResId(status: String): Int {
            return when (status) {
                "22" -> R.string.member_information_error
                "51" -> R.string.message_mobileTcard_false
                "80" -> R.string.message_under_maintenance
                "90" -> R.string.message_parameter_error
                "99" -> R.string.message_other_error
                else -> -1
            }
        }

        /**
         * Tポイントの結果でエラーが発生した場合にダイアログを開いてエラーが発生したことを扱いやすい形で返す
         */
        fun isPointResultErrorAndOpenErrorDialog(activity: Activity, pointResult: String?): Boolean {
            // A non-null result shows a dialog and returns true, except "00", which has no message
            // and returns false. A null pointResult skips the dialog and still returns true.
            if (pointResult != null) {
                val message = getLoginErrorMessage(activity, pointResult) ?: return false
                Common.showCloseLabelDialog(activity, null, message) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            return true // エラーがあったら必ずtrue
        }

        private fun getLoginErrorMessage(activity: Activity, pointResult: String) : String? {
            // "04" fills the shared template with a fixed label and "80" has its own string. Any
            // other code, e.g. "12", is put into the template as it is.
            return when (pointResult) {
                "00" -> null
                "04" -> activity.getString(R.string.t_id_login_error_n, "タイムアウト")
                "80" -> activity.getString(R.string.t_id_login_error_80)
                else -> activity.getString(R.string.t_id_login_error_n, pointResult)
            }
        }

        fun callCouponNewArrival(
            context: Context,
            tlsc: String?,
            callback: ((e: Exception?, count: Int) -> Unit)?
        ) {
            // No tlsc means no request: the callback gets a null error and count 0 right away.
            if (TextUtils.isEmpty(tlsc)) {
                callback?.invoke(null, COUPON_DEFAULT_COUNT)
                return
            }

            // Server time is fetched first; if that fails, the coupon API is never called.
            APIServerTime.getServerTime { e: Exception?, serverTimeDate: Date? ->
                if (e != null) {
                    callback?.invoke(e, COUPON_DEFAULT_COUNT)
                    return@getServerTime
                }

                val couponApi = APITGetNewArrivalCoupon()
                // tlsc is non-null here because TextUtils.isEmpty returned true for null above.
                couponApi.call(context, tlsc!!) { innerError: Exception?, mapper: TGetNewArrivalCouponMapper? ->
                    if (innerError == null && mapper != null) {
                        // The last-check time is saved only on success with a server time present,
                        // so a failed coupon call leaves the stored time unchanged.
                        if (serverTimeDate != null) {
                            val timeStr = APIServerTime.formatServerTime(serverTimeDate)
                            APITGetNewArrivalCoupon.saveLastTime(context, timeStr)
                        }
                        callback?.invoke(null, mapper.couponCount)
                        return@call
                    }

                    // innerError can be null here when only the mapper was missing, which gives
                    // the callback (null, 0).
                    callback?.invoke(innerError, COUPON_DEFAULT_COUNT)
                }
            }
        }

        /**
         * T-ポイントのログアウト処理
         */
        @JvmStatic
        fun callTLogout(
            memberId: String,
            webView: WebView?,
            callback: ((TSiteManager.Result)->Unit)?
        ): TLogoutRunner {
            // The runner is returned so the caller can call destroy later; by then execute has
            // either started the load or returned early.
            val runner = TLogoutRunner(webView)
            runner.execute(memberId, callback)
            return runner
        }

        @JvmStatic
        fun callGetTlsc(memberId: String, callback: ((Exception?, String?) -> Unit)?) {
            // A blank memberId returns without calling the callback. Otherwise the callback gets
            // the API error and the mapper's tlsc, which is null when the mapper is null.
            if (memberId.isBlank()) {
                Logger.debug("memberId is blank")
                return
            }

            APIGetTlsc().call(memberId) { e, mapper ->
                callback?.invoke(e, mapper?.tlsc)
            }
        }
        //endregion
    }

}
