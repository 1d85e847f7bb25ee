/*
 * Shows a custom interstitial described by a CustomInterstitialAdModel and relays the display
 * activity's events to fullScreenContentCallback. show() tests adsType first, then an empty image,
 * then whether the image text contains ".json", and the first test that matches picks the path.
 * The first two paths launch CustomInterstitialActivity at once. The Lottie path waits for
 * LottieCacheManager.preload, and the last path waits for the image request's listener. Every path
 * that displays passes a forwarding object to CustomInterstitialActivity.callBack before calling
 * CustomInterstitialActivity.show. Each forwarded event carries the constructor's two flags and
 * installedAdUnitId, plus a trailing boolean that is true only in the adsType path.
 */
package com.sollezo.interstitial.customInter

import android.app.Activity
import android.graphics.drawable.Drawable

import com.sollezo.interstitial.InterstitialManager
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.LottieCacheManager
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

/**
 * The defaults (false, false, "") are forwarded unchanged in every event when a caller omits those
 * arguments, so receivers cannot tell a default from an explicit value.
 */
class CustomInterstitialAdImpl(
    override val adUnitId: String,
    private val adData: CustomInterstitialAdModel,
    private val isAppReTargeting: Boolean = false,
    private val isAppIsInstalled: Boolean = false,
    private val installedAdUnitId: String = ""
) : CustomInterstitialAd() {

    /**
     * Null until set. Every forwarder uses ?. on this property, so events with no callback set are
     * dropped. Can be replaced at any time, including during display. Events already in flight go
     * to whichever callback is set when they fire.
     */
    override var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Returns without waiting. In the last two branches the activity starts later, from a load
     * callback. If loading fails, only onAdFailedToShowFullScreenContent fires and no activity is
     * started.
     */
    override fun show(activity: Activity) {

        // Logs adsType before any branch is chosen, so the log shows the value that decided the
        // path.
        AdsLogger.e(activity, "CustomInterstitialAdImpl", "show: ${adData.adsType}")

        // The && chain short-circuits, so the two AdsUtils checks run only when adsType is
        // non-null. If any check is false, control falls through to the image checks below.
        if (adData.adsType != null && !AdsUtils().isStringNullOrEmpty(adData.adsType) && AdsUtils().isFlagEnabled(
                adData.adsType
            )
        ) {

            // Diagnostic only: it logs InterstitialManager.customInterstitialAd and has no effect
            // on which path runs.
            AdsLogger.e(
                activity,
                "CustomInterstitialAdImpl",
                "tryNext: ${InterstitialManager.customInterstitialAd}"
            )
            // Each of the six overrides maps one activity event to one fullScreenContentCallback
            // method. onAdClosed becomes onAdDismissedFullScreenContent and onAdShow becomes
            // onAdShowedFullScreenContent. In this branch the boolean argument is always true.
            CustomInterstitialActivity.callBack(object : CustomInterstitialActivity.Callback {
                override fun onAdClicked(clickEvent: String) {
                    // Click events also pass adData itself and the clickEvent string from the
                    // activity, unlike the show, impression and close events.
                    fullScreenContentCallback?.onAdClicked(
                        adData,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        clickEvent,
                        true
                    )
                }

                override fun onWebAdClicked(clickEvent: String) {
                    // Kept as a separate forwarder from onAdClicked, so the two click kinds reach
                    // different callback methods.
                    fullScreenContentCallback?.onWebAdClicked(
                        adData,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        clickEvent,
                        true
                    )
                }

                override fun onAdClosed() {
                    fullScreenContentCallback?.onAdDismissedFullScreenContent(
                        true,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                override fun onAdImpression() {
                    fullScreenContentCallback?.onAdImpression(
                        true,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                override fun onAdShow() {
                    fullScreenContentCallback?.onAdShowedFullScreenContent(
                        true,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                // The activity's failure message is passed through unchanged, with no fallback
                // text.
                override fun onAdFailed(message: String) {
                    fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                        message,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        true
                    )
                }

            })
            // callBack is set before show here and in every other branch that launches the
            // activity.
            CustomInterstitialActivity.show(activity, adData)
            // Without this return, execution would continue into the image checks and could launch
            // the activity a second time.
            return
        }

        // Reached only when the adsType test failed. An empty image still launches the activity
        // directly, with no preload step.
        if (AdsUtils().isStringNullOrEmpty(adData.image)) {

            // Same event mapping as the adsType branch, but false is the boolean argument from
            // here to the end of show.
            CustomInterstitialActivity.callBack(object : CustomInterstitialActivity.Callback {
                override fun onAdClicked(clickEvent: String) {
                    fullScreenContentCallback?.onAdClicked(
                        adData,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        clickEvent,
                        false
                    )
                }

                override fun onWebAdClicked(clickEvent: String) {
                    fullScreenContentCallback?.onWebAdClicked(
                        adData,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        clickEvent,
                        false
                    )
                }

                override fun onAdClosed() {
                    fullScreenContentCallback?.onAdDismissedFullScreenContent(
                        false,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                override fun onAdImpression() {
                    fullScreenContentCallback?.onAdImpression(
                        false,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                override fun onAdShow() {
                    fullScreenContentCallback?.onAdShowedFullScreenContent(
                        false,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId
                    )
                }

                override fun onAdFailed(message: String) {
                    fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                        message,
                        isAppReTargeting,
                        isAppIsInstalled,
                        installedAdUnitId,
                        false
                    )
                }

            })
            CustomInterstitialActivity.show(activity, adData)
            // Stops the empty-image case from reaching the loaders below, which would otherwise be
            // handed an empty source.
            return
        }

        // This is a substring test, not a suffix test. Both "anim.json" and "anim.json?v=2" take
        // the Lottie path, while a null image evaluates to false and goes to the else branch.
        if (adData.image?.contains(".json") ?: false) {
            // image is known to be non-null here because contains returned true, so the ""
            // fallback exists only to satisfy the type.
            val jsonUrl = adData.image ?: ""
            // The first lambda runs on a successful preload and only then sets the forwarder and
            // launches the activity. The second lambda reports the failure instead.
            LottieCacheManager.preload(activity, jsonUrl, {
                // Built inside the success lambda, so no forwarder is set for this ad unless the
                // preload succeeds.
                CustomInterstitialActivity.callBack(object : CustomInterstitialActivity.Callback {
                    override fun onAdClicked(clickEvent: String) {
                        fullScreenContentCallback?.onAdClicked(
                            adData,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId,
                            clickEvent,
                            false
                        )
                    }

                    override fun onWebAdClicked(clickEvent: String) {
                        fullScreenContentCallback?.onWebAdClicked(
                            adData,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId,
                            clickEvent,
                            false
                        )
                    }

                    override fun onAdClosed() {
                        fullScreenContentCallback?.onAdDismissedFullScreenContent(
                            false,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId
                        )
                    }

                    override fun onAdImpression() {
                        fullScreenContentCallback?.onAdImpression(
                            false,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId
                        )
                    }

                    override fun onAdShow() {
                        fullScreenContentCallback?.onAdShowedFullScreenContent(
                            false,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId
                        )
                    }

                    override fun onAdFailed(message: String) {
                        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                            message,
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId,
                            false
                        )
                    }

                })
                // Uses the activity captured when show() was called, even though the launch may
                // happen some time later.
                CustomInterstitialActivity.show(activity, adData)
            }, {
                // A null error from the preload falls back to "Load Failed". No activity is
                // started on this path.
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                    it ?: "Load Failed",
                    isAppReTargeting,
                    isAppIsInstalled,
                    installedAdUnitId,
                    false
                )
            })
        } else {
            // Loads with the application context rather than the activity. The request is
            // preloaded instead of being drawn into a view, so its listener alone decides whether
            // the ad is displayed.
            Glide.with(activity.applicationContext).load(adData.image)
                .listener(object : RequestListener<Drawable> {
                    // A load failure becomes onAdFailedToShowFullScreenContent, with the same
                    // retargeting arguments as the other events.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The fallback text here is "Load failed" with a lowercase f, which
                        // differs from the Lottie branch's "Load Failed". Code that compares
                        // messages will see both spellings.
                        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                            e?.message ?: "Load failed",
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId,
                            false
                        )
                        return false
                    }

                    // The loaded drawable is not used here. Its arrival only serves as the signal
                    // to set the forwarder and start the activity.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Set only once the image is ready, so on a load failure the callBack call
                        // is skipped for this ad.
                        CustomInterstitialActivity.callBack(object :
                            CustomInterstitialActivity.Callback {
                            override fun onAdClicked(clickEvent: String) {
                                fullScreenContentCallback?.onAdClicked(
                                    adData,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId,
                                    clickEvent,
                                    false
                                )
                            }

                            override fun onWebAdClicked(clickEvent: String) {
                                fullScreenContentCallback?.onWebAdClicked(
                                    adData,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId,
                                    clickEvent,
                                    false
                                )
                            }

                            override fun onAdClosed() {
                                fullScreenContentCallback?.onAdDismissedFullScreenContent(
                                    false,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId
                                )
                            }

                            override fun onAdImpression() {
                                fullScreenContentCallback?.onAdImpression(
                                    false,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId
                                )
                            }

                            override fun onAdShow() {
                                fullScreenContentCallback?.onAdShowedFullScreenContent(
                                    false,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId
                                )
                            }

                            override fun onAdFailed(message: String) {
                                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                                    message,
                                    isAppReTargeting,
                                    isAppIsInstalled,
                                    installedAdUnitId,
                                    false
                                )
                            }

                        })
                        // Launches with adData rather than the loaded resource. It passes the same
                        // model object that the other branches use.
                        CustomInterstitialActivity.show(activity, adData)
                        return false
                    }

                }).preload()
        }

    }

}
