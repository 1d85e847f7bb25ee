/*
 * Keeps one shared Google app-open ad for the whole process and decides when it may be shown.
 * loadAppOpenAd fills the appOpenAd slot. If the load throws IllegalStateException, it initializes
 * the Mobile Ads SDK and retries the same request. showAppOpenNow is gated by the splash config
 * flag; showAppOpenAd is gated by the resume config flag, the blocked-activity list and the SDK's
 * own full-screen activities. Both show paths attach an event callback that clears the slot and
 * showing flags on dismiss or failure, reports through trackAppOpenEvent and starts the next load,
 * so every caller shares one ad, one loading flag and one current activity.
 */
package com.sollezo.AppOpenAds

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.interstitial.customInter.CustomInterstitialActivity
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsVariableMode
import com.sollezo.nativeads.FullScreenNativeActivity
import com.sollezo.reward.CustomRewardedActivity
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig

class PdAppOpenAds {
    companion object {
        /**
         * An ad counts as available whenever an object is held; appOpenLoadTime is recorded on
         * load but is not checked here, so an ad of any age passes.
         */
        private fun isAdAvailable(): Boolean {
            if (appOpenAd != null) return true
            return false
        }

        /**
         * Both showing flags are set before show. This stops setCurrentActivity from replacing
         * currentActivity, and makes later show requests return early while this ad is on screen.
         */
        private fun showAdInternal(
            activity: Activity,
            response: AdsVariableMode,
            onAdsDismiss: AdsUtils.OnAppOpenAdsDismiss
        ) {
            isShowingAds = true
            isFullScreenAdShowing = true
            if (appOpenAd != null) {
                // The callback is attached before show() so that the shown, dismissed and failed
                // events all reach it.
                appOpenAd!!.adEventCallback = object :
                    AppOpenAdEventCallback {
                    override fun onAdShowedFullScreenContent() {
                        trackAppOpenEvent(
                            activity,
                            "APP_OPEN_SHOWN",
                            AdsManager.AdsStateType.GOOGLE,
                            AdsManager.AdsStateResult.SHOWN,
                            appOpenAdsId,
                        )
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // The slot must be cleared before the reload below, because loadAppOpenAd
                        // returns at once while appOpenAd is non-null. The reload picks a random
                        // id from the config list, which may differ from appOpenAdsId.
                        appOpenAd = null
                        isShowingAds = false
                        isFullScreenAdShowing = false
                        loadAppOpenAd(
                            activity.application, randomAdsId(response.googleAppOpenId)
                        )
                        onAdsDismiss.onAdDismiss()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
                        appOpenAd = null
                        isShowingAds = false
                        isFullScreenAdShowing = false
                        trackAppOpenEvent(
                            activity,
                            "APP_OPEN_FAILED",
                            AdsManager.AdsStateType.GOOGLE,
                            AdsManager.AdsStateResult.FAILED,
                            appOpenAdsId,
                            adError.message
                        )

                        // After a show failure, the reload of the same unit is posted to the main
                        // thread 1500 ms later rather than started at once.
                        Handler(Looper.getMainLooper()).postDelayed({
                            loadAppOpenAd(activity.application, appOpenAdsId)
                        }, 1500)

                        // Failure reaches the caller through onAdsFailed, never onAdDismiss, so
                        // the caller can tell a shown-and-closed ad from one that never appeared.
                        onAdsDismiss.onAdsFailed()
                    }
                }

                appOpenAd?.show(activity)
            } else {
                // This branch reports failure immediately and schedules a reload of the last
                // requested unit after 1500 ms.
                onAdsDismiss.onAdsFailed()
                val lastActivity = currentActivity
                Handler(Looper.getMainLooper()).postDelayed({
                    loadAppOpenAd(lastActivity.application, appOpenAdsId)
                }, 1500)
            }
        }
        /**
         * The placement name is built from the activity's simple class name, so MainActivity gives
         * "APP_OPEN_MainActivity". A null failReason is sent as an empty string.
         */
        fun trackAppOpenEvent(
            activity: Activity,
            state: String,
            adsStateType: AdsManager.AdsStateType,
            adsStateResult: AdsManager.AdsStateResult,

            adsId : String,
            failReason: String? = ""
        ) {
            AdsSdk.adsEventApiCall(
                activity,
                "APP_OPEN_${activity::class.java.simpleName}",
                "GOOGLE",
                "APP_OPEN_AD",
                state,
                adsStateType.value,
                adsStateResult.value,
                adsId,
                failReason ?: "",
                "",
                "0",
                true,
                false,
                false,
                ""
            )
        }

        /**
         * This is the single held ad; while it is non-null, loadAppOpenAd refuses to start another
         * load.
         */
        var appOpenAd: AppOpenAd? = null
        /**
         * True from the moment a request starts until a load callback or the retry's exception
         * handler clears it; it keeps two loads from running at once.
         */
        var isAppOpenLoading = false
        /**
         * Taken from elapsedRealtime, which counts from boot and does not move when the wall clock
         * is changed.
         */
        var appOpenLoadTime: Long = 0L
        /**
         * showAdInternal sets both this and isFullScreenAdShowing, while showAppOpenAd sets only
         * this one; showAppOpenNow returns early if either is true.
         */
        var isShowingAds = false
        var isFullScreenAdShowing = false
        var isFromExternalFlow = false
        /**
         * The unit id of the most recently started load. It stays empty until the first load and
         * is reused for delayed retries and for event reporting.
         */
        var appOpenAdsId: String = ""
        /**
         * Holds fully qualified class names, matched against activity::class.java.name in
         * showAppOpenAd.
         */
        val blockedActivities = mutableSetOf<String>()

        /**
         * The result may be null; loadAppOpenAd then does nothing, because it only proceeds for a
         * non-null id.
         */
        fun randomAdsId( adsList: List<String>?): String? {
            return AdsUtils().randomAdsId(adsList)
        }
        /**
         * Reading this before it is set throws; getCurrentActivity is the checked way to read it.
         */
        internal lateinit var currentActivity: Activity

        fun getCurrentActivity(): Activity? {
            if (::currentActivity.isInitialized) return currentActivity
            return null
        }

        /**
         * Updates are ignored while isShowingAds is true, so the activity under a showing ad is
         * kept. A null activity is also ignored.
         */
        fun setCurrentActivity(activity: Activity?) {
            if (!isShowingAds && activity != null) {
                currentActivity = activity
            }
        }


        fun preloadAppOpen(application: Application, adUnitId: String?) {
            loadAppOpenAd(application, adUnitId)
        }


        /**
         * These four methods only write AppLifecycleTracker.isShowPdAppOpen. allowNextAppOpen,
         * blockNextAppOpen and blockNextAppOpen1 set it to false, and only allowNextAppOpen1 sets
         * it to true.
         */
        fun allowNextAppOpen() { AppLifecycleTracker.isShowPdAppOpen = false }
        fun allowNextAppOpen1() { AppLifecycleTracker.isShowPdAppOpen = true }
        /**
         * Besides clearing the tracker flag, this also sets isFromExternalFlow.
         */
        fun blockNextAppOpen(string: String) {
            AppLifecycleTracker.isShowPdAppOpen = false
            isFromExternalFlow = true
        }
        fun blockNextAppOpen1() { AppLifecycleTracker.isShowPdAppOpen = false }

        /**
         * Each call replaces the whole set rather than adding to it, so callers must pass every
         * activity to block; a call with no arguments removes all blocks.
         */
        fun setBlockedActivities(vararg activities: Class<*>) {
            blockedActivities.clear()
            activities.forEach { blockedActivities.add(it.name) }
        }

        fun setBlockedActivities(activities: List<Class<*>>) {
            blockedActivities.clear()
            activities.forEach { blockedActivities.add(it.name) }
        }


        /**
         * Returns without calling onLoaded or onFailed when a load is running, an ad is held, or
         * adUnitId is null. The callbacks fire only for a load that actually started.
         */
        public fun loadAppOpenAd(
            application: Application,
            adUnitId: String?,
            onLoaded: () -> Unit = {},
            onFailed: () -> Unit = {}
        ) {
            if (isAppOpenLoading || appOpenAd != null) return


            adUnitId?.let {
                // The flag and id are set before the request, so any call arriving while the load
                // runs stops at the guard above.
                isAppOpenLoading = true
                appOpenAdsId = it

                val request = AdRequest.Builder(it).build()

                try {
                    AppOpenAd.load(
                        request,
                        object : AdLoadCallback<AppOpenAd> {
                            override fun onAdLoaded(ad: AppOpenAd) {
                                AdsLogger.e(application, "AppOpenCheck", "onAdLoaded: $ad")
                                appOpenAd = ad
                                isAppOpenLoading = false
                                appOpenLoadTime = SystemClock.elapsedRealtime()
                                onLoaded()
                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                AdsLogger.e(application, "AppOpenCheck", "onAdFailedToLoad: $loadAdError")
                                isAppOpenLoading = false
                                appOpenAd = null
                                onFailed()
                            }
                        },
                    )
                } catch (e: IllegalStateException) {
                    // The SDK is not initialized yet: initialize it, then retry the same request
                    AdsLogger.e(application, "AppOpenCheck", "MobileAds not initialized. Initializing and retrying...")

                    // When the stored config has no googleAccountId, the fixed literal below is
                    // used for initialization.
                    val adsConfig = AdsSharedPrefs(application).adsConfig
                    val accountId = adsConfig.googleAccountId
                        ?: "ca-app-pub-3940256099942544~3347511714"

                    val initConfig = InitializationConfig.Builder(accountId).build()

                    // The retry runs in the initialization completion callback and reuses the same
                    // request. isAppOpenLoading stays true until this retry finishes.
                    MobileAds.initialize(application, initConfig) {
                        try {
                            AppOpenAd.load(
                                request,
                                object : AdLoadCallback<AppOpenAd> {

                                    override fun onAdLoaded(ad: AppOpenAd) {
                                        AdsLogger.e(application, "AppOpenCheck", "onAdLoaded (retry): $ad")
                                        appOpenAd = ad
                                        isAppOpenLoading = false
                                        appOpenLoadTime = SystemClock.elapsedRealtime()
                                        onLoaded()
                                    }

                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        AdsLogger.e(application, "AppOpenCheck", "onAdFailedToLoad (retry): $loadAdError")
                                        isAppOpenLoading = false
                                        appOpenAd = null
                                        onFailed()
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            // Without this reset, isAppOpenLoading would stay true and every later
                            // call would return at the guard, so no ad would ever load again.
                            isAppOpenLoading = false
                            onFailed()
                        }
                    }
                }
            }


        }


        /**
         * This is the splash-time entry point. It reads its config from the passed activity, and
         * the splash flag must be exactly "1"; null or any other value reports failure at once.
         */
        fun showAppOpenNow(
            activity: Activity,
            onAdsDismiss: AdsUtils.OnAppOpenAdsDismiss
        ) {

            val response: AdsVariableMode = AdsSharedPrefs(activity).adsConfig
            if (response.isShowAppOpenSplashAds == null
                || response.isShowAppOpenSplashAds != "1") {
               onAdsDismiss.onAdsFailed()
                return
            }

            AdsLogger.e(activity, "AppOpenCheck","showAppOpenNow: $isFullScreenAdShowing")
            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenNow1: $isShowingAds")

            // While any ad is showing, the method returns without calling either callback.
            if (isFullScreenAdShowing || isShowingAds) return

            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenNow2: ${isAdAvailable()}")
            // With no ad held, it starts a load from a random configured id and reports failure at
            // once. An ad that loads later stays in the slot for the next call.
            if (!isAdAvailable()) {
                loadAppOpenAd(activity.application, randomAdsId(response.googleAppOpenId))

                onAdsDismiss.onAdsFailed()

                return
            }
            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenNow2: $isFullScreenAdShowing")

            if (appOpenAd != null) {
                showAdInternal(activity, response, onAdsDismiss)
            } else {
                onAdsDismiss.onAdsFailed()
                Handler(Looper.getMainLooper()).postDelayed({
                    loadAppOpenAd(activity.application, appOpenAdsId)
                }, 1500)
            }
        }

        /**
         * This is the resume-time entry point. The checks run in order: full-screen flag, the
         * SDK's own full-screen activities, the blocked list, availability, then config. Every
         * rejection calls onDismiss, so the caller continues the same way whether or not an ad
         * appeared.
         */
        fun showAppOpenAd(
            activity: Activity,
            onDismiss: () -> Unit = {}
        ) {

            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenAd1: $isFullScreenAdShowing")

            if (isFullScreenAdShowing) {
                onDismiss()
                return
            }

            // These activities already present full-screen ad content, so an app-open ad is not
            // stacked over them.
            if (activity is CustomInterstitialActivity ||
                activity is CustomRewardedActivity ||
                activity is FullScreenNativeActivity

            ) {
                onDismiss()
                return
            }

            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenAd4: $blockedActivities")

            if (blockedActivities.contains(activity::class.java.name)) {
                onDismiss()
                return
            }

            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenAd5: $isShowingAds")
            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenAd6: ${isAdAvailable()}")

            // Skips when no ad is held or another show is still in progress. A missing ad is
            // reloaded for the last requested unit, once one has been requested.
            if (!isAdAvailable() || isShowingAds) {
                // When the skip is caused by isShowingAds while an ad is still held, no reload is
                // scheduled.
                if (appOpenAd == null && appOpenAdsId.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadAppOpenAd(activity.application, appOpenAdsId)
                    }, 1500)
                }
                onDismiss()
                return
            }

            AdsLogger.e(activity, "AppOpenCheck", "showAppOpenAd7: $isFullScreenAdShowing")
            // Config is read through currentActivity, not the passed activity, so
            // setCurrentActivity must have been called with a non-null activity first.
            val appOpenActivity = currentActivity
            val adsSharedPrefs = AdsSharedPrefs(appOpenActivity)
            val response: AdsVariableMode = adsSharedPrefs.adsConfig


            // This uses the resume flag isShowAppOpenAds, which is separate from the splash flag
            // checked in showAppOpenNow.
            if (response.isShowAppOpenAds == null || response.isShowAppOpenAds != "1") {
                onDismiss()
                return
            }

            // Only isShowingAds is set on this path, not isFullScreenAdShowing. That is still
            // enough to block showAppOpenNow and to freeze currentActivity.
            isShowingAds = true



            appOpenAd?.adEventCallback =
                object : AppOpenAdEventCallback {
                    override fun onAdShowedFullScreenContent() {
                        trackAppOpenEvent(
                            activity,
                            "APP_OPEN_SHOWN",
                            AdsManager.AdsStateType.GOOGLE,
                            AdsManager.AdsStateResult.SHOWN,
                            appOpenAdsId,
                        )
                    }

                    // Here onDismiss runs before the reload, the reverse of showAdInternal's
                    // order. The reload again draws a random configured id.
                    override fun onAdDismissedFullScreenContent() {
                        appOpenAd = null
                        isShowingAds = false
                        onDismiss()
                        loadAppOpenAd(
                            activity.application, randomAdsId(response.googleAppOpenId)
                        )
                    }

                    // There is no separate failure callback on this path: the caller gets
                    // onDismiss, then the failure is reported and a reload of the same unit is
                    // posted 1500 ms later.
                    override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
                        appOpenAd = null
                        isShowingAds = false
                        onDismiss()
                        trackAppOpenEvent(
                            activity,
                            "APP_OPEN_FAILED",
                            AdsManager.AdsStateType.GOOGLE,
                            AdsManager.AdsStateResult.FAILED,
                            appOpenAdsId,
                            adError.message
                        )
                        Handler(Looper.getMainLooper()).postDelayed({
                            loadAppOpenAd(activity.application, appOpenAdsId)
                        }, 1500)
                    }
                }
            // The ad is shown over the passed activity, even though config was read through
            // currentActivity.
            appOpenAd?.show(activity)


        }
    }
}
