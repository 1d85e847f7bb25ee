// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/** A banner view; a loaded banner is a solid colour block filling the size the caller gives the view. */
public class MaxAdView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** The stand-in has no use for extra parameters. */
    public void setExtraParameter(String key, String value) {
    }

    /** Reports the load, then (in a later message) the impression and the paid value. */
    public void loadAd() {
        Handler main = new Handler(Looper.getMainLooper());
        // Here any non-blank id fills at once with a grey block and never refreshes. The real
        // banner loads a creative over the network, may fail to fill, and refreshes by itself.
        main.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(1, "Blank ad unit id"));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, 0.001);
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (listener != null) listener.onAdLoaded(ad);
            main.post(() -> {
                if (listener != null) listener.onAdDisplayed(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            });
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        removeAllViews();
    }
}
