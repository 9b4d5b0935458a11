/*
 * Shows the information pages in a WebView. onActivityCreated loads the fixed information URL with
 * a tag read once from the launching intent, and onStart cancels two notifications. After each
 * page finishes, the app bar switches between a close bar on the information top and a back header
 * once history exists; titles received later are written into that header. shouldOverrideUrl
 * returns false, so every navigation stays in the WebView.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.WebPageHeader;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class NotificationPageFragment extends ShufooBaseWebFragment {

    private WebPageHeader mWebPageHeader;

    /**
     * Only steps back through WebView history; on the first page it does nothing.
     */
    private Function0<Unit> mBack = new Function0<Unit>() {
        @Override
        public Unit invoke() {

            if(webView != null){
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
            return null;
        }
    };

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);

        // super still runs first when the handler is null.
        if(appBarHandler == null) return;

        String title = getString(R.string.title_information);
        appBarHandler.setupCloseAppBar(title);
    }

    @Override
    public void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_top, container, false);
        setupWebView(v, R.id.webviewBase);
        return v;
    }

    @Override
    public void loadJSTrack() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadDefaultURL();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = this.getActivity();
        if (activity != null) {
            final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(100009);
            notificationManager.cancel(100010);
        }
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> splitUrl) {
        return false;
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    void willPageFinished(WebView view, String url) {
        AppBarHandler appBarHandler = getAppBarHandler();
        // With no handler, or a no-header bar, the header is left as is.
        if (appBarHandler == null || appBarHandler.isNoHeader()) return;

        if (!url.startsWith("https://www.flyer-portal.example/t/appwv/android/v10/information/")) {
            // The back header is created once, only when history exists, and is kept until the
            // information top resets it. For example, going from top to article sets up a back
            // header titled with the article; going back to top restores the close bar and clears
            // the field.
            if (mWebPageHeader == null) {
                //Normal
                if (webView.canGoBack()) {
                    mWebPageHeader = appBarHandler.setupMyPageAppBar(view.getTitle(), mBack);
                }
            }
        } else {
            //Informationのtop
            String title = getString(R.string.title_information);
            appBarHandler.setupCloseAppBar(title);
            mWebPageHeader = null;
        }
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
        // Titles arriving before a back header exists are dropped.
        if (mWebPageHeader != null) {
            mWebPageHeader.setTitle(title);
        }
    }

    @Override
    public void loadDefaultURL() {
        String tag = resolveTag();
        // failedUrl is set to the same information URL before the load starts.
        failedUrl = "https://www.flyer-portal.example/t/appwv/android/v10/information/";
        loadWebView(webView, "https://www.flyer-portal.example/t/appwv/android/v10/information/", tag);
    }

    private String resolveTag() {
        Intent intent = getActivity().getIntent();
        // The extra is consumed: a missing or empty value gives "shop-news", and removing it makes
        // later loads use that default.
        String resolvedTag = intent.getStringExtra("key_notify_page_type");
        if (TextUtils.isEmpty(resolvedTag)) {
            resolvedTag = "shop-news";
        }
        intent.removeExtra("key_notify_page_type");
        return resolvedTag;
    }
}
