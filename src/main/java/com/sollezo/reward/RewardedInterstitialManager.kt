/*
 * Holds preloaded Google and AppLovin rewarded interstitials as singleton state and, on show or
 * showVideo, walks RewardManager's priority list to the first source with something ready. Load
 * callbacks fill googleAdsQueue or appLovInAd, and a show takes its ad out first and later
 * requests a replacement. Each show stores one caller listener. Every way a show ends goes through
 * dismissAd: a close, a display failure, a redirect return or an exhausted list. The loading flags
 * block new preloads while a request is pending.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.AdsConfigUtils
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAdEventCallback
import com.google.gson.Gson

/**
 * Loads and shows rewarded interstitial ads from Google and AppLovin in the order configured by
 * interPriority, behind the same isShowAds gate and with the same events and revenue calls as
 * RewardManager. There is no custom rewarded interstitial, so a "3" in the list is skipped.
 */
object RewardedInterstitialManager {

    // Only one of the two is set per show; dismissAd clears both before calling, so the caller
    // hears the close once.
    private var rewardAdsDismiss: AdsUtils.OnAdsDismiss? = null
    private var videoAdShownListener: AdsUtils.VideoAdShownListener? = null

    /**
     * Cleared in both load callbacks; loadOnlyGoogle and loadOnlyAppLovIn refuse to start another
     * request while it is set.
     */
    private var isGoogleLoading = false
    private var isAppLovInLoading = false

    // Loaded Google ads with their unit ids, capped at rewardLoadCount; the oldest is shown first
    // and each is shown at most once.
    private val googleAdsQueue = ArrayDeque<Pair<RewardedInterstitialAd, String>>()

    // MAX keeps one instance per unit id, so one loaded ad is held rather than a queue. It is
    // cleared when taken for a show.
    private var appLovInAd: MaxRewardedAd? = null
    /**
     * Kept for the shown event; revenue reports use the unit id from MAX's own ad object instead.
     */
    private var appLovInAdId: String? = null

