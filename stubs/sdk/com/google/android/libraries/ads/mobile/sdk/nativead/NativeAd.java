// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A loaded native ad: short texts made from the ad unit id, a solid colour icon, no star rating. */
public class NativeAd {
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final Image icon = new Image(new ColorDrawable(PLACEHOLDER_COLOR));
    private final MediaContent mediaContent = new MediaContent();
    private NativeAdEventCallback adEventCallback;

    NativeAd(String adUnitId) {
        // Texts come from the ad unit id, not from a served ad as in the real SDK.
        headline = "Headline " + adUnitId;
        body = "Body " + adUnitId;
        callToAction = "Open";
        advertiser = "Advertiser " + adUnitId;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        // Always null here; the real SDK gives the rating when the ad has one.
        return null;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public NativeAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setAdEventCallback(NativeAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public void destroy() {
        adEventCallback = null;
    }

    public enum NativeAdType {
        NATIVE
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
