/*
 * Handles the callbacks of an AppLovin MAX interstitial load and acts on shared state in
 * InterstitialManager: the loading flag, the held ad, the ad queue and the pending dismiss
 * listeners. A loaded ad is queued up to the count stored in AdsSharedPrefs, may trigger one more
 * load to fill the queue, and is shown at once when isShowAdAfterLoading is set and the activity
 * is still alive. Showing sets the AdsUtils and AppLifecycleTracker showing flags. onAdHidden and
 * the failure paths clear those flags, then call and drop the dismiss listeners. When a load or
 * display fails with isShowAdAfterLoading set, a redirect built from response.adsFail takes the
 * ad's place.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsVariableMode
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.google.gson.Gson

/**
 * Each instance serves one load request. adsId, adsType and eventName from that request go into
 * every tracked event, and isShowAdAfterLoading decides whether the ad is shown here or only
 * stored.
 */
class AppLovInInterListener(
    private val activity: Activity,
    private val adsId: String?,
    private val adsType: String,
    private val isShowAdAfterLoading: Boolean,
    private val eventName: String,
    private val response: AdsVariableMode
) : MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        // Cleared on success here and on failure in onAdLoadFailed, so the flag is set only while
        // a request is in flight.
        InterstitialManager.isAppLovInLoading = false
        // Kept here, because the preload below replaces the held instance.
        val loadedAd = InterstitialManager.appLovInInterstitialAd!!
        // interLoadCount caps the queue. With a cap of 3 and 2 ads queued, this ad is added and
        // the queue reaches 3. With 3 already queued, the ad is not queued but can still be shown
        // below. adsId must be non-null here.
        if (InterstitialManager.appLovinAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).interLoadCount)) {
            InterstitialManager.appLovinAdsQueue.addLast(loadedAd to adsId!!)
        }

        // Checked again after the add, so a further load is requested only while the queue is
        // still below the cap. With a cap of 3 and a queue now at 2, one more PRELOAD load starts.
        if (InterstitialManager.appLovinAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).interLoadCount)) {
            InterstitialManager.loadAppLovInInter(activity, false, "PRELOAD", adsType = adsType)
        }

        AdsLogger.e(activity, "AppLovIn_Inter", "onAdLoaded Ads: $ad")
        AdsLogger.e(
            activity, "AppLovIn_Inter", "onAdLoaded isShowAdAfterLoading: $isShowAdAfterLoading " +
                    "\n appLovInInterstitialAd: ${InterstitialManager.appLovInInterstitialAd}" +
                    " \nisReady: ${InterstitialManager.appLovInInterstitialAd!!.isReady}" +
                    " \nactivity: $activity \nisFinishing: ${activity.isFinishing} \nisDestroyed: ${activity.isDestroyed}" +
                    " \nForeground: "
        )
        // The loader is dismissed whether or not the ad is shown next.
        AdsLoader.dismissLoader()
        AdsPriorityTracker.trackAppLovInSuccess(activity)

        // All three checks must pass. If the activity is finishing or destroyed, or the ad is not
        // ready, nothing is shown, and the ad stays queued if it was added.
        if (isShowAdAfterLoading && loadedAd.isReady
            && !activity.isFinishing && !activity.isDestroyed
        ) {
            // Only the ad just loaded leaves the queue, and only if it was added there; older
            // queued ads stay for later shows.
            InterstitialManager.appLovinAdsQueue.removeAll { it.first === loadedAd }
            // AppLovInShowListener reports this id when it tracks a shown ad.
            InterstitialManager.appLovInInterstitialAdId = adsId

            // Both flags stay set until onAdHidden or a failure path clears them.
            AdsUtils.isShowingAds = true
            AppLifecycleTracker.isShowingSdkAds = true

            loadedAd.showAd(activity)
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        AdsLogger.e(activity, "AppLovIn_Inter", "onAdDisplayed Ads: $ad")
        // The show is tracked with adsId, which must be non-null, and with the SDK's ad
        // description as detail.
        AdsPriorityTracker.trackAppLovInShown(activity)
        // A non-empty showingEventName is reported in place of this listener's eventName.
        if (!AdsUtils().isStringNullOrEmpty(InterstitialManager.showingEventName)) {
            InterstitialManager.trackAdEvent(
                activity, InterstitialManager.showingEventName!!, adsType,
                "ON_APP_LOV_IN_ADS_SHOWN", AdsManager.AdsStateType.APP_LOV_IN,
                AdsManager.AdsStateResult.SHOWN, adsId!!, ad.toString(), "", "0", false, false, ""
            )
        } else {
            InterstitialManager.trackAdEvent(
                activity, eventName, adsType,
                "ON_APP_LOV_IN_ADS_SHOWN", AdsManager.AdsStateType.APP_LOV_IN,
                AdsManager.AdsStateResult.SHOWN, adsId!!, ad.toString(), "", "0", false, false, ""
            )
        }
        // Set again on display, because onAdHidden is what clears it.
        AppLifecycleTracker.isShowingSdkAds = true
        // Preload next ad
        InterstitialManager.loadAppLovInInter(
            activity, false,
            "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType = adsType
        )
    }

    override fun onAdClicked(ad: MaxAd) {
        AppLifecycleTracker.isShowingSdkAds = true
        AdsLogger.e(activity, "AppLovIn_Inter", "onAdClicked Ads: $ad")
    }

    /**
     * Ends a show. Each dismiss listener is called on the main thread and then cleared, so a later
     * ad cannot call it again. The video listener gets true here, while the failure paths pass
     * false.
     */
    override fun onAdHidden(ad: MaxAd) {
        AdsLogger.e(activity, "AppLovIn_Inter", "onAdHidden Ads: $ad")
        AdsLoader.dismissLoader()
        AdsUtils.isShowingAds = false
        if (InterstitialManager.interAdsDismiss != null) {
            InterstitialManager.interAdsDismiss!!.onAdDismissMainThread()
            InterstitialManager.interAdsDismiss = null
        }
        if (InterstitialManager.videoAdShownListenerInterstitial != null) {
            InterstitialManager.videoAdShownListenerInterstitial!!.onAdDismissMainThread(true)
            InterstitialManager.videoAdShownListenerInterstitial = null
        }

        AppLifecycleTracker.isShowingSdkAds = false
    }

    /**
     * Unlike a display failure, a load failure tracks a FAILED event under the SDK's adUnitId and
     * does not start another load.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        InterstitialManager.isAppLovInLoading = false
        AdsPriorityTracker.trackAppLovInFail(activity)
        AdsLogger.e(activity, "AppLovIn_Inter", "onAdLoadFailed AdUnits: $adUnitId ->> error: $error")
        AdsLoader.dismissLoader()
        AdsUtils.isShowingAds = false

        InterstitialManager.trackAdEvent(
            activity, eventName, adsType,
            "ON_APP_LOV_IN_ADS_FAILED", AdsManager.AdsStateType.APP_LOV_IN,
            AdsManager.AdsStateResult.FAILED, adUnitId, error.toString(), "", "0", false, false, ""
        )

        // Only a load meant for an immediate show falls back to a redirect. A preload failure just
        // resets the app-open and showing flags.
        if (isShowAdAfterLoading) {
            //region -> Redirect
            val redirectModel = AdsUtils().randomImageModel(response.adsFail)
            val redirectData = Gson().toJson(redirectModel)
            // The first lambda tracks the redirect as a URL_REDIRECT failure. The second does the
            // onAdHidden cleanup with false for the video listener, drops the held interstitial
            // and sets isShowPdAppOpen.
            AdsUtils().redirect(activity, redirectModel!!, {
                InterstitialManager.trackAdEvent(
                    activity, eventName, adsType,
                    "ON_ADS_FAILED_REDIRECT", AdsManager.AdsStateType.URL_REDIRECT,
                    AdsManager.AdsStateResult.FAILED, adsId!!, error.toString(), redirectData, "0", false, false, ""
                )
            }, {
                if (InterstitialManager.interAdsDismiss != null) {
                    InterstitialManager.interAdsDismiss!!.onAdDismissMainThread()
                    InterstitialManager.interAdsDismiss = null
                }
                if (InterstitialManager.videoAdShownListenerInterstitial != null) {
                    InterstitialManager.videoAdShownListenerInterstitial!!.onAdDismissMainThread(false)
                    InterstitialManager.videoAdShownListenerInterstitial = null
                }
                InterstitialManager.appLovInInterstitialAd = null
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false
            })
            //endregion
        } else {
            // With no redirect, only the flags are reset, and the dismiss listeners stay pending.
            AppLifecycleTracker.isShowPdAppOpen = true
            AppLifecycleTracker.isShowingSdkAds = false
        }
    }

    /**
     * Follows the same redirect-or-reset path as a load failure, but tracks no
     * ON_APP_LOV_IN_ADS_FAILED event of its own.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdsLogger.e(activity, "AppLovIn_Inter", "onAdDisplayFailed ad: $ad ->> error: $error")
        AdsPriorityTracker.trackAppLovInShowFailed(activity)
        AdsUtils.isShowingAds = false
        AdsLoader.dismissLoader()

        if (isShowAdAfterLoading) {
            //region -> Redirect
            val redirectModel = AdsUtils().randomImageModel(response.adsFail)
            val redirectData = Gson().toJson(redirectModel)
            AdsUtils().redirect(activity, redirectModel!!, {
                InterstitialManager.trackAdEvent(
                    activity, eventName, adsType,
                    "ON_ADS_FAILED_REDIRECT", AdsManager.AdsStateType.URL_REDIRECT,
                    AdsManager.AdsStateResult.FAILED, adsId!!, error.toString(), redirectData, "0", false, false, ""
                )
            }, {
                if (InterstitialManager.interAdsDismiss != null) {
                    InterstitialManager.interAdsDismiss!!.onAdDismissMainThread()
                    InterstitialManager.interAdsDismiss = null
                }
                if (InterstitialManager.videoAdShownListenerInterstitial != null) {
                    InterstitialManager.videoAdShownListenerInterstitial!!.onAdDismissMainThread(false)
                    InterstitialManager.videoAdShownListenerInterstitial = null
                }
                InterstitialManager.appLovInInterstitialAd = null
                AppLifecycleTracker.isShowPdAppOpen = true
                AppLifecycleTracker.isShowingSdkAds = false
            })
            //endregion
        } else {
            AppLifecycleTracker.isShowPdAppOpen = true
            AppLifecycleTracker.isShowingSdkAds = false
        }
        // Runs after either branch, so a failed display is followed by a fresh load whether or not
        // isShowAdAfterLoading is set.
        InterstitialManager.loadAppLovInInter(
            activity, false,
            "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType = adsType
        )
    }
}
