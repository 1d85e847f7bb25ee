// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;

/** Loads any non-blank ad unit id; show() draws nothing and only reports its events on the main looper. */
public class RewardedInterstitialAd extends FullScreenAd<RewardedInterstitialAdEventCallback> {
    private RewardedInterstitialAd() {}

    public static void load(AdRequest adRequest, AdLoadCallback<RewardedInterstitialAd> callback) {
        load(adRequest, callback, RewardedInterstitialAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // The reward carries an empty RewardItem, while the SDK's reports a reward type and
        // amount.
        showOnce(() -> onUserEarnedRewardListener.onUserEarnedReward(new RewardItem()));
    }
}
