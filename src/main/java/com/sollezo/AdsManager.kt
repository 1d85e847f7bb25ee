/*
 * Entry point for the ad layer. It starts ad networks from a show flag and a comma-separated
 * priority list, and it routes show requests to the interstitial, rewarded, redirect, native,
 * banner and app-open managers. Setup comes first: initAds records the enabled flag in AdsSdk and
 * in shared preferences. It then starts Google, AppLovin or custom preloads in list order. Each
 * network's loads run only after that network reports it is initialized. The show methods turn a
 * string code into a manager call, and they fall back to the dismiss callback when the code is
 * blank or unknown.
 */
package com.sollezo

import android.app.Activity
import android.util.Log
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.sollezo.AppOpenAds.PdAppOpenAds
import com.sollezo.banner.BannerManager
import com.sollezo.interstitial.InterstitialManager
import com.sollezo.models.AdsVariableMode
import com.sollezo.nativeads.FullScreenNativeManager
import com.sollezo.nativeads.NativeManager
import com.sollezo.reward.RewardManager
import com.sollezo.reward.RewardedInterstitialManager
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Stateless singleton. The only state it touches is AdsSdk.isInitialized and the stored
 * isAdsInitialized preference, both written by initAds.
 */
object AdsManager {
    /**
     * isShowAds "1" enables ads and starts preloading. Any other non-empty value, including null,
     * disables them. Both paths write the same flag to AdsSdk and to shared preferences.
     */
    fun initAds(
        isShowAds: String?,
        adsPriority: String?,
        activity: Activity
    ) {
        // Because isEmpty implies isBlank, only an empty string returns early. A value of "  " is
        // not "1", so it falls to the else branch and records ads as disabled.
        if (isShowAds != null && isShowAds.isBlank() && isShowAds.isEmpty()) return

        if (isShowAds == "1") {
            AdsSdk.isInitialized = true
            AdsSharedPrefs(activity).putBoolean(
                AdsSharedPrefs(activity).isAdsInitialized,
                true
            )
            // adsPriority must be non-null once isShowAds is "1", because loadAds dereferences it
            // with !!.
            loadAds(activity, adsPriority)
        } else {
            AdsSdk.isInitialized = false
            AdsSharedPrefs(activity).putBoolean(
                AdsSharedPrefs(activity).isAdsInitialized,
                false
            )
        }
    }

    /**
     * Unlike initAds, this writes no enabled flag. It only preloads the full-screen native ad when
     * isShowAds is "1".
     */
    fun initNativeAds(
        isShowAds: String?,
        adsPriority: String?,
        activity: Activity
    ) {
        if (isShowAds != null && isShowAds.isBlank() && isShowAds.isEmpty()) return
        if (isShowAds == "1") {
            loadNativeAds(activity, adsPriority)
        }
    }

    /**
     * @param activity the activity to load the native ads on
     * @param adsPriority the priority of the ads to be loaded
     */
    private fun loadNativeAds(activity: Activity, adsPriority: String?) {
        // The split does not trim, so "1, 3" yields "1" and " 3". Only "1" matches here; every
        // other entry, including "2" and "3", is ignored by this method.
        val priority = adsPriority!!.split(",").toTypedArray()
        for (s in priority) {
            when (s) {
                "1" -> {
                    // Falls back to Google's sample app ID when none is configured
                    val googleAccountId = AdsSharedPrefs(activity).adsConfig.googleAccountId
                        ?: "ca-app-pub-3940256099942544~3347511714"
                    val initializationConfig: InitializationConfig =
                        InitializationConfig.Builder(googleAccountId).build()
                    // Calling this after loadAds with the same list initializes MobileAds a second
                    // time, with the same app id.
                    MobileAds.initialize(activity, initializationConfig) {
                        FullScreenNativeManager.preLoad(
                            activity,
                            AdsType.CUSTOM_PRIORITY.value
                        )
                    }
                }
            }
        }
    }


    /**
     * @param activity the activity to load the ads on
     * @param adsPriority the priority of the ads to be loaded
     */

