/*
 * Loads a custom rewarded ad for an ad unit. It fetches an advertising id, builds a request body
 * and calls the ad API on the main dispatcher, then wraps the response in a CustomRewardedAdImpl
 * and hands it to the caller's LoadCallback. Three things in the response pick one of three
 * outcomes: the primary list, its retargeting flag, and whether any listed package is installed on
 * the device. The outcomes are the primary list preloaded with both flags true, the backup list
 * delivered without preloading, or the primary list preloaded with both flags false. Creatives are
 * preloaded through LottieCacheManager for .json images and Glide for the rest, and a per-call
 * counter holds the callback until every item has settled.
 */
package com.sollezo.reward.customReward

import android.app.Activity
import android.graphics.drawable.Drawable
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
 * The object holds no fields. Each load call builds its own request id, counter and closures, so
 * calls running at the same time share no state here.
 */
object RewardedLoader {



    /**
     * Runs one request-and-preload cycle for adUnitId. The result reaches callback asynchronously,
     * never as a return value, and it arrives only through onAdLoaded or onAdFailedToLoad.
     */
    private fun loadWithRetry(activity: Activity, adUnitId: String, callback: CustomRewardedAd.LoadCallback,tryTime:Int) {

        // A random number from 1 to 1000000 identifies this request. The same value goes into both
        // the request body and makeApiCall, so the two calls carry one matching identifier.
        val randomBackupAdIdForStatistics = AsyncCall().getRandomFromMinToMax(1, 1000000)

        // Everything below runs inside the advertising-id callback, so nothing is requested until
        // the id is delivered, and the id is passed unchanged to the body builder.
        DataGetClass.getAdvertisingId(activity) { advertisingId ->

            CoroutineScope(Dispatchers.Main).launch {
                val json = AdsSdk.fields.interAds(
                    randomBackupAdIdForStatistics,
                    adUnitId,
                    advertisingId,
                    "2",
                    "Rewarded",
                    activity
                )
                // The reply is parsed as GetAds. A null result is not treated as an empty
                // response; it falls through to the final else branch and is reported as a network
                // failure.
                val apiResponse = BaseApiCall.makeApiCall(
                    activity,
                    randomBackupAdIdForStatistics,
                    json,
                    GetAds::class.java,
                    callType = BaseApiCall.ApiName.InterAdsApi
                )

                if (apiResponse != null) {


                    // onResponse chooses one of three handlers from responseStatus. The two
                    // failure handlers fall back to fixed messages naming status 0 and 2 when
                    // responseMessage is null, and they pass an empty campaign id.
                    BaseApiCall.onResponse(apiResponse.responseStatus, onSuccess = {

                        val getAdModelArray = apiResponse.customRewardedAd


                        if (getAdModelArray != null
                            && getAdModelArray.isNotEmpty()
                            && getAdModelArray.any {
                                (it.packageName?.isNotEmpty() == true
                                        && AdsUtils().isAppInstalled(activity, it.packageName ?: ""))
                            }) {
                                // This is reached only when the primary list is non-empty and at
                                // least one entry names a non-empty package that is installed on
                                // the device. The flag must be exactly the string "1"; null, empty
                                // or any other value takes the backup branch.
                                if (apiResponse.isRetargeting != null
                                    && !AdsUtils().isStringNullOrEmpty(apiResponse.isRetargeting)
                                    && apiResponse.isRetargeting == "1") {



                                    if (getAdModelArray != null && getAdModelArray.isNotEmpty()) {

                                        // This counts the creatives still pending. Every branch of
                                        // the loop below calls onItemLoaded on success and on
                                        // failure alike, so a failed preload still counts as
                                        // finished. Example: three entries, one with an enabled
                                        // adsType, one .json and one other image, start at 3 and
                                        // drop to 2 at once. They reach 0 only after the Lottie
                                        // and Glide callbacks, and then onAdLoaded fires.
                                        var remaining = getAdModelArray.size



                                        // Reports the ad once every creative has finished preloading
                                        fun onItemLoaded() {
                                            // The ad is built inside the decrement itself, so
                                            // whichever preload settles last is the one that
                                            // triggers the callback.
                                            remaining--
                                            if (remaining <= 0) {
                                                // The ad id comes from the first entry's campaignId,
                                                // or is empty if it is missing, even when the list
                                                // holds several campaigns.
                                                val adModel = getAdModelArray.getOrNull(0)
                                                val adId = adModel?.campaignId ?: ""
                                                // Both boolean flags are true on this path. The
                                                // no-installed-app path passes false for both, and
                                                // the backup path passes false then true, so each
                                                // outcome yields a distinct pair.
                                                val customAd =
                                                    CustomRewardedAdImpl(
                                                        adUnitId,
                                                        getAdModelArray,
                                                        true,
                                                        true,
                                                        adId
                                                    )
                                                callback.onAdLoaded(customAd, adId)
                                            }
                                        }

                                        for (model in getAdModelArray) {

                                            when {

                                                // Entries with a non-empty adsType that
                                                // isFlagEnabled accepts skip image preloading and
                                                // count as loaded synchronously, inside the loop.
                                                !AdsUtils()
                                                    .isStringNullOrEmpty(model.adsType) && AdsUtils()
                                                    .isFlagEnabled(model.adsType) -> {
                                                    onItemLoaded()
                                                }

                                                // Any image string containing .json anywhere goes to
                                                // the Lottie cache. Completion and failure both
                                                // count the item as done.
                                                model.image?.contains(".json") == true -> {
                                                    LottieCacheManager.preload(
                                                        activity,
                                                        model.image ?: "",
                                                        onComplete = {
                                                            onItemLoaded()
                                                        },
                                                        onFailed = {
                                                            onItemLoaded()
                                                        }
                                                    )
                                                }

                                                else -> {
                                                    // Any other image, including a null one, is
                                                    // preloaded through Glide with the application
                                                    // context rather than the activity, at high priority
                                                    // and with disk strategy ALL.
                                                    Glide.with(activity.applicationContext)
                                                        .load(model.image)
                                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                        .priority(Priority.HIGH)
                                                        .listener(object : RequestListener<Drawable?> {
                                                            // Both listener methods only count the item and
                                                            // return false, so the listener does not mark the
                                                            // load event as consumed.
                                                            override fun onLoadFailed(
                                                                e: GlideException?,
                                                                model: Any?,
                                                                target: Target<Drawable?>?,
                                                                isFirstResource: Boolean
                                                            ): Boolean {
                                                                onItemLoaded()
                                                                return false
                                                            }

                                                            override fun onResourceReady(
                                                                resource: Drawable?,
                                                                model: Any?,
                                                                target: Target<Drawable?>?,
                                                                dataSource: DataSource,
                                                                isFirstResource: Boolean
                                                            ): Boolean {
                                                                onItemLoaded()
                                                                return false
                                                            }
                                                        }).preload()
                                                }
                                            }
                                        }
                                    } else {


                                        callback.onAdFailedToLoad(
                                            "No ad data available in response",
                                            getAdModelArray?.getOrNull(0)?.campaignId ?: ""
                                        )
                                    }
                                } else {
                                    // The backup is delivered through onAdLoaded; a failure is
                                    // reported only when there is no backup, so the callback gets
                                    // one result for one request.
                                    if (apiResponse.customBackupRewardAd != null) {

                                        // The backup list is wrapped as is, without preloading its
                                        // creatives, unlike the other two paths. Its ad id is the
                                        // backup list's first campaignId, or empty if that is
                                        // missing.
                                        val customAd = CustomRewardedAdImpl(
                                            adUnitId,
                                            apiResponse.customBackupRewardAd ?: arrayListOf(),
                                            false,
                                            true,
                                            apiResponse.customBackupRewardAd?.getOrNull(0)?.campaignId ?: ""
                                        )
                                        callback.onAdLoaded(
                                            customAd,
                                            apiResponse.customBackupRewardAd?.getOrNull(0)?.campaignId ?: ""
                                        )
                                    } else {
                                        // Without a backup list the request ends in this
                                        // one failure.
                                        callback.onAdFailedToLoad(
                                            "No BackUp Ads",
                                            getAdModelArray?.getOrNull(0)?.campaignId ?: ""
                                        )
                                    }
                                }
                            } else {




                                // This is reached when the primary list is null, is empty, or has
                                // no entry with a non-empty installed package. A non-empty list is
                                // still delivered here, with both flags false.
                                if (getAdModelArray != null && getAdModelArray.isNotEmpty()) {

                                    // This is the same countdown as in the retargeting branch: one
                                    // decrement per entry, whether its preload succeeds or fails.
                                    var remaining = getAdModelArray.size



                                    // Reports the ad once every creative has finished preloading
                                    fun onItemLoaded() {
                                        remaining--
                                        if (remaining <= 0) {
                                            // The ad object and the callback below both carry
                                            // the primary list's first campaignId.
                                            val adId = getAdModelArray.getOrNull(0)?.campaignId ?: ""
                                            // Both flags are false here, and the pairing tells
                                            // this outcome apart from the retargeting one (true,
                                            // true) and the backup one (false, true).
                                            val customAd =
                                                CustomRewardedAdImpl(
                                                    adUnitId,
                                                    getAdModelArray,
                                                    false,
                                                    false,
                                                    adId
                                                )
                                            callback.onAdLoaded(customAd, getAdModelArray?.getOrNull(0)?.campaignId ?: "")
                                        }
                                    }

                                    // Entries are routed the same way as in the retargeting
                                    // branch: the flag check first, then .json images, then Glide.
                                    for (model in getAdModelArray) {

                                        when {

                                            // An enabled adsType short-circuits preloading. If
                                            // every entry takes this branch, the callback fires
                                            // before the loop even finishes.
                                            !AdsUtils()
                                                .isStringNullOrEmpty(model.adsType) && AdsUtils()
                                                .isFlagEnabled(model.adsType) -> {
                                                onItemLoaded()
                                            }

                                            // The Lottie preload counts the item on either
                                            // outcome, so a broken .json file does not stall the
                                            // load.
                                            model.image?.contains(".json") == true -> {
                                                LottieCacheManager.preload(
                                                    activity,
                                                    model.image ?: "",
                                                    onComplete = {
                                                        onItemLoaded()
                                                    },
                                                    onFailed = {
                                                        onItemLoaded()
                                                    }
                                                )
                                            }

                                            else -> {
                                                // The Glide preload is started with the application
                                                // context and cached with strategy ALL. The item is
                                                // counted whether the fetch succeeds or fails.
                                                Glide.with(activity.applicationContext)
                                                    .load(model.image)
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .priority(Priority.HIGH)
                                                    .listener(object : RequestListener<Drawable?> {
                                                        // Returning false from both methods leaves the event
                                                        // unconsumed; the listener exists only to drive the
                                                        // countdown.
                                                        override fun onLoadFailed(
                                                            e: GlideException?,
                                                            model: Any?,
                                                            target: Target<Drawable?>?,
                                                            isFirstResource: Boolean
                                                        ): Boolean {
                                                            onItemLoaded()
                                                            return false
                                                        }

                                                        override fun onResourceReady(
                                                            resource: Drawable?,
                                                            model: Any?,
                                                            target: Target<Drawable?>?,
                                                            dataSource: DataSource,
                                                            isFirstResource: Boolean
                                                        ): Boolean {
                                                            onItemLoaded()
                                                            return false
                                                        }
                                                    }).preload()
                                            }
                                        }
                                    }
                                } else {


                                    // Only a null or empty primary list ends here. The campaign id
                                    // is empty because there is no first entry.
                                    callback.onAdFailedToLoad(
                                        "No ad data available in response",
                                        getAdModelArray?.getOrNull(0)?.campaignId ?: ""
                                    )
                                }


                            }
                        },
                        onFail = {
                            callback.onAdFailedToLoad(apiResponse.responseMessage ?: "Failed load status 0","")
                        },
                        onTwo = {
                            callback.onAdFailedToLoad(apiResponse.responseMessage ?: "Failed load status 2","")
                        })
                } else {
                    // makeApiCall returned null, so there is no status or message to pass on, and
                    // the campaign id is empty.
                    callback.onAdFailedToLoad("Network call failed", "")

                }

            }

        }
    }

    /**
     * The public entry point starts the load with a try count of 1. The outcome arrives only
     * through callback, after the advertising id, the API call and any preloads have completed.
     */
    fun load(activity: Activity, adUnitId: String, callback: CustomRewardedAd.LoadCallback) {
        loadWithRetry(activity, adUnitId, callback, 1)
    }
}
