// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface RewardedInterstitialAdEventCallback {
    default void onAdShowedFullScreenContent() {}

    default void onAdDismissedFullScreenContent() {}

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {}

    default void onAdImpression() {}

    default void onAdClicked() {}

    default void onAdPaid(AdValue value) {}

    default void onAdMetadataChanged() {}
}
