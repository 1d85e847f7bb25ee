/*
 * Listens only to the display of an AppLovin interstitial, so its load and click callbacks do
 * nothing. A display tracks a SHOWN event and requests a new load. Hiding or a display failure
 * clears both showing flags, then calls and drops the dismiss listener.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

class AppLovInShowListener(
    private val activity: Activity,
    private val eventName: String,
    private val adsType: String
) : MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The id comes from the one recorded when the ad was shown. If none is set, an empty
        // string is reported.
        InterstitialManager.trackAdEvent(
            activity, eventName, adsType,
            "ON_APP_LOV_IN_ADS_SHOWN", AdsManager.AdsStateType.APP_LOV_IN,
            AdsManager.AdsStateResult.SHOWN, InterstitialManager.appLovInInterstitialAdId ?: "", ad.toString(), "", "0", false, false, ""
        )
        //Preload next ad
        InterstitialManager.loadAppLovInInter(
            activity, false,
            "LOAD_REQUEST_AFTER_ADS_SHOWN", adsType = adsType
        )
    }

    override fun onAdClicked(ad: MaxAd) {
    }

    override fun onAdHidden(ad: MaxAd) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        // Unlike AppLovInInterListener, this calls the listener directly rather than through
        // onAdDismissMainThread, and the video listener is left untouched.
        InterstitialManager.interAdsDismiss?.onAdDismiss()
        InterstitialManager.interAdsDismiss = null
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdsUtils.isShowingAds = false
        AppLifecycleTracker.isShowingSdkAds = false
        InterstitialManager.interAdsDismiss?.onAdDismiss()
        InterstitialManager.interAdsDismiss = null
        InterstitialManager.loadAppLovInInter(
            activity, false,
            "LOAD_REQUEST_AFTER_ADS_DISPLAY_FAILED", adsType = adsType
        )
    }
}