    /**
     * Preloads a Google rewarded interstitial while the queue is below rewardLoadCount and no
     * Google request is pending.
     */
    fun loadOnlyGoogle(activity: Activity, eventName: String, adsType: String) {
        // Example: with rewardLoadCount 2, two queued ads stop here, while one queued ad with
        // nothing pending leads to one more request. A count of 0 or less means nothing is ever
        // preloaded.
        if (googleAdsQueue.size >= AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).rewardLoadCount) || isGoogleLoading) return
        val adsConfig = AdsConfigUtils.readAdsConfig(activity)
        // If isAdsLoadAgain is off, the lambda never runs and the first failure is tracked. If it
        // is on, the second-list attempt runs with callAgain false, so its failure is the one
        // tracked.
        loadGoogle(
            activity, eventName,
            AdsUtils().randomAdsId(adsConfig.googleRewardedInterstitialID),
            adsType, AdsUtils().isFlagEnabled(adsConfig.isAdsLoadAgain)
        ) {
            // Load again with an id from the second list
            loadGoogle(activity, eventName, AdsUtils().randomAdsId(adsConfig.googleRewardedInterstitialID2), adsType)
        }
    }

    /**
     * Preloads an AppLovin rewarded interstitial unless one is loaded or loading. A preload never
     * shows; the ad waits under the event name "PRELOAD".
     */
    fun loadOnlyAppLovIn(activity: Activity, adsType: String) {
        // appLovInAd is cleared only when a show takes it, so after a load this returns until that
        // ad is used.
        if (appLovInAd != null || isAppLovInLoading) return
        loadAppLovIn(activity, "PRELOAD", adsType)
    }

    /**
     * Show Ad with Priority Manager
     */
    fun show(activity: Activity, eventName: String, onAdDismiss: AdsUtils.OnAdsDismiss?) {
        // Only isShowAds "1" shows anything; any other value completes the caller's callback at
        // once so its flow continues.
        if (RewardManager.isShowWhichAds(activity) == 1) {
            // Both listener fields are overwritten, so the latest call decides who hears how the
            // show ended.
            rewardAdsDismiss = onAdDismiss
            videoAdShownListener = null
            showWithPriorityTryNext(RewardManager.getPriorityList(activity), activity, eventName, 0, false)
        } else {
            onAdDismiss?.onAdDismiss()
        }
    }

    /**
     * Show Video Ad with Priority Manager
     */
    fun showVideo(activity: Activity, eventName: String, onAdDismiss: AdsUtils.VideoAdShownListener?) {
        if (RewardManager.isShowWhichAds(activity) == 1) {
            videoAdShownListener = onAdDismiss
            rewardAdsDismiss = null
            showWithPriorityTryNext(RewardManager.getPriorityList(activity), activity, eventName, 0, true)
        } else {
            // false tells the listener that no ad was shown.
            onAdDismiss?.onAdDismiss(false)
        }
    }

    /**
     * 1 Google, 2 AppLovin, 4 redirect (not on the video path, like RewardManager's video walk);
     * an entry with nothing ready, 3 and unknown codes move on to the next one. Running past the
     * end dismisses the caller with false.
     */
    private fun showWithPriorityTryNext(
        priorityList: List<Int>,
        activity: Activity,
        eventName: String,
        currentIndex: Int,
        isVideo: Boolean
    ) {
        // Example: list [1, 2] with an empty queue and no ready MAX ad recurses to index 2 and
        // ends here with false.
        if (currentIndex >= priorityList.size) {
            dismissAd(false)
            return
        }
        // Every show started by this walk is labelled CUSTOM_PRIORITY, whichever source serves it.
        val adsType = AdsManager.AdsType.CUSTOM_PRIORITY.value
        when (priorityList[currentIndex]) {
            // Google needs only a queued ad; the isShowingAds and activity checks belong to the
            // AppLovin branch alone.
            1 -> if (googleAdsQueue.isNotEmpty()) {
                showGoogleAds(activity, eventName, adsType, isVideo)
                return
            }

            // If any condition fails, the branch does nothing and the walk tries the next entry.
            2 -> if (appLovInAd?.isReady == true && !AdsUtils.isShowingAds && !activity.isFinishing && !activity.isDestroyed) {
                showAppLovInAds(activity, eventName, adsType, isVideo)
                return
            }

            4 -> {
                // adsFail holds the fallback image models; a random one becomes the redirect
                // target and is also sent as JSON in the event.
                val adsFail = AdsConfigUtils.readAdsConfig(activity).adsFail
                if (!isVideo && !adsFail.isNullOrEmpty()) {
                    val randomImageModel = AdsUtils().randomImageModel(adsFail)
                    val toJson = Gson().toJson(randomImageModel)
                    // The second lambda ends the show with dismissAd(true), so a redirect counts
                    // as a shown ad for the caller.
                    AdsUtils().redirect(activity, randomImageModel!!, {
                        AdsSdk.adsEventApiCall(
                            activity, eventName, adsType,
                            "URL_DIRECT", "ON_URL_REDIRECT",
                            AdsManager.AdsStateType.URL_REDIRECT.value,
                            AdsManager.AdsStateResult.SHOWN.value, "",
                            "", toJson, "0", true, false,
                            false, ""
                        )
                    }, { dismissAd(true) })
                    // Returns so the walk stops here; a video walk or an empty adsFail falls
                    // through to the next entry.
                    return
                }
            }
        }
        // Recursion goes at most one level per list entry and ends at the size check above.
        showWithPriorityTryNext(priorityList, activity, eventName, currentIndex + 1, isVideo)
    }

    /**
     * Fields are copied and cleared before any callback runs, so a listener that starts a new show
     * sets fresh fields that this call won't wipe.
     */
    private fun dismissAd(isAdShown: Boolean) {
        val onAdDismiss = rewardAdsDismiss
        val onVideoAdDismiss = videoAdShownListener
        rewardAdsDismiss = null
        videoAdShownListener = null
        onAdDismiss?.onAdDismiss()
        // isAdShown reaches only the video listener; the plain listener takes no argument.
        onVideoAdDismiss?.onAdDismiss(isAdShown)
    }

    // Revenue is reported only when isRevenueCheck is exactly "1".
    private fun trackRevenue(activity: Activity, eventName: String, providerType: String, adsUnitId: String, revenue: String) {
        if (AdsUtils().isFlagEnabled(AdsSharedPrefs(activity).adsConfig.isRevenueCheck)) {
            // Both networks report under REWARDED. Provider type 1 is Google and 2 is AppLovin, as
            // passed by the callers.
            AdsSdk.revenueApiCall(activity, eventName, "REWARDED", providerType, adsUnitId, revenue)
        }
    }

    /**
     * With callAgain set, a failed load runs onLoadAgain instead of tracking a failed event. A
     * null id (an empty id list) requests nothing.
     */
    private fun loadGoogle(
        activity: Activity,
        eventName: String,
        adsId: String?,
        adsType: String,
        callAgain: Boolean = false,
        onLoadAgain: () -> Unit = {}
    ) {
        if (adsId == null) return
        // Set only after the id check, so a null id never leaves the flag stuck on.
        isGoogleLoading = true
        RewardedInterstitialAd.load(AdRequest.Builder(adsId).build(), object : AdLoadCallback<RewardedInterstitialAd> {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                isGoogleLoading = false
                AdsPriorityTracker.trackGoogleSuccess(activity)
                // The unit id travels with the ad, so its show event and revenue name the unit
                // that served it.
                googleAdsQueue.add(Pair(ad, adsId))
                // Loads on until the queue holds rewardLoadCount ads.
                loadOnlyGoogle(activity, eventName, adsType)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                isGoogleLoading = false
                AdsPriorityTracker.trackGoogleFail(activity)
                // callAgain is true only for the first attempt from loadOnlyGoogle with
                // isAdsLoadAgain on. No reload follows a tracked failure, so the queue waits for
                // the next loadOnlyGoogle call.
                if (callAgain) {
                    onLoadAgain()
                } else {
                    RewardManager.trackAdEvent(
                        activity, eventName, adsType, "ON_GOOGLE_ADS_FAILED",
                        AdsManager.AdsStateType.GOOGLE, AdsManager.AdsStateResult.FAILED,
                        adsId, loadAdError.toString(), "0", "", false, false, ""
                    )
                }
            }
        })
    }

    /**
     * Precondition: the queue is non-empty, which the walk checks first; removeFirst throws on an
     * empty ArrayDeque.
     */
    private fun showGoogleAds(activity: Activity, eventName: String, adsType: String, isVideo: Boolean) {
        // Taking the ad off the queue means a failed or dismissed show never reuses it.
        val (ad, adsId) = googleAdsQueue.removeFirst()

        ad.setAdEventCallback(object : RewardedInterstitialAdEventCallback {
            override fun onAdShowedFullScreenContent() {
                // Stays true until the ad closes or fails to show.
                AppLifecycleTracker.isShowingSdkAds = true
                AdsPriorityTracker.trackGoogleShown(activity)
                RewardManager.trackAdEvent(
                    activity, eventName, adsType,
                    if (isVideo) "ON_GOOGLE_VIDEO_ADS_SHOWN" else "ON_GOOGLE_ADS_SHOWN",
                    AdsManager.AdsStateType.GOOGLE, AdsManager.AdsStateResult.SHOWN,
                    adsId, "", "0", "", false, false, ""
                )
                // A shown ad cannot be shown again, so a replacement is requested right away.
                loadOnlyGoogle(activity, eventName, adsType)
            }

            override fun onAdDismissedFullScreenContent() {
                AppLifecycleTracker.isShowingSdkAds = false
                dismissAd(true)
            }

            override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
                AdsPriorityTracker.trackGoogleShowFailed(activity)
                // Only this Google show-failure path raises isShowPdAppOpen.
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false
                // The caller continues as if the ad had closed; false tells a video caller it
                // never showed.
                dismissAd(false)
                loadOnlyGoogle(activity, eventName, adsType)
            }

            override fun onAdClicked() {
                // A click can take the user out of the app while the ad is still open.
                AppLifecycleTracker.isShowingSdkAds = true
            }

            override fun onAdPaid(value: AdValue) {
                // valueMicros is sent as a whole-number string; for example, 0.0025 in the ad's
                // currency arrives as 2500.
                trackRevenue(activity, eventName, "1", adsId, value.valueMicros.toString())
            }
        })

        // The reward callback does nothing; the caller learns only how the show ended, through
        // dismissAd.
        ad.show(activity) { }
    }

    private fun loadAppLovIn(activity: Activity, eventName: String, adsType: String) {
        // Returns before any state changes when no id can be picked.
        val adsId = AdsUtils().randomAdsId(AdsConfigUtils.readAdsConfig(activity).lovInRewardedInterstitialID) ?: return
        val ad = MaxRewardedAd.getInstance(adsId)
        // Set after the id is picked and before the request, and cleared in both load callbacks
        // below.
        isAppLovInLoading = true

        ad.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                isAppLovInLoading = false
                // The ad becomes visible to the walk's isReady check only from here.
                appLovInAd = ad
                appLovInAdId = adsId
                AdsPriorityTracker.trackAppLovInSuccess(activity)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                isAppLovInLoading = false
                AdsPriorityTracker.trackAppLovInFail(activity)
                // There is no second-list retry for AppLovin. Failures, including reloads after a
                // show, are tracked under the event name passed in.
                RewardManager.trackAdEvent(
                    activity, eventName, adsType, "ON_APP_LOV_IN_ADS_FAILED",
                    AdsManager.AdsStateType.APP_LOV_IN, AdsManager.AdsStateResult.FAILED,
                    adUnitId, error.toString(), "0", "", false, false, ""
                )
            }

            // Display callbacks stay empty here because showAppLovInAds installs its own listener
            // before showing.
            override fun onAdDisplayed(maxAd: MaxAd) {}
            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {}
            override fun onAdClicked(maxAd: MaxAd) {}
            override fun onAdHidden(maxAd: MaxAd) {}
            override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {}
        })

        ad.loadAd()
    }

    private fun showAppLovInAds(activity: Activity, eventName: String, adsType: String, isVideo: Boolean) {
        // The isReady check in the walk ensures this is non-null. Clearing the field keeps the ad
        // from being shown twice and lets loadOnlyAppLovIn fetch again.
        val ad = appLovInAd!!
        val adsId = appLovInAdId ?: ""
        appLovInAd = null

        // The flags are raised before showAd so other ad logic sees an ad in progress.
        AdsUtils.isShowingAds = true
        AppLifecycleTracker.isShowingSdkAds = true

        ad.setRevenueListener {
            // AppLovin revenue is the MAX ad's revenue value as text, tagged with provider 2.
            trackRevenue(activity, eventName, "2", it.adUnitId, it.revenue.toString())
        }

        // The next ad is requested once this one has closed or failed: loading sets a new
        // listener on the same MAX instance, which would take this one's close.
        ad.setListener(object : MaxRewardedAdListener {
            override fun onAdDisplayed(maxAd: MaxAd) {
                // Only the shown event is recorded here; the caller's listener hears nothing until
                // the ad hides or fails to display.
                AdsPriorityTracker.trackAppLovInShown(activity)
                RewardManager.trackAdEvent(
                    activity, eventName, adsType,
                    if (isVideo) "ON_APP_LOV_IN_VIDEO_ADS_SHOWN" else "ON_APP_LOV_IN_ADS_SHOWN",
                    AdsManager.AdsStateType.APP_LOV_IN, AdsManager.AdsStateResult.SHOWN,
                    adsId, maxAd.toString(), "0", "", false, false, ""
                )
            }

            override fun onAdHidden(maxAd: MaxAd) {
                AdsUtils.isShowingAds = false
                AppLifecycleTracker.isShowingSdkAds = false
                dismissAd(true)
                // The event name records why this load happened and labels its failure event if it
                // fails.
                loadAppLovIn(activity, "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType)
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                AdsPriorityTracker.trackAppLovInShowFailed(activity)
                AdsUtils.isShowingAds = false
                AppLifecycleTracker.isShowingSdkAds = false
                // false tells a video caller the ad never showed; the plain caller just continues.
                dismissAd(false)
                loadAppLovIn(activity, "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType)
            }

            override fun onAdClicked(maxAd: MaxAd) {
                AppLifecycleTracker.isShowingSdkAds = true
            }

            // Load callbacks are empty on this listener; the reload in onAdHidden or
            // onAdDisplayFailed sets a new listener that handles them.
            override fun onAdLoaded(maxAd: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}
            override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {}
        })

        ad.showAd(activity)
    }
}
