/*
 * Keeps at most one preloaded full-screen native ad in a process-wide singleton and hands it to
 * FullScreenNativeActivity for display. preLoad reads ad unit ids from AdsSharedPrefs and calls
 * preload, which starts a load only when no ad is held and none is loading. showAds and show use
 * the held ad and clear the slot so another can load, or reload and dismiss at once when nothing
 * is held. The fields adsType, adsId, nativeAd and isLoading are shared by every caller with no
 * locking; the load results change them on the main looper.
 */
package com.sollezo.nativeads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.CustomNativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest

object FullScreenNativeManager {
    private const val TAG = "FULL_SCREEN_NATIVE"
    /**
     * Written by preLoad's callbacks, then passed back to preLoad by show and showAds when they
     * reload.
     */
    private var adsType = ""

    private var adsId = ""
    internal var nativeAd: NativeAd? = null

    /**
     * Set before a request starts and cleared on the main looper when it ends, so a second preload
     * call returns early while a request is pending.
     */
    internal var isLoading = false

    private fun trackAdEvent(
        activity: Activity,
        eventName: String,
        adsType: String,
        status: String,
        adsStateType: AdsManager.AdsStateType,
        adsStateResult: AdsManager.AdsStateResult,
        adsId: String,
        data: String,
        adsMaster: String,
        json: String
    ) {
        // Logs the event, then forwards it to AdsSdk.adsEventApiCall with the fixed category
        // "INTERSTITIAL_ADS" and constant trailing flags.
        AdsLogger.e(
            activity,
            "AdsFailCheck",
            "trackAdEvent: EventName: $eventName \nAdsType: $adsType \nStatus: $status \nAdsId: $adsId \nData: $data \nJson: $json"
        )

        AdsSdk.adsEventApiCall(
            activity,
            eventName,
            adsType,
            "INTERSTITIAL_ADS",
            status,
            adsStateType.value,
            adsStateResult.value,
            adsId,
            data,
            json,
            adsMaster,
            true,
            false,
            false,
            ""
        )
    }

    fun preLoad(activity: Activity, value: String) {
        val adsConfig = AdsSharedPrefs(activity).adsConfig
        preload(
            activity, adsConfig.googleBigNativeID,
            {
                adsType = value
            },
            {
                // A failed first load is retried once, only when isAdsLoadAgain is non-null,
                // non-empty and enabled. If the retry also fails, the PRELOAD failure event is
                // sent with the ad id picked last.
                if (adsConfig.isAdsLoadAgain != null && !AdsUtils().isStringNullOrEmpty(adsConfig.isAdsLoadAgain)) {
                    if (AdsUtils().isFlagEnabled(adsConfig.isAdsLoadAgain)) {
                        preload(
                            activity, adsConfig.googleBigNativeID,
                            {
                                adsType = value
                            },
                            {
                                adsType = value
                                trackAdEvent(
                                    activity, "PRELOAD", value, "ON_NATIVE_INTERSTITIAL_FAILED",
                                    AdsManager.AdsStateType.GOOGLE, AdsManager.AdsStateResult.FAILED, adsId, "", "0", ""
                                )
                            }
                        )
                    }
                }
            }
        )
    }

    fun preload(activity: Activity, adIds: List<String>?, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // This early return calls neither onSuccess nor onFailed, so a caller can get no callback
        // at all when a load is already pending or an ad is held.
        if (isLoading || nativeAd != null) return

        // When randomAdsId gives null or an empty string, no request is made and onFailed runs at
        // once on the calling thread.
        val pickedId = AdsUtils().randomAdsId(adIds)
        if (!pickedId.isNullOrEmpty()) {
            adsId = pickedId
            AdsLogger.e(activity, TAG, "loadNative -> activity: $adsId")
            isLoading = true

            val adRequest = NativeAdRequest.Builder(adsId, listOf(NativeAd.NativeAdType.NATIVE)).build()

            NativeAdLoader.load(
                adRequest,
                object : NativeAdLoaderCallback {
                    override fun onNativeAdLoaded(ad: NativeAd) {
                        val handler = Handler(Looper.getMainLooper())
                        // State changes and caller callbacks run on the main looper. Apart from
                        // clearing isLoading, they are dropped if the activity has been destroyed
                        // or is finishing, and the ad is then destroyed.
                        handler.post {
                            isLoading = false
                            if (activity.isDestroyed || activity.isFinishing) {
                                ad.destroy()
                                return@post
                            }

                            nativeAd = ad
                            AdsLogger.e(activity, TAG, "loadNative -> onAdLoad: $nativeAd")
                            onSuccess()
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            isLoading = false
                            // The failure is dropped when the activity is gone, so preLoad's retry
                            // does not run in that case.
                            if (activity.isDestroyed || activity.isFinishing) return@post

                            AdsLogger.e(activity, TAG, "loadNative -> onAdFailedToLoad: $loadAdError")
                            onFailed()
                        }
                    }

                    override fun onAdLoadingCompleted() {
                        super.onAdLoadingCompleted()
                    }

                    override fun onBannerAdLoaded(bannerAd: BannerAd) {
                        super.onBannerAdLoaded(bannerAd)
                    }

                    override fun onCustomNativeAdLoaded(customNativeAd: CustomNativeAd) {
                        super.onCustomNativeAdLoaded(customNativeAd)
                    }
                }
            )
        } else {
            isLoading = false
            onFailed()
        }
    }

    fun isAvailable(): Boolean {
        return nativeAd != null
    }

    fun showAds(activity: Activity, eventName: String, onAdsDismiss: AdsUtils.OnAdsDismiss?) {
        AdsLoader.showLoader(activity)
        if (isAvailable()) {
            show(activity, eventName, onAdsDismiss)
        } else {
            // With no ad ready, the loader is hidden, a new load is started for the last adsType
            // and the caller continues as if the ad had been dismissed.
            AdsLoader.dismissLoader()

            preLoad(activity, adsType)

            onAdsDismiss?.onAdDismiss()
        }
    }

    fun show(activity: Activity, eventName: String, onAdsDismiss: AdsUtils.OnAdsDismiss?) {
        if (nativeAd == null) {
            onAdsDismiss?.onAdDismiss()

            preLoad(activity, adsType)
            return
        }

        // The event name, adsType and adsId go to the activity before it starts. The slot is then
        // cleared without calling destroy(), so the ad handed over stays usable and the next
        // preload is not blocked.
        FullScreenNativeActivity.setNativeAd(activity, nativeAd, eventName, adsType, adsId, onAdsDismiss)

        AdsLoader.dismissLoader()

        activity.startActivity(Intent(activity, FullScreenNativeActivity::class.java))

        nativeAd = null
    }

    /**
     * Releases any held ad and clears isLoading. A request that is still pending can still fill
     * nativeAd when it completes.
     */
    fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
        isLoading = false
    }
}
