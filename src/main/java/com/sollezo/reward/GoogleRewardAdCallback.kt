/*
 * Handles events for one shown Google rewarded ad, using the activity, event name, remote config
 * and ad type it is built with. Revenue is reported only when the stored config's isRevenueCheck
 * is exactly "1". AppLifecycleTracker.isShowingSdkAds is set when the ad is shown or clicked, and
 * cleared when it is dismissed or fails to show. In both of those cases,
 * RewardManager.rewardAdsDismiss is notified. A successful show and a failed show each log the
 * result to AdsPriorityTracker and start loading the next Google reward ad, with its ID picked
 * from the config lists.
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

class GoogleRewardAdCallback(
    private val activity: Activity,
    private val eventName: String,
    private val response: AdsVariableMode,
    private val adsType: String

) : RewardedAdEventCallback {

    override fun onAdPaid(value: AdValue) {
        // If isRevenueCheck is null, empty or any value other than "1", the method returns before
        // reporting. For example, "0" skips the call, while "1" sends valueMicros as a string.
        // googleRewardAdId must be non-null at that point, or the !! throws.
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
        // In this class the flag is also set on a click, and it is cleared only on dismissal or a
        // failed show.
        AppLifecycleTracker.isShowingSdkAds = true
    }

    override fun onAdDismissedFullScreenContent() {
        RewardManager.apply {
            if (rewardAdsDismiss != null) {
                rewardAdsDismiss!!.onAdDismissMainThread()
            }
        }
        AppLifecycleTracker.isShowingSdkAds = false
    }

    override fun onAdFailedToShowFullScreenContent(adError: FullScreenContentError) {
        AdsPriorityTracker.trackGoogleShowFailed(activity)
        RewardManager.apply {
            if (rewardAdsDismiss != null) {
                rewardAdsDismiss!!.onAdDismissMainThread()
            }

            // When googleRewardID2 holds a value, randomArrayPicker receives both ID lists to
            // choose from. Otherwise it picks only from googleRewardID.
            if (response.googleRewardID2 != null && !response.googleRewardID2.isNullOrEmpty()){
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID,
                    response.googleRewardID2), adsType)
            }else
                loadGoogleReward(activity, eventName, AdsUtils().randomArrayPicker(response.googleRewardID), adsType)
        }
        AppLifecycleTracker.apply {
            // In this class, isShowPdAppOpen is set only when a show fails, never on a normal
            // dismissal.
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
                status = "ON_GOOGLE_ADS_SHOWN",
                adsStateType = AdsManager.AdsStateType.GOOGLE,
                adsStateResult = AdsManager.AdsStateResult.SHOWN,
                googleRewardAdId!!,
                "", "0", "", false, false, ""
            )

            // The next load starts right after this ad appears, not after it is dismissed, so a
            // replacement can be ready sooner.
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
