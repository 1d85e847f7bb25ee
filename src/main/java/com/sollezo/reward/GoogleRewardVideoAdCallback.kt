/*
 * Handles events for one shown Google rewarded video ad, using the activity, event name, remote
 * config and ad type it is built with. It mirrors the plain reward callback but reports to
 * RewardManager.videoAdShownListenerReward with a result flag: true when the ad is dismissed,
 * false when it fails to show. Revenue is sent only when the config's isRevenueCheck equals "1".
 * While the ad or a click holds the screen, the shared isShowingSdkAds flag stays true. A show or
 * a failed show updates AdsPriorityTracker, and either one starts the next Google reward load from
 * the config's ID lists.
 */
package com.sollezo.reward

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
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback

class GoogleRewardVideoAdCallback(
    private val activity: Activity,
    private val eventName: String,
    private val response: AdsVariableMode,
    private val adsType: String

) : RewardedAdEventCallback {

    /**
     * The method returns early unless isRevenueCheck is a non-empty "1". In that case the micros
     * value and googleRewardAdId are reported under the "REWARDED" type.
     */
    override fun onAdPaid(value: AdValue) {
        if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck != null && !(
                    AdsUtils().isStringNullOrEmpty(
                        AdsSharedPrefs(activity).adsConfig.isRevenueCheck
                    ))
        ){
            if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck!! != "1"){
                return
            }
        }else{
            return
        }
        RewardManager.apply {
            AdsSdk.revenueApiCall(
                activity, eventName, "REWARDED", "1",
                googleRewardAdId!!, value.valueMicros.toString()
            )
        }
    }
    override fun onAdClicked() {
        // A click keeps isShowingSdkAds true. Only a dismissal or a failed show below sets it back
        // to false.
        AppLifecycleTracker.isShowingSdkAds = true
    }

    override fun onAdDismissedFullScreenContent() {
        RewardManager.apply {
            if (videoAdShownListenerReward != null) {
                // Passing true tells the listener that the video closed normally after being
                // shown.
                videoAdShownListenerReward!!.onAdDismissMainThread(true)
            }
        }
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
        AdsPriorityTracker.trackGoogleShowFailed(activity)
        RewardManager.apply {
            if (videoAdShownListenerReward != null) {
                // Passing false tells the listener that the video never showed, so the caller can
                // treat the reward flow as failed.
                videoAdShownListenerReward!!.onAdDismissMainThread(false)
            }

            // If a non-empty googleRewardID2 exists, the next ID is picked from both lists.
            // Otherwise it is picked from googleRewardID alone.
            if (response.googleRewardID2 != null && !response.googleRewardID2.isNullOrEmpty()){
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID,
                    response.googleRewardID2), adsType)
            }else
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID), adsType)
        }
        AppLifecycleTracker.apply {
            // Only the failure path sets isShowPdAppOpen to true, along with clearing the SDK
            // showing flag.
            isShowPdAppOpen = true
            isShowingSdkAds = false
        }
    }

    override fun onAdImpression() {
    }

    override fun onAdShowedFullScreenContent() {

        AppLifecycleTracker.isShowingSdkAds = true

        AdsPriorityTracker.trackGoogleShown(activity)

        RewardManager.apply {
            trackAdEvent(
                activity = activity,
                eventName = eventName,
                adsType = adsType,
                status = "ON_GOOGLE_VIDEO_ADS_SHOWN",
                adsStateType = AdsManager.AdsStateType.GOOGLE,
                adsStateResult = AdsManager.AdsStateResult.SHOWN,
                googleRewardAdId!!,
                "", "0", "", false, false, ""
            )

            // The following ad is requested while this video is still on screen, using the same
            // choice between one and two ID lists as the failure path.
            if (response.googleRewardID2 != null && !response.googleRewardID2.isNullOrEmpty()){
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID, response.googleRewardID2), adsType)
            }else
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID), adsType)
        }
    }

    override fun onAdMetadataChanged() {
        super.onAdMetadataChanged()
    }
}
