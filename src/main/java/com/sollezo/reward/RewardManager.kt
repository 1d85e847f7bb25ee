/*
 * Keeps shared state for rewarded ads and shows them in an order taken from the interPriority
 * setting. It holds two queues of preloaded ads, one for Google and one for AppLovin, plus loading
 * flags and the dismiss listener of the show in progress. show and showVideo go on only when
 * isShowWhichAds returns 1. They then walk the priority list one index at a time and use the first
 * source that has an ad, or loads one or redirects. loadOnlyGoogle and loadOnlyAppLovIn start
 * preloads while a queue is below the stored rewardLoadCount. Show paths remove entries from the
 * queues, and nothing in this object adds to them.
 */
package com.sollezo.reward

import android.app.Activity
import com.sollezo.AdsConfigUtils
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.reward.customReward.CustomRewardedAd
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.gson.Gson

/**
 * Loads and shows rewarded ads from Google, AppLovin and the custom source
 * in the order configured by interPriority.
 */
object RewardManager {

    var googleRewardAd: RewardedAd? = null
    /**
     * Set both when a Google load starts and when a queued ad is popped for showing. The failure
     * redirect event reports whichever id was written last.
     */
    var googleRewardAdId: String? = null

    /**
     * Written when an AppLovin load starts and when a queued ad is popped. The failure redirect in
     * showAppLovInAds reports it.
     */
    var appLovInRewardAdId: String? = null
    /**
     * Holds the most recently requested AppLovin instance. showAppLovInAds and
     * showAppLovInVideoAds treat null as "nothing requested yet" and load with show-after-load
     * instead of redirecting.
     */
    var appLovInRewardAd: MaxRewardedAd? = null
    /**
     * Each non-video show call overwrites this before branching, so only the latest pending show's
     * listener is kept here.
     */
    var rewardAdsDismiss: AdsUtils.OnAdsDismiss? = null
    /**
     * The video counterpart of rewardAdsDismiss. The video show paths overwrite it in the same
     * way.
     */
    var videoAdShownListenerReward: AdsUtils.VideoAdShownListener? = null
    /**
     * Written only on the AppLovin show paths, just before showAd.
     */
    var showingEventName: String? = null
    var showingAdsType: String? = null

    /**
     * Set true when a load starts. loadOnlyGoogle and loadOnlyAppLovIn skip loading while these
     * are true. In this object only the exception path of loadGoogleReward clears the Google flag.
     */
    internal var isGoogleLoading = false
    internal var isAppLovInLoading = false

    // Queue management
    internal val googleAdsQueue = ArrayDeque<Pair<RewardedAd, String>>()
    /**
     * Each entry pairs a loaded ad with its unit id. Show paths use removeFirst, so the oldest ad
     * is shown first and is never reused. Queue sizes are compared against rewardLoadCount before
     * preloading.
     */
    internal val appLovinAdsQueue = ArrayDeque<Pair<MaxRewardedAd, String>>()

    // Shared analytics helper
    internal fun trackAdEvent(
        activity: Activity,
        eventName: String,
        adsType: String,
        status: String,
        adsStateType: AdsManager.AdsStateType,
        adsStateResult: AdsManager.AdsStateResult,
        adsId: String,
        data: String,
        adsMaster: String,
        json: String,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String
    ) {
        // Forwards to AdsSdk.adsEventApiCall, adding the fixed format "REWARDED_ADS" and a true
        // flag, and passing the enum state values as their .value.
        AdsSdk.adsEventApiCall(
            activity, eventName, adsType, "REWARDED_ADS", status,
            adsStateType.value, adsStateResult.value, adsId, data, json, adsMaster,
            true, isAppReTargeting, isAppIsInstalled, installedAdUnitId
        )
    }

