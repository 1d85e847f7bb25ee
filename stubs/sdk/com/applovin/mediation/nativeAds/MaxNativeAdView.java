// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Inflates the binder's layout into itself; a load fills the asset views the binder names. */
public class MaxNativeAdView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    /** Short texts made from the ad unit id, a solid colour icon and media block. */
    void fill(String adUnitId) {
        // The texts are built from the ad unit id, not from a served ad's assets as in the real
        // SDK, and the options view is never filled.
        setText(binder.titleTextViewId, "Title " + adUnitId);
        setText(binder.bodyTextViewId, "Body " + adUnitId);
        setText(binder.advertiserTextViewId, "Advertiser " + adUnitId);
        setText(binder.callToActionButtonId, "Open");
        View icon = binder.iconImageViewId != 0 ? findViewById(binder.iconImageViewId) : null;
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
        }
        View media = binder.mediaContentViewGroupId != 0 ? findViewById(binder.mediaContentViewGroupId) : null;
        if (media != null) {
            media.setBackgroundColor(PLACEHOLDER_COLOR);
        }
    }

    private void setText(int id, String text) {
        View view = id != 0 ? findViewById(id) : null;
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
