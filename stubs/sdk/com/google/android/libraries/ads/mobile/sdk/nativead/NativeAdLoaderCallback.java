// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface NativeAdLoaderCallback {
    default void onNativeAdLoaded(NativeAd nativeAd) {}

    default void onBannerAdLoaded(BannerAd bannerAd) {}

    default void onCustomNativeAdLoaded(CustomNativeAd customNativeAd) {}

    default void onAdFailedToLoad(LoadAdError adError) {}

    default void onAdLoadingCompleted() {}
}