    /**
     * isLoadNext and onLoadFailed go to LoadGoogleRewardCallback as callAgain and onLoadAgain.
     * With the defaults no retry is requested and the fallback is a no-op.
     */
    internal fun loadGoogleReward(
        context: Activity,
        eventName: String,
        googleId: String?,
        adsTypes: String,
        isLoadNext: Boolean = false,
        onLoadFailed: () -> Unit = {}
    ) {
        // Set before the try, so even a failing call marks loading for a moment; the catch clears
        // it again.
        isGoogleLoading = true

        AdsLogger.e(context, "GoogleAds_Reward", "loadGoogleReward: MethodCalled")

        try {
            AdsLogger.e(context, "GoogleAds_Reward", "GoogleIds: $googleId")

            // A null googleId throws here; the catch below logs it and clears isGoogleLoading, so
            // no request is sent and onLoadFailed is not invoked.
            val adRequest = AdRequest.Builder(googleId!!).build()

            // Recorded before the request completes, so a later failure redirect reports the id
            // last requested.
            googleRewardAdId = googleId

            // The load finishes asynchronously in LoadGoogleRewardCallback, and this method
            // returns right after dispatching it.
            RewardedAd.load(adRequest, LoadGoogleRewardCallback(
                activity = context,
                adsId = googleId,
                eventName = eventName,
                adsType = adsTypes,
                callAgain = isLoadNext,
                onLoadAgain = onLoadFailed,
            ))

        } catch (e: Exception) {
            AdsLogger.e(context, "GoogleAds_Reward", "Exception: ${e.message}")
            isGoogleLoading = false
            e.message
        }
    }

    internal fun loadAppLovInReward(
        context: Activity,
        isShowAdAfterLoading: Boolean,
        eventName: String,
        adsType: String
    ) {
        val adsConfig = AdsConfigUtils.readAdsConfig(context)

        // A null id from randomAdsId ends the method before any state changes. isAppLovInLoading
        // then stays as it was and appLovInRewardAd keeps its previous instance.
        val appLovInAdsId = AdsUtils().randomAdsId(adsConfig.lovInRewardID) ?: return
        appLovInRewardAdId = appLovInAdsId
        appLovInRewardAd = MaxRewardedAd.getInstance(appLovInAdsId)
        isAppLovInLoading = true

        // A revenue listener is attached at load time only when the ad will be shown right after
        // loading. Preloaded ads get theirs when popped in the show paths.
        if (isShowAdAfterLoading) {
            appLovInRewardAd!!.setRevenueListener {
                // Revenue is reported only when isRevenueCheck equals exactly "1". Null, empty or
                // any other value, e.g. "0" or "1 ", reports nothing.
                if (AdsSharedPrefs(context).adsConfig.isRevenueCheck != null && !AdsUtils().isStringNullOrEmpty(
                        AdsSharedPrefs(context).adsConfig.isRevenueCheck
                    )
                ) {
                    if (AdsSharedPrefs(context).adsConfig.isRevenueCheck!! == "1") {
                        val adRevenue = it.revenue
                        // The revenue value is sent as its Double string form together with the
                        // unit id from the revenue event.
                        AdsSdk.revenueApiCall(
                            context, eventName, "REWARDED",
                            "2", it.adUnitId, adRevenue.toString()
                        )
                    }
                }
            }
        }

        // The listener gets the chosen id, isShowAdAfterLoading and the config read above, so it
        // can act on the same choice made here.
        appLovInRewardAd?.setListener(
            LoadAppLovInRewardListener(
                activity = context,
                adsId = appLovInAdsId,
                adsType = adsType,
                isShowAdAfterLoading = isShowAdAfterLoading,
                eventName = eventName,
                response = adsConfig
            )
        )

        // Starts the asynchronous load, and the listener set above receives its outcome.
        appLovInRewardAd!!.loadAd()
    }

    // ============ MAIN SHOW FUNCTIONS ============

    /**
     * Show Ad with Priority Manager
     */
    fun show(activity: Activity, eventName: String, onAdDismiss: AdsUtils.OnAdsDismiss?) {
        // Only an isShowAds value of "1" lets a show run. Otherwise the caller's listener
        // completes at once.
        if (isShowWhichAds(activity) == 1) {
            showWithPriority(activity, eventName, onAdDismiss)
        } else {
            onAdDismiss?.onAdDismiss()
        }
    }

    /**
     * Show Video Ad with Priority Manager
     */
    fun showVideo(
        activity: Activity,
        eventName: String,
        onAdDismiss: AdsUtils.VideoAdShownListener?
    ) {
        // Same gate as show, but here the listener gets false.
        if (isShowWhichAds(activity) == 1) {
            showVideoWithPriority(activity, eventName, onAdDismiss)
        } else {
            onAdDismiss?.onAdDismiss(false)
        }
    }

    // ============ SHOW FUNCTIONS PER NETWORK ============

