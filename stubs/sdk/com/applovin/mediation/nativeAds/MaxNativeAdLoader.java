// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** Fills the view (a tap on it reports a click) and reports the load, then (in a later message) the paid value. */
    public void loadAd(MaxNativeAdView nativeAdView) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (nativeAdListener != null) nativeAdListener.onNativeAdLoadFailed(adUnitId, new MaxError(1, "Blank ad unit id"));
                return;
            }
            // Any non-blank id fills at once here, unlike the real SDK, which requests an ad over
            // the network and can fail for lack of fill.
            MaxAd ad = new MaxAd(adUnitId, 0.001);
            nativeAdView.fill(adUnitId);
            nativeAdView.setOnClickListener(v -> {
                if (nativeAdListener != null) nativeAdListener.onNativeAdClicked(ad);
            });
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(nativeAdView, ad);
            main.post(() -> {
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            });
        });
    }

    /** The stand-in holds nothing per ad. */
    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        nativeAdListener = null;
        revenueListener = null;
    }
}
