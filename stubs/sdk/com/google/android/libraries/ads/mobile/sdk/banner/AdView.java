// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** A banner view; a loaded banner is a solid colour block of the requested size. */
public class AdView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    public AdView(Context context) {
        super(context);
    }

    /** Reports the load, then (in a later message) the impression and the paid value. */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (request.adUnitId == null || request.adUnitId.trim().isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Blank ad unit id"));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
            // The dp size becomes pixels: BANNER at a density of 2 is 640 by 100.
            addView(placeholder, new LayoutParams(Math.round(request.adSize.width * density), Math.round(request.adSize.height * density)));
            BannerAd ad = new BannerAd();
            callback.onAdLoaded(ad);
            main.post(() -> {
                BannerAdEventCallback eventCallback = ad.getAdEventCallback();
                if (eventCallback != null) {
                    eventCallback.onAdImpression();
                    // Every banner reports the same 1000 micros, where the real SDK reports the
                    // ad's own value.
                    eventCallback.onAdPaid(new AdValue(1000L));
                }
            });
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
