/*
 * Loads one custom native ad for an ad unit and reports the result through a
 * CustomNativeAd.LoadCallback. load hands off to loadWithRetry, which first gets the advertising
 * id, then builds a request body with AdsSdk.fields.interAds and sends it through BaseApiCall in a
 * coroutine on Dispatchers.Main. It then acts on the response status. On success it takes the
 * native payload, or maps the interstitial payload onto CustomNativeAdModel, and then does one of
 * three things: refuses the ad because the app is already installed, delivers it at once, or first
 * preloads its media through Glide or LottieCacheManager. Each path ends in onAdLoaded with a
 * CustomNativeAdImpl, or in onAdFailedToLoad with a message and either a campaign id or an empty
 * string.
 */
package com.sollezo.nativeads.customNative

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.Log
import com.sollezo.AdsSdk
import com.sollezo.DataGetClass
import com.sollezo.models.GetAds
import com.sollezo.repo.AsyncCall
import com.sollezo.repo.BaseApiCall
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.LottieCacheManager
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.DiskCacheStrategy
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.Priority
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The object holds no fields, so each load keeps its own request id, response and adData in local
 * closures, and concurrent loads share no mutable state here.
 */
object CustomNativeAdLoader {

    /**
     * Public entry point that returns at once; the result arrives later through callback, after
     * the advertising id lookup, the network call and any media preload have finished.
     */
    fun load(
        context: Activity,
        adUnitId: String,
        adsType: String,
        callback: CustomNativeAd.LoadCallback
    ) {
        loadWithRetry(context, adUnitId, adsType, callback, attempt = 1)
    }

