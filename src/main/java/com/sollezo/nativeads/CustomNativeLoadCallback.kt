/*
 * Carries the activity, frame and event labels into CustomNativeAd's load callback, so a result
 * can be rendered or passed back without the requester keeping state.
 */
package com.sollezo.nativeads

import android.app.Activity
import android.widget.FrameLayout
import com.sollezo.AdsManager
import com.sollezo.models.AdsCommonModel
import com.sollezo.nativeads.customNative.CustomNativeAd

/**
 * Load callback of the custom step of the native waterfall. A loaded ad is shown in the frame,
 * where it replaces the shimmer. A failed load falls back to the config's custom images when there
 * are any; otherwise onFailed lets the waterfall go on to the next priority.
 */
class CustomNativeLoadCallback(
    private val activity: Activity,
    private val onFailed: () -> Unit,
    private val eventName: String,
    private val type: AdsManager.NativeAdsType,
    private val frameLayout: FrameLayout,
    private val typeStr: String,
    private val onLoaded: () -> Unit,
    private val customIds: List<AdsCommonModel>?
) : CustomNativeAd.LoadCallback {

    override fun onAdLoaded(ad: CustomNativeAd) {
        // The ad is shown before onLoaded runs, so the requester hears of success only after the
        // frame has the ad.
        ad.show(activity, eventName, type, frameLayout, typeStr)
        onLoaded()
    }

    override fun onAdFailedToLoad(error: String, campaignId: String) {
        if (!customIds.isNullOrEmpty()) {
            // On this path neither onLoaded nor onFailed runs, and the error text and campaignId
            // are not used.
            NativeManager.generateCustomNative(activity, eventName, customIds, frameLayout, typeStr)
        } else {
            onFailed()
        }
    }
}
