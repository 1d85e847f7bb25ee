/*
 * Shows native ads inside a caller's FrameLayout by walking a configured waterfall of Google,
 * AppLovin and in-house custom sources, and moves to the next source whenever one fails.
 * showNativeAds checks the config switch. showWithPriority then skips frames that already hold an
 * ad and reuses an ad cached for the same event before tryNextPriority starts a load. The loaders
 * put a shimmer placeholder in the frame, then swap in the filled ad view and record SHOWN or
 * FAILED events through addEvent. Loaded ads are cached by event name and stamped with the
 * activity's identity hash, and onActivityDestroyed destroys and evicts them.
 */
package com.sollezo.nativeads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import com.sollezo.AdsConfigUtils
import com.sollezo.AdsManager.AdsStateResult
import com.sollezo.AdsManager.AdsStateType
import com.sollezo.AdsManager.NativeAdsType
import com.sollezo.AdsSdk
import com.sollezo.R
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.models.AdsCommonModel
import com.sollezo.nativeads.customNative.CustomNativeAd
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.NativeUI
import com.sollezo.utils.glide.Glide
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.VideoController
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import java.util.Collections

object NativeManager {

    const val TAG = "NATIVE_ADS"
    /**
     * Records which Google ad each frame currently shows, so that a frame receiving a new ad can
     * release the one it replaces. Only handleNativeLoad writes entries, and onActivityDestroyed
     * prunes them by the frame's context.
     */
    private val nativeAdMap = mutableMapOf<FrameLayout, NativeAd>()

    /**
     * The frame key holds a strong reference to the view, so onActivityDestroyed drops the frames
     * of a destroyed activity.
     */
    private fun handleNativeLoad(frameLayout: FrameLayout, nativeAd: NativeAd) {
        val oldAd = nativeAdMap[frameLayout]

        // Example: a frame shows ad A and ad B arrives. If A is still the nativeAd of some cached
        // entry, A is left alive because the cache owns it, and B simply takes the slot. Otherwise
        // A is destroyed first. If the same ad arrives twice, both branches are skipped and the
        // entry is rewritten unchanged. The callers have already put B into their own event's
        // cache entry, so only another event's entry can still hold A here.
        if (oldAd != null && oldAd != nativeAd) {
            // Check if the old ad is currently cached in ANY waterfall! If so, DO NOT DESTROY IT!
            val isStillCached = cachedGoogleNativeAds.values.any { it.nativeAd == oldAd }
            if (isStillCached) {
                // Ad is cached in waterfall map, so replacing it in frameLayout is safe.
                nativeAdMap[frameLayout] = nativeAd
                return
            }
            oldAd.destroy()
        }

        // This line is reached when the frame had no ad, when the same ad came again, or after the
        // old uncached ad was destroyed.
        nativeAdMap[frameLayout] = nativeAd
    }

    /**
     * Styling read by createBigNativeUI, createMediumNativeUI and createSmallNativeUI. While it is
     * null, those methods leave the library layouts as inflated, except that the big headline
     * still gets its fixed size. It lives on a shared object, so it applies to every ad built
     * after it is set.
     */
    var nativeUi: NativeUI? = null

    /**
     * Has the same effect as assigning nativeUi directly. Ad views already placed in a frame are
     * not restyled, because styling runs only when a view is built.
     */
    fun setNativeUI(nativeUi: NativeUI) {
        this.nativeUi = nativeUi
    }

    /**
     * A Google ad kept for reuse under one event name. activityHash is System.identityHashCode of
     * the activity that loaded it, and onActivityDestroyed compares against it to decide what to
     * destroy. adsId records the unit that served the ad.
     */
    class CachedGoogleAd(
        val nativeAd: NativeAd,
        val type: NativeAdsType,
        val activityHash: Int,
        val adsId: String
    )

    /**
     * Keyed by event name, so it holds at most one Google ad per event. A new Google load for the
     * same event destroys the previous entry's ad before storing its own. showWithPriority reads
     * this map to skip loading when the cached type matches.
     */
    private val cachedGoogleNativeAds = mutableMapOf<String, CachedGoogleAd>()

    /**
     * Holds the MaxNativeAdView the ad was rendered into and the loader that owns it. AppLovin ads
     * are released through loader.destroy(ad) and then loader.destroy(), and the same view object
     * is moved into a new frame when the cache is hit.
     */
    class CachedAppLovinAd(
        val ad: MaxAd,
        val adView: MaxNativeAdView,
        val loader: MaxNativeAdLoader,
        val type: NativeAdsType,
        val activityHash: Int,
        val adUnitId: String
    )
    /**
     * Keyed by event name like the Google cache. An entry leaves the map when its ad is clicked
     * (matched by loader), when a newer AppLovin ad loads for the same event, or in
     * onActivityDestroyed.
     */
    private val cachedAppLovinNativeAds = mutableMapOf<String, CachedAppLovinAd>()
    /**
     * A loader is added when its load starts and removed when it fails or when its ad arrives
     * after the activity died. Loaders whose ads load and are shown stay in the set in this
     * object. Collections.synchronizedSet makes single add and remove calls synchronized, but
     * iteration still needs a synchronized block on the set.
     */
    internal val activeAppLovinLoaders = Collections.synchronizedSet(mutableSetOf<MaxNativeAdLoader>())

