/*
 * Receives the result of a Google interstitial load and keeps InterstitialManager's Google queue
 * filled. A loaded ad is paired with its unit id and queued up to the interLoadCount cap. While
 * the queue stays below that cap, another load starts through loadOnlyGoogle. A failed load clears
 * the loading flag, then either hands control to the caller's onLoadAgain or tracks a FAILED
 * event, never both.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd

class GoogleInterListener(
    private val activity: Activity,
    private val adsId: String,
    private val eventName: String,
    private val adsType: String,
    private val callAgain: Boolean,
    private val onLoadAgain: () -> Unit
) : AdLoadCallback<InterstitialAd> {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        AdsLogger.e(activity, "GoogleAds_Inter_963.", "onAdsLoaded: $interstitialAd")
        InterstitialManager.isGoogleLoading = false
        // With a cap of 2 and an empty queue, the ad is queued and the check below starts one more
        // load. With the queue already at 2, the ad is dropped and no load starts.
        if (InterstitialManager.googleAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).interLoadCount)) {
            InterstitialManager.googleAdsQueue.addLast(interstitialAd to adsId)
        }

        if (InterstitialManager.googleAdsQueue.size < AdsSharedPrefs(activity).getInt(AdsSharedPrefs(activity).interLoadCount)) {
            InterstitialManager.loadOnlyGoogle(activity, eventName, adsType = adsType)
        }
        AdsPriorityTracker.trackGoogleSuccess(activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        AdsLogger.e(activity, "GoogleAds_Inter", "onAdsFailedToLoad: $loadAdError")
        AdsLogger.e(activity, "GoogleAds_Inter", "onAdsFailedToLoadFlag: $callAgain")
        AdsPriorityTracker.trackGoogleFail(activity)
        InterstitialManager.isGoogleLoading = false
        // callAgain decides between retrying through the caller and reporting. The FAILED event is
        // tracked only on the else branch.
        if (callAgain) {
            AdsLogger.e(activity, "GoogleAds_Inter", "onAdsFailedToLoadFlag: Enter")
            onLoadAgain()
        } else {
            AdsLogger.e(activity, "GoogleAds_Inter", "onAdsFailedToLoadFlag: Else")
            InterstitialManager.trackAdEvent(
                activity, eventName, adsType,
                "ON_GOOGLE_ADS_FAILED", AdsManager.AdsStateType.GOOGLE,
                AdsManager.AdsStateResult.FAILED, adsId, loadAdError.toString(), "", "0", false, false, ""
            )
        }
    }
}