    private fun loadAds(activity: Activity, adsPriority: String?) {
        // Entries are handled left to right, and unknown tokens are skipped. For example, "1,3"
        // starts the Google initialization and then immediately runs the custom interstitial and
        // rewarded loads. A duplicate entry such as "1,1" repeats the whole branch.
        val priority = adsPriority!!.split(",").toTypedArray()
        for (s in priority) {
            when (s) {
                "1" -> {
                    Log.e("CheckAdsPriority", "initAds: $s")
                    // Falls back to Google's sample app ID when none is configured
                    val googleAccountId = AdsSharedPrefs(activity).adsConfig.googleAccountId
                        ?: "ca-app-pub-3940256099942544~3347511714"
                    val initializationConfig: InitializationConfig =
                        InitializationConfig.Builder(googleAccountId).build()
                    // The Google interstitial, rewarded, rewarded-interstitial and app-open loads
                    // are issued only inside the completion callback, so they follow SDK
                    // initialization.
                    MobileAds.initialize(activity, initializationConfig) {
                        InterstitialManager.loadOnlyGoogle(
                            activity,
                            "PRELOAD",
                            AdsType.CUSTOM_PRIORITY.value
                        )
                        RewardManager.loadOnlyGoogle(
                            activity,
                            "PRELOAD",
                            AdsType.CUSTOM_PRIORITY.value
                        )
                        RewardedInterstitialManager.loadOnlyGoogle(
                            activity,
                            "PRELOAD",
                            AdsType.CUSTOM_PRIORITY.value
                        )
                        enableAppOpenAds(activity)
                    }
                }

                "2" -> {
                    // Returns at once; the AppLovin setup continues in a background coroutine.
                    initAppLovIn(activity, AdsType.CUSTOM_PRIORITY.value)
                }

                "3" -> {
                    // These custom loads need no SDK initialization, so they start synchronously
                    // during the loop.
                    InterstitialManager.customInterLoad(
                        activity,
                        "PRELOAD",
                        AdsType.CUSTOM_PRIORITY.value
                    )
                    RewardManager.customRewardedLoad(
                        activity,
                        "PRELOAD",
                        AdsType.CUSTOM_PRIORITY.value
                    )
                }
            }
        }
    }

    /**
     * @param activity the activity to enable app open ads on
     */
    private fun enableAppOpenAds(activity: Activity) {
        // The two flags are checked independently. With both set to "1", preloadAppOpen runs
        // twice, each time with its own randomAdsId result from googleAppOpenId.
        val adsConfig = AdsConfigUtils.readAdsConfig(activity)
        if (adsConfig.isShowAppOpenAds != null && adsConfig.isShowAppOpenAds == "1") {
            val randomId = AdsUtils().randomAdsId(adsConfig.googleAppOpenId)
            // A null or empty id from randomAdsId skips the preload without reporting anything.
            if (randomId != null && !randomId.isEmpty()) {
                PdAppOpenAds.preloadAppOpen(activity.application, randomId)
            }
        }

        if (adsConfig.isShowAppOpenSplashAds != null && adsConfig.isShowAppOpenSplashAds == "1") {
            val randomId = AdsUtils().randomAdsId(adsConfig.googleAppOpenId)
            if (randomId != null && !randomId.isEmpty()) {
                PdAppOpenAds.preloadAppOpen(activity.application, randomId)
            }
        }
    }


    // Reads the AppLovin config in the background, then initializes the SDK and loads its ads on the main thread
    private fun initAppLovIn(activity: Activity, adsType: String) {
        // The scope is created per call and kept nowhere, so the coroutine cannot be cancelled
        // from here.
        CoroutineScope(Dispatchers.IO).launch {
            val adVerseAdIDDataString = AdsSharedPrefs(activity).getString(
                AdsSharedPrefs(activity).adsVerseAdIDData
            )

            // A missing stored config ends setup silently, and no AppLovin ads load.
            if (adVerseAdIDDataString.isNullOrEmpty()) {
                return@launch
            }
            // Malformed JSON is swallowed and treated like missing data.
            val adVerseAdIDData = try {
                Gson().fromJson(adVerseAdIDDataString, AdsVariableMode::class.java)
            } catch (e: Exception) {
                null
            }

            if (adVerseAdIDData == null) {
                return@launch
            }

            val initConfig = AppLovinSdkInitializationConfiguration
                .builder(adVerseAdIDData.appLovinAccountId)
                .setMediationProvider("max")
                .build()

            // Consent is set before the SDK instance is fetched and initialized.
            AppLovinPrivacySettings.setHasUserConsent(true)
            val sdk =
                AppLovinSdk.getInstance(activity.applicationContext)

            // The user identifier must be set on the settings before initialize is called.
            sdk.settings.userIdentifier = adVerseAdIDData.UDID
            // Only initialize runs on the main thread, and its callback then starts the three
            // AppLovin loads.
            withContext(Dispatchers.Main) {
                sdk.initialize(
                    initConfig
                ) {
                    AdsLogger.e(activity, "AppLovIn_Inter", "loadAppLovInAds: initialized")
                    InterstitialManager.loadOnlyAppLovIn(activity, adsType)
                    RewardManager.loadOnlyAppLovIn(activity, adsType)
                    RewardedInterstitialManager.loadOnlyAppLovIn(activity, adsType)
                }
            }
        }
    }

