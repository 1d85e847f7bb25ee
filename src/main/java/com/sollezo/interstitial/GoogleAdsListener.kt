/*
 * Receives Google Mobile Ads events for a standard interstitial and turns them into revenue
 * reports, tracking events, flag updates and reload requests through InterstitialManager. Once the
 * ad is on screen, isShowingSdkAds is set and a replacement ad is requested at once, so the next
 * show does not wait on the closing one. A failed show also triggers a reload. Both closing and
 * failing go to InterstitialManager.interAdsDismiss through onAdDismissMainThread.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsVariableMode
import com.sollezo.utils.AdsPriorityTracker
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.onAdDismissMainThread
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback

class GoogleAdsListener(
    private val activity: Activity,
    private val eventName: String,
    private val response: AdsVariableMode,
    private val adsType: String,
) : InterstitialAdEventCallback {

    override fun onAdImpression() {}

    override fun onAdPaid(value: AdValue) {
        // Revenue is reported only when isRevenueCheck is exactly "1"; a null or empty value skips
        // the report. Each check builds a fresh AdsSharedPrefs to read the config, and
        // googleInterstitialAdId must be set here because the !! throws on null.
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
        // A click sets isShowingSdkAds even though showing has already set it, so the flag stays
        // up until dismissal or failure clears it.
        AppLifecycleTracker.isShowingSdkAds = true
    }

    override fun onAdDismissedFullScreenContent() {
        InterstitialManager.interAdsDismiss?.let { it.onAdDismissMainThread() }
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
        AdsPriorityTracker.trackGoogleShowFailed(activity)
        InterstitialManager.interAdsDismiss?.let { it.onAdDismissMainThread() }
        // When a second ID list is present, the next ad unit is drawn from both lists; otherwise
        // only googleInterID is used. isNotEmpty on a null list yields null, which fails the ==
        // true test and takes the else branch.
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
        // isShowPdAppOpen is raised only on this failure path, not after a normal dismissal.
        AppLifecycleTracker.isShowPdAppOpen = true
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdShowedFullScreenContent() {
        AppLifecycleTracker.isShowingSdkAds = true
        AdsPriorityTracker.trackGoogleShown(activity)
        InterstitialManager.trackAdEvent(
            activity, eventName, adsType, "ON_GOOGLE_ADS_SHOWN", AdsManager.AdsStateType.GOOGLE, AdsManager.AdsStateResult.SHOWN,
            InterstitialManager.googleInterstitialAdId!!, "", "", "0", false, false, ""
        )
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
    }
}