    /**
     * Runs the whole pipeline. The Activity is passed to the advertising id lookup, the request
     * builder, the API call, the install check and LottieCacheManager, while Glide receives its
     * applicationContext.
     */
    private fun loadWithRetry(
        context: Activity,
        adUnitId: String,
        adsType: String,
        callback: CustomNativeAd.LoadCallback,
        attempt: Int
    ) {
        // A fresh random request id for each call is passed both to interAds and to makeApiCall,
        // so the request body and the API call carry the same id.
        val reqId = AsyncCall().getRandomFromMinToMax(1, 1_000_000)

        // Everything below runs inside the advertising id callback, so no request is built until
        // that id is available. Callbacks made directly in the launched block run on
        // Dispatchers.Main, while those inside the Glide and Lottie listeners run on whatever
        // thread those helpers use.
        DataGetClass.getAdvertisingId(context) { adsId ->
            CoroutineScope(Dispatchers.Main).launch {
                // Builds the request payload; the literal "3" is passed as it is, alongside the ad
                // unit, advertising id and adsType.
                val jsonResponse = AdsSdk.fields.interAds(
                    reqId,
                    adUnitId,
                    adsId,
                    "3",
                    adsType,
                    context
                )

                // Sends the request and parses the reply into GetAds; a null result is treated
                // below as a network failure.
                val response = BaseApiCall.makeApiCall(
                    context,
                    reqId,
                    jsonResponse,
                    GetAds::class.java,
                    callType = BaseApiCall.ApiName.InterAdsApi
                )

                // With a null response there is no ad data to take a campaign id from, so the
                // failure carries an empty string. return@launch then ends the coroutine before
                // onResponse is reached.
                if (response == null) {
                    Log.e("CustomAdsCheck", "CustomNativeAdLoader - load failed: network response null")
                    callback.onAdFailedToLoad("Network call failed", "")
                    return@launch
                }

                // Acts on responseStatus. onSuccess takes response.customNativeAd, or, when that
                // is null, copies customInterstitialAd into a CustomNativeAdModel: appTitle fills
                // both title fields, image fills both image fields, btnText fills both button
                // fields, and adsType is set to "". onFail and onTwo both fail with the server's
                // responseMessage, or a fixed status text, and an empty campaign id.
                BaseApiCall.onResponse(
                    response.responseStatus,
                    onSuccess = {

                        var customNativeAdData: CustomNativeAdModel? =
                            response.customNativeAd
                        if (customNativeAdData == null) {
                            // Fall back to the interstitial payload, mapped onto the native model
                            customNativeAdData =
                                response.customInterstitialAd?.let { interModel ->
                                    CustomNativeAdModel(
                                        image = interModel.image,
                                        campaignId = interModel.campaignId,
                                        titleSnake = interModel.appTitle,
                                        description = interModel.description,
                                        title = interModel.appTitle,
                                        rating = interModel.rating,
                                        appIcon = interModel.appIcon,
                                        imageSnake = interModel.image,
                                        ctaButtonText = interModel.btnText,
                                        btnTextSnake = interModel.btnText,
                                        adsType = "",
                                        packageName = interModel.packageName,
                                        redirectUrl = interModel.redirectUrl,
                                        isS2S = interModel.isS2S,
                                        timer = interModel.timer,
                                        webUrl = interModel.webUrl,
                                        isTestMode = interModel.isTestMode
                                    )
                                }
                        }

                        val adData = customNativeAdData

                        if (adData == null) {
                            // Reached only when the response has neither a native nor an
                            // interstitial payload.
                            Log.e("CustomAdsCheck", "CustomNativeAdLoader - load failed: no ad data available in response")
                            callback.onAdFailedToLoad("No ad data available", "")
                        } else {

                            // The installed-app check runs first and takes priority over the
                            // adsType flag below. If the advertised package is already on the
                            // device, the ad can only be delivered in retargeting mode. A null or
                            // empty packageName skips this check entirely.
                            if (!adData.packageName.isNullOrEmpty() &&
                                AdsUtils().isAppInstalled(
                                    context,
                                    adData.packageName
                                )
                            ) {
                                // An installed app has three outcomes: isRetargeting null or empty
                                // fails here, exactly "1" preloads and delivers the ad, and any
                                // other value, such as "0", reaches the final else and also fails.
                                if (response.isRetargeting == null ||
                                    AdsUtils().isStringNullOrEmpty(response.isRetargeting)
                                ) {
                                    // checkNotNull throws IllegalStateException when campaignId is
                                    // null, so this failure report needs the payload to carry a
                                    // campaign id.
                                    callback.onAdFailedToLoad("App is already installed", checkNotNull(adData.campaignId))
                                } else if (response.isRetargeting == "1") {
                                    // resolvedImage from CustomNativeAdModel gives the media URL,
                                    // and its file extension alone chooses the preload strategy
                                    // below.
                                    val adMediaUrlRetargeting = adData.resolvedImage
                                    // For a video URL, Glide preloads it, but both listener
                                    // methods deliver the ad, so a failed video preload never
                                    // becomes a load failure.
                                    if (adMediaUrlRetargeting.endsWith(".mp4", ignoreCase = true)) {
                                        Glide.with(context.applicationContext)
                                            .load(adMediaUrlRetargeting)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .priority(Priority.HIGH) // Set high priority for preloading
                                            .listener(object : RequestListener<Drawable> {
                                                // Failure is handled exactly like onResourceReady
                                                // below: the ad is still delivered.
                                                override fun onLoadFailed(
                                                    e: GlideException?,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                    return false // Don't prevent implementation from handling
                                                }

                                                override fun onResourceReady(
                                                    resource: Drawable,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    dataSource: DataSource,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                    return false // Don't prevent implementation from handling
                                                }
                                            })
                                            .preload()
                                    } else if (adMediaUrlRetargeting.endsWith(".json", ignoreCase = true)) {
                                        // Lottie (.json) media is preloaded through
                                        // LottieCacheManager instead of Glide. On success the
                                        // campaign id is passed as the first CustomNativeAdImpl
                                        // argument, falling back to the ad unit id when missing.
                                        LottieCacheManager.preload(
                                            context,
                                            adMediaUrlRetargeting,
                                            onComplete = {
                                                callback.onAdLoaded(CustomNativeAdImpl(adData.campaignId ?: adUnitId, adData))
                                            },
                                            onFailed = { msg ->
                                                callback.onAdFailedToLoad(msg ?: "Lottie preload failed", checkNotNull(adData.campaignId))
                                            }
                                        )
                                    } else {
                                        // For media that is neither .mp4 nor .json, unlike the
                                        // video case, a failed image preload fails the whole load.
                                        // An empty URL skips preloading and delivers the ad
                                        // directly.
                                        if (adMediaUrlRetargeting.isNotEmpty()) {
                                            Glide.with(context.applicationContext)
                                                .load(adMediaUrlRetargeting)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .priority(Priority.HIGH) // Set high priority for preloading
                                                .listener(object : RequestListener<Drawable> {
                                                    override fun onLoadFailed(
                                                        e: GlideException?,
                                                        model: Any?,
                                                        target: Target<Drawable>?,
                                                        isFirstResource: Boolean
                                                    ): Boolean {
                                                        // e may be null, so the message may log as null, and
                                                        // the callback falls back to "Image load failed".
                                                        Log.e("CustomAdsCheck", "CustomNativeAdLoader - Glide preload failed: ${e?.message}")
                                                        // Like every checkNotNull call in this file, this
                                                        // throws if campaignId is missing instead of
                                                        // reporting the failure.
                                                        callback.onAdFailedToLoad(e?.message ?: "Image load failed", checkNotNull(adData.campaignId))
                                                        return false // Don't prevent implementation from handling
                                                    }

                                                    override fun onResourceReady(
                                                        resource: Drawable,
                                                        model: Any?,
                                                        target: Target<Drawable>?,
                                                        dataSource: DataSource,
                                                        isFirstResource: Boolean
                                                    ): Boolean {
                                                        // Success is logged at error level under the
                                                        // CustomAdsCheck tag, which every log call in this
                                                        // file uses.
                                                        Log.e("CustomAdsCheck", "CustomNativeAdLoader - Glide preload success, loading ad completed")
                                                        callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                        return false // Don't prevent implementation from handling
                                                    }
                                                })
                                                .preload()
                                        } else {
                                            // Example: a resolvedImage of "" ends with neither
                                            // .mp4 nor .json, so it lands here and the ad is
                                            // delivered with nothing preloaded.
                                            Log.e("CustomAdsCheck", "CustomNativeAdLoader - empty image URL, loading ad completed")
                                            callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                        }
                                    }
                                } else {
                                    // An installed app whose isRetargeting is set to any value
                                    // other than "1".
                                    callback.onAdFailedToLoad("App is already installed", checkNotNull(adData.campaignId))
                                }
                            } else if (adData.adsType != null &&
                                !AdsUtils().isStringNullOrEmpty(adData.adsType) &&
                                AdsUtils().isFlagEnabled(adData.adsType)
                            ) {
                                // Reached when no installed package was matched and the adsType
                                // flag is enabled. The ad is delivered at once with no media
                                // preload, and a missing campaignId falls back to adUnitId rather
                                // than throwing as the checkNotNull paths do.
                                callback.onAdLoaded(
                                    CustomNativeAdImpl(
                                        adData.campaignId ?: adUnitId,
                                        adData
                                    )
                                )
                            } else {

                                // Normal path for an uninstalled app without the adsType flag;
                                // from here on, the steps match the retargeting branch above, with
                                // the same extension rules.
                                val adMediaUrl = adData.resolvedImage

                                // As in the retargeting branch, both Glide outcomes deliver the
                                // ad, so the video preload is best-effort.
                                if (adMediaUrl.endsWith(".mp4", ignoreCase = true)) {
                                    Glide.with(context.applicationContext)
                                        .load(adMediaUrl)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .priority(Priority.HIGH) // Set high priority for preloading
                                        .listener(object : RequestListener<Drawable> {
                                            override fun onLoadFailed(
                                                e: GlideException?,
                                                model: Any?,
                                                target: Target<Drawable>?,
                                                isFirstResource: Boolean
                                            ): Boolean {
                                                // A failed video preload still counts as a
                                                // successful ad load.
                                                callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                return false // Don't prevent implementation from handling
                                            }

                                            override fun onResourceReady(
                                                resource: Drawable,
                                                model: Any?,
                                                target: Target<Drawable>?,
                                                dataSource: DataSource,
                                                isFirstResource: Boolean
                                            ): Boolean {
                                                callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                return false // Don't prevent implementation from handling
                                            }
                                        })
                                        .preload()
                                } else if (adMediaUrl.endsWith(".json", ignoreCase = true)) {
                                    // As in the retargeting branch, the Lottie success path
                                    // identifies the ad by its campaign id (else adUnitId), while
                                    // the failure path requires a non-null campaignId.
                                    LottieCacheManager.preload(
                                        context,
                                        adMediaUrl,
                                        onComplete = {
                                            callback.onAdLoaded(CustomNativeAdImpl(adData.campaignId ?: adUnitId, adData))
                                        },
                                        onFailed = { msg ->
                                            callback.onAdFailedToLoad(msg ?: "Lottie preload failed", checkNotNull(adData.campaignId))
                                        }
                                    )
                                } else {
                                    // Example: a URL ending in banner.png is neither .mp4 nor
                                    // .json, so it goes to this Glide preload, and onAdLoaded
                                    // fires only after onResourceReady.
                                    if (adMediaUrl.isNotEmpty()) {
                                        // Normal image: preload with Glide to warm cache.
                                        Glide.with(context.applicationContext)
                                            .load(adMediaUrl)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .priority(Priority.HIGH) // Set high priority for preloading
                                            .listener(object : RequestListener<Drawable> {
                                                override fun onLoadFailed(
                                                    e: GlideException?,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    // The same null-safe message handling as in the
                                                    // retargeting branch: a null exception logs "null"
                                                    // and reports "Image load failed".
                                                    Log.e("CustomAdsCheck", "CustomNativeAdLoader - Glide preload failed: ${e?.message}")
                                                    // Image failure here ends the load with
                                                    // onAdFailedToLoad, and, through checkNotNull, needs
                                                    // a non-null campaignId.
                                                    callback.onAdFailedToLoad(e?.message ?: "Image load failed", checkNotNull(adData.campaignId))
                                                    return false // Don't prevent implementation from handling
                                                }

                                                override fun onResourceReady(
                                                    resource: Drawable,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    dataSource: DataSource,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    Log.e("CustomAdsCheck", "CustomNativeAdLoader - Glide preload success, loading ad completed")
                                                    // Delivery happens only after the preload reports
                                                    // the resource ready.
                                                    callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                                    return false // Don't prevent implementation from handling
                                                }
                                            })
                                            .preload()
                                    } else {
                                        // The media URL is empty, so there is nothing to preload
                                        // and the ad is delivered immediately.
                                        Log.e("CustomAdsCheck", "CustomNativeAdLoader - empty image URL, loading ad completed")
                                        // Like the other checkNotNull delivery calls, this needs a
                                        // non-null campaignId; only the adsType flag path and the
                                        // Lottie success paths fall back to adUnitId.
                                        callback.onAdLoaded(CustomNativeAdImpl(checkNotNull(adData.campaignId), adData))
                                    }
                                }
                            }
                        }
                    },
                    onFail = {
                        Log.e("CustomAdsCheck", "CustomNativeAdLoader - onResponse status failed (0)")
                        callback.onAdFailedToLoad(response.responseMessage ?: "Failed load status 0", "")
                    },
                    onTwo = {
                        Log.e("CustomAdsCheck", "CustomNativeAdLoader - onResponse status two (2)")
                        callback.onAdFailedToLoad(response.responseMessage ?: "Failed load status 2", "")
                    }
                )
            }
        }
    }
}