    /**
     * Picks one Google ad unit from nativeId and loads a single ad of type NATIVE, reporting
     * through onNativeLoaded with the chosen unit or onNativeLoadAgain with an error message. If
     * the activity is already destroyed or finishing, it returns before either callback runs, so a
     * caller waiting on a failure callback does not advance.
     */
    private fun loadNative(
        activity: Activity,
        nativeId: List<String>?,
        onNativeLoaded: (NativeAd, String) -> Unit = { _, _ -> },
        onNativeLoadAgain: (String, String) -> Unit = { _, _ -> }
    ) {

        if (activity.isDestroyed || activity.isFinishing) {
            return
        }

        // The unit is chosen by AdsUtils from the list. The result is used only after the
        // null-or-empty check below.
        val adsId = AdsUtils().randomAdsId(nativeId)
        AdsLogger.e(activity, TAG, "loadNative -> activity: $adsId")

        if (adsId.isNullOrEmpty()) {
            // Passes an empty unit id as the second argument. showGoogleNativeAds then logs it as
            // the failing adsId, or falls back to its secondary units.
            onNativeLoadAgain("Ad ID is null or empty", "")
            return
        }

        // The SDK callback is not tied to the activity's lifecycle. The callers therefore check
        // isDestroyed and isFinishing again inside onNativeLoaded and destroy an ad that arrives
        // too late.
        NativeAdLoader.load(
            NativeAdRequest.Builder(adsId, listOf(NativeAd.NativeAdType.NATIVE)).build(),
            object : NativeAdLoaderCallback {

                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    onNativeLoaded(nativeAd, adsId)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    onNativeLoadAgain(adError.message, adsId)
                }
            }
        )
    }

    /**
     * Returns true only when the config's isShowNativeAds string equals "1" exactly,
     * case-sensitive and untrimmed. For example, " 1", "01" or "true" give false, and null or
     * blank gives false. condition1 and condition2 are computed only for the log line, and status
     * carries the result.
     */
    private fun isShowNativeAds(activity: Activity): Boolean {
        val adsConfigModel = AdsConfigUtils.readAdsConfig(activity)
        var status = false
        val showNativeAds = adsConfigModel.isShowNativeAds
        val condition1 = !(showNativeAds.isNullOrBlank())
        var condition2 = false

        if (showNativeAds != null && !showNativeAds.isBlank()) {
            condition2 = showNativeAds.equals("1", ignoreCase = false)

            if (condition2) {
                status = true
            }
        }

        AdsLogger.e(activity, TAG, "isShowNativeAds: 1 -> $condition1 | 2 -> $condition2")
        return status
    }

    /**
     * Fills the BIG layout from nativeAd and registers it with the SDK. Each asset view is looked
     * up as a nullable result and written through ?., so a caller layout without one of these ids
     * skips that asset instead of crashing. A missing body, call to action, rating or advertiser
     * becomes INVISIBLE and keeps its space in the layout, while a missing icon becomes GONE and
     * collapses.
     */
    @SuppressLint("WrongViewCast")
    private fun generateBigNative(nativeAd: NativeAd, adView: NativeAdView) {
        // This MediaView is also passed to registerNativeAd, where the SDK renders the ad's image
        // or video. If it is null, no media view is registered.
        val adMedia = adView.findViewById<MediaView>(R.id.ad_media)

        val adHeadline = adView.findViewById<TextView>(R.id.ad_headline)
        val adBody = adView.findViewById<TextView>(R.id.ad_body)
        val ctaButton = adView.findViewById<Button>(R.id.ad_call_to_action)
        val adAppIcon = adView.findViewById<ImageView>(R.id.ad_app_icon)
        val ad_stars = adView.findViewById<RatingBar>(R.id.ad_stars)
        val ad_advertiser = adView.findViewById<TextView>(R.id.ad_advertiser)

        adHeadline?.text = nativeAd.headline
        adMedia?.mediaContent = nativeAd.mediaContent

        if (nativeAd.body == null) {
            adBody?.visibility = View.INVISIBLE
        } else {
            adBody?.visibility = View.VISIBLE
            adBody?.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            ctaButton?.visibility = View.INVISIBLE
        } else {
            ctaButton?.visibility = View.VISIBLE
            ctaButton?.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adAppIcon?.visibility = View.GONE
        } else {
            adAppIcon?.visibility = View.VISIBLE
            adAppIcon?.setImageDrawable(
                nativeAd.icon!!.drawable
            )
        }

        if (nativeAd.starRating == null) {
            ad_stars?.visibility = View.INVISIBLE
        } else {
            // starRating is a Double on the ad and a Float on RatingBar. The non-null branch is
            // the only place the !! runs.
            ad_stars?.rating = nativeAd.starRating!!.toFloat()
            ad_stars?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            ad_advertiser?.visibility = View.INVISIBLE
        } else {
            ad_advertiser?.text = nativeAd.advertiser
            ad_advertiser?.visibility = View.VISIBLE
        }

        // Registration comes after every field is filled and named on the ad view, so the SDK
        // attaches click and impression tracking to the final views.
        adView.headlineView = adHeadline
        adView.bodyView = adBody
        adView.callToActionView = ctaButton
        adView.iconView = adAppIcon
        adView.starRatingView = ad_stars
        adView.advertiserView = ad_advertiser
        adView.registerNativeAd(nativeAd, adMedia)

        // The video controller exists only when the ad's media content has video. Ads with images
        // only skip this block.
        val vc = nativeAd.mediaContent?.videoController
        if (vc != null) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoStart() {}
                override fun onVideoEnd() {}
            }
        }
    }

    /**
     * Binds the MEDIUM layout exactly as generateBigNative binds the BIG one, including ad_media.
     * A caller layout for MEDIUM therefore gets video or images rendered when it contains a
     * MediaView with that id.
     */
    @SuppressLint("WrongViewCast")
    private fun generateMediumNative(nativeAd: NativeAd, adView: NativeAdView) {
        val adMedia = adView.findViewById<MediaView>(R.id.ad_media)
        val adHeadline = adView.findViewById<TextView>(R.id.ad_headline)
        val adBody = adView.findViewById<TextView>(R.id.ad_body)
        val ctaButton = adView.findViewById<Button>(R.id.ad_call_to_action)
        val adAppIcon = adView.findViewById<ImageView>(R.id.ad_app_icon)
        val adStars = adView.findViewById<RatingBar>(R.id.ad_stars)
        val adAdvertiser = adView.findViewById<TextView>(R.id.ad_advertiser)

        adHeadline?.text = nativeAd.headline
        adMedia?.mediaContent = nativeAd.mediaContent

        if (nativeAd.body == null) {
            adBody?.visibility = View.INVISIBLE
        } else {
            adBody?.visibility = View.VISIBLE
            adBody?.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            ctaButton?.visibility = View.INVISIBLE
        } else {
            ctaButton?.visibility = View.VISIBLE
            ctaButton?.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adAppIcon?.visibility = View.GONE
        } else {
            adAppIcon?.visibility = View.VISIBLE
            adAppIcon?.setImageDrawable(
                nativeAd.icon!!.drawable
            )
        }

        if (nativeAd.starRating == null) {
            adStars?.visibility = View.INVISIBLE
        } else {
            adStars?.rating = nativeAd.starRating!!.toFloat()
            adStars?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adAdvertiser?.visibility = View.INVISIBLE
        } else {
            adAdvertiser?.text = nativeAd.advertiser
            adAdvertiser?.visibility = View.VISIBLE
        }

        adView.headlineView = adHeadline
        adView.bodyView = adBody
        adView.callToActionView = ctaButton
        adView.iconView = adAppIcon
        adView.starRatingView = adStars
        adView.advertiserView = adAdvertiser
        adView.registerNativeAd(nativeAd, adMedia)
        val vc = nativeAd.mediaContent?.videoController
        if (vc != null) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoStart() {}
                override fun onVideoEnd() {}
            }
        }
    }

    /**
     * Binds the SMALL layout without media: mediaContent is never assigned and registerNativeAd
     * receives null as the media view, so this size shows no image or video. This matches the
     * AppLovin binder, which also skips media for SMALL.
     */
    @SuppressLint("WrongViewCast")
    private fun generateSmallNative(nativeAd: NativeAd, adView: NativeAdView) {

        val adHeadline = adView.findViewById<TextView>(R.id.ad_headline)
        val adBody = adView.findViewById<TextView>(R.id.ad_body)
        val adCallToAction = adView.findViewById<Button>(R.id.ad_call_to_action)
        val adAppIcon = adView.findViewById<ImageView>(R.id.ad_app_icon)
        val ad_stars = adView.findViewById<RatingBar>(R.id.ad_stars)
        val ad_advertiser = adView.findViewById<TextView>(R.id.ad_advertiser)

        adHeadline?.text = nativeAd.headline

        if (nativeAd.body == null) {
            adBody?.visibility = View.INVISIBLE
        } else {
            adBody?.visibility = View.VISIBLE
            adBody?.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adCallToAction?.visibility = View.INVISIBLE
        } else {
            adCallToAction?.visibility = View.VISIBLE
            adCallToAction?.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adAppIcon?.visibility = View.GONE
        } else {
            adAppIcon?.visibility = View.VISIBLE
            adAppIcon?.setImageDrawable(
                nativeAd.icon!!.drawable
            )
        }

        if (nativeAd.starRating == null) {
            ad_stars?.visibility = View.INVISIBLE
        } else {
            ad_stars?.rating = nativeAd.starRating!!.toFloat()
            ad_stars?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            ad_advertiser?.visibility = View.INVISIBLE
        } else {
            ad_advertiser?.text = nativeAd.advertiser
            ad_advertiser?.visibility = View.VISIBLE
        }

        adView.headlineView = adHeadline
        adView.bodyView = adBody
        adView.callToActionView = adCallToAction
        adView.iconView = adAppIcon
        adView.starRatingView = ad_stars
        adView.advertiserView = ad_advertiser
        adView.registerNativeAd(nativeAd, null)
    }

    /**
     * Chooses one creative using AdsUtils.getRandomFromMinToMax with 0 and the list size. The
     * caller has already returned on an empty list, and any exception from get is caught by
     * generateCustomNative's try.
     */
    private fun randomImageModel(imageList: List<AdsCommonModel>): AdsCommonModel {
        val randomFromRange = AdsUtils().getRandomFromMinToMax(0, imageList.size)
        return imageList.get(randomFromRange)
    }

    /**
     * Records one SHOWN event the first time view has a non-empty on-screen area. It checks on
     * every scroll change and every global layout pass, plus once through a post after the current
     * frame. Once the event fires, both listeners are removed in a posted runnable instead of
     * inside the callback that fired.
     */
    private fun trackViewImpression(
        activity: Activity,
        view: View,
        eventName: String,
        adsState: String,
        typeStr: String,
        id: String
    ) {
        // A flag captured by the closure and shared by both listeners and the posted check. Until
        // removal takes effect, several callbacks may already be queued, and this flag is what
        // keeps the event to a single send.
        var isImpressionTracked = false
        var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
        var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        // Skips everything once the activity is going away, so a late layout pass after the user
        // leaves cannot log an impression.
        val checkVisibility = {
            if (!isImpressionTracked && !activity.isDestroyed && !activity.isFinishing) {
                val r = Rect()
                val isVisible = view.getGlobalVisibleRect(r)
                val screenHeight = activity.resources.displayMetrics.heightPixels
                val screenWidth = activity.resources.displayMetrics.widthPixels

                // Example: on a 1080 by 2340 screen, a visible rect of left 0, top 2300, right
                // 1080, bottom 2500 passes, because top 2300 is below 2340, bottom is above 0, and
                // the horizontal range overlaps. The width and height checks reject a zero-size
                // view that has not yet been measured.
                if (isVisible && r.bottom > 0 && r.top < screenHeight && r.right > 0 && r.left < screenWidth && view.width > 0 && view.height > 0) {
                    isImpressionTracked = true
                    
                    addEvent(
                        activity,
                        eventName,
                        adsState,
                        AdsStateType.CUSTOM_ADS,
                        AdsStateResult.SHOWN,
                        typeStr,
                        "1",
                        "",
                        id,
                        false,
                        false,
                        ""
                    )

                    // Each removal has its own try. ViewTreeObserver throws IllegalStateException
                    // when the observer is no longer alive, and that failure must not stop the
                    // other removal.
                    view.post {
                        try { scrollListener?.let { view.viewTreeObserver.removeOnScrollChangedListener(it) } } catch(e: Exception){}
                        try { layoutListener?.let { view.viewTreeObserver.removeOnGlobalLayoutListener(it) } } catch(e: Exception){}
                    }
                }
            }
        }

        // The listeners are created after checkVisibility so that the lambda can reach them
        // through the nullable vars declared above. It reads them only when it removes them.
        scrollListener = ViewTreeObserver.OnScrollChangedListener { checkVisibility() }
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkVisibility() }

        // Registered on the view's current observer. The posted first check runs once the view is
        // attached and has had a chance to lay out, and View.post on a detached view is queued
        // until it attaches.
        view.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        view.post { checkVisibility() }
    }

    /**
     * Renders one randomly chosen in-house creative into frameLayout. A URL containing ".json"
     * plays as a looping Lottie animation, and anything else is loaded as an image by Glide. The
     * frame is hidden when the list is empty or the chosen entry has no image. Clicks go through
     * AdsUtils.redirect and log CLICKED, and the impression is logged by trackViewImpression once
     * the view is actually visible.
     */
    internal fun generateCustomNative(
        activity: Activity,
        eventName: String,
        customNative: List<AdsCommonModel>?,
        frameLayout: FrameLayout,
        nativeType: String
    ) {
        if (customNative.isNullOrEmpty()) {
            frameLayout.visibility = View.GONE
            return
        }

        try {
            val customAd: AdsCommonModel = randomImageModel(customNative)
            Gson().toJson(customAd)

            // Inflated through a ContextThemeWrapper with the library theme, so the layout's theme
            // attributes resolve against that theme and not against the host activity's.
            val inflater = LayoutInflater.from(
                ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
            )
            // attachToRoot is false. The view is added later with removeAllViews and addView, so
            // the frame's previous content is replaced in one step.
            val customAdsView = inflater.inflate(
                R.layout.ads_sdk_pdavenue_custom_native_layout,
                frameLayout, false
            )
            // showWithPriority compares a frame child's tag against this exact string to decide
            // that the frame is occupied. The two strings must stay identical, or a second ad can
            // be stacked onto a custom one.
            customAdsView.tag = "custom_native_ad"

            val adsCustomLayout = customAdsView.findViewById<RelativeLayout>(R.id.adsCustomLayout)
            val progressBar = customAdsView.findViewById<ProgressBar>(R.id.adsCustomProgressBar)
            val adsCustomImage = customAdsView.findViewById<ImageView>(R.id.adsCustomImage)
            val adsCustomLottie = customAdsView.findViewById<LottieAnimationView>(R.id.adsCustomLottie)

            AdsLogger.e(activity, TAG, "generateCustomNative: ${customAd.image}")

            // A random pick with a blank image hides the whole frame instead of trying another
            // entry in the list.
            if (customAd.image == null || customAd.image!!.isBlank()) {
                frameLayout.visibility = View.GONE
                return
            }

            // The progress bar is shown now and handed to the Glide or Lottie listener below. The
            // image and animation views start GONE until their branch picks one of them.
            frameLayout.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            adsCustomImage.visibility = View.GONE
            adsCustomLottie.visibility = View.GONE

            // Case-sensitive and matched anywhere in the string. A path such as anim.json?v=2
            // takes the Lottie branch, while anim.JSON goes to Glide.
            if (customAd.image!!.contains(".json", ignoreCase = false)) {
                adsCustomImage.visibility = View.GONE
                adsCustomLottie.visibility = View.VISIBLE

                adsCustomLottie.setAnimationFromUrl(customAd.image)
                adsCustomLottie.repeatCount = LottieDrawable.INFINITE
                adsCustomLottie.playAnimation()
                // If the Lottie download or parse fails, the frame is hidden.
                adsCustomLottie.setFailureListener { frameLayout.visibility = View.GONE }
                adsCustomLottie.addAnimatorListener(
                    CustomNativeAnimatorListener(progressBar)
                )
            } else {
                adsCustomImage.visibility = View.VISIBLE
                adsCustomLottie.visibility = View.GONE

                Glide.with(adsCustomImage)
                    .load(customAd.image)
                    .addListener(
                        CustomNativeGlideListener(frameLayout, progressBar)
                    )
                    .into(adsCustomImage)
            }

            // AdsUtils.canClick gates repeated taps. The first lambda given to redirect logs the
            // click, and the second sets AppLifecycleTracker.isShowPdAppOpen to true, whereas a
            // Google ad click sets it to false. customAd.id is dereferenced with !! inside this
            // lambda, which runs later, outside the surrounding try.
            adsCustomLayout.setOnClickListener {
                if (AdsUtils.canClick()) {
                    AdsUtils().redirect(
                        activity, customAd, {
                            addEvent(
                                activity,
                                eventName,
                                "CUSTOM_NATIVE_CLICKED",
                                AdsStateType.URL_REDIRECT,
                                AdsStateResult.CLICKED,
                                "CUSTOM_$nativeType",
                                "1",
                                "",
                                customAd.id!!,
                                isAppReTargeting = false,
                                isAppIsInstalled = false,
                                installedAdUnitId = ""
                            )
                        },
                        { AppLifecycleTracker.isShowPdAppOpen = true }
                    )
                }
            }

            // The custom view replaces whatever the frame held, including any shimmer placeholder,
            // and the frame is made visible again in case an earlier step hid it.
            frameLayout.removeAllViews()
            frameLayout.addView(customAdsView)
            frameLayout.visibility = View.VISIBLE

            // Started after addView so the view already has a parent when the first posted check
            // runs. customAd.id!! here throws when the model has no id, and the catch below then
            // absorbs it after the view has already been added.
            trackViewImpression(
                activity,
                customAdsView,
                eventName,
                "CUSTOM_NATIVE_SHOWN",
                "CUSTOM_$nativeType",
                customAd.id!!
            )
        } catch (e: Exception) {
            // Exceptions are only logged. The frame's visibility and content are not reset here.
            AdsLogger.e(activity, TAG, "generateCustomNative Exception: ${e.message}")
        }
    }

    /**
     * Divides by the user's font scale before applying an SP size, so the rendered size does not
     * grow with system font settings. Example: 15 sp at fontScale 1.3 becomes about 11.54 sp,
     * which the system scales back up to the pixel size of 15 sp at scale 1.0.
     */
    private fun setScaledTextSize(textView: TextView, spSize: Float) {
        val fontScale = textView.resources.configuration.fontScale
        val scaledSize = spSize / fontScale
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSize)
    }

    /**
     * Parses nativePriority from AdsSharedPrefs as comma-separated integers, trims each token and
     * drops any token that does not parse. Example: "2, 1,x,3" gives [2, 1, 3]. A null setting
     * defaults to "1" (Google only). An empty string splits to one empty token and so gives an
     * empty list, which makes showWithPriority hide the frame.
     */
    private fun getPriorityList(activity: Activity): List<Int> {
        val priorityStr = AdsSharedPrefs(activity).adsConfig.nativePriority ?: "1"
        val entries = priorityStr.split(",")
        val priorityList = mutableListOf<Int>()
        for (s in entries) {
            val intVal = s.trim().toIntOrNull()
            if (intVal != null) {
                priorityList.add(intVal)
            }
        }
        return priorityList
    }

    /**
     * Chooses between reuse and a fresh load, in this order: leave an occupied frame alone, show a
     * cached Google ad of the same type, show a cached AppLovin ad of the same type, and only then
     * start the waterfall. A cached ad of a different type for the same event is passed over. A
     * new load replaces that network's entry for the event only when the new ad comes from the
     * same network.
     */
    private fun showWithPriority(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerLayoutId: Int? = null,
        @LayoutRes nativeLayoutId: Int? = null
    ) {
        val priorityList = getPriorityList(activity)
        Log.e("NativeMediation", "showWithPriority: eventName=$eventName, type=$type, priorityList=$priorityList")

        // Check for an existing ad in frameLayout to prevent overlap
        var existingAdFound = false
        // Only finished ad views count as occupying the frame. Shimmer placeholders are plain
        // layouts without the tag, so a request made while an earlier load for this frame is still
        // running is not stopped here.
        for (i in 0 until frameLayout.childCount) {
            val child = frameLayout.getChildAt(i)
            if (child is NativeAdView ||
                child is MaxNativeAdView ||
                child.tag == "custom_native_ad") {
                existingAdFound = true
                break
            }
        }
        if (existingAdFound) {
            Log.e("NativeMediation", "showWithPriority: existing ad found in frameLayout, ignoring request")
            return
        }

        // Reuse a cached Google ad of the same type
        val cachedGoogle = cachedGoogleNativeAds[eventName]
        // A cache hit re-renders the same NativeAd into a freshly inflated view for this frame, so
        // one Google ad object can back views in more than one frame. The type must match, because
        // the layout and binder are chosen by type.
        if (cachedGoogle != null && cachedGoogle.type == type) {
            Log.e("NativeMediation", "showWithPriority: displaying cached Google ad")
            displayCachedGoogleAd(activity, cachedGoogle, frameLayout, nativeLayoutId)
            return
        }

        // Reuse a cached AppLovin ad of the same type
        val cachedAppLovin = cachedAppLovinNativeAds[eventName]
        if (cachedAppLovin != null && cachedAppLovin.type == type) {
            Log.e("NativeMediation", "showWithPriority: displaying cached AppLovin ad")
            // A view can have only one parent, so the cached MaxNativeAdView is first detached
            // from the frame that held it. That earlier frame is left without its ad.
            val parent = cachedAppLovin.adView.parent as ViewGroup?
            parent?.removeView(cachedAppLovin.adView)
            
            frameLayout.removeAllViews()
            frameLayout.addView(cachedAppLovin.adView)
            frameLayout.visibility = View.VISIBLE
            return
        }

        // Checked after both caches, so cached ads still show even when the priority setting
        // parses to nothing.
        if (priorityList.isEmpty()) {
            Log.e("NativeMediation", "showWithPriority: priorityList is empty, hiding frameLayout")
            frameLayout.visibility = View.GONE
            return
        }

        // Walk the priority waterfall, one network at a time
        tryNextPriority(activity, priorityList, frameLayout, eventName, type, shimmerLayoutId, nativeLayoutId, 0)
    }

    /**
     * Builds a new view for a Google ad that is already loaded. A caller layout (nativeLayoutId)
     * is inflated with the activity's own inflater and left unstyled. Otherwise the library layout
     * for the cached type is inflated and styled through the create*NativeUI methods, which also
     * need a shimmer view, so one is inflated only for styling and then discarded. A cache hit
     * records no SHOWN event.
     */
    private fun displayCachedGoogleAd(
        activity: Activity,
        cachedAd: CachedGoogleAd,
        frameLayout: FrameLayout,
        @LayoutRes nativeLayoutId: Int? = null
    ) {
        val themeWrapper = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
        val layoutId = when (cachedAd.type) {
            NativeAdsType.SMALL -> R.layout.pd_small_native
            NativeAdsType.MEDIUM -> R.layout.pd_medium_native
            NativeAdsType.BIG -> R.layout.pd_big_native
        }

        val nativeAdView = if (nativeLayoutId != null) {
            // The cast throws ClassCastException when the caller layout's root is not a
            // NativeAdView, and this method does not catch it.
            activity.layoutInflater.inflate(nativeLayoutId, frameLayout, false) as NativeAdView
        } else {
            LayoutInflater.from(themeWrapper).inflate(layoutId, frameLayout, false) as NativeAdView
        }

        if (nativeLayoutId == null) {
            val shimmerId = when (cachedAd.type) {
                NativeAdsType.SMALL -> R.layout.pd_shimmer_small_native
                NativeAdsType.MEDIUM -> R.layout.pd_shimmer_medium_native
                NativeAdsType.BIG -> R.layout.pd_shimmer_big_native
            }
            val shimmerView = LayoutInflater.from(themeWrapper).inflate(shimmerId, frameLayout, false)
            when (cachedAd.type) {
                NativeAdsType.SMALL -> createSmallNativeUI(activity, shimmerView, nativeAdView)
                NativeAdsType.MEDIUM -> createMediumNativeUI(activity, shimmerView, nativeAdView)
                NativeAdsType.BIG -> createBigNativeUI(activity, shimmerView, nativeAdView)
            }
        }

        // The type stored with the cached ad selects both the layout above and the binder here, so
        // they always agree.
        when (cachedAd.type) {
            NativeAdsType.SMALL -> generateSmallNative(cachedAd.nativeAd, nativeAdView)
            NativeAdsType.MEDIUM -> generateMediumNative(cachedAd.nativeAd, nativeAdView)
            NativeAdsType.BIG -> generateBigNative(cachedAd.nativeAd, nativeAdView)
        }

        // The fresh view replaces the frame's content and the frame is made visible.
        frameLayout.removeAllViews()
        frameLayout.addView(nativeAdView)
        frameLayout.visibility = View.VISIBLE
    }

    /**
     * Creates a MaxNativeAdView bound to the same view ids the Google layouts use, then starts an
     * AppLovin load. Normally exactly one of onLoaded or onFailed runs. When the ad arrives after
     * the activity has died, the ad and loader are destroyed and neither callback runs. An
     * exception while building the binder or view is reported through onFailed.
     */
    private fun loadAppLovinNative(
        activity: Activity,
        adUnitId: String,
        type: NativeAdsType,
        @LayoutRes nativeLayoutId: Int? = null,
        onLoaded: (MaxNativeAdView, MaxAd, MaxNativeAdLoader) -> Unit,
        onFailed: (String) -> Unit
    ) {
        Log.e("NativeMediation", "loadAppLovinNative: adUnitId=$adUnitId, type=$type")
        if (activity.isDestroyed || activity.isFinishing) {
            onFailed("Activity is destroyed or finishing")
            return
        }

        try {
            val layoutId = when (type) {
                NativeAdsType.SMALL -> R.layout.pd_small_native
                NativeAdsType.MEDIUM -> R.layout.pd_medium_native
                NativeAdsType.BIG -> R.layout.pd_big_native
            }
            val themeWrapper = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
            // A caller layout replaces the library layout, but the binder still looks up the same
            // ids. A custom layout must therefore use ad_headline, ad_body, ad_advertiser,
            // ad_app_icon, ad_call_to_action and options_view, plus ad_media for sizes other than
            // SMALL.
            val binderLayout = nativeLayoutId ?: layoutId

            val binderBuilder = com.applovin.mediation.nativeAds.MaxNativeAdViewBinder.Builder(binderLayout)
                .setTitleTextViewId(R.id.ad_headline)
                .setBodyTextViewId(R.id.ad_body)
                .setAdvertiserTextViewId(R.id.ad_advertiser)
                .setIconImageViewId(R.id.ad_app_icon)
                .setCallToActionButtonId(R.id.ad_call_to_action)
                .setOptionsContentViewGroupId(R.id.options_view)

            // SMALL gets no media binding, which matches generateSmallNative registering no media
            // view.
            if (type != NativeAdsType.SMALL) {
                binderBuilder.setMediaContentViewGroupId(R.id.ad_media)
            }

            val binder = binderBuilder.build()
            // The view is inflated through the themed wrapper, while the loader receives the
            // activity itself.
            val maxNativeAdView = MaxNativeAdView(binder, themeWrapper)
            val adLoader = MaxNativeAdLoader(adUnitId, activity)
            // Registered before the listener and load, so the loader is already tracked by the
            // time any callback removes it.
            activeAppLovinLoaders.add(adLoader)

            adLoader.setNativeAdListener(object : com.applovin.mediation.nativeAds.MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // A late arrival after the activity has gone releases both the ad and the
                    // loader. onLoaded is skipped, so no event is logged and nothing is cached.
                    if (activity.isDestroyed || activity.isFinishing) {
                        activeAppLovinLoaders.remove(adLoader)
                        try {
                            adLoader.destroy(ad)
                            adLoader.destroy()
                        } catch (e: Exception) { e.printStackTrace() }
                        return
                    }
                    // Hands back the pre-created maxNativeAdView, the view passed to loadAd,
                    // rather than the listener's nullable nativeAdView parameter.
                    onLoaded(maxNativeAdView, ad, adLoader)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: com.applovin.mediation.MaxError) {
                    // The failed loader is untracked and destroyed before onFailed, so the
                    // waterfall's next step never sees it.
                    activeAppLovinLoaders.remove(adLoader)
                    try {
                        adLoader.destroy()
                    } catch (e: Exception) { e.printStackTrace() }
                    onFailed("AppLovin Error: ${error.message}")
                }

                // A click destroys this ad and its loader, so the view must not be reused for
                // further impressions afterwards: its cache entry goes too.
                override fun onNativeAdClicked(ad: MaxAd) {
                    cachedAppLovinNativeAds.values.removeAll { it.loader == adLoader }
                    try {
                        adLoader.destroy(ad)
                        adLoader.destroy()
                    } catch (e: Exception) { e.printStackTrace() }
                }
            })
            // loadAd renders the arriving ad into maxNativeAdView through the binder set up above.
            adLoader.loadAd(maxNativeAdView)
        } catch (e: Exception) {
            // Building the binder, the view or the loader can throw, for example when the layout
            // lacks a bound id. That failure becomes an onFailed call, so the waterfall continues.
            Log.e("NativeMediation", "loadAppLovinNative -> Exception thrown: ${e.message}")
            onFailed("Exception: ${e.message}")
        }
    }


    /**
     * Puts a shimmer in the frame and loads one AppLovin unit chosen from the config list for this
     * size; MEDIUM and BIG share the big unit list. On success it caches and displays the ad,
     * attaches a revenue listener, logs SHOWN and calls onAdLoaded. On failure it logs FAILED and
     * calls onAdFailed, which moves the waterfall on.
     */
    private fun showAppLovinNative(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerLayoutId: Int? = null,
        @LayoutRes nativeLayoutId: Int? = null,
        onAdLoaded: () -> Unit = {},
        onAdFailed: (String) -> Unit = {}
    ) {
        val config = AdsConfigUtils.readAdsConfig(activity)
        val nativeIds = when (type) {
            NativeAdsType.SMALL -> config.lovInSmallNativeID
            NativeAdsType.MEDIUM, NativeAdsType.BIG -> config.lovInBigNativeID
        }

        Log.e("NativeMediation", "showAppLovinNative: ids configured=$nativeIds")

        // The AdsUtils list check runs before any view is touched, so failing here leaves the
        // frame exactly as it was.
        if (nativeIds.isNullOrEmpty() || !AdsUtils().arrayChecker(nativeIds)) {
            Log.e("NativeMediation", "showAppLovinNative: ids is null or empty, failing")
            onAdFailed("No AppLovin ad unit ID configured")
            return
        }

        val themeWrapper = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
        val shimmerId = when (type) {
            NativeAdsType.SMALL -> R.layout.pd_shimmer_small_native
            NativeAdsType.MEDIUM -> R.layout.pd_shimmer_medium_native
            NativeAdsType.BIG -> R.layout.pd_shimmer_big_native
        }

        // A caller shimmer layout must contain a ShimmerFrameLayout with id native_shimmer. The
        // lookup result is used without a null check, so a missing id throws NullPointerException
        // here.
        val shimmerView = if (shimmerLayoutId != null) {
            activity.layoutInflater.inflate(shimmerLayoutId, frameLayout, false)
        } else {
            LayoutInflater.from(themeWrapper).inflate(shimmerId, frameLayout, false)
        }
        val shimmerFrame = shimmerView.findViewById<ShimmerFrameLayout>(R.id.native_shimmer)
        shimmerFrame.visibility = View.VISIBLE
        shimmerFrame.startShimmer()

        frameLayout.removeAllViews()
        frameLayout.addView(shimmerView)
        frameLayout.visibility = View.VISIBLE

        // This check comes after the shimmer has been shown. If it fails, the shimmer stays until
        // the next waterfall step replaces it or tryNextPriority hides the frame at the end.
        val adUnitId = AdsUtils().randomAdsId(nativeIds) ?: ""
        Log.e("NativeMediation", "showAppLovinNative: selected adUnitId=$adUnitId")
        if (adUnitId.isEmpty()) {
            Log.e("NativeMediation", "showAppLovinNative: adUnitId is empty, failing")
            onAdFailed("AppLovin AdUnitId is empty")
            return
        }

        loadAppLovinNative(activity, adUnitId, type, nativeLayoutId, { maxNativeAdView, ad, adLoader ->
            Log.e("NativeMediation", "showAppLovinNative: loaded callback triggered")
            // Checked again just before views are touched. On this path the ad and loader are
            // destroyed, and onAdLoaded is not called either.
            if (activity.isDestroyed || activity.isFinishing) {
                try {
                    adLoader.destroy(ad)
                    adLoader.destroy()
                } catch (e: Exception) { e.printStackTrace() }
                return@loadAppLovinNative
            }

            // Styling runs only for library layouts. The shimmer view passed in is the one still
            // in the frame, so its colours change just before it is removed.
            if (nativeLayoutId == null) {
                when (type) {
                    NativeAdsType.SMALL -> createSmallNativeUI(activity, shimmerView, maxNativeAdView)
                    NativeAdsType.MEDIUM -> createMediumNativeUI(activity, shimmerView, maxNativeAdView)
                    NativeAdsType.BIG -> createBigNativeUI(activity, shimmerView, maxNativeAdView)
                }
            }

            // Only one AppLovin ad is kept per event. The previous entry's ad and loader are
            // destroyed before the new entry is stored.
            val previouslyCachedAppLovin = cachedAppLovinNativeAds[eventName]
            if (previouslyCachedAppLovin != null) {
                try {
                    previouslyCachedAppLovin.loader.destroy(previouslyCachedAppLovin.ad)
                    previouslyCachedAppLovin.loader.destroy()
                } catch (e: Exception) { e.printStackTrace() }
            }

            // identityHashCode ties the entry to this activity instance, so onActivityDestroyed
            // can find and destroy it later.
            cachedAppLovinNativeAds[eventName] = CachedAppLovinAd(ad, maxNativeAdView, adLoader, type, System.identityHashCode(activity), adUnitId)
            // Removes the view from any parent first, because addView throws IllegalStateException
            // for a view that already has one.
            val parent = maxNativeAdView.parent as ViewGroup?
            parent?.removeView(maxNativeAdView)

            frameLayout.removeAllViews()
            frameLayout.addView(maxNativeAdView)
            frameLayout.visibility = View.VISIBLE

            val typeStr = when (type) {
                NativeAdsType.SMALL -> "SMALL"
                NativeAdsType.MEDIUM -> "MEDIUM"
                NativeAdsType.BIG -> "BIG"
            }

            // Registered on the loader after display. The prefs are read again on every revenue
            // callback, and revenueApiCall runs only when isRevenueCheck is non-empty and exactly
            // "1". A config change therefore takes effect for later revenue events.
            adLoader.setRevenueListener { revenueAd ->
                if (AdsSharedPrefs(activity).adsConfig.isRevenueCheck != null && !AdsUtils().isStringNullOrEmpty(AdsSharedPrefs(activity).adsConfig.isRevenueCheck)) {
                    val revenueCheck = AdsSharedPrefs(activity).adsConfig.isRevenueCheck
                    if (revenueCheck == "1") {
                        AdsSdk.revenueApiCall(activity, eventName, type.toString(), "2", revenueAd.adUnitId, revenueAd.revenue.toString())
                    }
                }
            }

            addEvent(
                activity,
                eventName,
                "NATIVE_APP_LOV_IN_SHOWN",
                AdsStateType.APP_LOV_IN,
                AdsStateResult.SHOWN,
                typeStr,
                "0",
                "",
                adUnitId,
                isAppReTargeting = false,
                isAppIsInstalled = false,
                installedAdUnitId = ""
            )

            // This reaches tryNextPriority's success callback, which only logs and so ends the
            // waterfall for this frame.
            onAdLoaded()
        }, { error ->
            Log.e("NativeMediation", "showAppLovinNative: failed callback triggered, error=$error")
            val typeStr = when (type) {
                NativeAdsType.SMALL -> "SMALL"
                NativeAdsType.MEDIUM -> "MEDIUM"
                NativeAdsType.BIG -> "BIG"
            }
            // The FAILED event carries the error text and the unit that was tried. The frame still
            // holds the shimmer until the next step replaces it.
            addEvent(
                activity,
                eventName,
                "NATIVE_APP_LOV_IN_FAILED",
                AdsStateType.APP_LOV_IN,
                AdsStateResult.FAILED,
                typeStr,
                "0",
                error,
                adUnitId,
                isAppReTargeting = false,
                isAppIsInstalled = false,
                installedAdUnitId = ""
            )
            onAdFailed(error)
        })
    }



    /**
     * Loads a Google native ad for this size, with an optional second attempt. The primary units
     * are tried first. If they fail, and a secondary list exists and isAdsLoadAgainNative equals
     * "1" exactly, one more load from the secondary units starts 1000 ms later. The shimmer and
     * the target ad view are prepared before any load, so a success only binds the ad and swaps
     * views. onFailed tells the waterfall to move on.
     */
    private fun showGoogleNativeAds(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerLayoutId: Int? = null,
        @LayoutRes nativeLayoutId: Int? = null,
        onLoaded: () -> Unit,
        onFailed: () -> Unit
    ) {
        val config = AdsConfigUtils.readAdsConfig(activity)
        val primaryIds = when (type) {
            NativeAdsType.SMALL -> config.googleSmallNativeID
            NativeAdsType.MEDIUM, NativeAdsType.BIG -> config.googleBigNativeID
        }
        val secondaryIds = when (type) {
            NativeAdsType.SMALL -> config.googleSmallNativeID2
            NativeAdsType.MEDIUM, NativeAdsType.BIG -> config.googleBigNativeID2
        }

        Log.e("NativeMediation", "showGoogleNativeAds: primaryIds=$primaryIds")
        // arrayChecker receives the list as read from config, null included. When it rejects the
        // list, onFailed runs before the frame is touched.
        if (!AdsUtils().arrayChecker(primaryIds)) {
            Log.e("NativeMediation", "showGoogleNativeAds: primaryIds check failed, calling onFailed")
            onFailed()
            return
        }

        val themeWrapper = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
        val shimmerId = when (type) {
            NativeAdsType.SMALL -> R.layout.pd_shimmer_small_native
            NativeAdsType.MEDIUM -> R.layout.pd_shimmer_medium_native
            NativeAdsType.BIG -> R.layout.pd_shimmer_big_native
        }

        val shimmerView = if (shimmerLayoutId != null) {
            activity.layoutInflater.inflate(shimmerLayoutId, frameLayout, false)
        } else {
            LayoutInflater.from(themeWrapper).inflate(shimmerId, frameLayout, false)
        }

        // Native ad view
        val nativeLayoutIdRes = when (type) {
            NativeAdsType.SMALL -> R.layout.pd_small_native
            NativeAdsType.MEDIUM -> R.layout.pd_medium_native
            NativeAdsType.BIG -> R.layout.pd_big_native
        }
        // Inflated once and shared by the primary and secondary success paths, so whichever ad
        // arrives is bound into this same view.
        val nativeAdView = if (nativeLayoutId != null) {
            activity.layoutInflater.inflate(nativeLayoutId, frameLayout, false) as NativeAdView
        } else {
            LayoutInflater.from(themeWrapper).inflate(nativeLayoutIdRes, frameLayout, false) as NativeAdView
        }

        if (nativeLayoutId == null) {
            when (type) {
                NativeAdsType.SMALL -> createSmallNativeUI(activity, shimmerView, nativeAdView)
                NativeAdsType.MEDIUM -> createMediumNativeUI(activity, shimmerView, nativeAdView)
                NativeAdsType.BIG -> createBigNativeUI(activity, shimmerView, nativeAdView)
            }
        }

        // The cast requires the shimmer layout's root to be a FrameLayout, which
        // ShimmerFrameLayout is. A caller shimmer with a different root throws ClassCastException
        // here.
        val shimmerLayout = shimmerView as FrameLayout
        val shimmerFrame = shimmerView.findViewById<ShimmerFrameLayout>(R.id.native_shimmer)
        shimmerFrame.visibility = View.VISIBLE
        shimmerFrame.startShimmer()

        frameLayout.removeAllViews()
        frameLayout.addView(shimmerLayout)
        frameLayout.visibility = View.VISIBLE

        val typeStr = when (type) {
            NativeAdsType.SMALL -> "SMALL"
            NativeAdsType.MEDIUM -> "MEDIUM"
            NativeAdsType.BIG -> "BIG"
        }

        // Load ad
        loadNative(
            activity,
            primaryIds,
            onNativeLoaded = { nativeAd, adsId ->
                Log.e("NativeMediation", "showGoogleNativeAds: onNativeLoaded success for adsId=$adsId")
                if (activity.isDestroyed || activity.isFinishing) {
                    // An ad that arrives after the activity is gone is destroyed without touching
                    // the cache or the views, and neither onLoaded nor onFailed runs.
                    nativeAd.destroy()
                    return@loadNative
                }

                cachedGoogleNativeAds[eventName]?.nativeAd?.destroy()
                cachedGoogleNativeAds[eventName] = CachedGoogleAd(nativeAd, type, System.identityHashCode(activity), adsId)

                handleNativeLoad(frameLayout, nativeAd)

                when (type) {
                    // By now this event's cache entry and the frame's nativeAdMap entry both point
                    // at this ad. Binding fills the pre-inflated view, which then replaces the
                    // shimmer.
                    NativeAdsType.SMALL -> generateSmallNative(nativeAd, nativeAdView)
                    NativeAdsType.MEDIUM -> generateMediumNative(nativeAd, nativeAdView)
                    NativeAdsType.BIG -> generateBigNative(nativeAd, nativeAdView)
                }

                frameLayout.removeAllViews()
                frameLayout.addView(nativeAdView)
                frameLayout.visibility = View.VISIBLE

                nativeAd.adEventCallback = object : NativeAdEventCallback {
                    override fun onAdClicked() {
                        // A Google ad click sets isShowPdAppOpen to false, while the custom ad's
                        // redirect sets it to true.
                        AppLifecycleTracker.isShowPdAppOpen = false
                    }
                }
                addEvent(activity, eventName, "NATIVE_GOOGLE_SHOWN", AdsStateType.GOOGLE, AdsStateResult.SHOWN, typeStr, "0", "", adsId, isAppReTargeting = false, isAppIsInstalled = false, installedAdUnitId = "")
                onLoaded()
            },
            onNativeLoadAgain = { error, adsId ->
                Log.e("NativeMediation", "showGoogleNativeAds: load failed for adsId=$adsId, error=$error")
                if (!secondaryIds.isNullOrEmpty() && config.isAdsLoadAgainNative != null && !config.isAdsLoadAgainNative!!.isBlank() && config.isAdsLoadAgainNative!!.equals("1", ignoreCase = false)) {
                    // Example: with isAdsLoadAgainNative "1" and a non-empty secondary list, a
                    // primary failure records no FAILED event, waits 1000 ms on the main looper,
                    // then loads once from the secondary list. With "0", a null setting or no
                    // secondary ids, onFailed runs immediately, also without an event.
                    Log.e("NativeMediation", "showGoogleNativeAds: attempting load of secondaryIds=$secondaryIds")
                    Handler(Looper.getMainLooper()).postDelayed({
                        // If the activity dies during the delay, neither callback runs and the
                        // waterfall stops here with the shimmer still in place.
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            loadNative(
                                activity,
                                secondaryIds,
                                onNativeLoaded = { secondaryAd, secondaryAdsId ->
                                    Log.e("NativeMediation", "showGoogleNativeAds: secondaryIds loaded successfully")
                                    if (activity.isDestroyed || activity.isFinishing) {
                                        // The same late-arrival guard as the primary path, applied
                                        // to the secondary ad.
                                        secondaryAd.destroy()
                                        return@loadNative
                                    }

                                    cachedGoogleNativeAds[eventName]?.nativeAd?.destroy()
                                    cachedGoogleNativeAds[eventName] = CachedGoogleAd(secondaryAd, type, System.identityHashCode(activity), secondaryAdsId)

                                    handleNativeLoad(frameLayout, secondaryAd)
                                    when (type) {
                                        // The secondary ad is bound into the same nativeAdView the
                                        // primary path would have used, and it replaces the cached
                                        // and framed entries the same way.
                                        NativeAdsType.SMALL -> generateSmallNative(secondaryAd, nativeAdView)
                                        NativeAdsType.MEDIUM -> generateMediumNative(secondaryAd, nativeAdView)
                                        NativeAdsType.BIG -> generateBigNative(secondaryAd, nativeAdView)
                                    }

                                    frameLayout.removeAllViews()
                                    frameLayout.addView(nativeAdView)
                                    frameLayout.visibility = View.VISIBLE

                                    secondaryAd.adEventCallback = object : NativeAdEventCallback {
                                        override fun onAdClicked() {
                                            AppLifecycleTracker.isShowPdAppOpen = false
                                        }
                                    }
                                    addEvent(activity, eventName, "NATIVE_GOOGLE_SHOWN", AdsStateType.GOOGLE, AdsStateResult.SHOWN, typeStr, "0", "", secondaryAdsId, isAppReTargeting = false, isAppIsInstalled = false, installedAdUnitId = "")
                                    onLoaded()
                                },
                                onNativeLoadAgain = { secondaryError, secondaryAdsId ->
                                    Log.e("NativeMediation", "showGoogleNativeAds: secondaryIds load failed")
                                    addEvent(activity, eventName, "NATIVE_GOOGLE_FAILED", AdsStateType.GOOGLE, AdsStateResult.FAILED, typeStr, "0", secondaryError, secondaryAdsId, isAppReTargeting = false, isAppIsInstalled = false, installedAdUnitId = "")
                                    onFailed()
                                }
                            )
                        }
                    }, 1000)
                } else {
                    // No event is logged on this path. The waterfall moves to its next source.
                    onFailed()
                }
            }
        )
    }

    /**
     * Shows a shimmer, then passes control to CustomNativeAd.load with a CustomNativeLoadCallback
     * that carries the frame, the configured custom creatives for this size and both waterfall
     * callbacks. That callback decides what happens on completion. Unlike the other sources, this
     * one ignores caller shimmer and layout resources and always uses the library shimmer.
     */
    private fun showCustomNativeAds(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        onLoaded: () -> Unit,
        onFailed: () -> Unit
    ) {
        val config = AdsConfigUtils.readAdsConfig(activity)
        val customIds = when (type) {
            NativeAdsType.SMALL -> config.customSmallNative
            NativeAdsType.MEDIUM, NativeAdsType.BIG -> config.customBigNative
        }

        val typeStr = when (type) {
            NativeAdsType.SMALL -> "SMALL"
            NativeAdsType.MEDIUM -> "MEDIUM"
            NativeAdsType.BIG -> "BIG"
        }

        val themeWrapper = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
        val shimmerId = when (type) {
            NativeAdsType.SMALL -> R.layout.pd_shimmer_small_native
            NativeAdsType.MEDIUM -> R.layout.pd_shimmer_medium_native
            NativeAdsType.BIG -> R.layout.pd_shimmer_big_native
        }

        val shimmerView = LayoutInflater.from(themeWrapper).inflate(shimmerId, frameLayout, false)
        val shimmerFrame = shimmerView.findViewById<ShimmerFrameLayout>(R.id.native_shimmer)
        shimmerFrame.visibility = View.VISIBLE
        shimmerFrame.startShimmer()

        frameLayout.removeAllViews()
        frameLayout.addView(shimmerView)
        frameLayout.visibility = View.VISIBLE

        Log.e("NativeMediation", "showCustomNativeAds: eventName=$eventName, typeStr=$typeStr")

        CustomNativeAd.load(activity, "3", "Native$typeStr", CustomNativeLoadCallback(activity, onFailed, eventName, type, frameLayout, typeStr, onLoaded, customIds))
    }

    /**
     * Runs the waterfall step at index and recurses with index + 1 from that source's failure
     * callback. The next source starts only after the previous one reports failure. Example:
     * priorities [2, 1] try AppLovin first; if it fails, Google runs; if that fails too, index
     * reaches 2 and the frame is hidden. Success callbacks only log, which ends the walk.
     */
    private fun tryNextPriority(
        activity: Activity,
        priorityList: List<Int>,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerLayoutId: Int?,
        @LayoutRes nativeLayoutId: Int?,
        index: Int
    ) {
        // Checked at every step, so a chain of failures stops as soon as the user leaves the
        // screen.
        if (activity.isDestroyed || activity.isFinishing) {
            Log.e("NativeMediation", "tryNext: activity is destroyed or finishing, aborting waterfall")
            return
        }

        // Reaching the end hides the frame, including any shimmer left behind by the last failing
        // source.
        if (index >= priorityList.size) {
            Log.e("NativeMediation", "tryNext: waterfall end reached (index=$index >= size=${priorityList.size}), hiding frameLayout")
            frameLayout.visibility = View.GONE
            return
        }

        val priority = priorityList[index]
        Log.e("NativeMediation", "tryNext: executing index=$index, priority=$priority")

        // Codes: 1 selects Google, 2 AppLovin and 3 the custom source. The same frame, event and
        // layout overrides are passed to every step.
        when (priority) {
            1 -> {
                showGoogleNativeAds(
                    activity,
                    frameLayout,
                    eventName,
                    type,
                    shimmerLayoutId,
                    nativeLayoutId,
                    onLoaded = {
                        Log.e("NativeMediation", "tryNext: Google Native loaded successfully")
                    },
                    onFailed = {
                        Log.e("NativeMediation", "tryNext: Google Native load failed, proceeding to next priority")
                        tryNextPriority(activity, priorityList, frameLayout, eventName, type, shimmerLayoutId, nativeLayoutId, index + 1)
                    }
                )
            }
            2 -> {
                showAppLovinNative(
                    activity,
                    frameLayout,
                    eventName,
                    type,
                    shimmerLayoutId,
                    nativeLayoutId,
                    onAdLoaded = {
                        Log.e("NativeMediation", "tryNext: AppLovin Native loaded successfully")
                    },
                    onAdFailed = {
                        Log.e("NativeMediation", "tryNext: AppLovin Native load failed, proceeding to next priority")
                        tryNextPriority(activity, priorityList, frameLayout, eventName, type, shimmerLayoutId, nativeLayoutId, index + 1)
                    }
                )
            }
            3 -> {
                showCustomNativeAds(
                    activity,
                    frameLayout,
                    eventName,
                    type,
                    onLoaded = {
                        Log.e("NativeMediation", "tryNext: Custom Native loaded successfully")
                    },
                    onFailed = {
                        Log.e("NativeMediation", "tryNext: Custom Native load failed, proceeding to next priority")
                        tryNextPriority(activity, priorityList, frameLayout, eventName, type, shimmerLayoutId, nativeLayoutId, index + 1)
                    }
                )
            }
            else -> {
                Log.e("NativeMediation", "tryNext: unknown priority $priority, proceeding to next")
                // Unknown codes such as 7 are skipped immediately without touching the frame.
                tryNextPriority(activity, priorityList, frameLayout, eventName, type, shimmerLayoutId, nativeLayoutId, index + 1)
            }
        }
    }

    /**
     * Public entry point. It hides the frame when the config switch is not "1", and otherwise
     * hands off to showWithPriority. shimmerRes and layoutRes replace the library's shimmer and ad
     * layouts for the Google and AppLovin sources. A layoutRes also turns off nativeUi styling,
     * and the custom source ignores both.
     */
    fun showNativeAds(
        activity: Activity,
        frameLayout: FrameLayout,
        eventName: String,
        type: NativeAdsType,
        @LayoutRes shimmerRes: Int? = null,
        @LayoutRes layoutRes: Int? = null
    ) {
        AdsLogger.e(activity, TAG, "showNativeAds -> activity: $activity")
        AdsLogger.e(activity, TAG, "showNativeAds -> frameLayout: $frameLayout")
        AdsLogger.e(activity, TAG, "showNativeAds -> shimmerRes: $shimmerRes")
        AdsLogger.e(activity, TAG, "showNativeAds -> layoutRes: $layoutRes")
        AdsLogger.e(activity, TAG, "showNativeAds -> eventName: $eventName")
        AdsLogger.e(activity, TAG, "showNativeAds -> type: $type")

        // When the switch is off, the frame is hidden and no cache, prefs priority or load is
        // consulted.
        if (!isShowNativeAds(activity)) {
            frameLayout.visibility = View.GONE
            return
        }

        showWithPriority(activity, frameLayout, eventName, type, shimmerRes, layoutRes)
    }

    /**
     * Applies nativeUi to the BIG library layout and its shimmer. Every view is looked up into a
     * non-null type, so a missing id or wrong view class throws before any styling and the empty
     * catch drops it silently. The headline is set to a fixed 15 sp even when nativeUi is null.
     * Each nativeUi property is applied only when it is non-null.
     */
    fun createBigNativeUI(activity: Activity, shimmerView: View, nativeView: View) {
        try {
            val nativeCard: MaterialCardView = nativeView.findViewById(R.id.nativeCard)
            val iconCard: CardView = nativeView.findViewById(R.id.iconCard)
            val headlineTxt: TextView = nativeView.findViewById(R.id.ad_headline)
            val advertiserTxt: TextView = nativeView.findViewById(R.id.ad_advertiser)
            val adTag: TextView = nativeView.findViewById(R.id.adTag)
            val adStars: RatingBar = nativeView.findViewById(R.id.ad_stars)
            val adBody: TextView = nativeView.findViewById(R.id.ad_body)
            val callToAction: AppCompatButton = nativeView.findViewById(R.id.ad_call_to_action)

            val shimmerCard: MaterialCardView = shimmerView.findViewById(R.id.shimmerCard)
            val iconCardShimmer: CardView = shimmerView.findViewById(R.id.iconCardShimmer)
            val headlineShimmer: TextView = shimmerView.findViewById(R.id.ad_headline_shimmer)
            val ratingShimmer: LinearLayout = shimmerView.findViewById(R.id.rating_shimmer)
            val bodyShimmer: TextView = shimmerView.findViewById(R.id.ad_body_shimmer)
            val mediaShimmer: RelativeLayout = shimmerView.findViewById(R.id.media_shimmer)
            val btnShimmer: View = shimmerView.findViewById(R.id.btn_shimmer)

            // Uses the font-scale division, so the headline keeps the same pixel size whatever the
            // user's system font setting.
            setScaledTextSize(headlineTxt, 15f)

            nativeUi?.let {
                // Main Native
                it.nativeBackgroundColor?.let { color -> nativeCard.setCardBackgroundColor(color) }
                it.nativeBackgroundStrokeColor?.let { color -> nativeCard.strokeColor = color }
                it.nativeBackgroundStrokeWidth?.let { width -> nativeCard.strokeWidth = width }
                it.nativeBackgroundRadius?.let { radius -> nativeCard.radius = radius.toFloat() }
                it.nativeIconRadius?.let { radius -> iconCard.radius = radius.toFloat() }
                it.nativeTitleTextColor?.let { color -> headlineTxt.setTextColor(color) }
                it.nativeTitleFont?.let { font -> headlineTxt.typeface = font }
                it.nativeAdTagColor?.let { color -> adTag.setBackgroundColor(color) }
                it.nativeAdTagTextColor?.let { color -> adTag.setTextColor(color) }
                it.nativeRatingStarColor?.let { color ->
                    adStars.progressTintList = ColorStateList.valueOf(color)
                }
                it.nativeRatingStarSecondaryColor?.let { color ->
                    adStars.secondaryProgressTintList = ColorStateList.valueOf(color)
                }
                it.nativeBodyTextColor?.let { color -> adBody.setTextColor(color) }
                it.nativeBodyFont?.let { font -> adBody.typeface = font }
                // The drawable is copied through its constant state and mutated, so this button's
                // background does not share state with other buttons using the same drawable. If
                // constantState is null, the background becomes null. The width change is posted,
                // and BIG and MEDIUM stretch the button to MATCH_PARENT while SMALL uses
                // WRAP_CONTENT.
                it.nativeButtonBackground?.let { bg ->
                    callToAction.background = bg.constantState?.newDrawable()?.mutate()
                    callToAction.post {
                        val params = callToAction.layoutParams
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        callToAction.layoutParams = params
                        callToAction.invalidate()
                        callToAction.requestLayout()
                    }
                }
                it.nativeButtonTextColor?.let { color -> callToAction.setTextColor(color) }
                it.nativeButtonTextFont?.let { font -> callToAction.typeface = font }
                // Set in SP without the font-scale division used for the headline, so the button
                // text still grows with system font settings.
                it.nativeButtonTextSize?.let { size -> callToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, size) }

                // Shimmer
                it.shimmerBackgroundColor?.let { color -> shimmerCard.setCardBackgroundColor(color) }
                // shimmerDarkColor paints every placeholder block the same solid colour, while
                // shimmerBackgroundColor affects only the card behind them.
                it.shimmerDarkColor?.let { color ->
                    iconCardShimmer.setCardBackgroundColor(color)
                    headlineShimmer.setBackgroundColor(color)
                    ratingShimmer.setBackgroundColor(color)
                    bodyShimmer.setBackgroundColor(color)
                    mediaShimmer.setBackgroundColor(color)
                    btnShimmer.setBackgroundColor(color)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Applies the same nativeUi properties as createBigNativeUI, but to the small layout's own ids
     * (smallNativeCard, smallIconCard, smallAdTag and the small_ shimmer ids) and without the
     * fixed headline size. A failed lookup is logged with its message, and then styling is skipped
     * entirely. The numbered log lines show how far styling got.
     */
    fun createSmallNativeUI(activity: Activity, shimmerView: View, nativeView: View) {
        try {
            val smallNativeCard: MaterialCardView = nativeView.findViewById(R.id.smallNativeCard)
            val smallIconCard: CardView = nativeView.findViewById(R.id.smallIconCard)
            val smallHeadlineTxt: TextView = nativeView.findViewById(R.id.ad_headline)
            val smallAdvertiserTxt: TextView = nativeView.findViewById(R.id.ad_advertiser)
            val smallAdTag: TextView = nativeView.findViewById(R.id.smallAdTag)
            val smallAdStars: RatingBar = nativeView.findViewById(R.id.ad_stars)
            val smallAdBody: TextView = nativeView.findViewById(R.id.ad_body)
            val smallCallToAction: AppCompatButton = nativeView.findViewById(R.id.ad_call_to_action)

            val smallShimmerCard: MaterialCardView = shimmerView.findViewById(R.id.smallShimmerCard)
            val smallIconCardShimmer: CardView = shimmerView.findViewById(R.id.smallIconCardShimmer)
            val smallHeadlineShimmer: View =
                shimmerView.findViewById(R.id.small_ad_headline_shimmer)
            val smallRatingShimmer: View = shimmerView.findViewById(R.id.small_rating_shimmer)
            val smallBodyShimmer: View = shimmerView.findViewById(R.id.small_ad_body_shimmer)
            val smallBtnShimmer: View = shimmerView.findViewById(R.id.small_btn_shimmer)

            nativeUi?.let {
                // Main Native
                Log.e("createSmallNativeUI", "1")
                it.nativeBackgroundColor?.let { color ->
                    Log.e("createSmallNativeUI", "2")
                    smallNativeCard.setCardBackgroundColor(color)
                }
                it.nativeBackgroundStrokeColor?.let { color ->
                    Log.e("createSmallNativeUI", "3")
                    smallNativeCard.strokeColor = color
                }
                it.nativeBackgroundStrokeWidth?.let { width ->
                    Log.e("createSmallNativeUI", "4")
                    smallNativeCard.strokeWidth = width
                }
                it.nativeBackgroundRadius?.let { radius ->
                    Log.e("createSmallNativeUI", "5")
                    smallNativeCard.radius = radius.toFloat()
                }
                it.nativeIconRadius?.let { radius ->
                    Log.e("createSmallNativeUI", "6")
                    smallIconCard.radius = radius.toFloat()
                }
                it.nativeTitleTextColor?.let { color ->
                    Log.e("createSmallNativeUI", "7")
                    smallHeadlineTxt.setTextColor(color)
                }
                it.nativeTitleFont?.let { font ->
                    Log.e("createSmallNativeUI", "8")
                    smallHeadlineTxt.typeface = font
                }
                it.nativeAdTagColor?.let { color ->
                    Log.e("createSmallNativeUI", "9")
                    smallAdTag.setBackgroundColor(color)
                }
                it.nativeAdTagTextColor?.let { color ->
                    Log.e("createSmallNativeUI", "10")
                    smallAdTag.setTextColor(color)
                }
                it.nativeRatingStarColor?.let { color ->
                    Log.e("createSmallNativeUI", "11")
                    smallAdStars.progressTintList = ColorStateList.valueOf(color)
                }
                it.nativeRatingStarSecondaryColor?.let { color ->
                    Log.e("createSmallNativeUI", "12")
                    smallAdStars.secondaryProgressTintList = ColorStateList.valueOf(color)
                }
                it.nativeBodyTextColor?.let { color ->
                    Log.e("createSmallNativeUI", "13")
                    smallAdBody.setTextColor(color)
                }
                it.nativeBodyFont?.let { font ->
                    Log.e("createSmallNativeUI", "14")
                    smallAdBody.typeface = font
                }
                it.nativeButtonBackground?.let { bg ->
                    Log.e("createSmallNativeUI", "15")
                    smallCallToAction.background = bg.constantState?.newDrawable()?.mutate()


                    // The small button is kept at WRAP_CONTENT, unlike the full-width button in
                    // the BIG and MEDIUM layouts.
                    smallCallToAction.post {
                        val params = smallCallToAction.layoutParams
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        smallCallToAction.layoutParams = params
                        smallCallToAction.invalidate()
                        smallCallToAction.requestLayout()
                    }
                }
                it.nativeButtonTextColor?.let { color ->
                    Log.e("createSmallNativeUI", "16")
                    smallCallToAction.setTextColor(color)
                }
                it.nativeButtonTextFont?.let { font ->
                    Log.e("createSmallNativeUI", "17")
                    smallCallToAction.typeface = font
                }
                it.nativeButtonTextSize?.let { size ->
                    Log.e("createSmallNativeUI", "18")
                    smallCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)

                }

                // Shimmer
                it.shimmerBackgroundColor?.let { color ->
                    Log.e("createSmallNativeUI", "19")
                    smallShimmerCard.setCardBackgroundColor(color)
                }
                it.shimmerDarkColor?.let { color ->
                    Log.e("createSmallNativeUI", "20")
                    smallIconCardShimmer.setCardBackgroundColor(color)
                    smallHeadlineShimmer.setBackgroundColor(color)
                    smallRatingShimmer.setBackgroundColor(color)
                    smallBodyShimmer.setBackgroundColor(color)
                    smallBtnShimmer.setBackgroundColor(color)
                }
            }
        } catch (e: Exception) {
            Log.e("createSmallNativeUI", "Exception: ${e.message}")
        }
    }

    /**
     * Uses the same view ids as the BIG layout and applies the same properties, but without the
     * fixed 15 sp headline. Its log tag reads createBigNativeUI, so medium styling traces and
     * failures appear under that tag.
     */
    fun createMediumNativeUI(activity: Activity, shimmerView: View, nativeView: View) {
        try {
            val nativeCard: MaterialCardView = nativeView.findViewById(R.id.nativeCard)
            val iconCard: CardView = nativeView.findViewById(R.id.iconCard)
            val headlineTxt: TextView = nativeView.findViewById(R.id.ad_headline)
            val advertiserTxt: TextView = nativeView.findViewById(R.id.ad_advertiser)
            val adTag: TextView = nativeView.findViewById(R.id.adTag)
            val adStars: RatingBar = nativeView.findViewById(R.id.ad_stars)
            val adBody: TextView = nativeView.findViewById(R.id.ad_body)
            val callToAction: AppCompatButton = nativeView.findViewById(R.id.ad_call_to_action)

            val shimmerCard: MaterialCardView = shimmerView.findViewById(R.id.shimmerCard)
            val iconCardShimmer: CardView = shimmerView.findViewById(R.id.iconCardShimmer)
            val headlineShimmer: TextView = shimmerView.findViewById(R.id.ad_headline_shimmer)
            val ratingShimmer: LinearLayout = shimmerView.findViewById(R.id.rating_shimmer)
            val bodyShimmer: TextView = shimmerView.findViewById(R.id.ad_body_shimmer)
            val mediaShimmer: RelativeLayout = shimmerView.findViewById(R.id.media_shimmer)
            val btnShimmer: View = shimmerView.findViewById(R.id.btn_shimmer)

            nativeUi?.let {
                // Main Native
                Log.e("createBigNativeUI", "1")
                it.nativeBackgroundColor?.let { color ->
                    Log.e("createBigNativeUI", "2")
                    nativeCard.setCardBackgroundColor(color)
                }
                it.nativeBackgroundStrokeColor?.let { color ->
                    Log.e("createBigNativeUI", "3")
                    nativeCard.strokeColor = color
                }
                it.nativeBackgroundStrokeWidth?.let { width ->
                    Log.e("createBigNativeUI", "4")
                    nativeCard.strokeWidth = width
                }
                it.nativeBackgroundRadius?.let { radius ->
                    Log.e("createBigNativeUI", "5")
                    nativeCard.radius = radius.toFloat()
                }
                it.nativeIconRadius?.let { radius ->
                    Log.e("createBigNativeUI", "6")
                    iconCard.radius = radius.toFloat()
                }
                it.nativeTitleTextColor?.let { color ->
                    Log.e("createBigNativeUI", "7")
                    headlineTxt.setTextColor(color)
                }
                it.nativeTitleFont?.let { font ->
                    Log.e("createBigNativeUI", "8")
                    headlineTxt.typeface = font
                }
                it.nativeAdTagColor?.let { color ->
                    Log.e("createBigNativeUI", "9")
                    adTag.setBackgroundColor(color)
                }
                it.nativeAdTagTextColor?.let { color ->
                    Log.e("createBigNativeUI", "10")
                    adTag.setTextColor(color)
                }
                it.nativeRatingStarColor?.let { color ->
                    Log.e("createBigNativeUI", "11")
                    adStars.progressTintList = ColorStateList.valueOf(color)
                }
                it.nativeRatingStarSecondaryColor?.let { color ->
                    Log.e("createBigNativeUI", "12")
                    adStars.secondaryProgressTintList = ColorStateList.valueOf(color)
                }
                it.nativeBodyTextColor?.let { color ->
                    Log.e("createBigNativeUI", "13")
                    adBody.setTextColor(color)
                }
                it.nativeBodyFont?.let { font ->
                    Log.e("createBigNativeUI", "14")
                    adBody.typeface = font
                }
                it.nativeButtonBackground?.let { bg ->
                    Log.e("createBigNativeUI", "15")
                    callToAction.background = bg.constantState?.newDrawable()?.mutate()


                    callToAction.post {
                        val params = callToAction.layoutParams
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        callToAction.layoutParams = params
                        callToAction.invalidate()
                        callToAction.requestLayout()
                    }
                }
                it.nativeButtonTextColor?.let { color ->
                    Log.e("createBigNativeUI", "16")
                    callToAction.setTextColor(color)
                }
                it.nativeButtonTextFont?.let { font ->
                    Log.e("createBigNativeUI", "17")
                    callToAction.typeface = font
                }
                it.nativeButtonTextSize?.let { size ->
                    Log.e("createBigNativeUI", "18")
                    callToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)

                }

                // Shimmer
                it.shimmerBackgroundColor?.let { color ->
                    Log.e("createBigNativeUI", "19")
                    shimmerCard.setCardBackgroundColor(color)
                }
                it.shimmerDarkColor?.let { color ->
                    Log.e("createBigNativeUI", "20")
                    iconCardShimmer.setCardBackgroundColor(color)
                    headlineShimmer.setBackgroundColor(color)
                    ratingShimmer.setBackgroundColor(color)
                    bodyShimmer.setBackgroundColor(color)
                    mediaShimmer.setBackgroundColor(color)
                    btnShimmer.setBackgroundColor(color)
                }
            }
        } catch (e: Exception) {
            Log.e("createBigNativeUI", "Exception: ${e.message}")
        }
    }

    /**
     * Forwards a native-ad event to AdsSdk.adsEventApiCall with the category fixed to "NATIVE_ADS"
     * and the enums sent as their value strings. The argument order differs from this method's
     * own: adType goes third, adsState fifth, and adUnitId comes before adFailReason.
     */
    fun addEvent(
        activity: Activity,
        eventName: String,
        adsState: String,
        adsStateType: AdsStateType,
        adsStateResult: AdsStateResult,
        adType: String,
        adsMaster: String,
        adFailReason: String,
        adUnitId: String,
        isAppReTargeting: Boolean,
        isAppIsInstalled: Boolean,
        installedAdUnitId: String
    ) {
        AdsSdk.adsEventApiCall(
            activity,
            eventName,
            adType,
            "NATIVE_ADS",
            adsState,
            adsStateType.value,
            adsStateResult.value,
            adUnitId,
            adFailReason,
            "",
            adsMaster,
            true,
            isAppReTargeting,
            isAppIsInstalled,
            installedAdUnitId
        )
    }

    /**
     * Needs to run for every destroyed activity, because the maps on this object would otherwise
     * keep its frames and ads alive. It drops frame entries whose context is the activity, and
     * destroys and evicts every cached Google and AppLovin ad stamped with the activity's identity
     * hash.
     */
    fun onActivityDestroyed(activity: Activity) {
        val activityHash = System.identityHashCode(activity)
        // Frames are matched by context identity, so a frame whose context wraps the activity does
        // not match. These entries are removed without destroying their ads; Google ads still
        // cached for this activity are destroyed by the loop below.
        nativeAdMap.keys.removeAll { it.context === activity }

        // Explicit iterators let entries be removed during the walk without a
        // ConcurrentModificationException.
        val googleIt = cachedGoogleNativeAds.iterator()
        while (googleIt.hasNext()) {
            val entry = googleIt.next()
            if (entry.value.activityHash == activityHash) {
                entry.value.nativeAd.destroy()
                googleIt.remove()
            }
        }

        val appLovinIt = cachedAppLovinNativeAds.iterator()
        while (appLovinIt.hasNext()) {
            val entry = appLovinIt.next()
            if (entry.value.activityHash == activityHash) {
                try {
                    // The ad is destroyed before its loader, the same order used everywhere else
                    // in this object. The entry is removed even when destroy throws.
                    entry.value.loader.destroy(entry.value.ad)
                    entry.value.loader.destroy()
                } catch (e: Exception) { e.printStackTrace() }
                appLovinIt.remove()
            }
        }
    }
}
