/* Stand-in for Google Mobile Ads' AdManagerAdRequest (see MobileAds stand-in): holds the custom targeting. */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public class AdManagerAdRequest {
    /**
     * Nothing here reads it back, while the real class returns it from getCustomTargeting.
     */
    private final Bundle customTargeting;

    private AdManagerAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static class Builder {
        private final Bundle targeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            targeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new Bundle(targeting));
        }
    }
}
