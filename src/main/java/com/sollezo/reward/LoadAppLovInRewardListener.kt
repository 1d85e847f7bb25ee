/*
 * Handles load and show events for one AppLovin rewarded ad request made with a given unit id. A
 * loaded ad goes into RewardManager.appLovinAdsQueue until the queue reaches the rewardLoadCount
 * stored in AdsSharedPrefs, and another load is requested while it is still short. When
 * isShowAdAfterLoading is set, the ad is shown at once. The methods share state through
 * RewardManager (the loading flag, the held ad, the queue and the dismiss callbacks),
 * AdsUtils.isShowingAds and AppLifecycleTracker.isShowingSdkAds. If a load or a display fails for
 * a request that asked to show, the user is sent to a random entry from response.adsFail, and the
 * dismiss callbacks run only when they return.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsVariableMode
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.google.gson.Gson

class LoadAppLovInRewardListener(
    private val activity: Activity,
    private val adsId: String?,
    private val adsType: String,
    private val isShowAdAfterLoading: Boolean,
    private val eventName: String,
    private val response: AdsVariableMode
) : MaxRewardedAdListener {
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

    }

    override fun onAdLoaded(ad: MaxAd) {
        RewardManager.isAppLovInLoading = false
        // Kept here, because the preload below may replace the held instance (another unit id).
        val loadedAd = RewardManager.appLovInRewardAd
        // The test is made before the add, so it decides whether this load takes a queue slot. For
        // example, with a count of 2 and an empty queue, the ad is added (size 1) and the check at
        // the next step sees 1 < 2 and preloads. The next load fills the queue to 2 and stops the
        // preloading. With a count of 0 nothing is queued or preloaded, but the ad can still be
        // shown below.
        val isQueued = RewardManager.appLovinAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).rewardLoadCount)
        if (isQueued) {
            // Both values are force-unwrapped, so a null held ad or a null adsId throws here.
            RewardManager.appLovinAdsQueue.addLast(Pair(loadedAd!!, adsId!!))
        }
        // The size is read again after the add, so a preload is only requested while the queue is
        // still short.
        if (RewardManager.appLovinAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).rewardLoadCount)) {
            RewardManager.loadAppLovInReward(
                activity, false, "PRELOAD", adsType
            )
        }
        // The loader is dismissed whether or not the ad is shown next.
        AdsLoader.dismissLoader()
        AdsPriorityTracker.trackAppLovInSuccess(activity)
        if (isShowAdAfterLoading && loadedAd != null) {
            // If any check fails, the ad stays queued (when it was added) and no dismiss callback
            // runs.
            if (loadedAd.isReady && !AdsUtils().isShowingAds() && !activity.isFinishing && !activity.isDestroyed) {
                // Only the entry this load added (the last one) is taken off the queue, and this
                // load's id is recorded for the shown event.
                if (isQueued) RewardManager.appLovinAdsQueue.removeLast()
                RewardManager.appLovInRewardAdId = adsId
                // These flags are set before showAd, so the rest of the app treats an ad as
                // showing before the SDK reports it.
                AdsUtils.isShowingAds = true
                AppLifecycleTracker.isShowingSdkAds = true
                loadedAd.showAd(activity)
            }
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // This records the display for this network before the event is sent and a reload is
        // requested.
        AdsPriorityTracker.trackAppLovInShown(activity)
        // A non-empty showingEventName takes precedence over this listener's eventName for the shown
        // event.
        if (!AdsUtils().isStringNullOrEmpty(RewardManager.showingEventName)) {
            RewardManager.trackAdEvent(
                activity,
                RewardManager.showingEventName!!,
                adsType,
                "ON_APP_LOV_IN_ADS_SHOWN",
                com.sollezo.AdsManager.AdsStateType.APP_LOV_IN,
                com.sollezo.AdsManager.AdsStateResult.SHOWN,
                adsId!!,
                ad.toString(),
                "0",
                "",
                false,
                false,
                ""
            )
        } else {
            RewardManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_APP_LOV_IN_ADS_SHOWN",
                com.sollezo.AdsManager.AdsStateType.APP_LOV_IN,
                com.sollezo.AdsManager.AdsStateResult.SHOWN,
                adsId!!,
                ad.toString(),
                "0",
                "",
                false,
                false,
                ""
            )
        }
        // A new load is requested as soon as this ad is on screen, so the queue refills while the
        // ad is showing.
        AppLifecycleTracker.isShowingSdkAds = true
        RewardManager.loadAppLovInReward(
            activity, false, "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        // The showing flag is cleared first. Each dismiss callback is called once and then nulled,
        // so a second hidden event cannot fire it again. The video listener gets true here, but
        // false in the failure redirects.
        AdsUtils.isShowingAds = false
        if (RewardManager.rewardAdsDismiss != null) {
            RewardManager.rewardAdsDismiss!!.onAdDismissMainThread()
            RewardManager.rewardAdsDismiss = null
        }
        if (RewardManager.videoAdShownListenerReward != null) {
            RewardManager.videoAdShownListenerReward!!.onAdDismissMainThread(true)
            RewardManager.videoAdShownListenerReward = null
        }
        AppLifecycleTracker.isShowingSdkAds = false;
    }

    override fun onAdClicked(ad: MaxAd) {
        AppLifecycleTracker.isShowingSdkAds = true
    }

    /**
     * The loading flag and the loader are reset before anything else, so a new request can start
     * even while the failure is still being handled.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        RewardManager.isAppLovInLoading = false
        AdsPriorityTracker.trackAppLovInFail(activity)
        AdsLoader.dismissLoader()
        AdsUtils.isShowingAds = false
        RewardManager.trackAdEvent(
            activity,
            eventName,
            adsType,
            "ON_APP_LOV_IN_ADS_FAILED",
            com.sollezo.AdsManager.AdsStateType.APP_LOV_IN,
            com.sollezo.AdsManager.AdsStateResult.FAILED,
            adUnitId,
            error.toString(),
            "0",
            "",
            false,
            false,
            ""
        )
        if (isShowAdAfterLoading) {
            val randomImageModel = AdsUtils().randomImageModel(response.adsFail)
            // The chosen model is serialized up front so that the redirect event can carry it. The
            // force-unwrap throws if no model was returned.
            val data = Gson().toJson(randomImageModel)
            // onDismiss only tracks an event. The dismiss callbacks run only in onReturn, once the
            // user comes back from the redirect.
            AdsUtils().redirect(activity, randomImageModel!!, onDismiss = {
                RewardManager.trackAdEvent(
                    activity,
                    eventName,
                    adsType,
                    "ON_ADS_FAILED_REDIRECT",
                    com.sollezo.AdsManager.AdsStateType.URL_REDIRECT,
                    com.sollezo.AdsManager.AdsStateResult.FAILED,
                    adsId!!, "",
                    "0",
                    data,
                    false,
                    false,
                    ""
                )
            }, onReturn = {
                if (RewardManager.rewardAdsDismiss != null) {
                    RewardManager.rewardAdsDismiss!!.onAdDismissMainThread()
                    RewardManager.rewardAdsDismiss = null
                }
                if (RewardManager.videoAdShownListenerReward != null) {
                    RewardManager.videoAdShownListenerReward!!.onAdDismissMainThread(false)
                    RewardManager.videoAdShownListenerReward = null
                }
                RewardManager.appLovInRewardAd = null
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false;
            })
        } else {
            // Without a redirect, only the flags are reset. Any pending dismiss callbacks stay set
            // in RewardManager.
            AppLifecycleTracker.isShowPdAppOpen = true
            AppLifecycleTracker.isShowingSdkAds = false;
        }
    }

    /**
     * The same redirect handling is used as for a load failure, but a reload is then requested in
     * every case.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdsPriorityTracker.trackAppLovInShowFailed(activity)
        AdsUtils.isShowingAds = false
        AdsLoader.dismissLoader()
        if (isShowAdAfterLoading) {
            val randomImageModel = AdsUtils().randomImageModel(response.adsFail)
            val data = Gson().toJson(randomImageModel)
            AdsUtils().redirect(activity, randomImageModel!!, onDismiss = {
                RewardManager.trackAdEvent(
                    activity,
                    eventName,
                    adsType,
                    "ON_ADS_FAILED_REDIRECT",
                    com.sollezo.AdsManager.AdsStateType.URL_REDIRECT,
                    com.sollezo.AdsManager.AdsStateResult.FAILED,
                    adsId!!, "",
                    "0",
                    data,
                    false,
                    false,
                    ""
                )
            }, onReturn = {
                if (RewardManager.rewardAdsDismiss != null) {
                    RewardManager.rewardAdsDismiss!!.onAdDismissMainThread()
                    RewardManager.rewardAdsDismiss = null
                }
                if (RewardManager.videoAdShownListenerReward != null) {
                    RewardManager.videoAdShownListenerReward!!.onAdDismissMainThread(false)
                    RewardManager.videoAdShownListenerReward = null
                }
                RewardManager.appLovInRewardAd = null
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false;
            })
        } else {
            AppLifecycleTracker.isShowPdAppOpen = true
            AppLifecycleTracker.isShowingSdkAds = false;
        }
        // The reload runs right after the redirect starts, not after the user comes back.
        RewardManager.loadAppLovInReward(
            activity, false, "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType
        )
    }
}
