// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * What the full-screen formats share: loadAd fails for a blank ad unit id, showAd draws nothing and
 * only reports its events on the main looper.
 */
public abstract class FullScreenMaxAd<L extends MaxAdListener> {
    private final String adUnitId;
    protected L listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullScreenMaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** True from a successful load until the next showAd. */
    public boolean isReady() {
        return ready;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        // Here any non-blank id loads on the next main-looper message. The real SDK requests an ad
        // over the network and can fail for lack of fill.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(1, "Blank ad unit id"));
            } else {
                ready = true;
                if (listener != null) listener.onAdLoaded(new MaxAd(adUnitId, 0.001));
            }
        });
    }

    /** A show without a fresh load (never loaded, or already shown) reports a display failure. */
    public void showAd(Activity activity) {
        boolean wasReady = ready;
        ready = false;
        // Revenue is fixed at 0.001 here.
        MaxAd ad = new MaxAd(adUnitId, 0.001);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasReady) {
                if (listener != null) listener.onAdDisplayFailed(ad, new MaxError(2, "The ad is not ready"));
                return;
            }
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            beforeHidden(ad);
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** Runs between the paid value and onAdHidden (the rewarded format grants its reward here). */
    void beforeHidden(MaxAd ad) {}
}
