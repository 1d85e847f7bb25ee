/*
 * Renders one custom native ad from adData into a host FrameLayout, or hands portrait requests to
 * a full-screen activity, then binds text, icon, rating, call-to-action, optional
 * NativeManager.nativeUi styling and a video, Lottie or image media area. Several asynchronous
 * sources (icon load, media load, video prepare or error, a fallback timer) all funnel into one
 * guarded "content ready" step; that step reveals the ad, removes the placeholder views that were
 * already in the host and starts impression tracking. Video sound starts muted, and audio focus is
 * requested only when the user unmutes. Focus is released again on mute, on pause and in
 * destroy(). An application-wide lifecycle callback, filtered to the showing activity, pauses and
 * resumes playback and calls destroy() when that activity is destroyed.
 */
package com.sollezo.nativeads.customNative

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import com.sollezo.AdsManager
import com.sollezo.R
import com.sollezo.nativeads.NativeManager
import com.sollezo.repo.BaseApiCall
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.DiskCache
import com.sollezo.utils.glide.DiskCacheStrategy
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.card.MaterialCardView
import java.lang.ref.WeakReference

/**
 * Implementation of [CustomNativeAd].
 */
class CustomNativeAdImpl(
    override val adUnitId: String,
    override val adData: CustomNativeAdModel
) : CustomNativeAd() {

    /**
     * Receives onAdClicked and onAdImpression; it is set through adListener and cleared by
     * destroy().
     */
    private var listener: AdListener? = null
    /**
     * Held weakly, as are the activity, player and sound button below, so this object does not
     * keep those views or the activity reachable. The lifecycle callbacks and destroy() read it to
     * pause, resume or stop playback.
     */
    private var videoViewRef: WeakReference<VideoView>? = null
    private var youtubeWebViewRef: WeakReference<WebView>? = null
    /**
     * Playback position in milliseconds, saved on pause; on resume or re-prepare it is used only
     * when greater than zero.
     */
    private var lastVideoPosition: Int = 0
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Kept so destroy() can unregister the same callback object that show() registered with the
     * application.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Starts true to match the ic_volume_off icon the sound button is created with; muteAdVideo
     * and unmuteAdVideo keep the flag and the icon in step.
     */
    private var isMuted: Boolean = true
    private var mediaPlayerRef: WeakReference<MediaPlayer>? = null
    /**
     * Set only on API 26 and above, where the same request object must be passed back to
     * abandonAudioFocusRequest to release focus.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * On older APIs the listener itself is the key that abandonAudioFocus uses to release focus,
     * so it is stored as well.
     */
    private var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    private var soundButtonRef: WeakReference<ImageView>? = null

    /**
     * Asks for transient media focus and returns true only when the system grants it;
     * unmuteAdVideo and the resume callback go back to muted when it returns false.
     */
    private fun requestAdAudioFocus(activity: Activity): Boolean {
        // Without an AudioManager no focus can be held, so the caller treats this as denied.
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        
        // Any kind of focus loss, transient, duckable or permanent, leads to the same full mute.
        // The mute is posted to the UI thread because it also changes the sound button icon.
        val changeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    activity.runOnUiThread { muteAdVideo(activity) }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    activity.runOnUiThread { muteAdVideo(activity) }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    activity.runOnUiThread { muteAdVideo(activity) }
                }
            }
        }
        
        // Stored before the request is made so abandonAdAudioFocus can find it on either API path.
        audioFocusChangeListener = changeListener

        // API 26 and above uses an AudioFocusRequest built from attributes; older versions use the
        // stream-based call. Both ask for AUDIOFOCUS_GAIN_TRANSIENT.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            
            // Delayed focus gain is turned off, so the call resolves to granted or not granted at
            // once and never to a later grant.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(changeListener)
                .build()
            
            // Saved before the request is made so abandonAdAudioFocus can release this exact
            // request even if the grant fails.
            audioFocusRequest = request
            val result = audioManager.requestAudioFocus(request)
            result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } else {
            // Pre-O path: focus is keyed by the listener on STREAM_MUSIC, and that listener is
            // released later through abandonAudioFocus.
            val result = audioManager.requestAudioFocus(
                changeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
            result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * Releases whatever focus requestAdAudioFocus registered, choosing the API path that matches
     * how it was requested. When nothing was requested, the nulls make this a no-op.
     */
    private fun abandonAdAudioFocus(activity: Activity) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
            audioFocusRequest = null
        } else {
            audioFocusChangeListener?.let {
                audioManager.abandonAudioFocus(it)
            }
        }
        // Cleared on both paths, so a later unmute always registers a fresh listener.
        audioFocusChangeListener = null
    }

    /**
     * Silences the player by moving it to sonification usage at zero volume, then releases focus
     * and shows the muted icon. The flag and icon are updated even when no prepared player exists
     * yet.
     */
    private fun muteAdVideo(activity: Activity) {
        mediaPlayerRef?.get()?.let { mp ->
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    mp.setAudioAttributes(attrs)
                }
                // Failures on a released or invalid player are swallowed, so the mute state below
                // is still applied.
                mp.setVolume(0f, 0f)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Focus is released on every mute. Without this, another app's playback would stay
        // interrupted while the ad plays silently.
        abandonAdAudioFocus(activity)
        isMuted = true
        soundButtonRef?.get()?.setImageResource(R.drawable.ic_volume_off)
        
    }

    /**
     * Turns sound on only when a prepared player exists and focus is granted. In every other case
     * isMuted stays true and the icon is left unchanged.
     */
    private fun unmuteAdVideo(activity: Activity) {
        mediaPlayerRef?.get()?.let { mp ->
            try {
                // Focus is requested before the volume is raised, so the ad never plays audibly
                // without holding focus.
                val focusGranted = requestAdAudioFocus(activity)
                if (focusGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val attrs = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build()
                        mp.setAudioAttributes(attrs)
                    }
                    mp.setVolume(1f, 1f)
                    isMuted = false
                    soundButtonRef?.get()?.setImageResource(R.drawable.ic_volume_up)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records one SHOWN event the first time the view is really on screen. It listens to scroll
     * and global-layout changes and also checks once right after posting, for a view that is
     * already visible and never scrolls.
     */
    private fun trackViewImpression(
        activity: Activity,
        view: View,
        currentEvent: String,
        adsState: String,
        adType: String,
        adsId: String,
        isAppInstalled: Boolean
    ) {
        // Local to this call, so every call tracks its own single impression; it is set before the
        // event is sent so repeated callbacks cannot send it twice.
        var isImpressionTracked = false
        var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
        var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        // Skips the check once the activity is finishing or destroyed, so no event is recorded for
        // a screen that is going away.
        val checkVisibility = {
            if (!isImpressionTracked && !activity.isDestroyed && !activity.isFinishing) {
                val rect = Rect()
                // getGlobalVisibleRect returns true when any part of the view is unclipped on
                // screen; the bounds checks below then compare that rect with the display size.
                val isVisibleBox = view.getGlobalVisibleRect(rect)
                val screenHeight = activity.resources.displayMetrics.heightPixels
                val screenWidth = activity.resources.displayMetrics.widthPixels

                // Even a thin strip counts. On a 1080x2340 screen, a rect with top 2300 and bottom
                // 2500 passes, because top 2300 < 2340 and bottom 2500 > 0. Zero width or height
                // fails.
                val isViewInWindow = isVisibleBox && rect.bottom > 0 && rect.top < screenHeight &&
                                     rect.right > 0 && rect.left < screenWidth &&
                                     view.width > 0 && view.height > 0

                // Once the event is recorded, both listeners are no longer needed and are
                // detached.
                if (isViewInWindow) {
                    isImpressionTracked = true
                    NativeManager.addEvent(
                        activity, currentEvent, adsState, AdsManager.AdsStateType.CUSTOM_ADS,
                        AdsManager.AdsStateResult.SHOWN, adType, "1", "", adsId,
                        isAppInstalled, isAppInstalled, adsId
                    )
                    // Listener removal is posted so it runs after the current observer callback
                    // returns. The try blocks swallow errors such as an observer that is no longer
                    // alive.
                    view.post {
                        try { scrollListener?.let { view.viewTreeObserver.removeOnScrollChangedListener(it) } } catch (e: Exception) {}
                        try { layoutListener?.let { view.viewTreeObserver.removeOnGlobalLayoutListener(it) } } catch (e: Exception) {}
                    }
                }
            }
        }

        // Both listeners are created before registration so the removal code above can refer to
        // them.
        scrollListener = ViewTreeObserver.OnScrollChangedListener { checkVisibility() }
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkVisibility() }

        view.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // Covers an ad that is already on screen when tracking starts, since neither a scroll nor
        // a layout pass may follow.
        view.post { checkVisibility() }
    }

    /**
     * Records a click event, then either opens the installed app, fires a server-to-server call
     * and redirect, or opens redirectUrl in a custom tab. AdsUtils.canClick() is the gate for all
     * of this.
     */
    private fun handleAdClick(
        activity: Activity,
        currentEvent: String,
        adType: String,
        isApkDownloaded: Boolean,
        isGadApk: Boolean,
        adsId: String
    ) {
        // Rejected clicks are dropped before any event is recorded or any navigation happens.
        if (!AdsUtils.canClick()) return
        val packageName = adData.packageName
        val redirectURL = adData.redirectUrl
        val s2s = adData.isS2S

        // The click is recorded before branching, so it is logged even when the redirect URL below
        // turns out to be empty.
        NativeManager.addEvent(
            activity, currentEvent, "CUSTOM_NATIVE_ADS_CLICKED", AdsManager.AdsStateType.CUSTOM_ADS, AdsManager.AdsStateResult.CLICKED, adType, "1", "",
            adData.campaignId!!, isGadApk, isApkDownloaded, adsId
        )

        // Installed apps are opened by package name, and no onAdClicked is delivered on this path.
        if (isApkDownloaded) {

            AdsUtils().openApp(activity, packageName!!)
            return
        }

        // With no redirect URL, the click ends here once the event is logged.
        if (redirectURL == null || AdsUtils().isStringNullOrEmpty(redirectURL)) {
            return
        }

        // Only the exact string "1" selects the server-to-server path; null, empty or any other
        // value falls through to the custom tab.
        if (s2s != null && !AdsUtils().isStringNullOrEmpty(s2s) && s2s == "1") {

            // The server call and the redirect are started, and onAdClicked follows right away
            // without waiting for either result.
            BaseApiCall.makeS2sApiCall(redirectURL)
            AdsUtils().s2sRedirect(activity, packageName)
            listener?.onAdClicked()
        } else {

            // The first callback reports the click; the second, used by AdsUtils for its other
            // outcome, does nothing here.
            AdsUtils().chromeCustomTab(activity, redirectURL,
                {
                    // onAdClicked is delivered on the custom tab and s2s paths, and not for
                    // installed apps.
                    listener?.onAdClicked()
                },
                {
                    
                })
        }
    }

    /**
     * Builds and attaches the ad view. The view starts INVISIBLE at index 0 behind any existing
     * placeholders. onAdContentReady later shows it, removes the placeholders and begins
     * impression tracking, whether a media or icon load finished or the fallback timer fired.
     */
    override fun show(
        activity: Activity,
        eventName: String,
        type: AdsManager.NativeAdsType,
        frameLayout: FrameLayout,
        nativeType: String
    ) {
        // Any exception while binding is logged and ends show() early. The listener is not told
        // about it, and any placeholder views are left in place.
        try {
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - show() started. nativeType: $nativeType, frameLayout: $frameLayout")
            // Matches the spelling "potrait" in any case. This path returns before the host
            // FrameLayout is touched and before lifecycle callbacks are registered.
            if (nativeType.equals("potrait", ignoreCase = true)) {
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - showing portrait fullscreen native activity")
                CustomFullScreenNativeActivity.show(activity, adData, this@CustomNativeAdImpl.listener)
                return
            }

            // Blocking descendant focus keeps the ad's children from taking keyboard or D-pad
            // focus away from the host screen.
            frameLayout.visibility = View.VISIBLE
            frameLayout.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            // The layout match is case-sensitive, so any other spelling, for example "medium",
            // falls to the small layout. isSmall below ignores case.
            val layoutResourceId = when (nativeType) {
                "SMALL" -> R.layout.pd_small_native
                "MEDIUM" -> R.layout.pd_medium_native
                "BIG" -> R.layout.pd_big_native
                else -> R.layout.pd_small_native
            }

            // The event type string comes from the enum type, not from nativeType, so the two can
            // differ when callers pass mismatched values.
            val adTypeString = when (type) {
                AdsManager.NativeAdsType.SMALL -> "SMALL"
                AdsManager.NativeAdsType.MEDIUM -> "MEDIUM"
                AdsManager.NativeAdsType.BIG -> "BIG"
            }
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - layoutRes resolved: $layoutResourceId for nativeType: $nativeType")
            // Inflating through the library theme lets the ad layouts resolve their attributes
            // whatever theme the host activity uses.
            val themedContext = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)

            // attachToRoot is false, so the view gets FrameLayout layout params but is added
            // later, at index 0, by addView.
            val inflatedView = LayoutInflater.from(themedContext).inflate(layoutResourceId, frameLayout, false)
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - layout inflated successfully: $inflatedView")

            val isSmall = nativeType.equals("SMALL", ignoreCase = true)
            AdsLogger.e(activity,"CheckCustomNativeImage","show isSmall: $isSmall")
            // Only small layouts are unwrapped to their inner card; for others childCard is null
            // and the whole inflated view is used.
            val childCard: ViewGroup? = if (isSmall) inflatedView.findViewById<ViewGroup?>(R.id.smallNativeCard) else null
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - childCard query result: $childCard")

            // The card must be removed from its inflated parent first; adding a view that still
            // has a parent makes addView throw IllegalStateException.
            val view = if (childCard != null) {
                val originalParent = childCard.parent as? ViewGroup
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - detaching childCard from original parent: $originalParent")
                originalParent?.removeView(childCard)
                childCard
            } else {
                inflatedView
            }

            // The tag marks this view as the custom native ad inside the host container.
            view.tag = "custom_native_ad"
            if (view is ViewGroup) {
                view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                AdsUtils.showTestAdTagIfEnabled(activity, adData.isTestMode!!, view)
            }
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - final resolved view to add: $view")
            // Capture shimmer/loading views already in frameLayout; they are removed once the ad content is ready
            val shimmerViews = mutableListOf<View>()

            // Everything already in the host, such as shimmer placeholders, is captured before the
            // ad view is added. The ad view itself is therefore never in this list and is never
            // removed by onAdContentReady.
            for (i in 0 until frameLayout.childCount) {
                shimmerViews.add(frameLayout.getChildAt(i))
            }
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - captured shimmer/existing views count: ${shimmerViews.size}")
            shimmerViews.forEachIndexed { index, v ->
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - shimmer view[$index]: $v, visibility: ${v.visibility}")
            }

            // The single guard that every readiness source passes through. It is also read after
            // binding to decide whether the view starts visible and whether the fallback timer is
            // needed.
            var isReadyFired = false

            // The fallback timer is posted to the main looper, so the forced ready step runs on
            // the UI thread.
            val handler = Handler(Looper.getMainLooper())
            var fallbackRunnable: Runnable? = null

            // Called from the icon, video, Lottie and image callbacks, from the empty-media
            // branches and from the timer. Only the first call does anything; later calls return
            // at the guard.
            val onAdContentReady = {
                AdsLogger.e(activity, "CheckCustomNativeImage", "show onAdContentReady1: $isReadyFired")
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - onAdContentReady lambda invoked. isReadyFired: $isReadyFired")
                if (!isReadyFired) {
                    // Set before the UI work is posted, so a second source arriving in between is
                    // also ignored.
                    isReadyFired = true
                    AdsLogger.e(activity, "CheckCustomNativeImage", "show onAdContentReady2: $isReadyFired")
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - removing fallback runnable callbacks")
                    // Once content is ready, the pending fallback is cancelled so it cannot run
                    // later for this ad.
                    fallbackRunnable?.let { handler.removeCallbacks(it) }
                    // When this runs during show() itself, the view is not attached yet; show()
                    // then sees isReadyFired, makes the view VISIBLE and adds it.
                    activity.runOnUiThread {
                        view.visibility = View.VISIBLE
                        AdsLogger.e(activity, "CheckCustomNativeImage", "show onAdContentReady3: $shimmerViews")
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - rendering ad view VISIBLE. Removing captured shimmer views: ${shimmerViews.size}")
                        shimmerViews.forEach { v ->
                            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - removing view: $v")
                            frameLayout.removeView(v)
                        }
                        AdsLogger.e(activity,"CheckCustomNativeImage","show onAdContentReady4: $shimmerViews")
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - triggering onAdImpression callback -> ${adData.campaignId!!}")
                        // The install state is read at reveal time and passed into the SHOWN
                        // event.
                        val isAppInstalled = AdsUtils().isAppInstalled(activity, adData.packageName)
                        trackViewImpression(activity, view, eventName, "CUSTOM_NATIVE_ADS_SHOWN", adTypeString, adData.campaignId!!, isAppInstalled)
                        // onAdImpression fires when content is ready. The SHOWN event from
                        // trackViewImpression waits until the view is actually on screen.
                        listener?.onAdImpression()
                    }
                }
            }

            // Assigned after onAdContentReady is defined; the lambda reads the variable when it
            // runs, so it can cancel this runnable.
            fallbackRunnable = Runnable {
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - fallback delay reached, forcing content ready")
                onAdContentReady()
            }

            // Register Lifecycle callbacks to pause/resume ad videos and webviews
            activityRef = WeakReference(activity)
            // Registered on the Application, so it is called for every activity. Each handler acts
            // only when the activity is the one this ad was shown in.
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(act: Activity) {}
                override fun onActivityPaused(act: Activity) {
                    // On pause the video position is saved, the video and web view are paused, and
                    // focus is given up so audio is not held in the background.
                    if (act === activityRef?.get()) {
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - onActivityPaused. nativeType: $nativeType")
                        videoViewRef?.get()?.let {
                            lastVideoPosition = it.currentPosition
                            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - pausing VideoView at position: $lastVideoPosition")
                            it.pause()
                        }
                        youtubeWebViewRef?.get()?.onPause()
                        abandonAdAudioFocus(act)
                    }
                }
                override fun onActivityStopped(act: Activity) {}
                override fun onActivitySaveInstanceState(act: Activity, outState: Bundle) {}
                // On resume the saved position is restored before start(). An unmuted ad asks for
                // focus again and falls back to muted if focus is denied.
                override fun onActivityResumed(act: Activity) {
                    if (act === activityRef?.get()) {
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - onActivityResumed. nativeType: $nativeType")
                        videoViewRef?.get()?.let {
                            if (lastVideoPosition > 0) {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - seeking VideoView to position: $lastVideoPosition")
                                it.seekTo(lastVideoPosition)
                            }
                            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - starting VideoView playback")
                            // An ad that stays muted never asks for focus on resume.
                            if (!isMuted) {
                                val focusGranted = requestAdAudioFocus(act)
                                if (focusGranted) {
                                    mediaPlayerRef?.get()?.setVolume(1f, 1f)
                                } else {
                                    muteAdVideo(act)
                                }
                            }
                            it.start()
                        }
                        youtubeWebViewRef?.get()?.onResume()
                    }
                }
                // Destruction of the host activity triggers full cleanup, including unregistering
                // this callback.
                override fun onActivityDestroyed(act: Activity) {
                    if (act === activityRef?.get()) {
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - onActivityDestroyed. nativeType: $nativeType")
                        this@CustomNativeAdImpl.destroy()
                    }
                }
            }
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - registering ActivityLifecycleCallbacks for nativeType: $nativeType")

            // Each show() registers its own callback object; only the most recent one is kept in
            // lifecycleCallbacks for destroy().
            activity.application.registerActivityLifecycleCallbacks(callbacks)
            lifecycleCallbacks = callbacks




            // Bind Views (Check multiple views if MaterialCardView, FrameLayout etc.)
            val cardView = view.findViewById<ViewGroup?>(R.id.nativeCard)
                ?: view.findViewById<ViewGroup?>(R.id.smallNativeCard)
                ?: view as? ViewGroup
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - cardView binding: $cardView")

            val appIconView = view.findViewById<ImageView?>(R.id.ad_app_icon)
            val appIconUrl = adData.resolvedAppIcon
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - app icon ImageView: $appIconView, url: $appIconUrl")
            // A small ad waits for its icon before it is revealed, so success and failure both
            // call onAdContentReady. Larger ads load the icon without a listener and rely on the
            // media area for readiness.
            if (appIconView != null && appIconUrl.isNotEmpty()) {
                appIconView.visibility = View.VISIBLE
                if (isSmall) {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - preloading small native app icon using Glide")
                    Glide.with(activity.applicationContext)
                        .load(appIconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - app icon load failed: ${e?.message}")
                                onAdContentReady()
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - app icon loaded")
                                onAdContentReady()
                                return false
                            }
                        })
                        .into(appIconView)
                } else {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - loading app icon using Glide")
                    Glide.with(activity.applicationContext)
                        .load(appIconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(appIconView)
                }
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout. A small ad with
                // no icon has nothing else to wait for, so it is marked ready at once.
                appIconView?.visibility = View.INVISIBLE
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - app icon is null or empty. isSmall: $isSmall")
                if (isSmall) {
                    onAdContentReady()
                }
            }

            val headlineView = view.findViewById<TextView?>(R.id.ad_headline)
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - headline TextView: $headlineView")
            headlineView?.text = adData.resolvedTitle

            val bodyView = view.findViewById<TextView?>(R.id.ad_body)
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - body TextView: $bodyView")
            bodyView?.text = adData.description

            val starRatingView = view.findViewById<RatingBar?>(R.id.ad_stars)
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - stars RatingBar: $starRatingView")
            starRatingView?.rating = adData.resolvedRating

            val callToActionView = view.findViewById<Button?>(R.id.ad_call_to_action)
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - call to action Button: $callToActionView")
            // A non-empty package that is already installed changes the label to "Open App";
            // otherwise the data's call-to-action text is used.
            callToActionView?.let {
                val buttonText =
                if (adData.packageName != null && !AdsUtils().isStringNullOrEmpty(adData.packageName)) {
                    val isAppInstalled =
                        AdsUtils().isAppInstalled(activity, adData.packageName)
                    if (isAppInstalled) {
                        "Open App"
                    } else {
                        adData.resolvedCtaButtonText
                    }
                } else {
                    adData.resolvedCtaButtonText
                }


                it.text = buttonText
            }

            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - checking NativeManager.nativeUi styling")
            // Styling applies only when NativeManager.nativeUi is set; each property is applied
            // only when that value is non-null, so unset values keep the layout defaults.
            NativeManager.nativeUi?.let { nativeUi ->
                val nativeCard = if (view.id == R.id.nativeCard || view.id == R.id.smallNativeCard) view else view.findViewById<View?>(R.id.nativeCard) ?: view.findViewById<View?>(R.id.smallNativeCard)
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - applying background styling to nativeCard: $nativeCard")
                // MaterialCardView extends CardView, so it has to be matched first. Otherwise the
                // CardView branch would take it and the stroke color and width would never be set.
                nativeCard?.let { card ->
                    when (card) {
                        is MaterialCardView -> {
                            nativeUi.nativeBackgroundColor?.let { card.setCardBackgroundColor(it.toInt()) }
                            nativeUi.nativeBackgroundStrokeColor?.let { card.strokeColor = it.toInt() }
                            nativeUi.nativeBackgroundStrokeWidth?.let { card.strokeWidth = it.toInt() }
                            nativeUi.nativeBackgroundRadius?.let { card.radius = it.toFloat() }
                        }
                        is CardView -> {
                            nativeUi.nativeBackgroundColor?.let { card.setCardBackgroundColor(it.toInt()) }
                            nativeUi.nativeBackgroundRadius?.let { card.radius = it.toFloat() }
                        }
                    }
                }

                val iconCard = view.findViewById<View?>(R.id.iconCard) ?: view.findViewById<View?>(R.id.smallIconCard)
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - applying icon radius to iconCard: $iconCard")
                iconCard?.let { cardView ->
                    when (cardView) {
                        is CardView -> {
                            nativeUi.nativeIconRadius?.let { cardView.radius = it.toFloat() }
                        }
                        is MaterialCardView -> {
                            nativeUi.nativeIconRadius?.let { cardView.radius = it.toFloat() }
                        }
                    }
                }

                headlineView?.let {
                    nativeUi.nativeTitleTextColor?.let { c -> it.setTextColor(c.toInt()) }
                    nativeUi.nativeTitleFont?.let { f -> it.typeface = f }
                }

                val adTagView = view.findViewById<TextView?>(R.id.adTag) ?: view.findViewById<TextView?>(R.id.smallAdTag)
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - styling adTag view: $adTagView")
                adTagView?.let {
                    nativeUi.nativeAdTagColor?.let { c -> it.setBackgroundColor(c.toInt()) }
                    nativeUi.nativeAdTagTextColor?.let { c -> it.setTextColor(c.toInt()) }
                }

                starRatingView?.let {
                    nativeUi.nativeRatingStarColor?.let { c -> it.progressTintList = ColorStateList.valueOf(c.toInt()) }
                    nativeUi.nativeRatingStarSecondaryColor?.let { c -> it.secondaryProgressTintList = ColorStateList.valueOf(c.toInt()) }
                }

                bodyView?.let {
                    nativeUi.nativeBodyTextColor?.let { c -> it.setTextColor(c.toInt()) }
                    nativeUi.nativeBodyFont?.let { f -> it.typeface = f }
                }

                // The shared button drawable is copied from its constant state and mutated.
                // Without this, drawables from the same state would share mutable state across
                // every ad that uses nativeUi.
                callToActionView?.let { cta ->
                    nativeUi.nativeButtonBackground?.let { d ->
                        cta.background = d.constantState?.newDrawable()?.mutate()
                        // Posted so the width change applies after the button has layout params
                        // from its first layout pass: wrap_content for small ads, match_parent for
                        // the rest.
                        cta.post {
                            val params = cta.layoutParams
                            params.width = if (isSmall) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
                            cta.layoutParams = params
                            cta.invalidate()
                            cta.requestLayout()
                        }
                    }
                    nativeUi.nativeButtonTextColor?.let { c -> cta.setTextColor(c.toInt()) }
                    nativeUi.nativeButtonTextFont?.let { f -> cta.typeface = f }
                    // TextView.textSize is in scaled pixels, so the configured value is treated as
                    // sp.
                    nativeUi.nativeButtonTextSize?.let { textSize -> cta.textSize = textSize.toFloat() }
                }
            }

            // Bind Media Container (Video / Lottie / Image)
            if (!isSmall) {
                // Small ads have no media area; every branch below ends in onAdContentReady,
                // either directly or through a load callback.
                val mediaContainer = view.findViewById<FrameLayout?>(R.id.ad_media)
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - binding media. mediaContainer: $mediaContainer")
                if (mediaContainer != null) {
                    // Clearing the container removes any placeholder content in the layout before
                    // the media views are added.
                    mediaContainer.removeAllViews()
                val mediaUrl = adData.resolvedImage
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media URL resolved: $mediaUrl")

                // The media type is chosen only by URL suffix, ignoring case: .mp4 plays as video
                // and .json as Lottie. Any other non-empty URL loads as an image, and an empty URL
                // marks the ad ready at once.
                if (mediaUrl.endsWith(".mp4", ignoreCase = true)) {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media is MP4 video. Setting up VideoView")
                    val videoView = VideoView(themedContext).apply { 
                        isFocusable = false
                        isFocusableInTouchMode = false
                        // AUDIOFOCUS_NONE stops VideoView from requesting focus on its own when it
                        // starts. Focus is taken only by requestAdAudioFocus when the user
                        // unmutes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
                        }
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )
                    }
                    val progressBar = ProgressBar(themedContext).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        visibility = View.VISIBLE
                    }

                    // A cached local file is played when DiskCache returns one; otherwise the
                    // remote URL is streamed.
                    val localPath = DiskCache.get(activity, mediaUrl)
                    val playPath = localPath?.absolutePath ?: mediaUrl
                    val isCached = localPath != null
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - VideoView playing path: $playPath (cached: $isCached)")
                    videoView.setVideoPath(playPath)
                    // Runs each time the player is prepared. It stores the player for mute and
                    // unmute, starts muted or at full volume to match isMuted, restores the saved
                    // position and then fires readiness.
                    videoView.setOnPreparedListener { mp ->
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - VideoView onPrepared. Muting and loop playback")
                        progressBar.visibility = View.GONE
                        mp.isLooping = true
                        // Every prepare replaces this reference, so mute, unmute and resume always
                        // act on the current player.
                        mediaPlayerRef = WeakReference(mp)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            val attrs = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                            mp.setAudioAttributes(attrs)
                        }
                        // A player prepared again after the user unmuted keeps the sound on, as
                        // isMuted and the icon say; focus is already held then.
                        val volume = if (isMuted) 0f else 1f
                        mp.setVolume(volume, volume)
                        
                        // Returning false leaves other info handling in place; the listener only
                        // shows and hides the spinner during buffering.
                        mp.setOnInfoListener { _, what, _ ->
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                progressBar.visibility = View.VISIBLE
                            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                progressBar.visibility = View.GONE
                            }
                            false
                        }
                        if (lastVideoPosition > 0) {
                            videoView.seekTo(lastVideoPosition)
                        }
                        videoView.start()
                        // Readiness for a video ad comes once playback starts. A slow stream is
                        // revealed by the 3000 ms fallback timer instead.
                        onAdContentReady()
                    }
                    // On playback error the ad is still revealed, the video and spinner are
                    // hidden, and the app icon is shown in their place when one exists.
                    videoView.setOnErrorListener { _, what, extra ->
                        AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - VideoView onError. what: $what, extra: $extra")
                        onAdContentReady()
                        videoView.visibility = View.GONE
                        progressBar.visibility = View.GONE
                        
                        // Render ad icon as fallback
                        val fallbackImageView = ImageView(themedContext).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        mediaContainer.addView(fallbackImageView)
                        if (adData.resolvedAppIcon.isNotEmpty()) {
                            Glide.with(activity.applicationContext)
                                .load(adData.resolvedAppIcon)
                                .into(fallbackImageView)
                        }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog.
                        true
                    }
                    // Add order sets drawing order in the FrameLayout: video, then spinner, then
                    // the click overlay, then the sound button on top.
                    mediaContainer.addView(videoView)
                    mediaContainer.addView(progressBar)
                            videoViewRef = WeakReference(videoView)

                    // Add clickable overlay above videoView
                    val clickOverlay = View(themedContext).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        // The overlay catches taps on the video area and sends them to the same
                        // click handling as the rest of the ad, passing the current install state
                        // twice.
                        setOnClickListener {
                            val isApkDownloaded = AdsUtils().isAppInstalled(activity, adData.packageName)
                            if (isApkDownloaded) {
                                handleAdClick(activity, eventName, adTypeString, true, true, adData.campaignId!!)
                            } else {
                                handleAdClick(activity, eventName, adTypeString, false, false, adData.campaignId!!)
                            }
                        }
                    }
                    // The overlay is added before the sound button, so the button, drawn on top,
                    // takes its own taps and they do not count as ad clicks.
                    mediaContainer.addView(clickOverlay)

                    val soundButton = ImageView(themedContext).apply {
                        setImageResource(R.drawable.ic_volume_off)
                        val density = resources.displayMetrics.density
                        // Sizes are in dp converted to pixels and truncated. At density 2.75 the
                        // button is 88 px, the margins are 22 px and the padding is 16 px (16.5
                        // truncated).
                        val size = (32 * density).toInt()
                        layoutParams = FrameLayout.LayoutParams(size, size).apply {
                            gravity = Gravity.BOTTOM or Gravity.END
                            val margin = (8 * density).toInt()
                            setMargins(0, 0, margin, margin)
                        }
                        val bg = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.parseColor("#66000000"))
                        }
                        background = bg
                        val pad = (6 * density).toInt()
                        setPadding(pad, pad, pad, pad)
                        isClickable = true
                        isFocusable = true
                        // Toggles on the current flag. Unmuting can fail silently when focus is
                        // denied or no player is prepared, and the icon then stays muted.
                        setOnClickListener {
                            if (isMuted) {
                                unmuteAdVideo(activity)
                            } else {
                                muteAdVideo(activity)
                            }
                        }
                    }
                    mediaContainer.addView(soundButton)
                    // Stored so focus changes and mute calls can switch the icon without holding
                    // the view strongly.
                    soundButtonRef = WeakReference(soundButton)

                } else if (mediaUrl.endsWith(".json", ignoreCase = true)) {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media is Lottie JSON. Setting up LottieAnimationView")
                    val lottieView = LottieAnimationView(themedContext).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        // The animation is loaded from the URL, loops indefinitely and starts at
                        // once; the first start or a load failure fires readiness.
                        setAnimationFromUrl(mediaUrl)
                        repeatCount = LottieDrawable.INFINITE
                        addAnimatorListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - Lottie animation started")
                                onAdContentReady()
                            }
                        })
                        setFailureListener { error ->
                            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - Lottie animation loading failed: $error")
                            onAdContentReady()
                        }
                        playAnimation()
                    }
                    mediaContainer.addView(lottieView)

                } else if (mediaUrl.isNotEmpty()) {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media is standard image. Preloading via Glide")
                    val mediaImageView = ImageView(themedContext).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    // Success and failure both fire readiness, so a broken image URL still reveals
                    // the ad instead of waiting for the timer.
                    Glide.with(activity.applicationContext)
                        .load(mediaUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media image load failed: ${e?.message}")
                                onAdContentReady()
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - media image loaded")
                                onAdContentReady()
                                return false
                            }
                        })
                        .into(mediaImageView)
                    mediaContainer.addView(mediaImageView)
                } else {
                    AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - empty media URL")
                    // Nothing is loading in the media area, so the ad is ready at once.
                    onAdContentReady()
                }
            } else {
                // A layout without a media container would otherwise wait for the fallback timer.
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - mediaContainer is null, triggering content ready")
                onAdContentReady()
            }
            }

            // Bind Ad Choices (Overlay at Top Right with padding)
            val adChoicesUrl = adData.resolvedAdsChoice
            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - adChoicesUrl resolved: $adChoicesUrl")
            // The ad choices badge is added only when there is a URL and a container to hold it;
            // it goes on top of the card's other children.
            if (adChoicesUrl.isNotEmpty() && cardView != null) {
                val adChoicesImageView = ImageView(themedContext).apply {
                    val density = activity.resources.displayMetrics.density
                    // At density 3.0 this gives a 60 px badge with 15 px top and end margins and 6
                    // px padding.
                    val sizePx = (20 * density).toInt() // 20dp size
                    layoutParams = FrameLayout.LayoutParams(
                        sizePx,
                        sizePx
                    ).apply {
                        gravity = Gravity.TOP or Gravity.END
                        val marginPx = (5 * density).toInt() // 5dp top-right margin padding
                        setMargins(0, marginPx, marginPx, 0)
                    }
                    val paddingPx = (2 * density).toInt()
                    setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                    scaleType = ImageView.ScaleType.FIT_CENTER

                    Glide.with(activity.applicationContext)
                        .load(adChoicesUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(this)
                    // The badge has its own click listener, so tapping it opens the ad choices URL
                    // rather than the ad's redirect. Its callback still reports onAdClicked.
                    setOnClickListener {
                        AdsUtils().chromeCustomTab(activity, adChoicesUrl,
                            {
                                listener?.onAdClicked()
                            },
                            {
                                
                            })
                    }
                }
                // Gravity and margins come from FrameLayout.LayoutParams, which assumes the card
                // lays out its children like a FrameLayout.
                cardView.addView(adChoicesImageView)
            }

            // Set Click Listeners
            val onClickListener = View.OnClickListener {
                // The install check runs on every click, so an app installed after the ad was
                // shown opens directly.
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - ad clicked")
                val isApkDownloaded = AdsUtils().isAppInstalled(activity, adData.packageName)
                if (isApkDownloaded) {
                    handleAdClick(activity, eventName, adTypeString, true, true, adData.campaignId!!)
                } else {
                    handleAdClick(activity, eventName, adTypeString, false, false, adData.campaignId!!)
                }
            }
            // The same listener is set on the root view, the call-to-action button and the card.
            // Descendants cannot take focus, but they can still be tapped.
            view.setOnClickListener(onClickListener)
            callToActionView?.setOnClickListener(onClickListener)
            cardView?.setOnClickListener(onClickListener)

            // Hide the ad view initially if not yet ready to display
            view.visibility = if (isReadyFired) View.VISIBLE else View.INVISIBLE

            AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - adding view to frameLayout at index 0. frameLayout childCount: ${frameLayout.childCount}, view visibility: ${view.visibility}")
            // Index 0 puts the ad below the captured placeholders, which are drawn above it until
            // onAdContentReady removes them.
            frameLayout.addView(view, 0)

            if (!isReadyFired) {
                // The fallback waits 1000 ms for small ads and 3000 ms for others; when it fires,
                // onAdContentReady reveals the ad even if nothing has loaded.
                val delay = if (isSmall) 1000L else 3000L
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - scheduling fallback timer. Delay: $delay ms")
                fallbackRunnable?.let { 
                    handler.postDelayed(it, delay) 
                }
            } else {
                AdsLogger.e(activity, "CustomAdsCheck", "CustomNativeAdImpl - ad content ready was fired synchronously; skipping fallback timer")
            }

        } catch (e: Exception) {
            // AdsLogger.t receives the exception itself as well as its message.
            AdsLogger.t(activity, "CustomAdsCheck", "CustomNativeAdImpl - show() Exception: ${e.message}", e)
        }
    }

    /**
     * Stops media, drops the listener, releases audio focus and unregisters the lifecycle
     * callback. It can be called directly or from onActivityDestroyed, and calling it twice finds
     * the references already null.
     */
    override fun destroy() {

        // stopPlayback releases the video's player; setting the reference to null makes later
        // lifecycle events skip the video.
        videoViewRef?.get()?.stopPlayback()
        videoViewRef = null

        youtubeWebViewRef?.get()?.destroy()
        youtubeWebViewRef = null

        // The listener is cleared first, so no click or impression callback reaches the caller
        // after destroy.
        listener = null
        
        // Clean up Audio focus
        val activity = activityRef?.get()
        // Focus release and unregistering both need the activity; if the weak reference is already
        // cleared, both steps are skipped.
        if (activity != null) {
            abandonAdAudioFocus(activity)
        }

        // Unregister lifecycle callbacks
        val cb = lifecycleCallbacks
        if (activity != null && cb != null) {
            activity.application.unregisterActivityLifecycleCallbacks(cb)
        }
        lifecycleCallbacks = null
        activityRef = null
    }

    /**
     * Reads and writes the same private listener field that the click and impression paths use, so
     * a listener set after show() still gets later callbacks.
     */
    override var adListener: AdListener?
        get() = listener
        set(value) {
            this.listener = value
        }
}
