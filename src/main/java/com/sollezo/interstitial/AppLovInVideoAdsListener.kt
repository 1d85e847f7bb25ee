/*
 * Handles AppLovin MAX callbacks for a video interstitial and passes their outcome to shared state
 * in InterstitialManager, AdsUtils and AppLifecycleTracker. A display failure and a hide both
 * clear the showing flags, report once to videoAdShownListenerInterstitial and then drop it. A
 * successful display logs a SHOWN event and preloads the next ad.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

class AppLovInVideoAdsListener(
    private val activity: Activity,
    private val eventName: String,
    private val adsType: String,
) : MaxAdListener {

    override fun onAdLoaded(ad: MaxAd) {}

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

        // Both showing flags are cleared before the callback runs, so code it triggers sees no ad
        // on screen; false reports that the ad did not appear.
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        InterstitialManager.videoAdShownListenerInterstitial?.onAdDismiss(false)
        InterstitialManager.videoAdShownListenerInterstitial = null

        // Request a fresh AppLovin interstitial after the display failure
        InterstitialManager.loadAppLovInInter(activity, false, "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType)

    }

    override fun onAdDisplayed(ad: MaxAd) {
        InterstitialManager.trackAdEvent(
            activity, eventName, adsType, "ON_APP_LOV_IN_VIDEO_ADS_SHOWN", AdsManager.AdsStateType.APP_LOV_IN, AdsManager.AdsStateResult.SHOWN, InterstitialManager.appLovInInterstitialAdId ?: "",
            ad.toString(), "", "0", false, false, ""
        )

        InterstitialManager.loadAppLovInInter(activity, false, "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType)
    }

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        // true marks a normal close, and nulling the listener afterwards keeps a repeated hide
        // from reporting twice.
        InterstitialManager.videoAdShownListenerInterstitial?.onAdDismiss(true)
        InterstitialManager.videoAdShownListenerInterstitial = null
    }

}
