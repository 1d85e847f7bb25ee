/*
 * Listens to an AppLovin MAX rewarded ad and keeps the shared ad state in step with it. When the
 * ad is displayed, it logs a shown event through RewardManager and asks for the next ad. When the
 * ad is hidden or fails to display, it clears the showing flags in AdsUtils and
 * AppLifecycleTracker. It then calls videoAdShownListenerReward with true for a hidden ad or false
 * for a failed one, and sets the listener to null so it is called only once per show. The load,
 * click and reward callbacks do nothing.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class AppLovInVideoAdsCallback(
    private val activity: Activity,
    private val eventName: String,
    private val adsType: String
) : MaxRewardedAdListener {

    override fun onAdLoaded(ad: MaxAd) {
    }

    override fun onAdDisplayed(ad: MaxAd) {
        RewardManager.apply {
            trackAdEvent(
                activity = activity,
                eventName = eventName,
                adsType = adsType,
                status = "ON_APP_LOV_IN_VIDEO_ADS_SHOWN",
                adsStateType = AdsManager.AdsStateType.APP_LOV_IN,
                adsStateResult = AdsManager.AdsStateResult.SHOWN,
                adsId = appLovInRewardAdId ?: "",
                data = ad.toString(),
                "0", "", false, false, ""
            )

            // The reload is requested as soon as the ad appears, so the next ad can load while
            // this one is on screen. After a hide, no load is started here.
            loadAppLovInReward(activity, false, "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType)
        }
    }

    override fun onAdHidden(ad: MaxAd) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        RewardManager.apply {
            videoAdShownListenerReward?.onAdDismiss(true)
            videoAdShownListenerReward = null
        }
    }

    override fun onAdClicked(ad: MaxAd) {
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        RewardManager.apply {
            videoAdShownListenerReward?.onAdDismiss(false)
            videoAdShownListenerReward = null
            loadAppLovInReward(activity, false, "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType)
        }
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

    }

}
