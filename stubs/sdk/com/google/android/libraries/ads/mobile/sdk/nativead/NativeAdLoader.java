// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class NativeAdLoader {
    private NativeAdLoader() {}

    /** Any non-blank ad unit id loads a native ad; a blank one fails. Loading then completes. */
    public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.adUnitId == null || request.adUnitId.trim().isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Blank ad unit id"));
            } else {
                // Ignores the requested types, always giving a NativeAd; the SDK can deliver any
                // requested type.
                callback.onNativeAdLoaded(new NativeAd(request.adUnitId));
            }
            callback.onAdLoadingCompleted();
        });
    }
}
