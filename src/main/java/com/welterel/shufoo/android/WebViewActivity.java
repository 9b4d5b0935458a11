package com.welterel.shufoo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.welterel.shufoo.android.logic.DialogLogic;

/**
 * Implements OnClickListener only for the title bar back button; the bottom bar buttons use
 * ButtonClickListener instead.
 */
public class WebViewActivity extends ShufooBaseActivity implements View.OnClickListener {

    /**
     * stays true until a page has finished loading
     */
    private volatile boolean isTimeOut = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the watchdog thread and the error callback use it to touch the WebView.
     */
    private Handler mHandler = new Handler();

    /**
     * url load failed
     */
    private volatile String mFailedUrl;

    private WebView mWebView;
    private ImageView mBackBtn;
    private ImageView mForwardBtn;
    private ImageView mReload;
    private ImageView mAction;
    private TextView mTitle;

    /** flag of prohibitClick */
    private volatile boolean mProhibitclick = false;

    /**
     * One instance serves the back, forward and reload buttons and, while enabled, the action
     * button; it tells them apart by which view was clicked.
     */
    private ButtonClickListener mButtonListener = new ButtonClickListener();
    /**
     * Kept so goBrowserDialogListener can return early while its dialog is still showing.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this call stays above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.infeed_activity);
        LinearLayout titleBarTitle = findViewById(R.id.titleBarForWeb);
        titleBarTitle.setVisibility(View.VISIBLE);
        Button titleBackBtn = findViewById(R.id.titleBarBackBtn);
        titleBackBtn.setVisibility(View.VISIBLE);
        titleBackBtn.setOnClickListener(this);
        RelativeLayout backBtnRoot = findViewById(R.id.backBtnRoot);
        backBtnRoot.setVisibility(View.GONE);

        mTitle = findViewById(R.id.titleBarWeb);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        // INVISIBLE rather than GONE keeps the close icon's space in the title bar so the title
        // layout does not shift.
        ImageView titleBarClose = titleBarTitle.findViewById(R.id.titleBarClose);
        titleBarClose.setVisibility(View.INVISIBLE);
        findViewById(R.id.dummyView).setVisibility(View.GONE);

        // The listener holds no state, so one instance is shared by the three navigation buttons.
        ButtonFilterListener buttonFilterListener = new ButtonFilterListener();
        mBackBtn = findViewById(R.id.baseWebBack);
        mBackBtn.setOnTouchListener(buttonFilterListener);
        mBackBtn.setOnClickListener(mButtonListener);
        mForwardBtn = findViewById(R.id.baseWebForward);
        mForwardBtn.setOnTouchListener(buttonFilterListener);
        mForwardBtn.setOnClickListener(mButtonListener);
        mReload = findViewById(R.id.baseWebReload);
        mReload.setOnTouchListener(buttonFilterListener);
        mReload.setOnClickListener(mButtonListener);
        mAction = findViewById(R.id.baseWebAction);
        // The action button starts disabled and is only enabled by onPageFinished once a page
        // outside shufoo.net finishes.
        switchActionButton(false);

        Intent intent = getIntent();
        if (intent != null) {

            // A missing or empty "key_url_" extra finishes the activity without creating the
            // WebView setup, leaving mWebView null.
            String readUrl = intent.getStringExtra("key_url_");
            if (!TextUtils.isEmpty(readUrl)) {

                mWebView = findViewById(R.id.tsiteWebView);
                // Passing true also deletes the disk cache, so every opening fetches pages afresh.
                mWebView.clearCache(true);
                mWebView.setWebChromeClient(new CustomWebChromeClient());

                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);

                // Allow third party cookies for WebView
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

                // Runs after JavaScript and third-party cookies have been enabled above.
                MobileAds.registerWebView(mWebView);

                // Set initial zoom to 10%
                mWebView.setInitialScale(10);

                mWebView.setWebViewClient(new WebViewClient() {
                    // URL of the latest onPageStarted; errors reported for any other URL are
                    // ignored.
                    private volatile String callingUrl;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        url = url.replace("https//", "https://");
                        if (url.equals("reload://")) {
                            // mFailedUrl holds the URL of the last main-page error, or the start
                            // URL if no error has occurred yet.
                            mWebView.loadUrl(mFailedUrl);
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        callingUrl = url;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                                                final String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (failingUrl.equals(callingUrl)) {
                            view.clearHistory();
                            // Clearing history keeps back navigation from returning to the failed
                            // page; the bar's button states then follow from onPageFinished for
                            // the error page.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mFailedUrl = failingUrl;
                                    mWebView.loadUrl("file:///android_asset/default.html");// エラーの場合はエラー用のhtmlを表示する。
                                    mWebView.clearHistory();

                                }
                            });
                        }
                    }

                    // Any finished page, the error page included, clears isTimeOut, which stops
                    // the watchdog from replacing it.
                    public void onPageFinished(WebView view, String url) {
                        isTimeOut = false;
                        mTitle.setText(view.getTitle());
                        // The error page's own title is replaced with an empty string.
                        if (url.indexOf("default.html") != -1) {
                            mTitle.setText("");
                        }

                        if (mWebView.canGoBack()) {
                            switchWebBackButton(mBackBtn, true);
                        } else {
                            switchWebBackButton(mBackBtn, false);
                        }

                        if (mWebView.canGoForward()) {
                            switchWebForwardButton(mForwardBtn, true);
                        } else {
                            switchWebForwardButton(mForwardBtn, false);
                        }

                        if (url.indexOf(".shufoo.net") != -1) {
                            switchActionButton(false);
                        } else {
                            switchActionButton(true);
                        }
                    }
                });

                // Seeding mFailedUrl lets the reload button work even when the error page came
                // from the watchdog, which never sets it.
                mFailedUrl = readUrl;
                mWebView.loadUrl(readUrl);

                // Started after the load is queued so the 30-second window covers the first page.
                TimeOutThread();
            } else {
                //切り替え先なければ、元の画面に戻る
                finish();
            }
        } else {
            // Intent存在なければ、元の画面に戻る
            finish();
        }
    }

    /**
     * 使用可能されている場合、下部ナビゲーションバーのアクションボタンの有効状態を管理します。
     * 使用可能でない場合、ボタンの色をグレースケールに加工します。
     *
     * @param used 使用可能されているかどうか、有効の場合、trueを指定します。
     */
    private void switchActionButton(boolean used) {
        // Disabling greys the icon, removes both listeners and makes the view unclickable;
        // enabling attaches a fresh touch filter each time.
        if (used) {
            mAction.clearColorFilter();
            mAction.setOnTouchListener(new ButtonFilterListener());
            mAction.setOnClickListener(mButtonListener);
            mAction.setClickable(true);
        } else {
            mAction.setColorFilter(0x90B0B0B0);
            mAction.setOnTouchListener(null);
            mAction.setOnClickListener(null);
            mAction.setClickable(false);
        }
    }

