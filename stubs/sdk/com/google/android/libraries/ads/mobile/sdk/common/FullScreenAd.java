// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * What the full-screen formats share: a load that fails for a blank ad unit id, and a show that draws
 * nothing and only reports its events on the main looper, once per ad.
 */
public abstract class FullScreenAd<C extends FullScreenAdEventCallback> {
    private C adEventCallback;
    private boolean shown;

    protected static <T> void load(AdRequest adRequest, AdLoadCallback<T> callback, Supplier<T> ad) {
        String adUnitId = adRequest.getAdUnitId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Blank ad unit id"));
            } else {
                callback.onAdLoaded(ad.get());
            }
        });
    }

    public C getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(C adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    /** Shown, impression, paid value, then [reward] (rewarded formats), then dismissed; a second show fails. */
    protected void showOnce(Runnable reward) {
        // The flag is set before the post, so a second show in the same turn already fails; each
        // show pays a fixed 1000 micros, unlike the real SDK.
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            C callback = adEventCallback;
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new FullScreenContentError("The ad has already been shown"));
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
                callback.onAdPaid(new AdValue(1000L));
            }
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
