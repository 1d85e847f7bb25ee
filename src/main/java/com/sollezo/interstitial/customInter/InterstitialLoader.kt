/*
 * Fetches one custom interstitial ad from the ad server and reports the outcome to a
 * CustomInterstitialAd.LoadCallback. First the advertising id is looked up. Then a coroutine on
 * the main dispatcher builds the request, calls the API and, on a usable response, chooses between
 * the main ad and a backup ad. That choice depends on whether the advertised package is installed
 * and on the isRetargeting flag. Before reporting a load it warms the creative: Lottie JSON goes
 * through LottieCacheManager, other images through Glide, and ads with no image or a video flag
 * are reported at once. One call can reach the callback more than once, because the backup path
 * reports a failure and then a load.
 */
package com.sollezo.interstitial.customInter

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
 * Holds no fields, so every load call works only with its own parameters and the values its
 * closures capture; concurrent loads share nothing here.
 */
internal object InterstitialLoader {

    /**
     * Public entry point, and always starts the attempt count at 1.
     */
    fun load(context: Activity, adUnitId: String, callback: CustomInterstitialAd.LoadCallback) {
        loadWithRetry(context, adUnitId, callback,1)
    }

    /**
     * Does the whole fetch for one attempt; every outcome, including network failure, ends in a
     * call on the given callback rather than a return value or exception.
     */
    private fun loadWithRetry(
        context: Activity,
        adUnitId: String,
        callback: CustomInterstitialAd.LoadCallback,
        retryCount: Int
    ) {
        // A fresh random request id for each attempt; the same value goes to interAds and to
        // makeApiCall, so the built request and the API call refer to one id.
        val reqId = AsyncCall().getRandomFromMinToMax(1, 1000000)

        // Nothing below runs until the advertising id arrives; the work then moves into a new
        // coroutine on Dispatchers.Main, so code in it runs on the main thread.
        DataGetClass.getAdvertisingId(context) { gaId ->
            CoroutineScope(Dispatchers.Main).launch {
                // Builds the request object from the request id, ad unit id and advertising id
                // together with fixed arguments, which makeApiCall then sends.
                val interAd = AdsSdk.fields.interAds(
                    reqId,
                    adUnitId,
                    gaId,
                    "1",
                    "Interstitial",
                    context
                )

                Log.e("CustomAdsCheck123", "Interstitial Ad - PackageName: \$123456")

                // Yields the parsed GetAds, or null when no parsed response came back, which is
                // handled by the final else.
                val interAdApiCall: GetAds? = BaseApiCall.makeApiCall(
                    context,
                    reqId,
                    interAd,
                    GetAds::class.java,
                    callType = BaseApiCall.ApiName.InterAdsApi
                )

                Log.e("CustomAdsCheck123", "Interstitial Ad - PackageName: $interAdApiCall")

                if (interAdApiCall != null) {
                    // onResponse routes on responseStatus: the first lambda is empty, the second
                    // handles a usable ad, and the last two report failure with the server
                    // message, falling back to text that names status 0 or status 2.
                    BaseApiCall.onResponse(interAdApiCall.responseStatus, {}, {
                        val adData = interAdApiCall.customInterstitialAd
                        val packageName = adData?.packageName
                        // True only when the response names a non-empty package and AdsUtils
                        // reports it installed; a null adData, a null package or "" all give
                        // false. So whenever this is true, adData is non-null, which is why
                        // adData!! in the backup branches cannot throw.
                        val isAppInstalled = packageName?.takeIf { it.isNotEmpty() }?.let {
                            AdsUtils().isAppInstalled(context, it)
                        } ?: false

                        // The attempt number is only read by this log line.
                        Log.e("CustomAdsCheck", "Interstitial Ad - PackageName: $packageName, isInstalled: $isAppInstalled, attempt: $retryCount")

                        // Installed path: the main ad is only shown as a retargeting ad, otherwise
                        // the backup ad takes its place.
                        if (isAppInstalled) {
                            // A null or empty isRetargeting skips to the outer else, which acts
                            // the same as a value other than "1".
                            if (interAdApiCall.isRetargeting != null &&
                                !AdsUtils().isStringNullOrEmpty(interAdApiCall.isRetargeting)
                            ) {

                                // Only the exact string "1" counts; for example "0", "true" or "
                                // 1" all go to the backup branch.
                                if (interAdApiCall.isRetargeting.equals("1")) {
                                    if (adData != null) {
                                        // True when image is null or empty, meaning there is
                                        // nothing to fetch ahead of time, so the ad is reported
                                        // loaded at once.
                                        val isStaticImage = AdsUtils().isStringNullOrEmpty(adData.image)
                                        // Needs a non-empty adsType that isFlagEnabled accepts
                                        // plus a non-empty image; because isStaticImage is tested
                                        // first, the !isStaticImage term only matters if the
                                        // branch order changes. Example: image "a.mp4" with an
                                        // accepted adsType is video, while the same image with
                                        // adsType null falls through to the preload branch.
                                        val isVideo =
                                            !AdsUtils().isStringNullOrEmpty(adData.adsType) &&
                                                    AdsUtils().isFlagEnabled(adData.adsType) &&
                                                    !isStaticImage

                                        // Both immediate branches build the same ad; the flags
                                        // true, true are the same ones the preload branches below
                                        // pass after the cache is warm.
                                        if (isStaticImage) {
                                            callback.onAdLoaded(
                                                CustomInterstitialAdImpl(
                                                    adUnitId,
                                                    adData,
                                                    true,
                                                    true,
                                                    adData.campaignId ?: ""
                                                ),
                                                adData.campaignId ?: ""
                                            )
                                        } else if (isVideo) {
                                            callback.onAdLoaded(
                                                CustomInterstitialAdImpl(
                                                    adUnitId,
                                                    adData,
                                                    true,
                                                    true,
                                                    adData.campaignId ?: ""
                                                ),
                                                adData.campaignId ?: ""
                                            )
                                        } else {
                                            // An image that must be fetched first: a URL
                                            // containing ".json" anywhere, such as "x.json?v=2",
                                            // goes to Lottie, anything else to Glide, and the ad
                                            // is only reported loaded after that preload succeeds.
                                            if (adData.image?.contains(".json") == true) {
                                                // On success it builds the same ad as the immediate
                                                // branches; on failure it passes the preloader's
                                                // message, or "Preload failed" when that message is
                                                // null.
                                                LottieCacheManager.preload(
                                                    context,
                                                    adData.image ?: "",
                                                    {
                                                        callback.onAdLoaded(
                                                            CustomInterstitialAdImpl(
                                                                adUnitId,
                                                                adData,
                                                                true,
                                                                true,
                                                                adData.campaignId ?: ""
                                                            ),
                                                            adData.campaignId ?: ""
                                                        )
                                                    },
                                                    { errorMsg ->
                                                        callback.onAdFailedToLoad(
                                                            errorMsg ?: "Preload failed",
                                                            interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                                        )
                                                    }
                                                )
                                            } else {
                                                // preload() fetches the image without a view, so
                                                // this listener is the only place the callback hears
                                                // the outcome; a request without it would leave the
                                                // caller with no answer.
                                                Glide.with(context.applicationContext)
                                                    .load(adData.image)
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .priority(Priority.HIGH)
                                                    .listener(object : RequestListener<Drawable> {
                                                        // Reports the exception message, or "Glide error"
                                                        // when there is none; the campaign id is read from
                                                        // the response, which holds the same object as
                                                        // adData.
                                                        override fun onLoadFailed(
                                                            e: GlideException?,
                                                            model: Any?,
                                                            target: Target<Drawable>?,
                                                            isFirstResource: Boolean
                                                        ): Boolean {
                                                            callback.onAdFailedToLoad(
                                                                e?.message ?: "Glide error",
                                                                interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                                            )
                                                            // false does not consume the event, so the request's
                                                            // normal failure handling still runs after the
                                                            // callback.
                                                            return false
                                                        }

                                                        // Called once the image is ready; only then is the
                                                        // ad reported loaded, with the same flags as the
                                                        // immediate retargeting branches.
                                                        override fun onResourceReady(
                                                            resource: Drawable,
                                                            model: Any?,
                                                            target: Target<Drawable>?,
                                                            dataSource: DataSource,
                                                            isFirstResource: Boolean
                                                        ): Boolean {
                                                            callback.onAdLoaded(
                                                                CustomInterstitialAdImpl(
                                                                    adUnitId,
                                                                    adData,
                                                                    true,
                                                                    true,
                                                                    adData.campaignId ?: ""
                                                                ),
                                                                adData.campaignId ?: ""
                                                            )
                                                            return false
                                                        }
                                                    })
                                                    .preload()
                                            }
                                        }
                                    } else {
                                        callback.onAdFailedToLoad(
                                            "No ad data available in response",
                                            interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                        )
                                    }
                                } else {
                                    // Installed app with a retargeting value other than "1": the
                                    // failure is reported first and a backup ad may still follow,
                                    // so callers must accept onAdLoaded after onAdFailedToLoad for
                                    // the same load.
                                    callback.onAdFailedToLoad(
                                        "App is already installed",
                                        interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                    )

                                    if (interAdApiCall.customBackupAd != null) {
                                        // The backup ad is wrapped with flags false, true; the ad
                                        // object gets the main ad's campaign id while the callback
                                        // gets the backup's own id, or "" if that is null.
                                        callback.onAdLoaded(
                                            CustomInterstitialAdImpl(
                                                adUnitId,
                                                interAdApiCall.customBackupAd!!,
                                                false,
                                                true,
                                                adData!!.campaignId ?: ""
                                            ), interAdApiCall.customBackupAd!!.campaignId
                                                ?: ""
                                        )
                                    } else {
                                        callback.onAdFailedToLoad(
                                            "No BackUp Ads",
                                            interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                        )
                                    }
                                }

                            } else {
                                // Same result as the branch for a value other than "1", reached
                                // when isRetargeting is null or empty.
                                callback.onAdFailedToLoad(
                                    "App is already installed",
                                    interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                )

                                // Backup is delivered with the same arguments as the other backup
                                // branch; with no backup, a second failure, "No BackUp Ads",
                                // follows the first.
                                if (interAdApiCall.customBackupAd != null) {
                                    callback.onAdLoaded(
                                        CustomInterstitialAdImpl(
                                            adUnitId,
                                            interAdApiCall.customBackupAd!!,
                                            false,
                                            true,
                                            adData!!.campaignId ?: ""
                                        ), interAdApiCall.customBackupAd!!.campaignId ?: ""
                                    )
                                } else {
                                    callback.onAdFailedToLoad(
                                        "No BackUp Ads",
                                        interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                    )
                                }
                            }

                        } else {
                            // App not installed, or no package name to check: the main ad is used
                            // directly whatever isRetargeting says, with both flags false.
                            // Example: packageName "" gives isAppInstalled false and lands here.
                            if (adData != null) {
                                // Same classification as the retargeting branch: an empty image
                                // loads at once, an accepted video type loads at once, anything
                                // else is preloaded first.
                                val isStaticImage = AdsUtils().isStringNullOrEmpty(adData.image)
                                val isVideo = !AdsUtils().isStringNullOrEmpty(adData.adsType) &&
                                        AdsUtils().isFlagEnabled(adData.adsType) &&
                                        !isStaticImage

                                if (isStaticImage) {
                                    callback.onAdLoaded(
                                        CustomInterstitialAdImpl(
                                            adUnitId,
                                            adData,
                                            false,
                                            false,
                                            adData.campaignId ?: ""
                                        ), adData.campaignId ?: ""
                                    )
                                } else if (isVideo) {
                                    callback.onAdLoaded(
                                        CustomInterstitialAdImpl(
                                            adUnitId,
                                            adData,
                                            false,
                                            false,
                                            adData.campaignId ?: ""
                                        ), adData.campaignId ?: ""
                                    )
                                } else {
                                    // Lottie preload with the same success and failure handling as
                                    // the retargeting branch, apart from the false, false flags.
                                    if (adData.image?.contains(".json") == true) {
                                        LottieCacheManager.preload(
                                            context,
                                            adData.image ?: "",
                                            {
                                                callback.onAdLoaded(
                                                    CustomInterstitialAdImpl(
                                                        adUnitId,
                                                        adData,
                                                        false,
                                                        false,
                                                        adData.campaignId ?: ""
                                                    ), adData.campaignId ?: ""
                                                )
                                            },
                                            { errorMsg ->
                                                callback.onAdFailedToLoad(
                                                    errorMsg ?: "Preload failed",
                                                    interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                                )
                                            }
                                        )
                                    } else {
                                        // Same Glide preload as the retargeting branch; onAdLoaded
                                        // waits for onResourceReady, and a failure reports the
                                        // Glide message.
                                        Glide.with(context.applicationContext)
                                            .load(adData.image)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .priority(Priority.HIGH)
                                            .listener(object : RequestListener<Drawable> {
                                                override fun onLoadFailed(
                                                    e: GlideException?,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    callback.onAdFailedToLoad(
                                                        e?.message ?: "Glide error",
                                                        interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                                    )
                                                    return false
                                                }

                                                override fun onResourceReady(
                                                    resource: Drawable,
                                                    model: Any?,
                                                    target: Target<Drawable>?,
                                                    dataSource: DataSource,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    callback.onAdLoaded(
                                                        CustomInterstitialAdImpl(
                                                            adUnitId,
                                                            adData,
                                                            false,
                                                            false,
                                                            adData.campaignId ?: ""
                                                        ), adData.campaignId ?: ""
                                                    )
                                                    return false
                                                }
                                            })
                                            .preload()
                                    }
                                }
                            } else {
                                // Usable response with no main ad; the campaign id resolves to ""
                                // here because customInterstitialAd is the null adData.
                                callback.onAdFailedToLoad(
                                    "No ad data available in response",
                                    interAdApiCall.customInterstitialAd?.campaignId ?: ""
                                )
                            }
                        }
                    }, {
                        // Response-level failures carry no campaign id, so "" is passed even when
                        // the response holds an ad.
                        callback.onAdFailedToLoad(
                            interAdApiCall.responseMessage ?: "Failed load status 0",
                            ""
                        )
                    }, {
                        callback.onAdFailedToLoad(
                            interAdApiCall.responseMessage ?: "Failed load status 2",
                            ""
                        )
                    })
                } else {
                    // makeApiCall returned null, so there is no status or message to read and a
                    // fixed text is reported with an empty campaign id.
                    callback.onAdFailedToLoad("Network call failed", "")
                }
            }
        }
    }
}