    private fun showGoogleAds(
        context: Activity,
        eventName: String,
        adsTypes: String,
        onAdDismiss: AdsUtils.OnAdsDismiss?
    ) {
        val adsConfig = AdsConfigUtils.readAdsConfig(context)

        // Stored before branching, so the redirect close handler below can find it and call it.
        rewardAdsDismiss = onAdDismiss

        // The loader is dismissed right away in both branches, so it shows only during this
        // synchronous check.
        AdsLoader.showLoader(context)

        if (googleAdsQueue.isNotEmpty()) {

            AdsLoader.dismissLoader()
            // Pops the oldest queued ad. Its id becomes the current googleRewardAdId for event
            // reporting.
            val (ad, id) = googleAdsQueue.removeFirst()

            googleRewardAdId = id

            // The event callback is attached before show, so it is in place when show is called.
            ad.setAdEventCallback(GoogleRewardAdCallback(
                activity = context,
                eventName = eventName,
                response = adsConfig,
                adsType = adsTypes,
            ))

            // The lambda receives the earned reward item and only dismisses the loader here.
            ad.show(context) { rewardItem ->

                AdsLoader.dismissLoader()

            }
        } else {

            AdsLoader.dismissLoader()

            // With an empty queue, a random image model from adsFail drives a redirect instead.
            // Its JSON form is sent with the failure event.
            val randomImageModel = AdsUtils().randomImageModel(adsConfig.adsFail)
            val toJson = Gson().toJson(randomImageModel)

            // The first lambda reports the failed-redirect event. The second runs when the
            // redirect ends: it completes the caller and resets lifecycle flags so app-open
            // handling can resume.
            AdsUtils().redirect(context, randomImageModel!!, {
                trackAdEvent(
                    context, eventName, adsTypes, "ON_ADS_FAILED_REDIRECT",
                    AdsManager.AdsStateType.URL_REDIRECT, AdsManager.AdsStateResult.FAILED,
                    googleRewardAdId!!, "", "0", toJson,
                    false, false, ""
                )
            }) { isAdClicked ->
                rewardAdsDismiss?.let {
                    it.onAdDismissMainThread()
                }
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false
            }

            // Refills after a failed show. When googleRewardID2 has entries, the picker is given
            // both id lists; otherwise only the first. No retry flag is passed, so the default
            // no-op fallback applies.
            if (!adsConfig.googleRewardID2.isNullOrEmpty()) {
                loadGoogleReward(
                    context, eventName,
                    AdsUtils().randomArrayPicker(adsConfig.googleRewardID, adsConfig.googleRewardID2),
                    adsTypes
                )
            } else {
                loadGoogleReward(
                    context, eventName,
                    AdsUtils().randomArrayPicker(adsConfig.googleRewardID),
                    adsTypes
                )
            }
        }
    }

    private fun showGoogleVideoAds(
        context: Activity,
        eventName: String,
        adsTypes: String,
        onAdDismiss: AdsUtils.VideoAdShownListener?
    ) {
        // Follows the showGoogleAds flow but with the video listener and loader text. An empty
        // queue reports false instead of redirecting.
        val adsConfig = AdsConfigUtils.readAdsConfig(context)

        videoAdShownListenerReward = onAdDismiss

        AdsLoader.showLoader(context, "Loading video ads...")

        if (googleAdsQueue.isNotEmpty()) {

            AdsLoader.dismissLoader()
            val (ad, id) = googleAdsQueue.removeFirst()

            googleRewardAdId = id

            ad.setAdEventCallback(GoogleRewardVideoAdCallback(
                activity = context,
                eventName = eventName,
                response = adsConfig,
                adsType = adsTypes
            ))

            ad.show(context) { rewardItem ->

                AdsLoader.dismissLoader()

            }
        } else {

            AdsLoader.dismissLoader()

            // The listener is not cleared after this call, unlike the AppLovin video path.
            videoAdShownListenerReward?.let {
                it.onAdDismissMainThread(false)
            }

            if (!adsConfig.googleRewardID2.isNullOrEmpty()) {
                loadGoogleReward(
                    context, eventName,
                    AdsUtils().randomArrayPicker(adsConfig.googleRewardID, adsConfig.googleRewardID2),
                    adsTypes
                )
            } else {
                loadGoogleReward(
                    context, eventName,
                    AdsUtils().randomArrayPicker(adsConfig.googleRewardID),
                    adsTypes
                )
            }
        }
    }

