// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
    default void onAdLoaded(T ad) {}

    default void onAdFailedToLoad(LoadAdError loadAdError) {}
}
