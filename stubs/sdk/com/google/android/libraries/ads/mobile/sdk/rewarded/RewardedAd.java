// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;

/** Loads any non-blank ad unit id; show() draws nothing and only reports its events on the main looper. */
public class RewardedAd extends FullScreenAd<RewardedAdEventCallback> {
    private RewardedAd() {}

    public static void load(AdRequest adRequest, AdLoadCallback<RewardedAd> callback) {
        load(adRequest, callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // Rewards with an empty RewardItem; the SDK's item carries a reward type and amount.
        showOnce(() -> onUserEarnedRewardListener.onUserEarnedReward(new RewardItem()));
    }
}