    /**
     * Has three outcomes: show the queue head if it is ready, load and show when no instance was
     * ever requested, or otherwise redirect. Any exception completes the caller.
     */
    private fun showAppLovInAds(
        context: Activity,
        eventName: String,
        adsTypes: String,
        onAdDismiss: AdsUtils.OnAdsDismiss?
    ) {
        val adsConfig = AdsConfigUtils.readAdsConfig(context)

        rewardAdsDismiss = onAdDismiss

        AdsLoader.showLoader(context)

        try {
            // Readiness is read from the head of appLovinAdsQueue, the ad that is shown, not from
            // appLovInRewardAd, the most recently requested instance.
            val isAdsLoaded = appLovinAdsQueue.firstOrNull()?.first?.isReady == true

            // All four checks must hold. Example: the queue head has isReady false and
            // appLovInRewardAd is non-null, so the redirect branch runs even if later queue
            // entries are ready.
            if (isAdsLoaded && !AdsUtils.isShowingAds && !context.isFinishing && !context.isDestroyed) {

                AdsLoader.dismissLoader()

                val (ad, id) = appLovinAdsQueue.removeFirst()

                appLovInRewardAdId = id

                // These global flags are set before showAd, so any other show path that checks
                // isShowingAds declines while this ad is up.
                AdsUtils.isShowingAds = true
                AppLifecycleTracker.isShowingSdkAds = true
                showingEventName = eventName
                showingAdsType = adsTypes

                // The revenue listener is attached to the popped ad at show time, with the same
                // "1" rule used in loadAppLovInReward.
                ad.setRevenueListener {
                    if (AdsSharedPrefs(context).adsConfig.isRevenueCheck != null && !AdsUtils().isStringNullOrEmpty(
                            AdsSharedPrefs(context).adsConfig.isRevenueCheck
                        )
                    ) {
                        if (AdsSharedPrefs(context).adsConfig.isRevenueCheck!! == "1") {
                            val adRevenue = it.revenue
                            AdsSdk.revenueApiCall(
                                context, eventName, "REWARDED",
                                "2", it.adUnitId, adRevenue.toString()
                            )
                        }
                    }
                }

                // The show listener is set before showAd so it sees every event of this
                // presentation.
                ad.setListener(
                    ShowAppLovInAdsListener(
                        activity = context,
                        eventName = eventName,
                        adsType = adsTypes
                    )
                )

                ad.showAd(context)

            } else if (appLovInRewardAd == null) {

                // The loader stays up, and showing is left to the load listener through
                // isShowAdAfterLoading = true.
                loadAppLovInReward(context, true, eventName, adsTypes)

            } else {
                AdsLoader.dismissLoader()

                val randomImageModel = AdsUtils().randomImageModel(adsConfig.adsFail)
                val toJson = Gson().toJson(randomImageModel)

                AdsUtils().redirect(context, randomImageModel!!, {
                    trackAdEvent(
                        context, eventName, adsTypes, "ON_ADS_FAILED_REDIRECT",
                        AdsManager.AdsStateType.URL_REDIRECT, AdsManager.AdsStateResult.FAILED,
                        appLovInRewardAdId!!, "", "0", toJson,
                        false, false, ""
                    )
                }) { isAdClicked ->

                    rewardAdsDismiss?.let {
                        it.onAdDismissMainThread()
                        // Clearing the field after the call means this path fires the listener at
                        // most once through it.
                        rewardAdsDismiss = null
                    }
                    AppLifecycleTracker.isShowPdAppOpen = true
                    AppLifecycleTracker.isShowingSdkAds = false
                }
            }

        } catch (e: Exception) {
            // Any exception here dismisses the loader and completes the caller's dismiss callback.
            AdsLoader.dismissLoader()
            e.printStackTrace()
            rewardAdsDismiss?.let {
                it.onAdDismissMainThread()
                rewardAdsDismiss = null
            }
        }
    }

