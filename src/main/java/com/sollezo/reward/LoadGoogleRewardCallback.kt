/*
 * Receives the result of a Google rewarded ad load for one unit id. A loaded ad is added with its
 * id to RewardManager.googleAdsQueue while the queue is below the stored rewardLoadCount, and
 * loadOnlyGoogle is called again while it is still below. Both outcomes clear isGoogleLoading and
 * googleRewardAd is cleared on failure. On a failed load, callAgain picks between the caller's
 * onLoadAgain and a recorded failure event.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd

class LoadGoogleRewardCallback(
    private val activity: Activity,
    private val adsId: String,
    private val eventName: String,
    private val adsType : String,
    private val callAgain : Boolean,
    private val onLoadAgain: () -> Unit
) : AdLoadCallback<RewardedAd> {
    override fun onAdLoaded(rewardAd: RewardedAd) {
        AdsLogger.e(activity,"GoogleAds_Reward", "onAdLoaded: $rewardAd")
        RewardManager.isGoogleLoading = false
        // For example, with a count of 3 and 1 queued, the ad is added (size 2) and the check
        // below requests another load.
        if (RewardManager.googleAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).rewardLoadCount)) {
            RewardManager.googleAdsQueue.add(Pair(rewardAd,adsId))
        }
        if (RewardManager.googleAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).rewardLoadCount)) {
            RewardManager.loadOnlyGoogle(
                activity, eventName, adsType
            )
        }
        AdsPriorityTracker.trackGoogleSuccess(activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        AdsLogger.e(activity,"GoogleAds_Reward", "onAdFailedToLoad: $loadAdError")
        AdsLogger.e(activity,"GoogleAds_Reward", "onAdFailedToLoadFlag: $callAgain")
        AdsPriorityTracker.trackGoogleFail(activity)
        RewardManager.isGoogleLoading = false
        // Only the else branch records a failure event, so a failure handed to onLoadAgain leaves
        // no event here.
        if (callAgain) {
            AdsLogger.e(activity,"GoogleAds_Reward", "onAdFailedToLoadFlag: Enter")
            RewardManager.googleRewardAd = null
            onLoadAgain()
        } else {
            AdsLogger.e(activity,"GoogleAds_Reward", "onAdFailedToLoadFlag: Else")
            RewardManager.googleRewardAd = null
            RewardManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_GOOGLE_ADS_FAILED",
                com.sollezo.AdsManager.AdsStateType.GOOGLE,
                com.sollezo.AdsManager.AdsStateResult.FAILED,
                adsId,
                loadAdError.toString(),
                "0",
                "",
                false,
                false,
                ""
            )
        }
    }
}
