/*
 * Defines the contract for a custom rewarded ad. A loaded instance has an ad unit id, is shown on
 * an Activity, and reports reward and full-screen events to listeners set on it. Loading goes
 * through the companion's load, which passes the request to RewardedLoader. Load outcomes are
 * typed by LoadCallback and carry a campaign id.
 */
package com.sollezo.reward.customReward

import android.app.Activity
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel

/**
 * Implementations supply the ad unit id, showing, and storage for the two listeners. A null
 * listener may be passed to either setter.
 */
abstract class CustomRewardedAd {

    abstract val adUnitId: String

    abstract fun show(activity: Activity)

    abstract fun setOnUserEarnedRewardListener(
        listener: OnUserEarnedRewardListener?
    )

    abstract fun setFullScreenContentCallback(
        callback: FullScreenContentCallback?
    )

    interface OnUserEarnedRewardListener {
        fun onUserEarnedReward()
    }

    interface FullScreenContentCallback {
        /**
         * Every event carries the same web, retargeting, installed and installedAdUnitId values.
         * In onAdFailedToShowFullScreenContent isWeb comes last, and in onAdClicked it also comes
         * last, so argument order differs between methods.
         */
        fun onAdShowedFullScreenContent(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String
        )

        fun onAdDismissedFullScreenContent(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String
        )

        fun onAdFailedToShowFullScreenContent(
            error: String,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            isWeb: Boolean
        )

        /**
         * Click events also pass the clicked CustomInterstitialAdModel and a free-form extra
         * string.
         */
        fun onWebAdClicked(
            ad: CustomInterstitialAdModel,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            extra: String
        )

        fun onAdImpression(
            isWeb: Boolean,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String
        )

        fun onAdClicked(
            ad: CustomInterstitialAdModel,
            isAppReTargeting: Boolean,
            isAppIsInstalled: Boolean,
            installedAdUnitId: String,
            extra: String,
            isWeb: Boolean
        )
    }

    interface LoadCallback {
        /**
         * The campaign id is passed on both success and failure.
         */
        fun onAdLoaded(ad: CustomRewardedAd, campaignId: String)
        fun onAdFailedToLoad(error: String, campaignId: String)
    }

    companion object {
        fun load(
            activity: Activity,
            adUnitId: String,
            callback: LoadCallback
        ) {
            // Nothing is returned here, so a caller obtains the ad only through the LoadCallback
            // type it passes in.
            RewardedLoader.load(activity, adUnitId, callback)
        }
    }
}
