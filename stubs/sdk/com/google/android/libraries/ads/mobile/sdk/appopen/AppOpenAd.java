// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

/** Loads any non-blank ad unit id; show() draws nothing and only reports its events on the main looper. */
public class AppOpenAd extends FullScreenAd<AppOpenAdEventCallback> {
    private AppOpenAd() {}

    /** Throws IllegalStateException before MobileAds.initialize, like a load on an uninitialized SDK. */
    public static void load(AdRequest adRequest, AdLoadCallback<AppOpenAd> callback) {
        if (!MobileAds.isInitialized()) {
            throw new IllegalStateException("MobileAds.initialize has not been called");
        }
        load(adRequest, callback, AppOpenAd::new);
    }

    public void show(Activity activity) {
        // The activity is ignored.
        showOnce(null);
    }
}