    /**
     * 下部ナビゲーションバーの戻るボタンの活使用状態を管理します。
     * ボタンの背景画像を切り替えします。
     *
     * @param view その他のレイアウトViewは、ImageViewをキャストます。
     * @param used 使用可能されているかどうか、有効の場合、trueを指定します。
     */
    private void switchWebBackButton(View view, boolean used) {
        // Only the icon changes; clicks stay active and ButtonClickListener checks canGoBack
        // itself.
        if (used) {
            ((ImageView) view).setImageResource(R.drawable.back_enable);
        } else {
            ((ImageView) view).setImageResource(R.drawable.back_disable);
        }
    }

    /**
     * 下部ナビゲーションバーの進むボタンの活使用状態を管理します。
     * ボタンの背景画像を切り替えします。
     *
     * @param view その他のレイアウトViewは、ImageViewをキャストます。
     * @param used 使用可能されているかどうか、有効の場合、trueを指定します。
     */
    private void switchWebForwardButton(View view, boolean used) {
        // Only the icon changes; ButtonClickListener checks canGoForward before navigating.
        if (used) {
            ((ImageView) view).setImageResource(R.drawable.forward_enable);
        } else {
            ((ImageView) view).setImageResource(R.drawable.forward_disable);
        }
    }

    /**
     * Sleeps on a background thread, then checks isTimeOut twice: once there to avoid posting, and
     * again on the UI thread because a page may finish between the post and the run. If the flag
     * is still set, loading stops and the error page is shown.
     */
    private void TimeOutThread() {

        Thread thr = new Thread(new Runnable() {
            public void run() {
                try {
                    // 1000 * 30 = 30,000 ms, so 30 seconds; an interrupt ends the sleep early and
                    // the check still runs.
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException e) {
                }

                if (!isTimeOut) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isTimeOut) return;
                        mWebView.stopLoading();
                        mWebView.loadUrl("file:///android_asset/default.html");// load error page
                        mWebView.clearHistory();
                    }
                });
            }
        });

        thr.start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the click guard that onClick sets.
        mProhibitclick = false;

        try {
            // Calls WebView.onResume through reflection; any exception, including the
            // NullPointerException from a null mWebView after an early finish, is ignored.
            java.lang.reflect.Method m = WebView.class.getMethod("onResume");
            m.invoke(mWebView);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Same reflective pattern as onResume, with failures likewise ignored.
            java.lang.reflect.Method m = WebView.class.getMethod("onPause");
            m.invoke(mWebView);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {

        // Checked before the guard, so the title back button closes the screen even while
        // mProhibitclick is set.
        if (v.getId() == R.id.titleBarBackBtn) {
            ViewGroup viewGroup = (ViewGroup) this.getWindow().getDecorView();
            viewGroup.removeAllViews();
            finish();
        }

        if (mProhibitclick) {
            return;
        }

        mProhibitclick = true;
    }

    /**
     * Darkens the button on press or hover enter and clears the filter on up, cancel or hover
     * exit. Returning false lets the click listener still receive the event. The view must be an
     * ImageButton, or the cast throws ClassCastException.
     */
    public static class ButtonFilterListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER: {
                    ((ImageButton) v).setColorFilter(0x22000000);
                    return false;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((ImageButton) v).clearColorFilter();
                    return false;
                }

                case MotionEvent.ACTION_HOVER_EXIT: {
                    ((ImageButton) v).clearColorFilter();
                    return false;
                }
            }
            return false;
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Back and forward act only when the WebView has history in that direction.
            if (view.equals(mBackBtn)) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            } else if (view.equals(mForwardBtn)) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            } else if (view.equals(mReload)) {
                // On the bundled error page, reload loads the stored failed URL instead of
                // reloading the error page itself.
                if (mWebView.getUrl().equals("file:///android_asset/default.html")) {
                    mWebView.loadUrl(mFailedUrl);
                } else {
                    mWebView.reload();
                }
            } else if (view.equals(mAction)) {
                goBrowserDialogListener();
            }
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // shufoo.net origins are granted without a prompt; the false third argument means the
            // grant is not remembered.
            if (isShufooOrigin(origin)) {
                callback.invoke(origin, true, false);
                return;
            }

            AlertDialog dialog = new AlertDialog.Builder(WebViewActivity.this)
                    .setMessage(origin + " が現在地の使用を求めています。")
                    .setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .create();
            // The dialog cannot be cancelled, so the callback is always answered through one of
            // the two buttons.
            dialog.setCancelable(false);
            dialog.show();
            DialogLogic.addReference(dialog);
        }

        private boolean isShufooOrigin(String origin) {
            if (origin == null) {
                return false;
            }
            Uri uri = Uri.parse(origin);
            String host = uri.getHost();
            if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            host = host.toLowerCase();
            return host.equals("shufoo.net") || host.endsWith(".shufoo.net");
        }
    }

    /**
     * back button action
     *
     * @return false for the back key, which is not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning before super means Activity's own back-key handling does not run for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goBrowserDialogListener() {

        // Prevents stacking a second confirmation dialog while one is visible.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the WebView's current URL with ACTION_VIEW so the system picks an app;
                // startActivity throws ActivityNotFoundException if none can handle it.
                Uri uri = Uri.parse(mWebView.getUrl());

                Intent intent = new Intent();
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);

            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        mAlertDialog = new AlertDialog.Builder(WebViewActivity.this)
                .setMessage(R.string.go_browser_message)
                .setNegativeButton(R.string.dialog_positive_label, positiveListener)
                .setPositiveButton(R.string.dialog_label_cancel, negativeListener)
                .create();
        mAlertDialog.setOnDismissListener(null);
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);

    }

}
