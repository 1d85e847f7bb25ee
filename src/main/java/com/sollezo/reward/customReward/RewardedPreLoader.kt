/*
 * Preloads each ad model's image into a cache and reports one success flag after every model has
 * been counted. Models with no image count at once, URLs containing ".json" go to
 * LottieCacheManager, and all others go to a Glide preload. Every branch shares the captured
 * `loaded` counter and `failed` flag. Whichever branch brings `loaded` up to `ads.size` is the one
 * that calls `result`.
 */
package com.sollezo.reward.customReward

import android.app.Activity
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.LottieCacheManager
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.DiskCacheStrategy
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.Priority
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

object RewardedPreLoader {

    fun preloadAll(
        context: Activity,
        ads: List<CustomInterstitialAdModel>,
        result: (Boolean) -> Unit
    ) {

        // An empty list reports false, so "nothing to preload" is never reported as success.
        if (ads.isEmpty()) {
            result(false)
            return
        }

        // `loaded` counts finished ads, whether they succeeded or failed, while `failed` stays
        // true once any load fails; with 3 ads where the second fails, result(false) fires when
        // the third finishes.
        var loaded = 0
        var failed = false

        ads.forEach { model ->

            // Ads without an image count as loaded
            if (AdsUtils().isStringNullOrEmpty(model.image)) {
                // This increment is synchronous, so if every ad lacks an image, result(true) fires
                // inside the forEach before preloadAll returns.
                loaded++
                if (loaded == ads.size) {
                    result(!failed)
                }
                return@forEach
            }


            // Substring match: ".json" anywhere in the URL routes it to Lottie rather than Glide.
            if (model.image?.contains(".json") == true) {
                LottieCacheManager.preload(
                    context,
                    model.image ?: "",
                    onComplete = {
                        loaded++
                        if (loaded == ads.size) result(!failed)
                    },
                    onFailed = {
                        failed = true
                        loaded++
                        if (loaded == ads.size) result(false)
                    }
                )
                return@forEach
            }


            // Using the application context ties the Glide request to the application rather than
            // to this activity.
            Glide.with(context.applicationContext)
                .load(model.image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .listener(object : RequestListener<android.graphics.drawable.Drawable> {

                    override fun onResourceReady(
                        resource: android.graphics.drawable.Drawable,
                        model: Any?,
                        target: Target<android.graphics.drawable.Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        loaded++
                        check()
                        // Returning false lets Glide carry on with its normal handling of the
                        // resource.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<android.graphics.drawable.Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Set before the increment so that check() sees the failure if this is the
                        // last ad.
                        failed = true
                        loaded++
                        check()
                        return false
                    }

                    fun check() {
                        if (loaded == ads.size) {
                            result(!failed)
                        }
                    }
                })
                .preload()
        }
    }
}
