/*
 * Receives the load result for a custom rewarded ad and writes it into RewardManager's shared
 * state, so the ad and its campaign id are always stored or cleared as a pair.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.reward.customReward.CustomRewardedAd

class CustomRewardedLoadCallback(private val activity: Activity, private val eventName: String, private val adsType: String) : CustomRewardedAd.LoadCallback {
    override fun onAdLoaded(ad: CustomRewardedAd, campaignId: String) {
        RewardManager.customRewardedAd = ad
        RewardManager.customRewardedAdId = campaignId
    }

    override fun onAdFailedToLoad(error: String, campaignId: String) {
        RewardManager.customRewardedAd = null
        RewardManager.customRewardedAdId = null
        // Only failures are tracked here; a successful load updates state without sending an
        // event.
        RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_REWARD_ADS_FAILED", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.FAILED, campaignId, error, "1", "", false, false, "")
    }
}
