package jp.valnerio.activity

import android.app.Activity

/**
 * 利用規約 WebView のスクロールを受け取る画面 (BbTermsActivity.ScrollWebView が通知する)
 */
class ScrollChangeListener(val activity: Activity)