    private fun showAppLovInVideoAds(
        context: Activity,
        eventName: String,
        adsTypes: String,
        onAdDismiss: AdsUtils.VideoAdShownListener?
    ) {
        // Matches showAppLovInAds but reports false on failure and has no redirect. Loading here
        // also requires isAdsIdValid.
        videoAdShownListenerReward = onAdDismiss

        AdsLoader.showLoader(context, "Loading video ads...")

        try {
            val isAdsLoaded = appLovinAdsQueue.firstOrNull()?.first?.isReady == true

            if (isAdsLoaded && !AdsUtils.isShowingAds && !context.isFinishing && !context.isDestroyed) {

                AdsLoader.dismissLoader()

                AdsUtils.isShowingAds = true
                // Unlike the non-video path, this sets isShowPdAppOpen to false when the ad
                // starts.
                AppLifecycleTracker.isShowPdAppOpen = false
                AppLifecycleTracker.isShowingSdkAds = true
                val (ad, id) = appLovinAdsQueue.removeFirst()

                appLovInRewardAdId = id

                showingEventName = eventName
                showingAdsType = adsTypes

                ad.setRevenueListener {
                    if (AdsSharedPrefs(context).adsConfig.isRevenueCheck != null && !AdsUtils().isStringNullOrEmpty(
                            AdsSharedPrefs(context).adsConfig.isRevenueCheck
                        )
                    ) {
                        if (AdsSharedPrefs(context).adsConfig.isRevenueCheck!! == "1") {
                            val adRevenue = it.revenue
                            AdsSdk.revenueApiCall(
                                context, eventName, "REWARDED",
                                "2", it.adUnitId, adRevenue.toString()
                            )
                        }
                    }
                }

                ad.setListener(
                    AppLovInVideoAdsCallback(
                        activity = context,
                        eventName = eventName,
                        adsType = adsTypes
                    )
                )

                ad.showAd(context)

            } else if (appLovInRewardAd == null && isAdsIdValid(context)) {
                // Reached only when no instance was ever requested and the configured ids pass
                // isAdsIdValid.
                loadAppLovInReward(context, true, eventName, adsTypes)
            } else {
                AdsLoader.dismissLoader()

                videoAdShownListenerReward?.let {
                    it.onAdDismissMainThread(false)
                    videoAdShownListenerReward = null
                }
                // On this failure path both lifecycle flags end false, whereas the non-video
                // redirect path sets isShowPdAppOpen to true.
                AppLifecycleTracker.isShowPdAppOpen = false
                AppLifecycleTracker.isShowingSdkAds = false
            }

        } catch (e: Exception) {
            AdsLoader.dismissLoader()
            e.printStackTrace()
            videoAdShownListenerReward?.let {
                it.onAdDismissMainThread(false)
                videoAdShownListenerReward = null
            }
        }
    }

    // ============ PRIORITY MANAGER ============

    /**
     * Priority list from AdsConfig interPriority
     */
    internal fun getPriorityList(activity: Activity): List<Int> {
        // Parses comma-separated integers and drops anything that is not a number. Example: "2, 1,
        // x" gives [2, 1]. A null value gives [1]. An empty string gives [], which makes callers
        // complete at once.
        return AdsSharedPrefs(activity).adsConfig.interPriority
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?: listOf(1)
    }

