/*
 * Handles the display callbacks of an AppLovin rewarded ad, and its load callbacks do nothing. The
 * shown event uses RewardManager.appLovInRewardAdId, or an empty id if it is null. After a display
 * or a failed display, another load is requested. After hiding or a failed display, the showing
 * flags are cleared and rewardAdsDismiss is called and released. Unlike the load listener, it
 * calls onAdDismiss, not the main-thread variant, and leaves videoAdShownListenerReward untouched.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class ShowAppLovInAdsListener(
    private val activity: Activity, private val eventName: String, private val adsType: String
) : MaxRewardedAdListener {
    override fun onAdLoaded(ad: MaxAd) {

    }

    override fun onAdDisplayed(ad: MaxAd) {
        RewardManager.trackAdEvent(
            activity,
            eventName,
            adsType,
            "ON_APP_LOV_IN_ADS_SHOWN",
            com.sollezo.AdsManager.AdsStateType.APP_LOV_IN,
            com.sollezo.AdsManager.AdsStateResult.SHOWN,
            RewardManager.appLovInRewardAdId ?: "",
            ad.toString(),
            "0",
            "",
            false,
            false,
            ""
        )
        RewardManager.loadAppLovInReward(
            activity, false, "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        // The flags are cleared before the callback, so code it triggers sees no ad showing.
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false;
        if (RewardManager.rewardAdsDismiss != null) {
            RewardManager.rewardAdsDismiss!!.onAdDismiss()
        }
        // The field is nulled even when it was already null, so one dismissal consumes it.
        RewardManager.rewardAdsDismiss = null
    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false;
        if (RewardManager.rewardAdsDismiss != null) {
            RewardManager.rewardAdsDismiss!!.onAdDismiss()
        }
        RewardManager.rewardAdsDismiss = null
        // Unlike onAdHidden, a failed display also requests a new load.
        RewardManager.loadAppLovInReward(
            activity, false, "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType
        )
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

    }
}
