/*
 * Turns full-screen events from a custom interstitial into tracked events and updates to shared
 * state in InterstitialManager and AdsUtils. Each tracked event reads
 * InterstitialManager.customInterstitialAdId, which the load callback sets. Dismissal and show
 * failure both clear AdsUtils.isShowingAds, fire the registered dismiss listener once and then
 * start a preload so the next show has a fresh ad. The activity, eventName and adsType given at
 * construction are passed to every tracked event.
 */
package com.sollezo.interstitial

import android.app.Activity
import com.sollezo.AdsManager
import com.sollezo.interstitial.customInter.CustomInterstitialAd
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsUtils
import com.google.gson.Gson

class CustomInterShowCallback(
    private val activity: Activity,
    private val eventName: String,
    private val adsType: String
) : CustomInterstitialAd.FullScreenContentCallback {
    /**
     * Web and non-web ads differ only in the event name. Requires customInterstitialAdId to be
     * set, since it is read with !!.
     */
    override fun onAdShowedFullScreenContent(
        isWeb: Boolean,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String
    ) {
        if (isWeb) {
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_WEB_INTER_ADS_SHOWN",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.SHOWN,
                InterstitialManager.customInterstitialAdId!!,
                "",
                "",
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        } else {
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_INTER_ADS_SHOWN",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.SHOWN,
                InterstitialManager.customInterstitialAdId!!,
                "",
                "",
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        }
        AdsLogger.e(activity, "customInterShow", "onAdShowedFullScreenContent")
    }

    override fun onAdDismissedFullScreenContent(
        isWeb: Boolean,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String
    ) {
        // This flag is reset before the listener fires, so any code run by onAdDismiss already
        // sees that no ad is showing.
        AdsUtils.isShowingAds = false
        // The listener is cleared right after it fires, so a later dismissal or show failure does
        // not call it again. The null check skips this step when no caller registered a listener.
        if (InterstitialManager.interAdsDismiss != null) {
            InterstitialManager.interAdsDismiss?.onAdDismiss()
            InterstitialManager.interAdsDismiss = null
        }
        // As with the show event, only the event name separates web closes from non-web closes.
        // For example, a web close records ON_CUSTOM_WEB_INTER_ADS_CLOSED with the stored campaign
        // id.
        if (isWeb) {
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_WEB_INTER_ADS_CLOSED",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.CLOSED,
                InterstitialManager.customInterstitialAdId!!,
                "",
                "",
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        } else {
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_INTER_ADS_CLOSED",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.CLOSED,
                InterstitialManager.customInterstitialAdId!!,
                "",
                "",
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        }
        // Preloading comes after the close event is tracked because tracking reads
        // customInterstitialAdId, which the next load's callback overwrites.
        InterstitialManager.customInterLoad(activity, "PRELOAD", adsType)
        AdsLogger.e(activity, "customInterShow", "onAdDismissedFullScreenContent")
    }

    override fun onAdFailedToShowFullScreenContent(
        error: String,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String,
        isWeb: Boolean
    ) {
        // Same cleanup and preload as dismissal, but no event is tracked, so this path never reads
        // customInterstitialAdId.
        AdsUtils.isShowingAds = false
        if (InterstitialManager.interAdsDismiss != null) {
            InterstitialManager.interAdsDismiss?.onAdDismiss()
            InterstitialManager.interAdsDismiss = null
        }
        // The preload runs even though nothing was shown, so a failed show still starts a load for
        // the next request.
        InterstitialManager.customInterLoad(activity, "PRELOAD", adsType)
        // The error text goes only to the log and is not sent in any tracked event.
        AdsLogger.e(activity, "customInterShow", "onAdFailedToShowFullScreenContent: $error")
    }

    override fun onAdClicked(
        adData: CustomInterstitialAdModel,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String,
        clickEvent: String,
        isWeb: Boolean
    ) {
        // Unlike the show and close events, a click event carries the ad model serialized by Gson,
        // and its name ends with clickEvent. For example, clickEvent "X" on a web ad gives
        // ON_CUSTOM_WEB_INTER_ADS_CLICKED_X.
        if (isWeb) {
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_WEB_INTER_ADS_CLICKED_$clickEvent",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.CLICKED,
                InterstitialManager.customInterstitialAdId!!,
                "",
                Gson().toJson(adData),
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        } else {
            // This branch differs from the web branch above only in the event name prefix.
            InterstitialManager.trackAdEvent(
                activity,
                eventName,
                adsType,
                "ON_CUSTOM_INTER_ADS_CLICKED_$clickEvent",
                AdsManager.AdsStateType.CUSTOM_ADS,
                AdsManager.AdsStateResult.CLICKED,
                InterstitialManager.customInterstitialAdId!!,
                "",
                Gson().toJson(adData),
                "1",
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        }
        AdsLogger.e(activity, "customInterShow", "onAdClicked")
    }

    /**
     * Always records the web click event name, whatever isWeb holds, and unlike onAdClicked it
     * writes no log line.
     */
    override fun onWebAdClicked(
        adData: CustomInterstitialAdModel,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String,
        clickEvent: String,
        isWeb: Boolean
    ) {
        InterstitialManager.trackAdEvent(
            activity,
            eventName,
            adsType,
            "ON_CUSTOM_WEB_INTER_ADS_CLICKED_$clickEvent",
            AdsManager.AdsStateType.CUSTOM_ADS,
            AdsManager.AdsStateResult.CLICKED,
            InterstitialManager.customInterstitialAdId!!,
            "",
            Gson().toJson(adData),
            "1",
            isAppReTargeting,
            isAppIsInstalled,
            installedAdUnitId
        )
    }

    /**
     * Impressions are only logged. No event is tracked and no shared state changes, so this path
     * does not read customInterstitialAdId.
     */
    override fun onAdImpression(
        isWeb: Boolean,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String
    ) {
        AdsLogger.e(activity, "customInterShow", "onAdImpression")
    }
}
