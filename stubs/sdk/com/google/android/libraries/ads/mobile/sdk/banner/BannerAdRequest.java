// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.os.Bundle;

public class BannerAdRequest {
    final String adUnitId;
    final AdSize adSize;
    /**
     * Stored only; the AdView in this stub never sends or reads it.
     */
    final Bundle googleExtrasBundle;

    private BannerAdRequest(Builder builder) {
        adUnitId = builder.adUnitId;
        adSize = builder.adSize;
        googleExtrasBundle = builder.googleExtrasBundle;
    }

    public static class Builder {
        private final String adUnitId;
        private final AdSize adSize;
        private Bundle googleExtrasBundle;

        public Builder(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public Builder setGoogleExtrasBundle(Bundle googleExtrasBundle) {
            this.googleExtrasBundle = googleExtrasBundle;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(this);
        }
    }
}
