// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

/** The root of a native ad layout; the caller fills its asset views. */
public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the ad's media into the media view and reports, in a later message, the impression and the paid value. */
    public void registerNativeAd(NativeAd nativeAd, MediaView mediaView) {
        if (mediaView != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAdEventCallback eventCallback = nativeAd.getAdEventCallback();
            if (eventCallback != null) {
                eventCallback.onAdImpression();
                eventCallback.onAdPaid(new AdValue(1000L));
            }
        });
    }
}
