// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

/** The root of a native ad layout; the caller fills its asset views and names them here. */
public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, advertiserView, starRatingView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }

    /**
     * Puts the ad's media into the media view, makes a tap on any named asset view report a click,
     * and reports, in a later message, the impression and the paid value.
     */
    public void registerNativeAd(NativeAd nativeAd, MediaView mediaView) {
        if (mediaView != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        for (View asset : new View[]{headlineView, bodyView, callToActionView, iconView, advertiserView, starRatingView}) {
            if (asset != null) {
                // Taps only report onAdClicked; the SDK also opens the ad's click destination.
                asset.setOnClickListener(v -> {
                    NativeAdEventCallback eventCallback = nativeAd.getAdEventCallback();
                    if (eventCallback != null) eventCallback.onAdClicked();
                });
            }
        }
        // The impression and a fixed AdValue(1000L) are reported at once, whatever the view's
        // visibility; the SDK waits until the ad is on screen and reports the revenue actually
        // earned.
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAdEventCallback eventCallback = nativeAd.getAdEventCallback();
            if (eventCallback != null) {
                eventCallback.onAdImpression();
                eventCallback.onAdPaid(new AdValue(1000L));
            }
        });
    }
}
