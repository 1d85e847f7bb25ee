/*
 * Defines the shape of a loaded native ad. The companion load passes the unit ID and ads type to
 * CustomNativeAdLoader, which reports the outcome through LoadCallback. A caller then sets
 * adListener to hear about clicks, impressions, closing and show failures. It calls show with a
 * FrameLayout to place the ad into, and destroy to release it.
 */
package com.sollezo.nativeads.customNative

import android.app.Activity
import android.widget.FrameLayout
import com.sollezo.AdsManager

/**
 * CustomNativeAd - Represents a loaded native ad instance that can be shown.
 */
abstract class CustomNativeAd {

    // ==================== CALLBACKS ====================

    /**
     * Listener for ad events.
     */
    interface AdListener {
        fun onAdClicked()
        fun onAdImpression()
        fun onAdClosed()
        /**
         * Show problems come back as text rather than as an exception.
         */
        fun onAdFailedToShow(error: String)
    }

    /**
     * Callback for ad loading.
     */
    interface LoadCallback {
        fun onAdLoaded(ad: CustomNativeAd)
        /**
         * Failure reports carry a campaignId alongside the error text.
         */
        fun onAdFailedToLoad(error: String,campaignId: String)
    }

    // ==================== PROPERTIES ====================

    /** The ad unit ID used to load this ad */
    abstract val adUnitId: String

    /** Ad data model containing all ad information */
    abstract val adData: CustomNativeAdModel

    // ==================== LISTENER ====================

    abstract var adListener: AdListener?

    // ==================== PUBLIC METHODS ====================

    /**
     * Shows the ad in the specified container.
     *
     * @param activity The activity to use for displaying
     * @param eventName The event name
     * @param type The ads native type
     * @param frameLayout The FrameLayout to inflate the ad into
     * @param nativeType The native type
     */
    abstract fun show(activity: Activity,eventName:String,type: AdsManager.NativeAdsType, frameLayout: FrameLayout,nativeType: String)

    /**
     * Destroys the ad and releases resources.
     */
    abstract fun destroy()

    // ==================== COMPANION ====================

    companion object {
        /**
         * Loads a CustomNativeAd for the given ad unit ID.
         *
         * @param activity The activity context
         * @param adUnitId The ad unit ID to load
         * @param adsType The ads type to load
         * @param callback Callback for load success/failure
         */
        fun load(
            activity: Activity,
            adUnitId: String,
            adsType: String,
            callback: LoadCallback
        ) {
            // Returns nothing itself; the ad or the failure reaches the caller only through
            // callback.
            CustomNativeAdLoader.load(activity, adUnitId, adsType, callback)
        }
    }
}
