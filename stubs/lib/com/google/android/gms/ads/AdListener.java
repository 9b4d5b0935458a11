/* Stand-in for Google Mobile Ads' AdListener (see MobileAds stand-in): the callbacks the app overrides. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }
}