    /**
     * The code picks the format: "1" interstitial, "2" rewarded, "3" URL redirect, "4" full-screen
     * native, "5" rewarded interstitial.
     */
    @JvmStatic
    fun showAds(
        activity: Activity,
        isShowAds: String?,
        eventName: String,
        onAdsDismiss: AdsUtils.OnAdsDismiss?
    ) {
        // Blank or empty codes call onAdDismiss immediately, so the caller can continue.
        if (isShowAds != null && isShowAds.isBlank()) {
            onAdsDismiss?.onAdDismiss()
            return
        }

        when (isShowAds) {
            "1" -> {
                InterstitialManager.show(activity, eventName, onAdsDismiss)
            }

            "2" -> {
                RewardManager.show(activity, eventName, onAdsDismiss)
            }

            "3" -> {
                // Opens a random URL redirect ad
                val adsConfig = AdsConfigUtils.readAdsConfig(activity)
                // randomImageModel must not be null, because the !! below throws otherwise. The
                // same model is serialized to JSON for the event report.
                val randomImageModel = AdsUtils().randomImageModel(adsConfig.adsFail)
                val json = Gson().toJson(randomImageModel)
                // The first callback reports a URL_REDIRECT event with result SHOWN and the
                // model's JSON; the second callback passes dismissal to the caller.
                AdsUtils().redirect(activity, randomImageModel!!, {
                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "URL_DIRECT",
                        "URL_DIRECT",
                        "ON_URL_REDIRECT",
                        AdsStateType.URL_REDIRECT.value,
                        AdsStateResult.SHOWN.value,
                        "",
                        "",
                        json,
                        "0",
                        true,
                        false,
                        false,
                        ""

                    )
                }, {
                    onAdsDismiss?.onAdDismiss()
                })
            }

            "4" -> {
                FullScreenNativeManager.showAds(activity, eventName, onAdsDismiss)
            }

            "5" -> {
                RewardedInterstitialManager.show(activity, eventName, onAdsDismiss)
            }

            else -> {
                // A null or unrecognized code also counts as dismissed.
                onAdsDismiss?.onAdDismiss()
            }
        }
    }

    /**
     * This follows the same code table as showAds but has no "4" branch. Code "4" therefore lands
     * in else and reports onAdDismiss(false).
     */
    @JvmStatic
    fun showVideoAds(
        activity: Activity,
        isShowAds: String?,
        eventName: String,
        onAdsDismiss: AdsUtils.VideoAdShownListener?
    ) {
        // A blank code reports false. Of all the paths shown here, only the redirect completion
        // reports true.
        if (isShowAds != null && isShowAds.isBlank()) {
            onAdsDismiss?.onAdDismiss(false)
            return
        }

        when (isShowAds) {
            "1" -> {
                InterstitialManager.showVideo(activity, eventName, onAdsDismiss)
            }

            "2" -> {
                RewardManager.showVideo(activity, eventName, onAdsDismiss)
            }

            "3" -> {
                // Opens a random URL redirect ad
                val adsConfig = AdsConfigUtils.readAdsConfig(activity)
                val randomImageModel = AdsUtils().randomImageModel(adsConfig.adsFail)
                val json = Gson().toJson(randomImageModel)
                AdsUtils().redirect(activity, randomImageModel!!, {
                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "URL_DIRECT",
                        "URL_DIRECT",
                        "ON_URL_REDIRECT",
                        AdsStateType.URL_REDIRECT.value,
                        AdsStateResult.SHOWN.value,
                        "",
                        "",
                        json,
                        "0",
                        true,
                        false,
                        false,
                        ""

                    )
                }, {
                    // The redirect path reports true once its dismissal callback fires.
                    onAdsDismiss?.onAdDismiss(true)
                })
            }

            "5" -> {
                RewardedInterstitialManager.showVideo(activity, eventName, onAdsDismiss)
            }

            else -> {
                onAdsDismiss?.onAdDismiss(false)
            }
        }
    }

    // Native ads

    @JvmStatic
    fun showNative(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerRes: Int? = null,
        @LayoutRes layoutRes: Int? = null
    ) {
        // Null shimmerRes or layoutRes values are passed through unchanged, for NativeManager to
        // handle.
        NativeManager.showNativeAds(activity, frameLayout, eventName, type, shimmerRes, layoutRes)
    }

    @JvmStatic
    fun showNative(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType
    ) {
        NativeManager.showNativeAds(activity, frameLayout, eventName, type, null, null)
    }

    @JvmOverloads
    @JvmStatic
    fun showBanner(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        bannerType: BannerType = BannerType.STANDARD
    ) {
        BannerManager.showBannerAds(activity, frameLayout, eventName, bannerType)
    }

    @JvmStatic
    fun showBanner(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        isAdaptive : Boolean
    ) {
        // Maps true to ADAPTIVE and false to STANDARD. The collapsible types can only be reached
        // through the BannerType overload.
        val bannerType: BannerType = if (isAdaptive) BannerType.ADAPTIVE else BannerType.STANDARD
        showBanner(activity, frameLayout, eventName, bannerType)
    }

    // App open ads
    @JvmStatic
    fun getAppOpenActivity(): Activity? = PdAppOpenAds.getCurrentActivity()

    /**
     * Hands the caller's activity and callback straight to PdAppOpenAds.
     */
    @JvmStatic
    fun showAppOpen(activity: Activity, onAdsDismiss: AdsUtils.OnAppOpenAdsDismiss) {
        PdAppOpenAds.showAppOpenNow(activity, onAdsDismiss)
    }

    /**
     * Both overloads forward to PdAppOpenAds, one for varargs and one for a List.
     */
    @JvmStatic
    fun setBlockedActivities(vararg activities: Class<*>) {
        PdAppOpenAds.setBlockedActivities(*activities)
    }

    @JvmStatic
    fun setBlockedActivities(activities: List<Class<*>>) {
        PdAppOpenAds.setBlockedActivities(activities)
    }

    /**
     * Calls both allow variants, in this order.
     */
    @JvmStatic
    fun allowAppOpen() {
        PdAppOpenAds.allowNextAppOpen()
        PdAppOpenAds.allowNextAppOpen1()
    }

    @JvmStatic
    fun blockAppOpen() {
        // Calls both block variants. Only the first takes the "BlockAppOpenApp" argument.
        PdAppOpenAds.blockNextAppOpen("BlockAppOpenApp")
        PdAppOpenAds.blockNextAppOpen1()
    }

    /**
     * Its value is passed as the ad type to every preload started from loadAds and loadNativeAds.
     */
    enum class AdsType(val value: String) {
        CUSTOM_PRIORITY("CUSTOM_PRIORITY")
    }

    /**
     * The string value is what gets passed to AdsSdk.adsEventApiCall. The redirect paths pass
     * URL_REDIRECT, which is "4".
     */
    enum class AdsStateType(val value: String) {
        GOOGLE("1"),
        APP_LOV_IN("2"),
        CUSTOM_ADS("3"),
        URL_REDIRECT("4")
    }

    /**
     * The redirect paths in this object report only SHOWN, which is "1".
     */
    enum class AdsStateResult(val value: String) {
        SHOWN("1"),
        FAILED("2"),
        CLICKED("3"),
        CLOSED("4")
    }

    /**
     * showBanner forwards this to BannerManager. The Boolean overload chooses only between
     * STANDARD and ADAPTIVE.
     */
    enum class BannerType {
        STANDARD,
        ADAPTIVE,
        COLLAPSIBLE_TOP,
        COLLAPSIBLE_BOTTOM
    }

    /**
     * Passed unchanged to NativeManager.showNativeAds.
     */
    enum class NativeAdsType {
        SMALL,
        BIG,
        MEDIUM
    }
}
