/*
 * Shows a list of custom ads as a rewarded full-screen ad by launching CustomRewardedActivity and
 * turning its callbacks into FullScreenContentCallback events. show takes one of three paths: a
 * single ad with an enabled adsType flag is shown at once, while a single unflagged ad or any
 * other list size is first run through RewardedPreLoader.preloadAll. Every forwarded event carries
 * a boolean that is true only on the immediate path. The reward listener is copied into the shared
 * RewardBridge.listener when the ad is launched, but callback is read each time an event fires.
 * Exceptions thrown while show itself runs are logged and not reported.
 */
package com.sollezo.reward.customReward

import android.app.Activity
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.models.AdsCommonModel
import com.sollezo.repo.BaseApiCall
import com.sollezo.reward.CustomRewardedActivity
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsUtils

/**
 * isAppReTargeting, isAppIsInstalled and installedAdUnitId are never read here except to be passed
 * unchanged into every callback event. Positions reported by CustomRewardedActivity index into
 * adList.
 */
class CustomRewardedAdImpl(
    override val adUnitId: String,
    private val adList: List<CustomInterstitialAdModel>,
    private val isAppReTargeting: Boolean,
    private val isAppIsInstalled: Boolean,
    private val installedAdUnitId: String
) : CustomRewardedAd() {

    /**
     * Read at each event through callback?, so setting it after show still redirects later events.
     * While it is null, events are dropped silently.
     */
    private var callback: FullScreenContentCallback? = null
    /**
     * Only reaches the shown ad through RewardBridge.listener. On the preload paths it is copied
     * when preloading succeeds, so a listener set after that point is not seen by the running ad.
     */
    private var rewardListener: OnUserEarnedRewardListener? = null

    override fun show(activity: Activity) {
        try {
            AdsLogger.e(activity, "CustomRewardedAdsCheck", "show1: $adList")
            // RewardBridge.listener is one shared slot that holds whichever listener was assigned
            // last. It is assigned again right before each CustomRewardedActivity.show so that
            // this instance's listener is the one in place at launch.
            RewardBridge.listener = rewardListener

            // Only a list of exactly one entry takes this branch. An empty list or a list of three
            // falls through to the preload at the end of show.
            if (adList.size == 1) {
                // A null adsType, an empty adsType or a disabled flag skips the immediate show and
                // goes to the preload just below.
                val adsType = adList[0].adsType
                // A single flagged ad is shown right away, without preloading
                if (adsType != null && !AdsUtils().isStringNullOrEmpty(adsType) && AdsUtils().isFlagEnabled(adsType)) {
                    RewardBridge.listener = rewardListener
                    // This path passes adList itself, while the preload paths pass a new ArrayList
                    // built from it.
                    CustomRewardedActivity.show(activity, adList, object : CustomRewardedActivity.Callback {
                        override fun onAdClicked(position: Int, adsType: String) {
                            // Click handling runs in a fixed order: open the app if its package is
                            // installed, else follow redirectUrl if present, else do nothing.
                            // onAdClicked is still forwarded in every case. For example, a package
                            // that is not installed and a null redirectUrl leads straight to the
                            // callback.
                            if (!adList[position].packageName.isNullOrEmpty() &&
                                AdsUtils().isAppInstalled(activity, adList[position].packageName)
                            ) {
                                // The isNullOrEmpty check above ensures packageName is not null at
                                // the !! here.
                                AdsUtils().openApp(activity, adList[position].packageName!!)
                            } else if (adList[position].redirectUrl != null &&
                                !AdsUtils().isStringNullOrEmpty(adList[position].redirectUrl)
                            ) {
                                // Only the exact string "1" selects the server-to-server path.
                                // Null, empty or any other value uses redirectCustomAd.
                                if (adList[position].isS2S != null &&
                                    !AdsUtils().isStringNullOrEmpty(adList[position].isS2S) &&
                                    adList[position].isS2S == "1"
                                ) {
                                    BaseApiCall.makeS2sApiCall(adList[position].redirectUrl ?: "")
                                    AdsUtils().s2sRedirect(activity, adList[position].packageName)
                                } else {
                                    // Both result lambdas are empty, so the outcome of
                                    // redirectCustomAd never reaches callback.
                                    AdsUtils().redirectCustomAd(activity, adList[position], {}, {})
                                }
                            }
                            // The final argument is true only on this immediate-show path. The
                            // event is sent whether or not any redirect happened.
                            callback?.onAdClicked(
                                adList[position],
                                isAppReTargeting,
                                isAppIsInstalled,
                                installedAdUnitId,
                                adsType,
                                true
                            )
                        }
                        override fun onWebAdClicked(position: Int, adMod: AdsCommonModel, adType: String) {
                            // A missing or empty url returns early, so no onWebAdClicked event is
                            // sent for that click.
                            if (adMod.url == null || AdsUtils().isStringNullOrEmpty(adMod.url)) return
                            if (adMod.isS2S == null || AdsUtils().isStringNullOrEmpty(adMod.isS2S) || adMod.isS2S != "1") {
                                // Here onWebAdClicked fires only if redirect invokes its first
                                // lambda. The second lambda is empty, so this branch reports
                                // nothing in the case that lambda handles. The S2S branch below
                                // reports right away instead.
                                AdsUtils().redirect(activity, adMod, {
                                    // The event carries the adList entry at position, not the
                                    // AdsCommonModel that was clicked.
                                    callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                                }, {})
                            } else {
                                BaseApiCall.makeS2sApiCall(adMod.url!!)
                                AdsUtils().s2sRedirect(activity, adMod.packageName)
                                callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                            }
                        }

                        override fun onAdClosed() {
                            // Dismissal, impression, show and failure are forwarded with true as
                            // well, which marks the immediate path.
                            callback?.onAdDismissedFullScreenContent(true, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdImpression() {
                            callback?.onAdImpression(true, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdShow() {
                            callback?.onAdShowedFullScreenContent(true, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdFailed(message: String) {
                            callback?.onAdFailedToShowFullScreenContent(message, isAppReTargeting, isAppIsInstalled, installedAdUnitId, true)
                        }
                    })
                    // Returning here keeps the single flagged ad from also being preloaded and
                    // shown a second time.
                    return
                }

                // Reached for a single ad whose flag check failed. If allOk is false, the activity
                // is never launched and only a "Preload failed" event is sent, marked false.
                RewardedPreLoader.preloadAll(activity, adList) { allOk ->
                    if (!allOk) {
                        callback?.onAdFailedToShowFullScreenContent("Preload failed", isAppReTargeting, isAppIsInstalled, installedAdUnitId, false)
                        return@preloadAll
                    }
                    // Assigned again inside the preload result, so the listener in place when the
                    // activity starts belongs to this instance.
                    RewardBridge.listener = rewardListener
                    // Apart from the copied list and the false marker, the handlers below match
                    // the immediate path: same click order, same S2S choice, same early return on
                    // a missing url.
                    CustomRewardedActivity.show(activity, ArrayList(adList), object : CustomRewardedActivity.Callback {
                        override fun onAdClicked(position: Int, adsType: String) {
                            if (!adList[position].packageName.isNullOrEmpty() &&
                                AdsUtils().isAppInstalled(activity, adList[position].packageName)
                            ) {
                                AdsUtils().openApp(activity, adList[position].packageName!!)
                            } else if (adList[position].redirectUrl != null &&
                                !AdsUtils().isStringNullOrEmpty(adList[position].redirectUrl)
                            ) {
                                if (adList[position].isS2S != null &&
                                    !AdsUtils().isStringNullOrEmpty(adList[position].isS2S) &&
                                    adList[position].isS2S == "1"
                                ) {
                                    BaseApiCall.makeS2sApiCall(adList[position].redirectUrl ?: "")
                                    AdsUtils().s2sRedirect(activity, adList[position].packageName)
                                } else {
                                    AdsUtils().redirectCustomAd(activity, adList[position], {}, {})
                                }
                            }
                            // false marks every event from a preloaded show, whether it started as
                            // a single ad or a list.
                            callback?.onAdClicked(
                                adList[position],
                                isAppReTargeting,
                                isAppIsInstalled,
                                installedAdUnitId,
                                adsType,
                                false
                            )
                        }
                        override fun onWebAdClicked(position: Int, adMod: AdsCommonModel, adType: String) {
                            if (adMod.url == null || AdsUtils().isStringNullOrEmpty(adMod.url)) return
                            if (adMod.isS2S == null || AdsUtils().isStringNullOrEmpty(adMod.isS2S) || adMod.isS2S != "1") {
                                AdsUtils().redirect(activity, adMod, {
                                    callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                                }, {})
                            } else {
                                BaseApiCall.makeS2sApiCall(adMod.url!!)
                                AdsUtils().s2sRedirect(activity, adMod.packageName)
                                callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                            }
                        }

                        override fun onAdClosed() {
                            callback?.onAdDismissedFullScreenContent(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdImpression() {
                            callback?.onAdImpression(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdShow() {
                            callback?.onAdShowedFullScreenContent(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                        }

                        override fun onAdFailed(message: String) {
                            callback?.onAdFailedToShowFullScreenContent(message, isAppReTargeting, isAppIsInstalled, installedAdUnitId, false)
                        }
                    })
                }
                // Ends the single-ad branch so the general preload below does not run for the same
                // ad.
                return
            }

            // Handles every list size except one, including empty. What an empty list yields
            // depends on preloadAll's allOk result.
            RewardedPreLoader.preloadAll(activity, adList) { allOk ->
                if (!allOk) {
                    callback?.onAdFailedToShowFullScreenContent("Preload failed", isAppReTargeting, isAppIsInstalled, installedAdUnitId, false)
                    return@preloadAll
                }
                RewardBridge.listener = rewardListener
                CustomRewardedActivity.show(activity, ArrayList(adList), object : CustomRewardedActivity.Callback {
                    override fun onAdClicked(position: Int, adsType: String) {
                        if (!adList[position].packageName.isNullOrEmpty() &&
                            AdsUtils().isAppInstalled(activity, adList[position].packageName)
                        ) {
                            AdsUtils().openApp(activity, adList[position].packageName!!)
                        } else if (adList[position].redirectUrl != null &&
                            !AdsUtils().isStringNullOrEmpty(adList[position].redirectUrl)
                        ) {
                            if (adList[position].isS2S != null &&
                                !AdsUtils().isStringNullOrEmpty(adList[position].isS2S) &&
                                adList[position].isS2S == "1"
                            ) {
                                BaseApiCall.makeS2sApiCall(adList[position].redirectUrl ?: "")
                                AdsUtils().s2sRedirect(activity, adList[position].packageName)
                            } else {
                                AdsUtils().redirectCustomAd(activity, adList[position], {}, {})
                            }
                        }
                        callback?.onAdClicked(
                            adList[position],
                            isAppReTargeting,
                            isAppIsInstalled,
                            installedAdUnitId,
                            adsType,
                            false
                        )
                    }
                    override fun onWebAdClicked(position: Int, adMod: AdsCommonModel, adType: String) {
                        // As on the other paths, a blank url ends the web click with no event
                        // sent.
                        if (adMod.url == null || AdsUtils().isStringNullOrEmpty(adMod.url)) return
                        if (adMod.isS2S == null || AdsUtils().isStringNullOrEmpty(adMod.isS2S) || adMod.isS2S != "1") {
                            AdsUtils().redirect(activity, adMod, {
                                callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                            }, {})
                        } else {
                            // This S2S branch sends the request and then notifies callback without
                            // waiting for any result.
                            BaseApiCall.makeS2sApiCall(adMod.url!!)
                            AdsUtils().s2sRedirect(activity, adMod.packageName)
                            callback?.onWebAdClicked(adList[position], isAppReTargeting, isAppIsInstalled, installedAdUnitId, adType)
                        }
                    }

                    override fun onAdClosed() {
                        // Preloaded list shows report dismissal and the later events with false,
                        // the same as the single preloaded ad.
                        callback?.onAdDismissedFullScreenContent(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                    }

                    override fun onAdImpression() {
                        callback?.onAdImpression(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                    }

                    override fun onAdShow() {
                        callback?.onAdShowedFullScreenContent(false, isAppReTargeting, isAppIsInstalled, installedAdUnitId)
                    }

                    override fun onAdFailed(message: String) {
                        callback?.onAdFailedToShowFullScreenContent(message, isAppReTargeting, isAppIsInstalled, installedAdUnitId, false)
                    }
                })
            }
        } catch (e: Exception) {
            // The exception is only logged; callback gets no failure event, so the caller sees
            // nothing from this show.
            AdsLogger.e(activity, "CustomRewardedAdsCheck", "Exception: ${e.message}")
        }
    }

    override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        // Can be replaced or cleared at any time, because the handlers read this field when each
        // event fires.
        this.callback = callback
    }

    override fun setOnUserEarnedRewardListener(listener: OnUserEarnedRewardListener?) {
        // Takes effect for an ad only if it is set before that ad's listener is copied into
        // RewardBridge.
        this.rewardListener = listener
    }
}
