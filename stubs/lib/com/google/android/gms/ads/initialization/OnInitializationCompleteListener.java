/* Stand-in for Google Mobile Ads' OnInitializationCompleteListener (see MobileAds stand-in). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
