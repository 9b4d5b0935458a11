/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no registry here serves): only the members
 * the app calls. It contacts no ad server and loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Reports completion at once, with no ad adapters. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
        }
    }

    /** Nothing to register: no ad is shown in web views. */
    public static void registerWebView(WebView webView) {
    }
}