    fun showWithPriority(activity: Activity, eventName: String, onAdDismiss: AdsUtils.OnAdsDismiss?) {
        val priorityList = getPriorityList(activity)
        // An empty list means no source is tried and the caller is completed directly.
        if (priorityList.isEmpty()) {
            onAdDismiss?.onAdDismiss()
            return
        }
        // Starts at index 0. Each skipped source moves to the next index, so recursion is at most
        // as deep as the list.
        showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, 0)
    }

    fun showVideoWithPriority(
        activity: Activity,
        eventName: String,
        onAdDismiss: AdsUtils.VideoAdShownListener?
    ) {
        val priorityList = getPriorityList(activity)
        if (priorityList.isEmpty()) {
            onAdDismiss?.onAdDismiss(false)
            return
        }
        showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, 0)
    }

    /**
     * Try showing ads with priority
     */
    private fun showWithPriorityTryNext(
        priorityList: List<Int>,
        onAdDismiss: AdsUtils.OnAdsDismiss?,
        activity: Activity,
        eventName: String,
        currentIndex: Int
    ) {
        // End of list → dismiss callback
        if (currentIndex >= priorityList.size) {
            onAdDismiss?.onAdDismiss()
            return
        }

        // Every branch returns right after handing off, so at most one source is used per call. 1
        // is Google, 2 AppLovin, 3 custom, 4 redirect; other values are skipped.
        when (priorityList[currentIndex]) {
            1 -> {
                // Google Ads
                if (googleAdsQueue.isNotEmpty()) {

                    // The wrapper forwards the dismiss to the caller's listener.
                    showGoogleAds(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        object : AdsUtils.OnAdsDismiss {
                            override fun onAdDismiss() {
                                onAdDismiss?.onAdDismiss()
                            }
                        })
                    return
                } else {
                    // Not ready → try next
                    showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                    return
                }
            }

            2 -> {
                // AppLovin Ads
                if (appLovinAdsQueue.isNotEmpty()) {

                    // Selection here tests only that the queue is non-empty. showAppLovInAds still
                    // checks that the head isReady and may redirect instead.
                    showAppLovInAds(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        object : AdsUtils.OnAdsDismiss {
                            override fun onAdDismiss() {
                                onAdDismiss?.onAdDismiss()
                            }
                        })
                    return
                } else {
                    showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                    return
                }
            }

            3 -> {
                // Custom Ads
                if (customRewardedAd != null) {

                    customRewardedShow(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        object : AdsUtils.OnAdsDismiss {
                            override fun onAdDismiss() {
                                onAdDismiss?.onAdDismiss()
                            }
                        })
                    return
                } else {
                    customRewardedLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
                    showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                    return
                }
            }
            4 -> {
                // url_direct
                val adsConfig = AdsConfigUtils.readAdsConfig(activity)
                val randomImageModel = AdsUtils().randomImageModel(adsConfig.adsFail)
                val toJson = Gson().toJson(randomImageModel)

                AdsUtils().redirect(
                    activity, randomImageModel!!,
                    {
                        // Reported as SHOWN with an empty ad id, under the "URL_DIRECT" format
                        // instead of the rewarded one.
                        AdsSdk.adsEventApiCall(
                            activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            "URL_DIRECT", "ON_URL_REDIRECT",
                            AdsManager.AdsStateType.URL_REDIRECT.value,
                            AdsManager.AdsStateResult.SHOWN.value, "",
                            "", toJson, "0", true, false,
                            false, ""
                        )
                    }, { isAdClicked ->
                        onAdDismiss?.onAdDismiss()
                    }
                )
                return
            }

            else -> {
                // Unknown priority → try next
                showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                return
            }
        }
    }

    /**
     * Mirrors showWithPriorityTryNext for video listeners. It has no case 4, so a 4 falls to else
     * and is skipped.
     */
    private fun showVideoWithPriorityTryNext(
        priorityList: List<Int>,
        onAdDismiss: AdsUtils.VideoAdShownListener?,
        activity: Activity,
        eventName: String,
        currentIndex: Int
    ) {
        if (currentIndex >= priorityList.size) {
            onAdDismiss?.onAdDismiss(false)
            return
        }

        when (priorityList[currentIndex]) {
            1 -> {
                // The video listener is passed straight through, so showGoogleVideoAds reports to
                // it directly.
                if (googleAdsQueue.isNotEmpty()) {

                    showGoogleVideoAds(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        onAdDismiss
                    )
                } else {
                    showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                }
            }

            2 -> {
                if (appLovinAdsQueue.isNotEmpty()) {
                    showAppLovInVideoAds(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        onAdDismiss
                    )
                } else {
                    showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                }
            }

            3 -> {
                // A custom ad that closes reports true to the video listener, while running past
                // the end of the list reports false.
                if (customRewardedAd != null) {

                    customRewardedShow(
                        activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        object : AdsUtils.OnAdsDismiss {
                            override fun onAdDismiss() {
                                onAdDismiss?.onAdDismiss(true)
                            }
                        })
                } else {
                    customRewardedLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
                    showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
                }
            }
            else -> {
                showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, currentIndex + 1)
            }
        }
    }

    /**
     * Validate ad IDs from AdsConfig
     */
    fun isAdsIdValid(activity: Activity): Boolean {
        // Returns false whenever isShowWhichAds is not 1, which blocks both preload methods.
        val adsConfig = AdsSharedPrefs(activity).adsConfig
        // An absent interPriority counts as Google only, as in getPriorityList.
        val interPriority = adsConfig.interPriority ?: "1"

        if (isShowWhichAds(activity) == 1) {
            return when {
                // These are substring checks on the raw string, e.g. "12" counts as both "1" and
                // "2".
                interPriority.contains("1") && interPriority.contains("2") ->
                        !adsConfig.googleRewardID.isNullOrEmpty() && !adsConfig.lovInRewardID.isNullOrEmpty()

                interPriority.contains("1") -> !adsConfig.googleRewardID.isNullOrEmpty()
                interPriority.contains("2") -> !adsConfig.lovInRewardID.isNullOrEmpty()
                else -> false
            }

        } else {
            return false
        }
    }

    /**
     * Preloads a Google rewarded ad while the queue is below the configured load count
     */
    fun loadOnlyGoogle(context: Activity, eventName: String, adsType: String) {
        // Example: rewardLoadCount 2, one queued ad and no load running, so one more load starts.
        // A later call while it is still loading does nothing.
        if (googleAdsQueue.size < AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).rewardLoadCount) && !isGoogleLoading) {
            if (isAdsIdValid(context)) {
                val adsConfig = AdsConfigUtils.readAdsConfig(context)
                // isAdsLoadAgain is passed as the retry flag. The trailing lambda is the failure
                // fallback, and it loads from googleRewardID2 only when that list has entries and
                // the flag is on.
                loadGoogleReward(
                    context, eventName,
                    AdsUtils().randomAdsId(adsConfig.googleRewardID),
                    adsType, AdsUtils().isFlagEnabled(adsConfig.isAdsLoadAgain)
                ) {
                    // Load again with an id from the second list
                    if (!adsConfig.googleRewardID2.isNullOrEmpty() &&
                        AdsUtils().isFlagEnabled(adsConfig.isAdsLoadAgain)) {
                        // This fallback passes no retry or fallback of its own, so at most one
                        // retry load follows each load started here.
                        loadGoogleReward(
                            context, eventName,
                            AdsUtils().randomAdsId(adsConfig.googleRewardID2),
                            adsType
                        )
                    }
                }
            }
        }
    }

    fun loadOnlyAppLovIn(context: Activity, adsType: String) {
        // Uses the same queue-size and loading-flag gate as loadOnlyGoogle. Loads with
        // show-after-load off, so no revenue listener is attached at load time.
        if (appLovinAdsQueue.size < AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).rewardLoadCount) && !isAppLovInLoading) {
            if (isAdsIdValid(context)) {
                loadAppLovInReward(context, false, "PRELOAD", adsType)
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

    // Custom Ads manager variable
    var customRewardedAd: CustomRewardedAd? = null
    var customRewardedAdId: String? = null

    /**
     * Loads custom integrated ads
     */
    fun customRewardedLoad(activity: Activity, eventName: String, adsType: String) {
        // Always requests unit id "2". Results go to CustomRewardedLoadCallback, and this method
        // does not set customRewardedAd itself.
        CustomRewardedAd.load(
            activity = activity,
            adUnitId = "2",
            callback = CustomRewardedLoadCallback(
                activity = activity,
                eventName = eventName,
                adsType = adsType
            )
        )
    }

    /**
     * Requires a non-null customRewardedAd; the priority paths check that before calling.
     */
    fun customRewardedShow(activity: Activity, eventName: String, adsType: String, onAdDismiss: AdsUtils.OnAdsDismiss?) {
        rewardAdsDismiss = onAdDismiss

        // Sets the shared isShowingAds flag, which the AppLovin show paths test before showing.
        AdsUtils.isShowingAds = true
        customRewardedAd!!.show(activity)
        customRewardedAd!!.setFullScreenContentCallback(CustomRewardedShowCallback(
            activity = activity,
            eventName = eventName,
            adsType = adsType
        ))
    }

    /**
     * ====================
     * IS SHOW WHICH ADS
     * ====================
     */

    internal fun isShowWhichAds(context: Activity): Int {
        // Returns 1 only when isShowAds is exactly "1". Null, empty, "0" or any other value gives
        // 0.
        val adsConfig = AdsConfigUtils.readAdsConfig(context)
        AdsLogger.e(context, "GoogleAds_Which", "loadGoogleInter: ${adsConfig.isShowAds}")

        if (!AdsUtils().isStringNullOrEmpty(adsConfig.isShowAds)) {
            return if (adsConfig.isShowAds == "1") 1 else if (adsConfig.isShowAds == "0") 0 else 0
        }
        return 0
    }
}
