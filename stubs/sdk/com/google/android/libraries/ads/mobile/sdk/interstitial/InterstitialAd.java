// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

/** Loads any non-blank ad unit id; show() draws nothing and only reports its events on the main looper. */
public class InterstitialAd extends FullScreenAd<InterstitialAdEventCallback> {
    private InterstitialAd() {}

    public static void load(AdRequest adRequest, AdLoadCallback<InterstitialAd> callback) {
        load(adRequest, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        // The activity is ignored, and no reward step runs.
        showOnce(null);
    }
}
