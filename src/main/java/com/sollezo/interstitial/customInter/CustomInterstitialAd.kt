package com.sollezo.interstitial.customInter

import android.app.Activity

/**
 * CustomInterstitialAd
 *
 * Public entry point for the Custom Interstitial SDK.
 *
 * This class exposes a single static loader that reports back to a LoadCallback.
 *
 * Use load(activity, adUnitId, callback).
 */
abstract class CustomInterstitialAd {

    /** The ad-unit identifier of this ad. */
    abstract val adUnitId: String

    /**
     * The currently registered full-screen tracking callback (impression/click/dismiss/failure).
     */
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    /**
     * Shows the current loaded interstitial ad.
     *
     * @param activity Activity used to show the interstitial.
     */
    abstract fun show(activity: Activity)

    companion object {
        /**
         * Loads an interstitial through [InterstitialLoader] and reports the result to [callback].
         *
         * @param activity Activity context for the load.
         * @param adUnitId Ad-unit identifier to load.
         * @param callback Load success/failure callback.
         */
        fun load(
            activity: Activity,
            adUnitId: String,
            callback: LoadCallback
        ) {
            // Loading is delegated entirely, and this companion holds no state of its own.
            InterstitialLoader.load(activity, adUnitId, callback)
        }
    }

    /**
     * Callback for ad load results.
     *
     * onAdLoaded is invoked with the SDK ad wrapper, otherwise onAdFailedToLoad.
     */
    interface LoadCallback {
        /**
         * A campaign id is passed on both success and failure.
         */
        fun onAdLoaded(ad: CustomInterstitialAd, campaignId: String)
        fun onAdFailedToLoad(error: String, campaignId: String)
    }

    /**
     * Full-screen content lifecycle callback, including app retargeting flags.
     */
    interface FullScreenContentCallback {
        /**
         * Web-ad clicks have their own callback beside onAdClicked, and both carry the same
         * retargeting flags and click event.
         */
        fun onWebAdClicked(
            adData: CustomInterstitialAdModel,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            clickEvent: String,
            isWeb: Boolean
        )

        fun onAdClicked(
            adData: CustomInterstitialAdModel,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            clickEvent: String,
            isWeb: Boolean

        )

        /**
         * installedAdUnitId defaults to empty here and in onAdShowedFullScreenContent, while the
         * failure and impression callbacks must pass it explicitly.
         */
        fun onAdDismissedFullScreenContent(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String = ""
        )

        fun onAdShowedFullScreenContent(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String = ""
        )
        /**
         * Unlike the other callbacks, isWeb comes last here, so positional calls must keep this
         * order.
         */
        fun onAdFailedToShowFullScreenContent(
            error: String,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            isWeb: Boolean
        )
        fun onAdImpression(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String
        )
    }
}
