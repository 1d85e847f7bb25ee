/*
 * Receives Google Mobile Ads events for a video interstitial and reports the result to
 * InterstitialManager.videoAdShownListenerInterstitial. Revenue and tracking match the standard
 * interstitial listener, but reload timing differs: the replacement ad is requested after the ad
 * closes or fails to show, not when it appears. The listener gets true for a normal close and
 * false for a failed show. Numbered AdsLogger markers 4, 5 and 6 trace the dismiss, failure and
 * shown paths.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsVariableMode
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback

class GoogleVideoAdsListener(
    private val activity: Activity,
    private val eventName: String,
    private val response: AdsVariableMode,
    private val adsType: String,
) : InterstitialAdEventCallback {

    override fun onAdImpression() {}

    override fun onAdPaid(value: AdValue) {
        // This uses the same revenue gate as the standard listener: only an isRevenueCheck of "1"
        // sends a report, with the ad value passed as its micros in string form.
        if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck != null && !AdsUtils().isStringNullOrEmpty(AdsSharedPrefs(activity).adsConfig.isRevenueCheck)) {
            if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck!! == "1") {
                // Revenue API Call
                AdsSdk.revenueApiCall(
                    activity,
                    eventName,
                    "INTERSTITIAL",
                    "1",
                    InterstitialManager.googleInterstitialAdId!!,
                    value.valueMicros.toString()
                )
            }
        }
    }

    override fun onAdClicked() {
        AppLifecycleTracker.isShowingSdkAds = true
    }

    override fun onAdDismissedFullScreenContent() {
        AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 4")
        // true tells the caller the ad was shown and then closed; the listener field itself stays
        // set here.
        InterstitialManager.videoAdShownListenerInterstitial?.let { it.onAdDismissMainThread(true) }
        // When googleInterID2 is non-empty, the next ID is drawn from both lists, otherwise only
        // from googleInterID; a null second list falls into the else branch.
        if (response.googleInterID2?.isNotEmpty() == true) {
            InterstitialManager.loadGoogleInter(
                activity,
                eventName,
                AdsUtils().randomArrayPicker(response.googleInterID, response.googleInterID2),
                adsType
            )
        } else {
            InterstitialManager.loadGoogleInter(
                activity,
                eventName,
                AdsUtils().randomArrayPicker(response.googleInterID),
                adsType
            )
        }
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
        AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 5")
        AdsPriorityTracker.trackGoogleShowFailed(activity)
        // false separates this failed show from the normal close, which reports true.
        InterstitialManager.videoAdShownListenerInterstitial?.let { it.onAdDismissMainThread(false) }
        if (response.googleInterID2?.isNotEmpty() == true) {
            InterstitialManager.loadGoogleInter(
                activity,
                eventName,
                AdsUtils().randomArrayPicker(response.googleInterID, response.googleInterID2),
                adsType
            )
        } else {
            InterstitialManager.loadGoogleInter(
                activity,
                eventName,
                AdsUtils().randomArrayPicker(response.googleInterID),
                adsType
            )
        }
        // As in the standard listener, only the failed show raises isShowPdAppOpen, and
        // isShowingSdkAds is cleared last, after the reload request.
        AppLifecycleTracker.isShowPdAppOpen = true
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdShowedFullScreenContent() {
        AppLifecycleTracker.isShowingSdkAds = true
        AdsLogger.e(activity, "GoogleAds_Inter", "ShowVideoAds: 6")
        // No reload is requested here; onAdDismissedFullScreenContent requests one once the video
        // closes.
        AdsPriorityTracker.trackGoogleShown(activity)
        InterstitialManager.trackAdEvent(
            activity, eventName, adsType, "ON_GOOGLE_VIDEO_ADS_SHOWN", AdsManager.AdsStateType.GOOGLE, AdsManager.AdsStateResult.SHOWN,
            InterstitialManager.googleInterstitialAdId!!, "", "", "0", false, false, ""
        )
    }
}
