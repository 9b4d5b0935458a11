/*
 * Shows the terms-of-use page in a WebView with back, forward and reload buttons, a progress bar
 * and an optional error view. onCreate builds the page address from three constants. It loads that
 * page on a fresh start, restores the WebView history after recreation, and wires the buttons.
 * TosWebViewClient drives the controls: a page start disables every button, and each loaded
 * resource re-enables them from the history state. A page finish shows or hides the error view
 * from a flag that load errors set. The system back key walks web history before leaving the
 * activity.
 */
package com.zalrotix.api.util.tos;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrotix.R;

/**
 * 利用規約画面のActivity
 * 利用規約のページをWebViewで表示します。
 */
public final class TermsOfServiceActivity extends Activity {

    // 利用規約ページのURLの構成要素
    private static final String SCHEME = "https";
    private static final String HOST = "console.sdk-vendor.example";
    private static final String LICENSE_PATH = "license.html";

    /**
     * A tap that navigates disables all controls through refreshNavigation. They stay off until
     * the next onLoadResource turns them back on.
     */
    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            WebView wv = findViewById(R.id.webview);

            int id = v.getId();
            if (id == R.id.back_btn) {
                // With no history in that direction, the tap returns early and leaves the buttons
                // as they are.
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    return;
                }
            } else if (id == R.id.forward_btn) {
                if (wv.canGoForward()) {
                    wv.goForward();
                } else {
                    return;
                }
            } else if (id == R.id.reload_btn) {
                wv.reload();
            } else {
                // Clicks from any other view are ignored.
                return;
            }

            refreshNavigation();
        }
    }

    private class TosWebViewClient extends WebViewClient {

        /**
         * Cleared when a page starts, set by a load error, and read then cleared when the page
         * finishes, so it reflects only the latest page.
         */
        private boolean errorOccurred;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Button backBtn = findViewById(R.id.back_btn);
            // canGoBack and canGoForward are checked again on every resource, so the enabled state
            // follows the history as it loads. Reload is always enabled here.
            backBtn.setEnabled(view.canGoBack());

            Button forwardBtn = findViewById(R.id.forward_btn);
            forwardBtn.setEnabled(view.canGoForward());

            Button reloadBtn = findViewById(R.id.reload_btn);
            reloadBtn.setEnabled(true);

            ImageView backImage = findViewById(R.id.back_img);
            ImageView forwardImage = findViewById(R.id.forward_img);
            ImageView reloadImage = findViewById(R.id.reload_img);
            backImage.setImageResource(view.canGoBack() ? R.drawable.back_enable : R.drawable.back_disable);
            forwardImage.setImageResource(view.canGoForward() ? R.drawable.forward_enable : R.drawable.forward_disable);
            reloadImage.setImageResource(R.drawable.reload_enable);
            setLoadingIndicator(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            View errorView = findViewById(R.id.webview_error_view);
            // When the layout has no error view, errors are not shown at all.
            if(errorView==null){
                return;
            }
            if (errorOccurred) {
                errorView.setVisibility(View.VISIBLE);
                errorOccurred = false;
            } else {
                errorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Controls stay disabled from the start of the load until onLoadResource enables them.
            refreshNavigation();
            setLoadingIndicator(true);
            errorOccurred = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback marks any reported error. The newer one below counts only
            // main-frame failures, so a failed subresource such as an image does not show the
            // error view.
            errorOccurred = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                errorOccurred = true;
            }
        }
    }

    private void refreshNavigation() {
        // ナビゲーションボタンをすべてdisableにしておく
        Button backBtn = findViewById(R.id.back_btn);
        Button forwardBtn = findViewById(R.id.forward_btn);
        Button reloadBtn = findViewById(R.id.reload_btn);
        backBtn.setEnabled(false);
        forwardBtn.setEnabled(false);
        reloadBtn.setEnabled(false);

        ImageView backImage = findViewById(R.id.back_img);
        ImageView forwardImage = findViewById(R.id.forward_img);
        ImageView reloadImage = findViewById(R.id.reload_img);
        backImage.setImageResource(R.drawable.back_disable);
        forwardImage.setImageResource(R.drawable.forward_disable);
        reloadImage.setImageResource(R.drawable.reload_disable);
    }

    private void setLoadingIndicator(boolean isLoading) {
        ProgressBar indicator = findViewById(R.id.indicator);
        if (isLoading) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.GONE);
            // Resets progress so the next load's bar starts from 0.
            indicator.setProgress(0);
        }
    }

    @Override
    public void onBackPressed() {
        WebView wv = findViewById(R.id.webview);
        // Web history is used up first, and back leaves the activity only at its start.
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_view);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final ProgressBar indicator = findViewById(R.id.indicator);
        // 100 matches the 0 to 100 range that WebChromeClient reports through onProgressChanged.
        indicator.setMax(100);
        indicator.setVisibility(View.GONE);

        final WebView wv = findViewById(R.id.webview);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv.setWebViewClient(new TosWebViewClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                indicator.setProgress(newProgress);
            }
        });

        if (savedInstanceState == null) {
            // The address is the scheme, host and path joined with "://" and "/". On recreation,
            // restoreState brings back the history saved in onSaveInstanceState instead of loading
            // again.
            wv.loadUrl(SCHEME + "://" + HOST + "/" + LICENSE_PATH);
            WebSettings settings = wv.getSettings();
            settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            wv.restoreState(savedInstanceState);
        }

        NavigationClickListener listener = new NavigationClickListener();
        Button backBtn = findViewById(R.id.back_btn);
        Button forwardBtn = findViewById(R.id.forward_btn);
        Button reloadBtn = findViewById(R.id.reload_btn);
        backBtn.setOnClickListener(listener);
        forwardBtn.setOnClickListener(listener);
        reloadBtn.setOnClickListener(listener);

        Button closeBtn = findViewById(R.id.close_btn);
        // The close button may be absent from the layout. Without it, the user leaves through back
        // or the home item.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // The home item closes the activity; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        WebView wv = findViewById(R.id.webview);
        // Saves the WebView's history into the bundle that onCreate later passes to restoreState.
        wv.saveState(outState);
    }

}
