/*
 * Shows one banner ad inside a caller-supplied FrameLayout by walking a configured priority list
 * as a waterfall of providers: Google, AppLovin, or a custom image banner described by a server
 * response. showBannerAds checks the config switch, skips containers that already hold a banner,
 * puts a shimmer placeholder in the container and calls tryNext with index 0. Each provider method
 * reports back through onLoaded or onFailed, and every onFailed calls tryNext with the next index
 * until one provider shows an ad or the list runs out and the container is hidden. Loaded Google
 * and AppLovin views are kept per activity in two shared maps, and only onActivityDestroyed
 * destroys them and removes their entries.
 */
package com.sollezo.banner

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.view.ContextThemeWrapper

import com.sollezo.AdsConfigUtils
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.DataGetClass
import com.sollezo.R
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.GetAds
import com.sollezo.repo.AsyncCall
import com.sollezo.repo.BaseApiCall
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A singleton, so the two banner maps below are shared by every activity that shows banners. Each
 * map key holds a strong reference to its Activity until onActivityDestroyed removes it.
 */
object BannerManager {

    private const val TAG = "BANNER_ADS"

    /**
     * Returns true only when the config value is exactly "1". Null, blank, "0", "true" or " 1" all
     * give false because the value is compared as is, with no trimming or parsing.
     */
    private fun isShowBannerAds(activity: Activity): Boolean {
        val mode = AdsConfigUtils.readAdsConfig(activity)
        AdsLogger.e(activity, "BannerMediation", "showBannerAds12: eventName=${mode.isShowBannerAds}")
        val showBannerAds = mode.isShowBannerAds
        return !(showBannerAds.isNullOrBlank() || showBannerAds != "1")
    }

