/*
 * Turns the lifecycle events of a displayed custom rewarded ad into tracking calls on
 * RewardManager, along with log lines. Show, close and click events choose a web or non-web event
 * name based on isWeb. Both dismissal and show failure clear AdsUtils.isShowingAds, fire the
 * pending rewardAdsDismiss listener once and start a preload of the next custom rewarded ad. The
 * tracking calls read RewardManager.customRewardedAdId, which the load callback sets on success,
 * so they expect a loaded ad to be in place.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.reward.customReward.CustomRewardedAd
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsUtils
import com.google.gson.Gson

class CustomRewardedShowCallback(private val activity: Activity, private val eventName: String, private val adsType: String) : CustomRewardedAd.FullScreenContentCallback {
    override fun onAdShowedFullScreenContent(isWeb: Boolean, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String) {
        AdsLogger.e(activity, "customInterShow", "onAdShowedFullScreenContent")
        if (isWeb) {
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_WEB_REWARD_ADS_SHOWN", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.SHOWN, RewardManager.customRewardedAdId!!, "", "1", "", isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        } else {
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_REWARD_ADS_SHOWN", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.SHOWN, RewardManager.customRewardedAdId!!, "", "1", "", isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        }
    }

    override fun onAdDismissedFullScreenContent(isWeb: Boolean, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String) {
        // The flag is reset before the listener is notified, so code run from onAdDismiss already
        // sees that no ad is showing.
        AdsUtils.isShowingAds = false
        // The listener is one-shot: it is set to null after firing, so a later close or show
        // failure cannot call it again.
        if (RewardManager.rewardAdsDismiss != null) {
            RewardManager.rewardAdsDismiss?.onAdDismiss()
            RewardManager.rewardAdsDismiss = null
        }

        if (isWeb) {
            // This is tracked after the listener runs, so the listener's work happens before the
            // close event is recorded.
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_WEB_REWARD_ADS_CLOSED", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLOSED, RewardManager.customRewardedAdId!!, "", "1", "", isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        } else {
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_REWARD_ADS_CLOSED", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLOSED, RewardManager.customRewardedAdId!!, "", "1", "", isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        }

        // Requests the next ad right away, tagged PRELOAD with the CUSTOM_PRIORITY type, so one
        // can be ready for the next show.
        RewardManager.customRewardedLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
        AdsLogger.e(activity, "customInterShow", "onAdDismissedFullScreenContent")
    }

    override fun onAdFailedToShowFullScreenContent(error: String, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String, isWeb: Boolean) {
        AdsUtils.isShowingAds = false
        if (RewardManager.rewardAdsDismiss != null) {
            RewardManager.rewardAdsDismiss?.onAdDismiss()
            RewardManager.rewardAdsDismiss = null
        }
        // Unlike dismissal, a show failure sends no tracking event; it is only logged below, after
        // the reload has been started.
        RewardManager.customRewardedLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
        AdsLogger.e(activity, "customInterShow", "onAdFailedToShowFullScreenContent: $error")
    }

    override fun onAdClicked(ad: CustomInterstitialAdModel, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String, extra: String, isWeb: Boolean) {
        if (isWeb) {
            // The click source in extra is appended to the event name; the ad model is sent as
            // JSON.
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_WEB_REWARD_ADS_CLICKED_$extra", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLICKED, RewardManager.customRewardedAdId!!, "", "1", Gson().toJson(ad), isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        } else {
            RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_REWARD_ADS_CLICKED_$extra", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLICKED, RewardManager.customRewardedAdId!!, "", "1", Gson().toJson(ad), isAppReTargeting, isAppIsInstalled, installedAdUnitId)
        }
        AdsLogger.e(activity, "customInterShow", "onAdClicked")
    }

    override fun onWebAdClicked(ad: CustomInterstitialAdModel, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String, extra: String) {
        // Web clicks reported through this method use the non-web event name, unlike the web
        // branch of onAdClicked.
        RewardManager.trackAdEvent(activity, eventName, adsType, "ON_CUSTOM_REWARD_ADS_CLICKED_$extra", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLICKED, RewardManager.customRewardedAdId!!, "", "1", Gson().toJson(ad), isAppReTargeting, isAppIsInstalled, installedAdUnitId)
    }

    /**
     * Impressions are only logged, not tracked.
     */
    override fun onAdImpression(isWeb: Boolean, isAppReTargeting: Boolean, isAppIsInstalled: Boolean, installedAdUnitId: String) {
        AdsLogger.e(activity, "customInterShow", "onAdImpression")
    }
}
