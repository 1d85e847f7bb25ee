// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

/** A banner size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width in dp; the height a sixth of it, at least 50 dp. */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The context is ignored; a width of 360 gives a height of 60, and 240 gives 50.
        return new AdSize(width, Math.max(50, width / 6));
    }
}
