/*
 * Loads and shows interstitial ads from Google and AppLovin, plus a custom interstitial, using the
 * stored ads config. Preloads place ready ads with their unit ids in two FIFO queues, capped by a
 * stored load count, and a loading flag per network blocks a second load while one is pending.
 * show and showVideo turn the config's interPriority string into a list of source numbers and try
 * each in order until one can show. When no ad is ready they end in a fail redirect or a "not
 * shown" result. Mutable state lives in this singleton and is shared by every caller and listener.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsConfigUtils
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.AppOpenAds.PdAppOpenAds
import com.sollezo.interstitial.customInter.CustomInterstitialAd
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.gson.Gson

object InterstitialManager {

    /**
     * Non-null means a custom interstitial is ready. The priority chains show it for source 3, and
     * start a load for later when it is null.
     */
    var customInterstitialAd: CustomInterstitialAd? = null

        /**
         * Unit id of the custom interstitial. It is only declared here; this file never reads or
         * writes it.
         */
        var customInterstitialAdId: String? = null
        /**
         * Id of the Google unit most recently requested or taken from the queue. The Google
         * fail-redirect event reports it.
         */
        var googleInterstitialAdId: String? = null
        /**
         * Id of the AppLovin unit most recently requested or shown. The AppLovin fail-redirect
         * event reports it.
         */
        var appLovInInterstitialAdId: String? = null
        /**
         * The AppLovin instance created by the latest load. The show methods display the queue
         * head instead, and only test this property for null to decide whether to start a load.
         */
        var appLovInInterstitialAd: MaxInterstitialAd? = null
        /**
         * Dismiss callback of the current non-video show request. It is overwritten on each show,
         * and the AppLovin redirect path clears it after calling it once.
         */
        var interAdsDismiss: AdsUtils.OnAdsDismiss? = null
        /**
         * Event name of the AppLovin ad now on screen. Only the AppLovin show paths set it,
         * together with showingAdsType.
         */
        var showingEventName: String? = null
        var showingAdsType: String? = null

        /**
         * Result listener of the current video request. It is called with false when no ad could
         * be shown.
         */
        var videoAdShownListenerInterstitial: AdsUtils.VideoAdShownListener? = null

        /**
         * Set when a Google load starts, and cleared here only when building the request throws.
         * While it is true, loadOnlyGoogle starts no other load.
         */
        internal var isGoogleLoading = false
        internal var isAppLovInLoading = false

        /**
         * Ready Google ads, each paired with the unit id it was loaded from. Show paths remove
         * from the head, so the oldest ad is shown first, and loadOnlyGoogle compares the size
         * with the stored interLoadCount.
         */
        internal val googleAdsQueue: ArrayDeque<Pair<InterstitialAd, String>> = ArrayDeque()
        internal val appLovinAdsQueue: ArrayDeque<Pair<MaxInterstitialAd, String>> = ArrayDeque()

        /**
         * Reduces the config's isShowAds to 1 (ads on) or 0. Only the exact string "1" gives 1, so
         * null, empty, "0" or any other text all mean no ads.
         */
        private fun isShowWhichAds(activity: Activity): Int {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            AdsLogger.e(
                activity,
                "GoogleAds_Which",
                "loadGoogleInter: " + jsonData.isShowAds + ""
            )
            return if (!AdsUtils().isStringNullOrEmpty(jsonData.isShowAds)) {
                if (jsonData.isShowAds == "1") {
                    1 // Google Ads
                } else if (jsonData.isShowAds == "0") {
                    0
                } else {
                    0 // No Ads
                }
            } else 0 /*No Ads*/
        }

        /**
         * Logs one interstitial event in full, then forwards it to the SDK event API. Null ids,
         * types and data are sent as empty strings.
         */
        internal fun trackAdEvent(
            activity: Activity,
            eventName: String?,
            adsType: String?,
            status: String,
            adsStateType: AdsManager.AdsStateType,
            adsStateResult: AdsManager.AdsStateResult,
            adsId: String?,
            data: String?,
            json: String,
            adsMaster: String?,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String
        ) {
            AdsLogger.e(
                activity,
                "AdsFailCheck",
                "trackAdEvent: EventName: " + eventName + " \n"
                        + "AdsType: " + adsType + " \n"
                        + "Status: " + status + " \n"
                        + "AdsStateType: " + adsStateType + " \n"
                        + "AdsStateResult: " + adsStateResult + " \n"
                        + "AdsId: " + adsId + " \n"
                        + "Data: " + data + " \n"
                        + "adsMaster: " + adsMaster + " \n"
                        + "Json: " + json + ""
            )
            // The ad format is fixed to "INTERSTITIAL_ADS", and the flag after adsMaster is always
            // true for calls made through this helper.
            AdsSdk.adsEventApiCall(
                activity,
                eventName ?: "",
                adsType ?: "",
                "INTERSTITIAL_ADS",
                status,
                adsStateType.value,
                adsStateResult.value,
                adsId ?: "",
                data ?: "",
                json,
                adsMaster ?: "",
                true,
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        }

        /**
         * True only when ads are enabled and every source named in interPriority has a non-empty
         * id. These are substring checks on the raw string, so "1,2" needs both googleInterID and
         * lovInInterID, and "3,4" returns false. A missing interPriority means Google only, as in
         * getPriorityList.
         */
        private fun isAdsIdValid(activity: Activity): Boolean {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            // With no interPriority the check falls back to Google alone, the same default
            // getPriorityList uses.
            val interPriority = jsonData.interPriority ?: "1"

            // First check which ads are enabled
            val checkAds = isShowWhichAds(activity) == 1

            if (!checkAds) return false

            // Only the digits 1 and 2 matter here. For example, "2,3" needs only lovInInterID, and
            // "1,2,3" needs both ids.
            return if (interPriority.contains("1") && interPriority.contains(
                    "2"
                )
            ) {
                !((jsonData.googleInterID == null || jsonData.googleInterID!!.isEmpty()) || (jsonData.lovInInterID == null || jsonData.lovInInterID!!.isEmpty()))
            } else if (interPriority.contains("1")) {
                !(jsonData.googleInterID == null || jsonData.googleInterID!!.isEmpty())
            } else if (interPriority.contains("2")) {
                !(jsonData.lovInInterID == null || jsonData.lovInInterID!!.isEmpty())
            } else {
                false
            }
        }


    /**
     * Creates a new AppLovin interstitial for a random id from lovInInterID and starts loading it.
     * isShowAdAfterLoading and the event details go to AppLovInInterListener.
     */
    internal fun loadAppLovInInter(
            activity: Activity,
            isShowAdAfterLoading: Boolean,
            eventName: String,
            adsType: String,
        ) {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            // Returns before the loading flag is set, so a missing id never leaves
            // isAppLovInLoading set.
            if (jsonData.lovInInterID == null || jsonData.lovInInterID!!.isEmpty()) {
                return
            }
            // A null pick also returns quietly, leaving the previous instance and id in place.
            val adsId = AdsUtils().randomAdsId(jsonData.lovInInterID) ?: return
            // Both properties are replaced before loading, so later null checks in the show paths
            // see this pending instance.
            appLovInInterstitialAdId = adsId
            appLovInInterstitialAd =
                MaxInterstitialAd(adsId)
            // Set before loadAd. Together with the queue size, it stops loadOnlyAppLovIn from
            // starting a second request.
            isAppLovInLoading = true

            AdsLogger.e(
                activity,
                "AppLovIn_Inter",
                "loadAppLovInInter Value: $appLovInInterstitialAd"
            )

            // The revenue listener is attached here only for load-then-show requests. Preloaded
            // ads get theirs when showAppLovInAds or showAppLovInVideoAds takes them from the
            // queue.
            if (isShowAdAfterLoading) {
                appLovInInterstitialAd!!.setRevenueListener { ad ->
                    // Ad revenue paid. Use this callback to track User Revenue.
                    val isRevenueCheck =
                        AdsSharedPrefs(activity).adsConfig.isRevenueCheck
                    // Revenue is sent only when the stored config's isRevenueCheck is exactly "1".
                    if (!AdsUtils().isStringNullOrEmpty(isRevenueCheck)) {
                        if (isRevenueCheck == "1") {
                            val adUnitId = ad.adUnitId
                            // Source "2" marks AppLovin revenue in this call. The revenue value is
                            // sent as a string.
                            AdsSdk.revenueApiCall(
                                activity,
                                eventName,
                                "INTERSTITIAL",
                                "2",
                                adUnitId,
                                ad.revenue.toString()
                            )
                        }
                    }
                }
            }
            appLovInInterstitialAd!!.setListener(
                AppLovInInterListener(
                    activity,
                    adsId,
                    adsType,
                    isShowAdAfterLoading,
                    eventName,
                    jsonData
                )
            )
            // The load starts only after both listeners are set, so no load or revenue event can
            // arrive before a listener exists.
            appLovInInterstitialAd!!.loadAd()
        }



        /**
         * adsId must be non-null. A null id throws inside the try; the exception is only
         * logged, and the load is no longer counted as in flight.
         */
        internal fun loadGoogleInter(
            activity: Activity,
            eventName: String,
            adsId: String?,
            adsType: String,
            callAgain: Boolean = false,
            onLoadAgain: () -> Unit = {}
        ) {
            // Set before the request is built, so a concurrent preload sees a load in flight even
            // if building the request then throws.
            isGoogleLoading = true
            AdsLogger.e(activity, "GoogleAds_Inter.", "loadGoogleInter: MethodCalled")
            try {
                AdsLogger.e(activity, "GoogleAds_Inter", "GoogleIds: $adsId")
                // adsId!! throws for a null id. The catch below logs it and clears the flag.
                val adRequest = AdRequest.Builder(adsId!!).build()
                googleInterstitialAdId = adsId
                // callAgain and onLoadAgain are passed on unchanged to GoogleInterListener,
                // together with the id and event details.
                InterstitialAd.load(
                    adRequest,
                    GoogleInterListener(
                        activity,
                        adsId,
                        eventName,
                        adsType,
                        callAgain,
                        onLoadAgain
                    )
                )
            } catch (e: Exception) {
                AdsLogger.e(activity, "GoogleAds_Inter", "Exception: " + e.message)
                isGoogleLoading = false
            }
        }

        /**
         * Shows the oldest queued Google interstitial. With an empty queue it shows a fail
         * redirect and starts a new Google load. Its only caller in this file checks first that
         * the queue is not empty.
         */
        private fun showGoogleAds(
            activity: Activity,
            eventName: String,
            adsType: String,
            onAdDismiss: AdsUtils.OnAdsDismiss
        ) {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            // Stored before anything is shown, so the redirect callback below can reach the
            // caller's dismiss listener.
            interAdsDismiss = onAdDismiss
            // The loader is shown and then dismissed straight away in both branches, because
            // taking a queued ad needs no waiting.
            AdsLoader.showLoader(activity)
            if (!googleAdsQueue.isEmpty()) {
                AdsLoader.dismissLoader()

                val adPair = googleAdsQueue.removeFirst()
                val googleInterstitialAd = adPair.first
                googleInterstitialAdId = adPair.second

                // The event callback is set before show, so this show's events go to
                // GoogleAdsListener with the current event name and ads type.
                googleInterstitialAd.adEventCallback =
                    GoogleAdsListener(activity, eventName, jsonData, adsType)
                googleInterstitialAd.show(activity)
            } else {
                AdsLoader.dismissLoader()

// Fail Redirect
                val randomImageModel = AdsUtils().randomImageModel(jsonData.adsFail)
                val json = Gson().toJson(randomImageModel)
                // Opens a random entry from adsFail. The first lambda records the failed-redirect
                // event, and the second runs when the redirect is closed.
                AdsUtils().redirect(
                    activity,
                    randomImageModel!!,
                    {
                        trackAdEvent(
                            activity,
                            eventName,
                            adsType,
                            "ON_ADS_FAILED_REDIRECT",
                            AdsManager.AdsStateType.URL_REDIRECT,
                            AdsManager.AdsStateResult.FAILED,
                            googleInterstitialAdId!!,
                            "",
                            json,
                            "0",
                            false,
                            false,
                            ""
                        )
                    },
                    {
                        // The caller is told the flow is over only after the redirect closes, not
                        // when it opens.
                        interAdsDismiss?.let {it.onAdDismissMainThread()}

                        AdsLogger.e(
                            PdAppOpenAds.currentActivity!!,
                            "AppLifecycleOnStart",
                            "redirect6: " + AppLifecycleTracker.isShowPdAppOpen
                        )
                        // Reopens the app-open ad path and clears the SDK-ad-showing flag, because
                        // no SDK ad is on screen.
                        AppLifecycleTracker.isShowPdAppOpen = true
                        AppLifecycleTracker.isShowingSdkAds = false
                    }
                )

                // Refills the queue after the miss. When googleInterID2 is set, the id is picked
                // from both lists together; otherwise it comes from googleInterID only.
                if (jsonData.googleInterID2 != null && !jsonData.googleInterID2!!.isEmpty()) {
                    loadGoogleInter(
                        activity,
                        eventName,
                        AdsUtils().randomArrayPicker(
                            jsonData.googleInterID,
                            jsonData.googleInterID2
                        ),
                        adsType
                    )
                } else {
                    loadGoogleInter(
                        activity,
                        eventName,
                        AdsUtils().randomArrayPicker(jsonData.googleInterID),
                        adsType
                    )
                }
            }
        }

        /**
         * Video form of showGoogleAds. It reports a boolean result to the video listener instead
         * of using a fail redirect.
         */
        private fun showGoogleVideoAds(
            activity: Activity,
            eventName: String,
            adsType: String,
            onAdDismiss: AdsUtils.VideoAdShownListener?
        ) {
            AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 1")
            // This path reads the config through AdsSharedPrefs, while the non-video path uses
            // AdsConfigUtils.readAdsConfig.
            val jsonData = AdsSharedPrefs(activity).adsConfig
            AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 2")
            videoAdShownListenerInterstitial = onAdDismiss
            AdsLoader.showLoader(activity, "Loading video ads...")
            // The only caller in this file checks that the queue is not empty first, so this
            // branch is the normal path.
            if (!googleAdsQueue.isEmpty()) {
                AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 3")
                AdsLoader.dismissLoader()

                val adPair = googleAdsQueue.removeFirst()
                val googleInterstitialAd = adPair.first
                googleInterstitialAdId = adPair.second
                // GoogleVideoAdsListener receives the show events, so the video result goes to
                // videoAdShownListenerInterstitial.
                googleInterstitialAd.adEventCallback =
                    GoogleVideoAdsListener(activity, eventName, jsonData, adsType)
                googleInterstitialAd.show(activity)
            } else {
                AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 7")
                AdsLoader.dismissLoader()

                // With nothing queued, the listener hears false at once. It is not cleared, unlike
                // in showAppLovInVideoAds.
                videoAdShownListenerInterstitial?.let {it.onAdDismissMainThread(false)} // Ad failed to show



                if (jsonData.googleInterID2 != null && !jsonData.googleInterID2!!.isEmpty()) {
                    loadGoogleInter(
                        activity,
                        eventName,
                        AdsUtils().randomArrayPicker(
                            jsonData.googleInterID,
                            jsonData.googleInterID2
                        ),
                        adsType
                    )
                } else {
                    loadGoogleInter(
                        activity,
                        eventName,
                        AdsUtils().randomArrayPicker(jsonData.googleInterID),
                        adsType
                    )
                }
            }
        }

        /**
         * Readiness is checked on the head of appLovinAdsQueue, the ad that is shown, not on the
         * appLovInInterstitialAd property, which holds the most recently requested instance.
         * Callers in this file reach this only after checking that the queue is not empty.
         */
        private fun showAppLovInAds(
            activity: Activity,
            eventName: String,
            adsType: String,
            onAdDismiss: AdsUtils.OnAdsDismiss,
        ) {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            interAdsDismiss = onAdDismiss
            AdsLoader.showLoader(activity)
            try {
                AdsLogger.e(
                    activity,
                    "AppLovIn_Inter",
                    "showAppLovInAds appLovInInterstitialAd: $appLovInInterstitialAd \n" +
                            "isReady: ${appLovInInterstitialAd!!.isReady} \n" +
                            "activity: $activity \n" +
                            "isFinishing: ${activity.isFinishing} \n" +
                            "isDestroyed: ${activity.isDestroyed} \n" +
                            "foreground: "
                )
                // first() throws on an empty deque, and the catch below then only dismisses the
                // loader. The ad must be ready and the activity still alive before it is removed
                // from the queue.
                if (appLovinAdsQueue.first().first.isReady && !activity.isFinishing && !activity.isDestroyed) {
                    AdsLoader.dismissLoader()

                    // This local shadows the property. Revenue and show listeners are attached to
                    // the dequeued ad, not to the latest loaded one.
                    val adPair = appLovinAdsQueue.removeFirst()
                    val appLovInInterstitialAd = adPair.first
                    appLovInInterstitialAdId = adPair.second
                    // Setting the global flag makes show() reply at once to any new request while
                    // this ad is up.
                    AdsUtils.isShowingAds = true
                    // Marks an SDK ad as on screen. The redirect paths and the video failure path
                    // in this file clear it again.
                    AppLifecycleTracker.isShowingSdkAds = true
                    showingEventName = eventName
                    showingAdsType = adsType
                    appLovInInterstitialAd.setRevenueListener { ad ->
                        // Ad revenue paid. Use this callback to track User Revenue.
                        val isRevenueCheck =
                            AdsSharedPrefs(activity).adsConfig.isRevenueCheck
                        if (!AdsUtils().isStringNullOrEmpty(isRevenueCheck)) {
                            if (isRevenueCheck == "1") {
                                val adUnitId = ad.adUnitId
                                AdsSdk.revenueApiCall(
                                    activity,
                                    eventName,
                                    "INTERSTITIAL",
                                    "2",
                                    adUnitId,
                                    ad.revenue.toString()
                                )
                            }
                        }
                    }
                    appLovInInterstitialAd.setListener(
                        AppLovInShowListener(
                            activity,
                            eventName,
                            adsType
                        )
                    )
                    appLovInInterstitialAd.showAd(activity)
                } else {
                    // This tests the property, not the local above. No instance yet means a load
                    // is started with isShowAdAfterLoading true, and the loader is left visible.
                    if (appLovInInterstitialAd == null) {
                        loadAppLovInInter(
                            activity = activity,
                            isShowAdAfterLoading = true,
                            eventName = eventName,
                            adsType,
                        )
                    } else {
                        // An instance exists but cannot be shown now, so the user gets a fail
                        // redirect instead.
                        AdsLoader.dismissLoader()

// Fail Redirect
                        val randomImageModel = AdsUtils().randomImageModel(jsonData.adsFail)
                        val json = Gson().toJson(randomImageModel)
                        AdsUtils().redirect(
                            activity,
                            randomImageModel!!,
                            {
                                // appLovInInterstitialAdId here is the id of the latest load or
                                // show, not necessarily of the ad that failed.
                                trackAdEvent(
                                    activity,
                                    eventName,
                                    adsType,
                                    "ON_ADS_FAILED_REDIRECT",
                                    AdsManager.AdsStateType.URL_REDIRECT,
                                    AdsManager.AdsStateResult.FAILED,
                                    appLovInInterstitialAdId!!,
                                    "",
                                    json,
                                    "0",
                                    false,
                                    false,
                                    ""
                                )
                            },
                            {
                                AdsLogger.e(
                                    activity,
                                    "AppLovIn_Inter",
                                    "showAds Else Else: $appLovInInterstitialAd"
                                )

                                // The dismiss listener is called once and then cleared, so a later
                                // callback cannot call it a second time.
                                interAdsDismiss?.let {
                                    it.onAdDismissMainThread()
                                    interAdsDismiss = null
                                }

                                AdsLogger.e(
                                    PdAppOpenAds.currentActivity!!,
                                    "AppLifecycleOnStart",
                                    "redirect7: " + AppLifecycleTracker.isShowPdAppOpen
                                )
                                // Same state reset as the Google redirect: app-open ads are
                                // allowed again and no SDK ad is on screen.
                                AppLifecycleTracker.isShowPdAppOpen = true
                                AppLifecycleTracker.isShowingSdkAds = false
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                AdsLoader.dismissLoader()
                e.printStackTrace()
            }
        }

        /**
         * Video form of showAppLovInAds. Without a ready ad it loads one, or reports false,
         * instead of showing a redirect.
         */
        private fun showAppLovInVideoAds(
            activity: Activity,
            eventName: String,
            adsType: String,
            onAdDismiss: AdsUtils.VideoAdShownListener?
        ) {
            videoAdShownListenerInterstitial = onAdDismiss
            AdsLoader.showLoader(activity, "Loading video ads...")

            try {
                // Needs a ready head ad and a live activity. An empty queue throws from first()
                // and lands in the catch.
                if (appLovinAdsQueue.first().first.isReady && !activity.isFinishing && !activity.isDestroyed) {
                    AdsLoader.dismissLoader()
                    AdsUtils.isShowingAds = true

                    val adPair = appLovinAdsQueue.removeFirst()
                    val appLovInInterstitialAd = adPair.first
                    appLovInInterstitialAdId = adPair.second
                    AppLifecycleTracker.isShowingSdkAds = true
                    showingEventName = eventName
                    showingAdsType = adsType
                    appLovInInterstitialAd.setRevenueListener { ad ->
                        // Ad revenue paid. Use this callback to track User Revenue.
                        val isRevenueCheck =
                            AdsSharedPrefs(activity).adsConfig.isRevenueCheck
                        if (!AdsUtils().isStringNullOrEmpty(isRevenueCheck)) {
                            if (isRevenueCheck == "1") {
                                val adUnitId = ad.adUnitId
                                AdsSdk.revenueApiCall(
                                    activity,
                                    eventName,
                                    "INTERSTITIAL",
                                    "2",
                                    adUnitId,
                                    ad.revenue.toString()
                                )
                            }
                        }
                    }
                    appLovInInterstitialAd.setListener(
                        AppLovInVideoAdsListener(
                            activity,
                            eventName,
                            adsType
                        )
                    )
                    appLovInInterstitialAd.showAd(activity)
                } else {
                    // Unlike the non-video path, a new load also needs isAdsIdValid, so a config
                    // that fails it goes straight to the false result.
                    if (appLovInInterstitialAd == null && isAdsIdValid(activity)) {
                        loadAppLovInInter(
                            activity = activity,
                            isShowAdAfterLoading = true,
                            eventName = eventName,
                            adsType,
                        )
                    } else {
                        AdsLoader.dismissLoader()

                        // Reports "not shown" once and clears the listener, so a late callback
                        // cannot deliver a second result.
                        this.videoAdShownListenerInterstitial?.let {
                            it.onAdDismissMainThread(
                                false
                            )
                            this.videoAdShownListenerInterstitial = null
                        }
                        // This failure path sets isShowPdAppOpen to false, while both redirect
                        // paths set it to true.
                        AppLifecycleTracker.isShowPdAppOpen = false
                        AppLifecycleTracker.isShowingSdkAds = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Parses interPriority into source numbers in the listed order. For example, "2, 1,x"
         * gives [2, 1], a missing value gives [1], and an empty string gives an empty list.
         */
        private fun getPriorityList(activity: Activity): List<Int> {
            val jsonData = AdsConfigUtils.readAdsConfig(activity)
            AdsLogger.e(activity, "CustomInterstitialAdImpl", "jhasdgfjkasfgv: $jsonData")
            val priority = jsonData.interPriority ?: "1"
            return priority.split(",").mapNotNull { it.trim().toIntOrNull() }
        }

        /**
         * Walks priorityList from index, one source per step, until a source can show or the list
         * ends. Each step that cannot show moves on to index + 1, so the caller's listener is
         * called at most once by this chain.
         */
        private fun showWithPriorityTryNext(
            priorityList: List<Int>,
            onAdDismiss: AdsUtils.OnAdsDismiss?,
            activity: Activity,
            eventName: String,
            index: Int,
        ) {
            // Past the end of the list nothing could be shown, and the caller continues at once.
            if (index >= priorityList.size) {
                onAdDismiss?.onAdDismiss()
                return
            }

            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext2222222: ${priorityList[index]}"
            )

            // Source 1 is Google, 2 is AppLovin, 3 is the custom interstitial and 4 is a fail
            // redirect. Any other number is skipped.
            when (priorityList[index]) {
                1 -> {
                    AdsLogger.e(
                        activity,
                        "CustomInterstitialAdImpl",
                        "tryNext222111: " + googleAdsQueue.isNotEmpty()
                    )
                    // Only the queue is checked here. Readiness and activity state are checked
                    // inside the show method.
                    if (googleAdsQueue.isNotEmpty()) {
                        showGoogleAds(
                            activity, eventName,
                            AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            object : AdsUtils.OnAdsDismiss {
                                // The wrapper adapts the caller's nullable listener to the
                                // non-null parameter the show method requires.
                                override fun onAdDismiss() {
                                    onAdDismiss?.onAdDismiss()
                                }

                            })
                    } else
                        showWithPriorityTryNext(
                            priorityList,
                            onAdDismiss,
                            activity,
                            eventName,
                            index + 1
                        )
                }

                2 -> {
                    if (appLovinAdsQueue.isNotEmpty()) {
                        showAppLovInAds(
                            activity, eventName,
                            AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            object : AdsUtils.OnAdsDismiss {
                                override fun onAdDismiss() {
                                    onAdDismiss?.onAdDismiss()
                                }

                            }
                        )
                    } else
                        showWithPriorityTryNext(
                            priorityList,
                            onAdDismiss,
                            activity,
                            eventName,
                            index + 1
                        )
                }

                3 -> {
                    AdsLogger.e(
                        activity,
                        "CustomInterstitialAdImpl",
                        "tryNext: " + customInterstitialAd
                    )
                    if (customInterstitialAd != null) {
                        customInterShow(
                            activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            object : AdsUtils.OnAdsDismiss {
                                override fun onAdDismiss() {
                                    onAdDismiss?.onAdDismiss()
                                }

                            }
                        )
                    } else {
                        // With no custom ad ready, a load is started for a later request, and this
                        // request moves on at once. For example, with "3,1" the Google queue is
                        // tried next.
                        customInterLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
                        showWithPriorityTryNext(
                            priorityList,
                            onAdDismiss,
                            activity,
                            eventName,
                            index + 1
                        )
                    }
                }

                // Source 4 always ends the chain: later entries are never tried, and the caller
                // continues when the redirect closes.
                4 -> {
                    val jsonData = AdsConfigUtils.readAdsConfig(activity)
                    val randomImageModel = AdsUtils().randomImageModel(jsonData.adsFail)
                    val json = Gson().toJson(randomImageModel)
                    AdsUtils().redirect(
                        activity,
                        randomImageModel!!,
                        {
                            // Recorded as a successful redirect, with an empty ad id and the
                            // chosen image model as JSON.
                            AdsSdk.adsEventApiCall(
                                activity,
                                eventName,
                                AdsManager.AdsType.CUSTOM_PRIORITY.value,
                                "URL_DIRECT",
                                "ON_URL_REDIRECT",
                                AdsManager.AdsStateType.URL_REDIRECT.value,
                                AdsManager.AdsStateResult.SHOWN.value,
                                "",
                                "",
                                json,
                                "0",
                                true,
                                false,
                                false,
                                "",
                            )
                        },
                        { onAdDismiss?.onAdDismiss() }
                    )
                }

                else -> showWithPriorityTryNext(
                    priorityList,
                    onAdDismiss,
                    activity,
                    eventName,
                    index + 1
                )
            }
        }

        /**
         * Video form of the priority walk. It has no redirect source, so a 4 is skipped like any
         * unknown number, and the end of the list reports false.
         */
        private fun showVideoWithPriorityTryNext(
            priorityList: List<Int>,
            onAdDismiss: AdsUtils.VideoAdShownListener?,
            activity: Activity,
            eventName: String,
            index: Int,
        ) {
            // No source could play, so the listener hears false.
            if (index >= priorityList.size) {
                onAdDismiss?.onAdDismiss(false)
                return
            }

            when (priorityList[index]) {
                1 -> if (googleAdsQueue.isNotEmpty()) {
                    showGoogleVideoAds(
                        activity, eventName,
                        AdsManager.AdsType.CUSTOM_PRIORITY.value,
                        onAdDismiss
                    )
                } else
                    showVideoWithPriorityTryNext(
                        priorityList,
                        onAdDismiss,
                        activity,
                        eventName,
                        index + 1
                    )

                2 -> {
                    if (appLovinAdsQueue.isNotEmpty()) {
                        showAppLovInVideoAds(
                            activity, eventName,
                            AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            onAdDismiss
                        )
                    } else
                        showVideoWithPriorityTryNext(
                            priorityList,
                            onAdDismiss,
                            activity,
                            eventName,
                            index + 1
                        )
                }

                // A custom ad counts as a video result of true when it is dismissed, because it
                // was shown.
                3 -> {
                    if (customInterstitialAd != null) {
                        customInterShow(
                            activity, eventName, AdsManager.AdsType.CUSTOM_PRIORITY.value,
                            object : AdsUtils.OnAdsDismiss {
                                override fun onAdDismiss() {
                                    onAdDismiss?.onAdDismiss(true)
                                }
                            }
                        )
                    } else {
                        customInterLoad(activity, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
                        showVideoWithPriorityTryNext(
                            priorityList,
                            onAdDismiss,
                            activity,
                            eventName,
                            index + 1
                        )
                    }
                }

                else -> showVideoWithPriorityTryNext(
                    priorityList,
                    onAdDismiss,
                    activity,
                    eventName,
                    index + 1
                )
            }
        }

        /**
         * Entry point for a normal interstitial. The caller's listener runs when the ad closes, or
         * at once when nothing can be shown.
         */
        fun show(
            activity: Activity,
            eventName: String,
            onAdDismiss: AdsUtils.OnAdsDismiss?
        ) {
            // While another ad is on screen, the request is answered at once instead of stacking a
            // second ad.
            if (AdsUtils.isShowingAds) {
                onAdDismiss?.onAdDismiss()
                return
            }
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext11111222: " + isShowWhichAds(activity)
            )
            // isShowWhichAds is evaluated twice in this method, and each call reads the config
            // again.
            if (isShowWhichAds(activity) == 1) {
                showWithPriority(activity, eventName, onAdDismiss)
            } else
                onAdDismiss?.onAdDismiss()
        }

        /**
         * Video entry point. It has no isShowingAds guard, so it runs even while another ad is
         * marked as showing.
         */
        fun showVideo(
            activity: Activity,
            eventName: String,
            onAdDismiss: AdsUtils.VideoAdShownListener?
        ) {
            if (isShowWhichAds(activity) == 1) {
                showVideoWithPriority(activity, eventName, onAdDismiss)
            } else
                onAdDismiss?.onAdDismiss(false)
        }

        /**
         * Preloads one Google interstitial when the queue is below the stored load count and no
         * Google load is pending.
         */
        fun loadOnlyGoogle(activity: Activity, eventName: String, adsType: String) {
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "loadOnlyGoogle1--> : ${googleAdsQueue.size >= AdsSharedPrefs(activity).getInt(
                    AdsSharedPrefs(activity).interLoadCount
                )}"
            )
            AdsLogger.e(activity, "CustomInterstitialAdImpl", "loadOnlyGoogle2--> : $isGoogleLoading")
            AdsLogger.e(activity, "CustomInterstitialAdImpl","loadOnlyGoogle333--> : ${AdsSharedPrefs(
                activity).getInt(
                AdsSharedPrefs(activity).interLoadCount)}"
            )
            AdsLogger.e(activity, "CustomInterstitialAdImpl", "loadOnlyGoogle444--> : ${googleAdsQueue.size}")
            // Cap check. For example, with interLoadCount 2 and two ads queued, or any load in
            // flight, nothing happens.
            if (googleAdsQueue.size >= AdsSharedPrefs(activity).getInt(
                    AdsSharedPrefs(activity).interLoadCount
                ) || isGoogleLoading
            ) return
            AdsLogger.e(activity, "CustomInterstitialAdImpl", "loadOnlyGoogle555--> : ${isAdsIdValid(activity)}")
            // isAdsIdValid follows interPriority, so with "1,2" a missing AppLovin id also stops
            // this Google preload.
            if (isAdsIdValid(activity)) {
                val jsonData = AdsConfigUtils.readAdsConfig(activity)
                    // The first request uses a random id from googleInterID. isAdsLoadAgain sets
                    // callAgain, and the lambda is handed to the listener as onLoadAgain.
                    loadGoogleInter(
                        activity,
                        eventName,
                        AdsUtils().randomAdsId(jsonData.googleInterID),
                        adsType,
                        AdsUtils().isFlagEnabled(jsonData.isAdsLoadAgain)
                    ) {
                        // The follow-up load runs only when googleInterID2 is set and
                        // isAdsLoadAgain is enabled. It uses the default callAgain, so it starts
                        // no further follow-up.
                        if (jsonData.googleInterID2 != null && !jsonData.googleInterID2!!.isEmpty() && AdsUtils().isFlagEnabled(
                                jsonData.isAdsLoadAgain
                            )
                        ) {
                            loadGoogleInter(
                                activity,
                                eventName,
                                AdsUtils().randomAdsId(jsonData.googleInterID2),
                                adsType
                            )
                        }
                    }
            } else return

        }

        /**
         * AppLovin counterpart of loadOnlyGoogle. It uses the same stored cap, and its ad is
         * loaded without a revenue listener under the event name "PRELOAD".
         */
        fun loadOnlyAppLovIn(activity: Activity, adsType: String) {
            if (appLovinAdsQueue.size >= AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).interLoadCount) || isAppLovInLoading) return
            if (isAdsIdValid(activity)) {
                    loadAppLovInInter(activity = activity,
                        isShowAdAfterLoading = false,
                        eventName = "PRELOAD",
                        adsType
                    )
            } else return

        }

        /*================= CUSTOM INTER =================*/

        fun customInterLoad(
            activity: Activity,
            eventName: String,
            adsType: String
        ) {
            // Starts a custom interstitial load. CustomInterLoadCallback receives the result with
            // the event name and ads type.
            CustomInterstitialAd.load(activity, "1", CustomInterLoadCallback(activity, eventName, adsType))
        }

        /**
         * customInterstitialAd must be non-null. Callers check this before calling. isShowingAds
         * is set before show, so show() rejects overlapping requests.
         */
        fun customInterShow(
            activity: Activity,
            eventName: String,
            adsType: String,
            onAdDismiss: AdsUtils.OnAdsDismiss?
        ) {
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext11: " + customInterstitialAd
            )
            // The dismiss listener is stored before show, as in the other show paths.
            interAdsDismiss = onAdDismiss
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext12: " + customInterstitialAd
            )
            AdsUtils.isShowingAds = true
            customInterstitialAd!!.show(activity)
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext13: " + customInterstitialAd
            )
            customInterstitialAd!!.fullScreenContentCallback =
                CustomInterShowCallback(
                    activity,
                    eventName,
                    adsType
                )
        }

        /**
         * Builds the priority list and starts the walk at index 0. An empty list ends the request
         * at once.
         */
        fun showWithPriority(
            activity: Activity,
            eventName: String,
            onAdDismiss: AdsUtils.OnAdsDismiss?,
        ) {
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext111: " + customInterstitialAd
            )
            val priorityList = getPriorityList(activity)
            // Happens when interPriority has no parsable numbers, for example an empty string.
            if (priorityList.isEmpty()) {
                onAdDismiss?.onAdDismiss()
                return
            }
            showWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, 0)
        }

        fun showVideoWithPriority(
            activity: Activity,
            eventName: String,
            onAdDismiss: AdsUtils.VideoAdShownListener?,
        ) {
            // Same parsing as showWithPriority. An empty list reports false to the video listener.
            val priorityList = getPriorityList(activity)
            if (priorityList.isEmpty()) {
                onAdDismiss?.onAdDismiss(false)
                return
            }
            showVideoWithPriorityTryNext(priorityList, onAdDismiss, activity, eventName, 0)
        }
    }
