// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAdEventCallback;

public interface RewardedInterstitialAdEventCallback extends FullScreenAdEventCallback {
    default void onAdMetadataChanged() {}
}