    /**
     * Parses the comma-separated bannerPriority setting into provider codes for tryNext, or uses
     * "1" (Google only) when the setting is null. Each entry is trimmed and parsed, and entries
     * that are not integers are dropped. For example, "2, x ,1,9" gives [2, 1, 9], and tryNext
     * later skips the 9 as unknown. A value with no numbers, such as "a,b", gives an empty list,
     * which makes showBannerAds hide the container. Duplicates are kept, so "1,1" tries Google
     * twice.
     */
    private fun getPriorityList(activity: Activity): List<Int> {
        val priorityString = AdsSharedPrefs(activity).adsConfig.bannerPriority ?: "1"
        return priorityString
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }
    }

    /**
     * Turns the container width into density-independent pixels for Google's large anchored
     * adaptive size. A container that has not been laid out yet reports width 0, so the full
     * screen width is used instead. Example: a 1080 px width at density 2.75 gives 392.7, which
     * toInt truncates to 392 dp.
     */
    private fun getAdSize(activity: Activity, frameLayout: FrameLayout): AdSize {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = frameLayout.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    /**
     * Google banner views that loaded and were attached, grouped by the activity that showed them.
     * Entries are added only in onAdLoaded and removed only in onActivityDestroyed. Views that
     * fail to load are destroyed at once and never stored.
     */
    private val activeGoogleBanners = mutableMapOf<Activity, MutableList<com.google.android.libraries.ads.mobile.sdk.banner.AdView>>()
    /**
     * The AppLovin counterpart of activeGoogleBanners, filled only from the AppLovin onAdLoaded
     * callback and cleared only by onActivityDestroyed.
     */
    private val activeAppLovinBanners = mutableMapOf<Activity, MutableList<com.applovin.mediation.ads.MaxAdView>>()

    /**
     * Destroys every banner view recorded for this activity, then drops the activity's map entries
     * so the maps no longer hold the activity. Each destroy has its own try, so one view that
     * throws does not stop the rest. A second call for the same activity finds nothing to destroy
     * and does nothing.
     */
    fun onActivityDestroyed(activity: Activity) {
        activeGoogleBanners[activity]?.forEach {
            try {
                it.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activeGoogleBanners.remove(activity)

        activeAppLovinBanners[activity]?.forEach {
            try {
                it.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activeAppLovinBanners.remove(activity)
    }

    /**
     * Loads a Google banner for one waterfall step. onFailed runs when no usable ad unit id is
     * configured, when building the request throws, or when the load fails. onLoaded runs after
     * the view has been attached and the shown event has been sent. If the activity is destroyed
     * or finishing when the ad arrives, the view is destroyed and neither callback runs, so the
     * waterfall ends at that point.
     */
    private fun showGoogleBanner(
        activity: Activity, frameLayout: FrameLayout, eventName: String, bannerType: AdsManager.BannerType, shimmerView: View?, onLoaded: () -> Unit, onFailed: () -> Unit
    ) {
        val ids = AdsSharedPrefs(activity).adsConfig.googleBannerId
        AdsLogger.e(activity, "BannerMediation", "showGoogleBanner: ids=$ids, bannerType=$bannerType")
        // An empty id value, or one that arrayChecker rejects, moves the waterfall on without
        // creating a view.
        if (ids.isNullOrEmpty() || !AdsUtils().arrayChecker(ids)) {
            AdsLogger.e(activity, "BannerMediation", "showGoogleBanner: googleBannerId list is null or empty")
            onFailed()
            return
        }

        // A null from randomAdsId becomes "", so the single isEmpty check below covers both null
        // and empty ids.
        val adUnitId = AdsUtils().randomAdsId(ids) ?: ""
        AdsLogger.e(activity, "BannerMediation", "showGoogleBanner: selected adUnitId=$adUnitId")
        if (adUnitId.isEmpty()) {
            onFailed()
            return
        }

        try {
            val adView = com.google.android.libraries.ads.mobile.sdk.banner.AdView(activity)
            // ADAPTIVE and both collapsible types use the width-based adaptive size from
            // getAdSize. STANDARD and any other type use the fixed AdSize.BANNER.
            val adSize = when (bannerType) {
                AdsManager.BannerType.ADAPTIVE, AdsManager.BannerType.COLLAPSIBLE_TOP, AdsManager.BannerType.COLLAPSIBLE_BOTTOM -> getAdSize(activity, frameLayout)
                else -> AdSize.BANNER
            }
            adView.layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

            val requestBuilder = BannerAdRequest.Builder(adUnitId, adSize)
            // Only collapsible types attach a "collapsible" extra, set to "top" or "bottom" from
            // the banner type. Other types send the request without extras.
            if (bannerType == AdsManager.BannerType.COLLAPSIBLE_TOP || bannerType == AdsManager.BannerType.COLLAPSIBLE_BOTTOM) {
                val extras = android.os.Bundle()
                extras.putString("collapsible", if (bannerType == AdsManager.BannerType.COLLAPSIBLE_TOP) "top" else "bottom")
                requestBuilder.setGoogleExtrasBundle(extras)
            }

            adView.loadAd(requestBuilder.build(), object : AdLoadCallback<BannerAd> {
                override fun onAdLoaded(ad: BannerAd) {
                    AdsLogger.e(activity, "BannerMediation", "showGoogleBanner -> onAdLoaded success")
                    // The load can finish after the user has left the screen. In that case the
                    // view is not attached or recorded, so nothing else needs to destroy it later.
                    if (activity.isDestroyed || activity.isFinishing) {
                        try {
                            adView.destroy()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return
                    }
                    // The view is recorded before it is attached, so onActivityDestroyed can
                    // destroy it even if a later step in this callback throws.
                    activeGoogleBanners.getOrPut(activity) { mutableListOf() }.add(adView)

                    // The revenue callback is set on the loaded ad. Because the config is read
                    // again on each payment, a change to isRevenueCheck applies to later payments
                    // without reloading the banner.
                    ad.adEventCallback = object : BannerAdEventCallback {
                        override fun onAdPaid(value: AdValue) {
                            // The null, empty and equality checks together let only an exact "1"
                            // trigger the revenue call, which receives the payment in micros as a
                            // string.
                            if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck != null && !AdsUtils()
                                    .isStringNullOrEmpty(AdsSharedPrefs(activity).adsConfig.isRevenueCheck)
                            ) {
                                if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck == "1") {
                                    AdsSdk.revenueApiCall(
                                        activity,
                                        eventName,
                                        "BANNER",
                                        "2",
                                        adUnitId,
                                        value.valueMicros.toString()
                                    )
                                }
                            }
                        }
                    }

                    // The shimmer is stopped through the placeholder view that showBannerAds
                    // passed in. removeAllViews then takes out the placeholder and anything else
                    // in the container, so the ad view is the only child.
                    shimmerView?.findViewById<ShimmerFrameLayout>(R.id.banner_shimmer)?.stopShimmer()
                    frameLayout.removeAllViews()
                    frameLayout.addView(adView)
                    frameLayout.visibility = View.VISIBLE

                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "BANNER",
                        "GOOGLE",
                        "ON_GOOGLE_BANNER_SHOWN",
                        AdsManager.AdsStateType.GOOGLE.value,
                        AdsManager.AdsStateResult.SHOWN.value,
                        adUnitId,
                        "",
                        "",
                        "0",
                        false,
                        false,
                        false,
                        ""
                    )

                    onLoaded()
                }

                // A failed load destroys the unused view, reports the failure with the error's
                // toString text, and only then calls onFailed to move to the next provider.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    AdsLogger.e(
                        activity, "BannerMediation", "showGoogleBanner -> onAdFailedToLoad: message=${error.message}, code=${error.code}"
                    )
                    try {
                        adView.destroy()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "BANNER",
                        "GOOGLE",
                        "ON_GOOGLE_BANNER_FAILED",
                        AdsManager.AdsStateType.GOOGLE.value,
                        AdsManager.AdsStateResult.FAILED.value,
                        adUnitId,
                        error.toString(),
                        "",
                        "0",
                        false,
                        false,
                        false,
                        ""
                    )
                    onFailed()
                }
            })
        } catch (e: Exception) {
            // An exception while creating the view or building the request is logged and treated
            // like a failed load, so the waterfall still moves on.
            AdsLogger.t(activity, "BannerMediation", "showGoogleBanner -> exception thrown: ${e.message}", e)
            onFailed()
        }
    }

    /**
     * Loads an AppLovin MAX banner with the same callback contract as showGoogleBanner. The ad
     * unit id is taken from lovInBannerId, the view's height is set explicitly, and results arrive
     * through the listener set before loadAd.
     */
    private fun showAppLovinBanner(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        bannerType: AdsManager.BannerType,
        shimmerView: View?,
        onLoaded: () -> Unit,
        onFailed: () -> Unit
    ) {
        val ids = AdsSharedPrefs(activity).adsConfig.lovInBannerId
        AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner: ids=$ids, bannerType=$bannerType")
        // A missing or rejected id list fails this step before any view is created.
        if (ids.isNullOrEmpty() || !AdsUtils().arrayChecker(ids)) {
            AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner: lovInBannerId list is null or empty")
            onFailed()
            return
        }

        val adUnitId = AdsUtils().randomAdsId(ids) ?: ""
        AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner: selected adUnitId=$adUnitId")
        if (adUnitId.isEmpty()) {
            onFailed()
            return
        }

        try {
            val adView = com.applovin.mediation.ads.MaxAdView(adUnitId, activity)
            // The same three types that use an adaptive size for Google count as adaptive here.
            val isAdaptive = bannerType == AdsManager.BannerType.ADAPTIVE || bannerType == AdsManager.BannerType.COLLAPSIBLE_TOP || bannerType == AdsManager.BannerType.COLLAPSIBLE_BOTTOM
            // The height in dp comes from AppLovin's adaptive banner size for this activity, or is
            // a fixed 50 dp otherwise. TypedValue converts it to pixels, so 50 dp at density 3.0
            // gives 150 px.
            val heightDp = if (isAdaptive) {
                com.applovin.mediation.MaxAdFormat.BANNER.getAdaptiveSize(activity).height
            } else {
                50
            }
            val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat(), activity.resources.displayMetrics).toInt()
            adView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
            // The adaptive_banner extra is always set, to "true" or "false", so it matches the
            // height chosen above.
            if (isAdaptive) adView.setExtraParameter("adaptive_banner", "true") else adView.setExtraParameter("adaptive_banner", "false")
            // Only the two collapsible types add a "collapsible" extra. STANDARD and ADAPTIVE
            // leave it unset.
            if (bannerType == AdsManager.BannerType.COLLAPSIBLE_TOP) {
                adView.setExtraParameter("collapsible", "top")
            } else if (bannerType == AdsManager.BannerType.COLLAPSIBLE_BOTTOM) {
                adView.setExtraParameter("collapsible", "bottom")
            }
            // 0x00000000 is fully transparent ARGB, so the container's own background shows
            // through any unfilled area.
            adView.setBackgroundColor(0x00000000)

            // Revenue is reported with the MaxAd's own adUnitId and its revenue value as a string.
            // As with Google, the config is read again on each event and only an exact "1" sends
            // the call.
            adView.setRevenueListener { ad ->
                if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck != null && !AdsUtils()
                        .isStringNullOrEmpty(AdsSharedPrefs(activity).adsConfig.isRevenueCheck)
                ) {
                    if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck == "1") {
                        AdsSdk.revenueApiCall(
                            activity,
                            eventName, "BANNER", "2", ad.adUnitId, ad.revenue.toString()
                        )
                    }
                }
            }

            adView.setListener(object : com.applovin.mediation.MaxAdViewAdListener {
                // Expand and collapse events of collapsible banners are ignored.
                override fun onAdExpanded(ad: com.applovin.mediation.MaxAd) {}

                override fun onAdCollapsed(ad: com.applovin.mediation.MaxAd) {}

                // Mirrors the Google onAdLoaded. A finishing or destroyed activity gets the view
                // destroyed with no callback. Otherwise the view is recorded, replaces the
                // placeholder, a shown event is sent and onLoaded runs.
                override fun onAdLoaded(ad: com.applovin.mediation.MaxAd) {
                    AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner -> onAdLoaded success")
                    if (activity.isDestroyed || activity.isFinishing) {
                        try {
                            adView.destroy()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return
                    }
                    activeAppLovinBanners.getOrPut(activity) { mutableListOf() }.add(adView)

                    shimmerView?.findViewById<ShimmerFrameLayout>(R.id.banner_shimmer)?.stopShimmer()
                    frameLayout.removeAllViews()
                    frameLayout.addView(adView)
                    frameLayout.visibility = View.VISIBLE

                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "BANNER",
                        "APPLOVIN",
                        "ON_APPLOVIN_BANNER_SHOWN",
                        AdsManager.AdsStateType.APP_LOV_IN.value,
                        AdsManager.AdsStateResult.SHOWN.value,
                        adUnitId,
                        "",
                        "",
                        "0",
                        false,
                        false,
                        false,
                        ""
                    )

                    onLoaded()
                }

                // The adUnitId parameter here hides the one selected above, so the failed event
                // carries the id that AppLovin reports.
                override fun onAdLoadFailed(adUnitId: String, error: com.applovin.mediation.MaxError) {
                    AdsLogger.e(
                        activity, "BannerMediation", "showAppLovinBanner -> onAdLoadFailed: message=${error.message}, code=${error.code}"
                    )
                    // A null error message is sent as "Unknown" so the event always has a reason
                    // string.
                    AdsSdk.adsEventApiCall(
                        activity,
                        eventName,
                        "BANNER",
                        "APPLOVIN",
                        "ON_APPLOVIN_BANNER_FAILED",
                        AdsManager.AdsStateType.APP_LOV_IN.value,
                        AdsManager.AdsStateResult.FAILED.value,
                        adUnitId,
                        error.message ?: "Unknown",
                        "",
                        "0",
                        false,
                        false,
                        false,
                        ""
                    )
                    onFailed()
                }

                // A display failure is only logged. It does not call onFailed, so the waterfall
                // does not move on from here.
                override fun onAdDisplayFailed(
                    ad: com.applovin.mediation.MaxAd,
                    error: com.applovin.mediation.MaxError
                ) {
                    AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner -> onAdDisplayFailed")
                }

                override fun onAdClicked(ad: com.applovin.mediation.MaxAd) {
                    AdsLogger.e(activity, "BannerMediation", "showAppLovinBanner -> onAdClicked")
                }

                override fun onAdDisplayed(ad: com.applovin.mediation.MaxAd) {}

                override fun onAdHidden(ad: com.applovin.mediation.MaxAd) {}
            })

            // Starts the request. The outcome reaches the waterfall only through the listener's
            // onAdLoaded or onAdLoadFailed.
            adView.loadAd()
        } catch (e: Exception) {
            // Failures while constructing or configuring the view are logged and passed to
            // onFailed, like a load failure.
            AdsLogger.t(activity, "BannerMediation", "showAppLovinBanner -> exception thrown: ${e.message}", e)
            onFailed()
        }
    }

    /**
     * Shows a banner built from a server campaign. It first fetches the advertising id, then
     * requests ads on the main thread, decodes the response as GetAds and renders customBannerAd
     * as a clickable image. A null response, a non-success status, a missing image, an already
     * installed target app or an image load failure each call onFailed. onLoaded runs only after
     * the image is ready and the container is in place.
     */
    private fun showCustomBanner(
        activity: Activity, frameLayout: FrameLayout, eventName: String, shimmerView: View?, onLoaded: () -> Unit, onFailed: () -> Unit
    ) {
        // The same random number goes into both the request parameters and makeApiCall.
        val randomNumber = AsyncCall().getRandomFromMinToMax(1, 1000000)
        DataGetClass.getAdvertisingId(activity) { googleAdId ->
            CoroutineScope(Dispatchers.Main).launch {
                val para = AdsSdk.fields.interAds(
                    randomNumber,
                    "4",
                    googleAdId,
                    "4",
                    "Banner",
                    activity
                )

                AdsLogger.e(activity, "BannerMediation", "showCustomBanner: requesting API with para=$para")

                BaseApiCall.makeApiCall(
                    activity,
                    randomNumber,
                    para,
                    GetAds::class.java,
                    callType = BaseApiCall.ApiName.InterAdsApi
                )?.let { response ->
                    fun success(data: GetAds) {
                        val item = data.customBannerAd
                        AdsLogger.e(activity, "BannerMediation", "showCustomBanner: campaign item=$item")
                        // A campaign with no item or a blank image cannot be drawn, so the
                        // waterfall moves on.
                        if (item == null || item.image.isNullOrBlank()) {
                            AdsLogger.e(activity, "BannerMediation", "showCustomBanner: selected campaign item is null or image is blank")
                            onFailed()
                            return
                        }

                        val pkg = item.packageName
                        // A campaign whose package is already installed is skipped. A null or
                        // empty package name counts as not installed, so that banner is still
                        // shown.
                        val isInstalled = if (!pkg.isNullOrEmpty()) AdsUtils().isAppInstalled(activity, pkg) else false
                        AdsLogger.e(activity, "CustomAdsCheck", "Custom Banner Ad - PackageName: $pkg, isInstalled: $isInstalled")
                        if (isInstalled) {
                            AdsLogger.e(activity, "BannerMediation", "showCustomBanner: App is already installed, calling onFailed")
                            onFailed()
                            return
                        }

                        try {
                            // The campaign serialized as JSON is sent with both the clicked and
                            // the shown events.
                            val adData = Gson().toJson(item)
                            // The custom banner is always 50 dp tall whatever bannerType was asked
                            // for. For example, density 2.0 gives 100 px.
                            val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, activity.resources.displayMetrics).toInt()
                            val container = RelativeLayout(activity).apply {
                                // showBannerAds looks for this exact tag to detect a custom banner
                                // already in the container, so the two strings must stay the same.
                                tag = "custom_banner_ad"
                                layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    heightPx
                                )
                            }
                            val imageView = ImageView(activity).apply {
                                layoutParams = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                                )
                                // FIT_XY stretches the image to fill the whole container and
                                // ignores the image's aspect ratio.
                                scaleType = ImageView.ScaleType.FIT_XY
                            }
                            // A centered spinner over the image. onResourceReady sets it to GONE
                            // before the container is attached.
                            val progressBar = ProgressBar(activity).apply {
                                val lp = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                )
                                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                                layoutParams = lp
                            }
                            container.addView(imageView)
                            container.addView(progressBar)

                            // When AdsUtils.canClick() returns false, the click is ignored
                            // completely, so no event is sent and no redirect happens.
                            container.setOnClickListener {
                                if (AdsUtils.canClick()) {
                                    AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> ad clicked")
                                    AdsSdk.adsEventApiCall(
                                        activity,
                                        eventName,
                                        "BANNER",
                                        "CUSTOM",
                                        "ON_CUSTOM_BANNER_CLICKED",
                                        AdsManager.AdsStateType.CUSTOM_ADS.value,
                                        AdsManager.AdsStateResult.CLICKED.value,
                                        "",
                                        "",
                                        adData,
                                        "1",
                                        false,
                                        false,
                                        false,
                                        ""
                                    )

                                    val link = item.redirectUrl
                                    val pkgName = item.packageName
                                    val isS2S = item.isS2S
                                    // Nothing happens on click without a non-empty redirectUrl.
                                    // isS2S equal to "1" takes the server call path, and anything
                                    // else uses redirectCustomAd.
                                    if (link != null && !AdsUtils().isStringNullOrEmpty(link)) {
                                        if (isS2S != null && !AdsUtils().isStringNullOrEmpty(isS2S) && isS2S == "1") {
                                            // On the server path the redirect URL is called
                                            // through makeS2sApiCall, and then s2sRedirect
                                            // receives the package name, which may be null.
                                            BaseApiCall.makeS2sApiCall(link)
                                            AdsUtils().s2sRedirect(activity, pkgName)
                                        } else {
                                            // The first lambda passed to redirectCustomAd does
                                            // nothing. The trailing one sets
                                            // AppLifecycleTracker.isShowPdAppOpen to true.
                                            AdsUtils().redirectCustomAd(activity, item, {}) {
                                                AppLifecycleTracker.isShowPdAppOpen = true
                                            }
                                        }
                                    }
                                }
                            }

                            // The container is attached to frameLayout only after this image load
                            // succeeds, so the shimmer placeholder stays visible while the image
                            // downloads.
                            Glide.with(activity)
                                .load(item.image)
                                .addListener(object : RequestListener<Drawable> {
                                    // A failed image load sends a failed event with the Glide
                                    // message, or "Glide error" when there is none, and then moves
                                    // the waterfall on. Returning false leaves Glide's usual
                                    // failure handling for the target in place.
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> image load failed: ${e?.message}")
                                        AdsSdk.adsEventApiCall(
                                            activity,
                                            eventName,
                                            "BANNER",
                                            "CUSTOM",
                                            "ON_CUSTOM_BANNER_FAILED",
                                            AdsManager.AdsStateType.CUSTOM_ADS.value,
                                            AdsManager.AdsStateResult.FAILED.value,
                                            "",
                                            e?.message ?: "Glide error",
                                            "",
                                            "1",
                                            false,
                                            false,
                                            false,
                                            ""
                                        )
                                        onFailed()
                                        return false
                                    }

                                    // Returning false lets Glide go on to set the drawable on
                                    // imageView itself. This listener only swaps the container in
                                    // and reports the result.
                                    override fun onResourceReady(
                                        resource: Drawable,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> image load success")
                                        progressBar.visibility = View.GONE
                                        shimmerView?.findViewById<ShimmerFrameLayout>(R.id.banner_shimmer)?.stopShimmer()
                                        frameLayout.removeAllViews()
                                        frameLayout.addView(container)
                                        frameLayout.visibility = View.VISIBLE

                                        AdsSdk.adsEventApiCall(
                                            activity,
                                            eventName,
                                            "BANNER",
                                            "CUSTOM",
                                            "ON_CUSTOM_BANNER_SHOWN",
                                            AdsManager.AdsStateType.CUSTOM_ADS.value,
                                            AdsManager.AdsStateResult.SHOWN.value,
                                            "",
                                            "",
                                            adData,
                                            "1",
                                            false,
                                            false,
                                            false,
                                            ""
                                        )

                                        onLoaded()
                                        return false
                                    }
                                })
                                .into(imageView)
                        } catch (e: Exception) {
                            // Errors while building the views or starting the image load are
                            // logged and move the waterfall on.
                            AdsLogger.t(activity, "BannerMediation", "showCustomBanner -> exception thrown: ${e.message}", e)
                            onFailed()
                        }
                    }

                    // Only the onSuccess branch renders the banner. Both other outcomes advance the
                    // waterfall.
                    BaseApiCall.onResponse(
                        statusString = response.responseStatus,
                        onSuccess = { success(response) },
                        onFail = {
                            AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> API response status 0")
                            onFailed()
                        },
                        onTwo = {
                            AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> API response status 2")
                            onFailed()
                        }
                    )
                } ?: run {
                    // A null network response is treated as a failure of this provider.
                    AdsLogger.e(activity, "BannerMediation", "showCustomBanner -> network response null")
                    onFailed()
                }
            }
        }
    }

    /**
     * Runs one step of the waterfall at index. It dispatches to a provider whose onFailed calls
     * tryNext again with index + 1, while onLoaded only logs, so a success ends the chain. The
     * chain stops when the activity is finishing or destroyed, leaving the container as it is with
     * the shimmer stopped, or when the index passes the end of the list, which hides the
     * container. Example with [2, 3, 1]: AppLovin fails, so index 1 tries custom, which fails, so
     * index 2 tries Google, which fails, so index 3 equals the size and the container is hidden.
     */
    private fun tryNext(
        activity: Activity, shimmerFrameLayout: ShimmerFrameLayout?, priorityList: List<Int>, frameLayout: FrameLayout, eventName: String, bannerType: AdsManager.BannerType, shimmerView: View, index: Int
    ) {
        // This is checked again at every step, because each step may start after an asynchronous
        // failure when the user has already left.
        if (activity.isDestroyed || activity.isFinishing) {
            AdsLogger.e(activity, "BannerMediation", "tryNext: activity is destroyed or finishing, aborting")
            shimmerFrameLayout?.stopShimmer()
            return
        }

        // Once the list is used up, the placeholder is removed and the container is collapsed with
        // GONE so it takes no layout space.
        if (index >= priorityList.size) {
            AdsLogger.e(activity, "BannerMediation", "tryNext: end of waterfall reached, hiding container")
            shimmerFrameLayout?.stopShimmer()
            frameLayout.removeAllViews()
            frameLayout.visibility = View.GONE
            return
        }

        val priority = priorityList[index]
        AdsLogger.e(activity, "BannerMediation", "tryNext: executing index=$index, priority=$priority")

        // Codes map as 1 to Google, 2 to AppLovin and 3 to custom. shimmerView is the inflated
        // placeholder, and each provider finds the shimmer inside it to stop it on success.
        when (priority) {
            1 -> {
                showGoogleBanner(
                    activity, frameLayout, eventName, bannerType, shimmerView, onLoaded = {
                        AdsLogger.e(activity, "BannerMediation", "tryNext: Google Banner shown successfully")
                    }, onFailed = {
                        AdsLogger.e(activity, "BannerMediation", "tryNext: Google Banner load failed, trying next priority")
                        tryNext(
                            activity, shimmerFrameLayout, priorityList, frameLayout, eventName, bannerType, shimmerView, index + 1
                        )
                    })
            }

            2 -> {
                showAppLovinBanner(
                    activity, frameLayout, eventName, bannerType, shimmerView, onLoaded = {
                        AdsLogger.e(activity, "BannerMediation", "tryNext: AppLovin Banner shown successfully")
                    }, onFailed = {
                        AdsLogger.e(activity, "BannerMediation", "tryNext: AppLovin Banner load failed, trying next priority")
                        tryNext(
                            activity, shimmerFrameLayout, priorityList, frameLayout, eventName, bannerType, shimmerView, index + 1
                        )
                    })
            }

            3 -> {
                // The custom path does not receive bannerType, so collapsible or adaptive requests
                // still get its fixed 50 dp image.
                showCustomBanner(activity, frameLayout, eventName, shimmerView, onLoaded = {
                    AdsLogger.e(activity, "BannerMediation", "tryNext: Custom Banner shown successfully")
                }, onFailed = {
                    AdsLogger.e(activity, "BannerMediation", "tryNext: Custom Banner load failed, trying next priority")
                    tryNext(
                        activity, shimmerFrameLayout, priorityList, frameLayout, eventName, bannerType, shimmerView, index + 1
                    )
                })
            }

            else -> {
                // Unknown codes such as 0 or 4 are skipped at once by calling the next index in
                // the same call.
                AdsLogger.e(activity, "BannerMediation", "tryNext: unknown priority $priority, trying next")
                tryNext(
                    activity, shimmerFrameLayout, priorityList, frameLayout, eventName, bannerType, shimmerView, index + 1
                )
            }
        }
    }

    /**
     * Public entry point, with STANDARD as the default type. It needs a container that is already
     * in the view hierarchy, because the placeholder and ad views are added to it directly.
     */
    fun showBannerAds(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        bannerType: AdsManager.BannerType = AdsManager.BannerType.STANDARD
    ) {
        AdsLogger.e(activity, "BannerMediation", "showBannerAds: eventName=$eventName, bannerType=$bannerType")

        // When banners are switched off, the container is only hidden. Anything it already holds
        // stays inside it.
        if (!isShowBannerAds(activity)) {
            AdsLogger.e(activity, "BannerMediation", "showBannerAds: isShowAds is disabled, hiding frameLayout")
            frameLayout.visibility = View.GONE
            return
        }

        // Ignore the request if the container already holds a banner ad
        for (i in 0 until frameLayout.childCount) {
            val child = frameLayout.getChildAt(i)
            // Only direct children are checked. The shimmer placeholder matches none of these
            // three tests.
            if (child is com.google.android.libraries.ads.mobile.sdk.banner.AdView ||
                child is com.applovin.mediation.ads.MaxAdView ||
                child.tag == "custom_banner_ad"
            ) {
                AdsLogger.e(activity, "BannerMediation", "showBannerAds: existing banner ad found in container, ignoring request")
                return
            }
        }

        val priorityList = getPriorityList(activity)
        AdsLogger.e(activity, "BannerMediation", "showBannerAds: priorityList=$priorityList")

        // With no valid provider codes, the container is hidden and no placeholder is shown.
        if (priorityList.isEmpty()) {
            frameLayout.visibility = View.GONE
            return
        }

        // Inflating through a ContextThemeWrapper with the library's theme lets the placeholder
        // layout resolve its styles from that theme instead of the activity's theme. Passing
        // frameLayout with attachToRoot false gives the view FrameLayout layout params without
        // attaching it, because it is added explicitly below.
        val view = LayoutInflater.from(
            ContextThemeWrapper(
                activity, R.style.Theme_NewAdsTesting
            )
        ).inflate(R.layout.pd_shimmer_banner, frameLayout, false)
        val shimmerFrameLayout = view.findViewById<ShimmerFrameLayout>(R.id.banner_shimmer)
        // If the layout has no banner_shimmer view, the lookup returns null and every later
        // shimmer start or stop is skipped.
        shimmerFrameLayout?.visibility = View.VISIBLE
        shimmerFrameLayout?.startShimmer()

        // Earlier children are removed so the placeholder is the only child while the waterfall
        // runs. Each provider later replaces it on success.
        frameLayout.removeAllViews()
        frameLayout.addView(view)
        frameLayout.visibility = View.VISIBLE

        tryNext(
            activity = activity, shimmerFrameLayout = shimmerFrameLayout, priorityList = priorityList, frameLayout = frameLayout, eventName = eventName, bannerType = bannerType, shimmerView = view, index = 0
        )
    }

    /**
     * Boolean overload that maps true to ADAPTIVE and false to STANDARD. The collapsible types can
     * only be requested through the overload that takes a BannerType.
     */
    fun showBannerAds(
        activity: Activity, frameLayout: FrameLayout, eventName: String, isAdaptive: Boolean
    ) {
        val bannerType =
            if (isAdaptive) AdsManager.BannerType.ADAPTIVE else AdsManager.BannerType.STANDARD
        showBannerAds(activity, frameLayout, eventName, bannerType)
    }
}
