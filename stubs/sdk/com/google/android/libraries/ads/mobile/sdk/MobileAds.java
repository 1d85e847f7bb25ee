// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile boolean initialized;

    private MobileAds() {}

    /** Marks the SDK initialized and calls the listener once, later, on the main looper. */
    public static void initialize(Context context, InitializationConfig config, OnInitializationCompleteListener listener) {
        // The config is ignored, and the flag is set at once, before the listener is called.
        initialized = true;
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    /** Read by the stand-in's AppOpenAd.load, which refuses to load before initialize. */
    public static boolean isInitialized() {
        return initialized;
    }
}
