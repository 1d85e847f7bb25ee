/*
 * Receives the result of loading a custom interstitial and records it in InterstitialManager's
 * shared fields. Success stores the ad and its campaign id, and failure clears both and tracks a
 * failure event.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.interstitial.customInter.CustomInterstitialAd

class CustomInterLoadCallback(
    private val activity: Activity,
    private val eventName: String,
    private val adsType: String
) : CustomInterstitialAd.LoadCallback {
    override fun onAdLoaded(ad: CustomInterstitialAd, campaignId: String) {
        InterstitialManager.customInterstitialAd = ad
        InterstitialManager.customInterstitialAdId = campaignId
    }

    override fun onAdFailedToLoad(error: String, campaignId: String) {
        // Both shared fields are cleared together so the stored ad and id stay in step. The
        // failure event therefore takes its campaign id and error from this callback's arguments,
        // not from the shared field.
        InterstitialManager.customInterstitialAd = null
        InterstitialManager.customInterstitialAdId = null
        InterstitialManager.trackAdEvent(
            activity,
            eventName,
            adsType,
            "ON_CUSTOM_INTER_ADS_FAILED",
            AdsManager.AdsStateType.CUSTOM_ADS,
            AdsManager.AdsStateResult.FAILED,
            campaignId,
            error,
            "",
            "1",
            false,
            false,
            ""
        )
    }
}
