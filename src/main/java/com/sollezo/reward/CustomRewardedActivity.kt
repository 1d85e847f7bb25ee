/*
 * Runs a full-screen rewarded ad over a list of ad models passed in through the launch intent. The
 * companion `show` stores a static callback and starts the activity. `CustomRewardedViewModel`
 * owns the current index, the countdown, reward and close state, and publishes them as LiveData;
 * `setupObservers` turns each emission into view visibility changes. Each ad is an image, an MP4
 * video, a Lottie animation, an icon-only card, or a web page for `adsType` "1", and its media's
 * aspect ratio picks one of four layouts. `showLayout` rebinds every view reference through
 * `updateActiveViews` whenever the layout changes. A Choreographer frame loop feeds the ViewModel
 * timer, while lifecycle callbacks save and resume the video position and mute state.
 */
package com.sollezo.reward

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.sollezo.AdsManager
import com.sollezo.R
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.models.AdsCommonModel
import com.sollezo.reward.customReward.CustomRewardedViewModel
import com.sollezo.reward.customReward.RewardBridge
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.PrivacyDialogHelper
import com.sollezo.utils.SegmentDotsView
import com.sollezo.utils.glide.DiskCache
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.Target
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no ad logic of its own beyond media and layout handling; the ViewModel decides when the
 * reward is earned and when close is allowed, and this class only reacts to those events and
 * forwards clicks to `callback`.
 */
class CustomRewardedActivity : AppCompatActivity() {

    /**
     * State here outlives any single activity instance, so only one rewarded ad flow can be wired
     * to a callback at a time.
     */
    companion object {
        private const val EXTRA_AD_LIST = "extra_ad_list"
        /**
         * Static, so `show` can hand the listener over without putting it in the intent;
         * `finishAd` sets it back to null after delivering `onAdClosed`.
         */
        var callback: Callback? = null

        /**
         * The callback is stored before the activity starts, because `onCreate` and the observers
         * read it immediately. The list is copied into an `ArrayList` because
         * `putParcelableArrayListExtra` only accepts that type, so every model must be Parcelable.
         */
        fun show(activity: Activity, ads: List<CustomInterstitialAdModel>, cb: Callback) {
            callback = cb
            val intent = Intent(activity, CustomRewardedActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_AD_LIST, ArrayList(ads))
            activity.startActivity(intent)
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var tvTimer: TextView
    private lateinit var tvRewardGranted: TextView
    /**
     * When this view is present in the active layout, the countdown text and the final "Close"
     * label are shown inside the close button itself rather than in `tvTimer`.
     */
    private var tvCloseBtn: TextView? = null
    private lateinit var btnClose: View
    /**
     * When present, this reward-card variant wins over both the `tvCloseBtn` variant and the
     * default timer card in every observer that builds the close UI.
     */
    private var rewardTimerCard: View? = null
    private var rewardTvRewardGranted: TextView? = null
    private var rewardTvTimer: TextView? = null
    private var rewardBtnClose: View? = null
    private lateinit var adImage: ImageView
    private lateinit var adLottie: LottieAnimationView
    private lateinit var arrowContainer: View
    private lateinit var circleProgress: ProgressBar
    private lateinit var blackLayout: RelativeLayout
    private lateinit var timerCard: View
    private lateinit var webView: WebView
    private lateinit var customAdsLayout: View
    private lateinit var customWebLayout: View
    private var segmentDots: SegmentDotsView? = null
    private lateinit var videoContainer: View
    private lateinit var adVideo: VideoView
    private lateinit var videoClickOverlay: View
    private lateinit var progressContainer: View
    private lateinit var cardBtn: CardView
    private lateinit var tvBtn: TextView
    /**
     * Only landscape-style layouts provide this close arrow; when it exists, the arrow observer
     * shows it in place of `arrowContainer`.
     */
    private var landscapeArrow: View? = null
    private var landscapeCircleProgress: ProgressBar? = null
    private lateinit var tvAppTitle: TextView
    private lateinit var btnCard: LottieAnimationView
    private lateinit var ivAppIcon: ImageView

    /**
     * These fall back to `ivAppIcon`, `tvAppTitle` or detached placeholders in
     * `updateActiveViews`, so they are non-null after binding even when a layout lacks the ids.
     */
    private var adAppIcon: ImageView? = null
    private var adHeadline: TextView? = null
    private var adBody: TextView? = null
    private var adRating: TextView? = null
    private var adIsGooglePlay: TextView? = null

    // Web campaign views
    private var webTimerContainer: RelativeLayout? = null
    /**
     * Web timer views are looked up on the whole activity, so they stay the same across layout
     * switches.
     */
    private var webCircleProgress: ProgressBar? = null
    private var tvWebTimer: TextView? = null
    private var webBtnClose: ImageView? = null
    private var webBtnArrow: ImageView? = null
    private var webLoadingProgress: ProgressBar? = null

    /**
     * Filled once from the intent in `onCreate`; the ViewModel's `currentIndex` selects the entry,
     * and index bounds are checked before every direct access.
     */
    private var adList: ArrayList<CustomInterstitialAdModel> = ArrayList()
    /**
     * Reset to false by `loadAd` for each web ad; the first load signal flips it, and later
     * signals then do nothing.
     */
    private var isWebLoaded = false
    /**
     * Created by `setupTimer` and posted by `startSmoothTimer`; it re-posts itself every frame
     * until the timer is finished and no video is playing.
     */
    private var frameCallback: Choreographer.FrameCallback? = null
    /**
     * Playback offset in milliseconds, kept across layout switches, pauses and saved instance
     * state; 0 means play from the start.
     */
    private var lastVideoPosition = 0
    private var isPrivacyDialogShowing = false
    /**
     * Makes `onAdShow` fire at most once for the first ad across the video, Lottie, image and icon
     * paths.
     */
    private var isAdShowFired = false
    /**
     * Captured in the prepared listener and cleared when the video surface is destroyed, so volume
     * changes only reach a live player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var isMuted = false
    private var soundButton: ImageView? = null
    /**
     * True between the prepared callback and surface destruction; `setupMp4VideoView` uses it to
     * skip reloading the same URL.
     */
    private var isPrepared = false
    /**
     * While a resume seek is pending, the frame loop, `onPause` and `onSaveInstanceState` do not
     * read `currentPosition`, so a pre-seek position cannot overwrite `lastVideoPosition`.
     */
    private var isSeeking = false
    /**
     * Only ever removed, paused, resumed or destroyed here; each use is guarded by a null check.
     */
    private var youtubeWebView: WebView? = null
    
    /**
     * Index of the ad last passed to `loadAd`; -1 means no ad has been loaded in this instance
     * yet.
     */
    private var currentLoadedIndex = -1
    /**
     * Records the chosen layout family as a string each time `applyLayoutForOrientation` runs.
     */
    private var adOrientation: String? = null
    /**
     * Together with `currentVideoViewInstance`, lets `setupMp4VideoView` recognise that the same
     * URL is already bound to the same VideoView.
     */
    private var currentVideoUrl: String? = null
    private var currentVideoViewInstance: VideoView? = null

    // ViewModel
    private val viewModel: CustomRewardedViewModel by lazy {
        ViewModelProvider(this).get(CustomRewardedViewModel::class.java)
    }

    /**
     * Must run after `initViews`, because the observers touch lateinit views. It must also run
     * before `viewModel.initAds`, so the first index emission reaches `loadAd`.
     */
    private fun setupObservers() {
        // Each new index loads that ad into whatever layout is currently active.
        viewModel.currentIndex.observe(this) { index ->
            if (currentLoadedIndex != -1 && (index == null || currentLoadedIndex != index)) {
                lastVideoPosition = 0
            }
            currentLoadedIndex = index
            loadAd(index)
        }
        // Progress is on a 0–1000 scale, matching `progressBar.max` set in `onCreate`.
        viewModel.timerProgress.observe(this) { progress ->
            // A playing video drives the progress bar itself
            if (!this::adVideo.isInitialized || adVideo.duration <= 0) {
                progressBar.progress = progress
            }
            // The web circle follows the timer in every campaign type; it is only visible for web
            // ads.
            webCircleProgress?.progress = progress
        }
        // Picks one of four timer presentations in a fixed order: web campaign, reward card,
        // close-button text, then the default `tvTimer`.
        viewModel.timerText.observe(this) { text ->
            if (viewModel.isWebViewCampaign()) {
                timerCard.visibility = View.GONE
                if (text.isNotEmpty() && isWebLoaded) {
                    webTimerContainer?.visibility = View.VISIBLE
                    tvWebTimer?.visibility = View.VISIBLE
                    tvWebTimer?.text = text
                    webCircleProgress?.visibility = View.VISIBLE
                    webBtnClose?.visibility = View.GONE
                    webBtnArrow?.visibility = View.GONE
                } else {
                    webTimerContainer?.visibility = View.GONE
                }
            } else {
                webTimerContainer?.visibility = View.GONE
                // Reward-card variant: the countdown goes into `rewardTvTimer`, and the close
                // button and granted label stay hidden while text is non-empty.
                if (rewardTimerCard != null) {
                    tvTimer.visibility = View.GONE
                    timerCard.visibility = View.GONE
                    rewardTimerCard?.visibility = View.VISIBLE
                    if (text.isNotEmpty()) {
                        rewardTvTimer?.visibility = View.VISIBLE
                        rewardTvTimer?.text = text
                        rewardBtnClose?.visibility = View.GONE
                        rewardTvRewardGranted?.visibility = View.GONE
                    } else {
                        rewardTvTimer?.visibility = View.GONE
                    }
                } else if (tvCloseBtn != null) {
                    // Close-button variant: the countdown is written into the button, which is
                    // visible but not clickable until `showCloseUiEvent` enables it.
                    tvTimer.visibility = View.GONE
                    timerCard.visibility = View.GONE
                    if (text.isNotEmpty()) {
                        tvCloseBtn?.text = text
                        btnClose.visibility = View.VISIBLE
                        btnClose.isClickable = false
                    }
                } else {
                    // Default variant: an empty text, which comes when the countdown ends, hides
                    // both the timer text and its card.
                    if (text.isNotEmpty()) {
                        tvTimer.visibility = View.VISIBLE
                        tvTimer.text = text
                    } else {
                        tvTimer.visibility = View.GONE
                        timerCard.visibility = View.GONE
                    }
                }
            }
        }
        // Only a true value is forwarded, so a false emission never reaches the callback.
        viewModel.adImpressionCallback.observe(this) { fired ->
            if (fired) callback?.onAdImpression()
        }
        // The reward goes to `RewardBridge.listener`, not to `callback`, so it needs a listener
        // registered on the bridge.
        viewModel.earnRewardEvent.observe(this) { earn ->
            if (earn) RewardBridge.listener?.onUserEarnedReward()
        }
        // Shared pieces, such as the landscape arrow, the granted close card and the web timer,
        // are reset first. Then the close UI for the active variant is built, or the countdown is
        // restored when `show` is false.
        viewModel.showCloseUiEvent.observe(this) { show ->
            val activeLayout = findViewById<View>(currentActiveLayoutId)
            landscapeArrow?.visibility = View.INVISIBLE
            activeLayout?.findViewById<View>(R.id.tvRewardGrantedCloseCard)?.visibility = View.GONE
            val isWebViewCampaign = viewModel.isWebViewCampaign()
            if (isWebViewCampaign) webTimerContainer?.visibility = View.GONE
            // The value is compared with `true` because the LiveData value is nullable; null takes
            // the same path as false.
            if (show == true) {
                tvTimer.visibility = View.GONE
                // Playback stops once the close UI appears, so the video does not keep running
                // behind the granted state.
                if (adVideo.isPlaying) adVideo.pause()
                if (isWebViewCampaign) {
                    // Web campaigns use the timer card that is a direct child of `mainLayout`,
                    // falling back to `btnClose` when that card has no close button.
                    val rootTimerCard = getRootTimerCard(); val rootBtnClose = getRootBtnClose() ?: btnClose
                    rootBtnClose.visibility = View.VISIBLE; rootBtnClose.isClickable = true; rootTimerCard?.visibility = View.VISIBLE; rootTimerCard?.bringToFront(); rootBtnClose.bringToFront()
                } else if (rewardTimerCard != null) {
                    // Reward-card variant: only the card shows, with close and granted label
                    // visible; the default card, close button and label are hidden so nothing is
                    // shown twice.
                    rewardTimerCard?.visibility = View.VISIBLE; rewardTvTimer?.visibility = View.GONE; rewardBtnClose?.visibility = View.VISIBLE; rewardTvRewardGranted?.visibility = View.VISIBLE; timerCard.visibility = View.GONE; btnClose.visibility = View.GONE; tvRewardGranted.visibility = View.GONE
                } else if (tvCloseBtn != null) {
                    // The button that showed the countdown is relabelled and made clickable, and
                    // the granted icon in the active layout appears.
                    tvCloseBtn?.text = "Close"; btnClose.visibility = View.VISIBLE; btnClose.isClickable = true; activeLayout?.findViewById<View>(R.id.tvRewardGrantedIconLayout)?.visibility = View.VISIBLE
                } else {
                    // `bringToFront` keeps the close button and label above media views that were
                    // added to the layout later.
                    timerCard.visibility = View.VISIBLE; btnClose.visibility = View.VISIBLE; tvRewardGranted.visibility = View.VISIBLE; btnClose.bringToFront(); tvRewardGranted.bringToFront()
                }
            } else {
                if (rewardTimerCard != null) {
                    // Reverts the reward card to countdown mode when the close UI is withdrawn.
                    rewardTimerCard?.visibility = View.VISIBLE; rewardTvTimer?.visibility = View.VISIBLE; rewardBtnClose?.visibility = View.GONE; rewardTvRewardGranted?.visibility = View.GONE
                }
                // The close-button variant keeps its button visible but inert; other layouts
                // without a reward card hide it entirely.
                if (tvCloseBtn != null) { btnClose.visibility = View.VISIBLE; btnClose.isClickable = false } else if (rewardTimerCard == null) btnClose.visibility = View.GONE
                tvRewardGranted.visibility = View.GONE; activeLayout?.findViewById<View>(R.id.tvRewardGrantedIconLayout)?.visibility = View.GONE; blackLayout.findViewById<View>(R.id.blackCloseCard)?.visibility = View.GONE
            }
        }
        // The arrow appears when the ViewModel decides the user may go to the advertiser; it also
        // hides the timer and its card.
        viewModel.arrowContainerVisible.observe(this) { show ->
            if (show == true) {
                val isWebView = viewModel.isWebViewCampaign()
                if (isWebView) webTimerContainer?.visibility = View.GONE
                // Landscape layouts use their own arrow and circle, and the shared arrow and
                // circle are hidden so only one set is visible.
                if (landscapeArrow != null && !isWebView) {
                    landscapeArrow?.visibility = View.VISIBLE; landscapeCircleProgress?.visibility = View.VISIBLE; landscapeCircleProgress?.bringToFront(); landscapeArrow?.bringToFront(); arrowContainer.visibility = View.GONE; circleProgress.visibility = View.GONE
                } else {
                    arrowContainer.visibility = View.VISIBLE
                    // Web campaigns show the arrow without the circular progress.
                    if (!isWebView) { circleProgress.visibility = View.VISIBLE; circleProgress.bringToFront() } else circleProgress.visibility = View.GONE
                    arrowContainer.bringToFront(); landscapeArrow?.visibility = View.INVISIBLE; landscapeCircleProgress?.visibility = View.INVISIBLE
                }
                tvTimer.visibility = View.GONE; timerCard.visibility = View.GONE
            } else {
                arrowContainer.visibility = View.GONE; circleProgress.visibility = View.GONE; landscapeArrow?.visibility = View.INVISIBLE; landscapeCircleProgress?.visibility = View.INVISIBLE
                // For web campaigns, the web arrow is hidden too when the arrow state turns off.
                if (viewModel.isWebViewCampaign()) webBtnArrow?.visibility = View.GONE
            }
        }
        // Showing the black layout pauses any playing video and hides the progress container;
        // hiding it restores the container for campaigns that use it.
        viewModel.blackLayoutVisible.observe(this) { show ->
            setBlackLayoutVisible(show)
            if (show) { updateProgressContainerVisibility(false); if (this::adVideo.isInitialized && adVideo.isPlaying) adVideo.pause() } 
            else updateProgressContainerVisibility(true)
        }
        // The same circular progress value is mirrored to all three possible indicators; any that
        // are not bound are skipped.
        viewModel.circleProgress.observe(this) { progress ->
            circleProgress.progress = progress; landscapeCircleProgress?.progress = progress; webCircleProgress?.progress = progress
        }
        // Only a true close event finishes the ad.
        viewModel.closeEvent.observe(this) { close -> if (close) finishAd() }
        // A false value dismisses a dialog that is already showing.
        viewModel.showBottomSheet.observe(this) { show -> if (show) showBottomSheetDialog() else bottomSheetDialog?.dismiss() }
    }

    // The ad counts as visible when at least half of its area is on screen
    private fun isAdVisible(): Boolean {
        // The view checked follows what is on screen: the WebView for a web ad, the video
        // container when visible, and otherwise the ad image.
        val view = when {
            customWebLayout.visibility == View.VISIBLE -> webView
            videoContainer.visibility == View.VISIBLE -> videoContainer
            else -> adImage
        }
        if (!view.isShown) return false
        val rect = Rect()
        val isVisible = view.getGlobalVisibleRect(rect)
        // Example: a 1080×1920 view with a 1080×900 visible rect gives 972000/2073600 ≈ 0.47,
        // which is below 0.5, so the ad counts as not visible.
        val visibleArea = rect.width() * rect.height()
        val totalArea = view.width * view.height
        // A view that has not been laid out has zero area; this return also avoids dividing by
        // zero.
        if (totalArea == 0) return false
        return isVisible && (visibleArea.toFloat() / totalArea) >= 0.5f
    }

    /**
     * Several sources can signal a loaded page: page commit, page finish, load errors, progress
     * over 50, and an 8000 ms fallback. `isWebLoaded` makes only the first one hide the spinner,
     * show the timer, and start the timer if it is not finished and the black layout is hidden.
     */
    private fun webPageLoad(webUrl: String, activity: CustomRewardedActivity) {
        // The work is posted to the UI thread because the fallback and the WebView callbacks may
        // arrive from different call sites.
        val onWebLoaded: () -> Unit = {
            activity.runOnUiThread {
                if (!isWebLoaded) {
                    isWebLoaded = true
                    webLoadingProgress?.visibility = View.GONE
                    webTimerContainer?.visibility = View.VISIBLE
                    if (viewModel.isTimerFinished.value != true && viewModel.blackLayoutVisible.value != true) startSmoothTimer()
                }
            }
        }
        // `MyWebBrowser` calls `onWebLoaded` from its navigation and error callbacks.
        webView.webViewClient = MyWebBrowser(activity) { onWebLoaded() }
        webView.webChromeClient = object : android.webkit.WebChromeClient() {
            // Passing 50 percent counts as loaded, so a page with slow subresources still starts
            // the timer.
            override fun onProgressChanged(view: WebView?, newProgress: Int) { if (newProgress > 50) onWebLoaded() }
        }
        webView.settings.apply {
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = true
            databaseEnabled = true
        }
        // Exposes this activity to page scripts under the name "Android"; only methods marked
        // `@JavascriptInterface`, here `WebResponse`, can be called.
        webView.addJavascriptInterface(this, "Android")
        webView.loadUrl(webUrl)
        // For web ads, `onAdShow` fires as soon as the load is requested and does not check
        // `isAdShowFired`.
        callback?.onAdShow()
        // Fallback in case no load callback arrives
        Handler(Looper.getMainLooper()).postDelayed({ onWebLoaded() }, 8000)
    }

    private fun trackAdEvent(activity: Activity, eventName: String, adsType: String, status: String, adsStateType: AdsManager.AdsStateType, adsStateResult: AdsManager.AdsStateResult, adsId: String, data: String, adsMaster: String, json: String) { }

    /**
     * Prefers the portrait container and falls back to `mainLayout` when it is missing, then
     * starts with the close button and timer card hidden.
     */
    private fun initViews() {
        val layout = findViewById<View>(R.id.layoutPortrait) ?: findViewById(R.id.mainLayout)
        updateActiveViews(layout)
        btnClose.visibility = View.GONE
        timerCard.visibility = View.GONE
    }

    // Binds view references from the active layout, falling back to alternative ids or detached placeholders
    private fun updateActiveViews(active: View) {
        // Views shared by all layout variants are found on the whole activity, while per-layout
        // views are searched only inside `active`; each has a detached placeholder so the lateinit
        // fields are always assigned.
        progressBar = findViewById(R.id.progressBar) ?: ProgressBar(this)
        tvTimer = findViewById(R.id.tvTimer) ?: TextView(this)
        
        // Tries the layout's own close button, then its card-style close button, then any
        // activity-level one.
        btnClose = active.findViewById<View>(R.id.btnClose) 
            ?: active.findViewById<View>(R.id.cardCloseBtn) 
            ?: findViewById(R.id.btnClose) ?: View(this)
            
        webView = findViewById(R.id.webView) ?: WebView(this)
        timerCard = findViewById(R.id.timerCard) ?: CardView(this)
        blackLayout = findViewById(R.id.blackLayout) ?: RelativeLayout(this)
        tvRewardGranted = findViewById(R.id.tvRewardGranted) ?: TextView(this)
        segmentDots = findViewById(R.id.segmentDots)
        
        // These optional views are null when the active layout lacks them, and the observers use
        // their presence to pick a UI variant.
        landscapeArrow = active.findViewById(R.id.closeCard)
        landscapeCircleProgress = active.findViewById(R.id.circleProgressLandscape)
        tvCloseBtn = active.findViewById(R.id.tvCloseBtn)
        
        rewardTimerCard = active.findViewById(R.id.rewardTimerCard)
        rewardTvRewardGranted = active.findViewById(R.id.rewardTvRewardGranted)
        rewardTvTimer = active.findViewById(R.id.rewardTvTimer)
        // The reward close button reports through the ViewModel, which decides whether closing is
        // allowed.
        rewardBtnClose = active.findViewById<View>(R.id.rewardBtnClose)?.apply {
            setOnClickListener { viewModel.onCloseClicked() }
        }
        webTimerContainer = findViewById(R.id.webTimerContainer)
        webCircleProgress = findViewById(R.id.webCircleProgress)
        tvWebTimer = findViewById(R.id.tvWebTimer)
        webBtnClose = findViewById(R.id.webBtnClose)
        webBtnArrow = findViewById(R.id.webBtnArrow)
        webLoadingProgress = findViewById(R.id.webLoadingProgress)
        
        // The web buttons forward to `btnClose` and `arrowContainer` through `performClick`, so
        // the web and media campaigns share one click path.
        webBtnClose?.setOnClickListener { btnClose.performClick() }
        getRootBtnClose()?.setOnClickListener { viewModel.onCloseClicked() }
        webBtnArrow?.setOnClickListener { arrowContainer.performClick() }
        landscapeArrow?.setOnClickListener { viewModel.onCloseClicked() }
        active.findViewById<ImageView>(R.id.ivLandscapeArrow)?.setImageResource(R.drawable.iv_ads_close)

        cardBtn = active.findViewById(R.id.cardBtn) ?: CardView(this)
        tvBtn = active.findViewById(R.id.tvBtn) ?: TextView(this)
        val imageCard: ViewGroup? = active.findViewById(R.id.imageCard)
        // When there is no `ivAppIcon` id, the first child of `imageCard` is used if it is an
        // ImageView.
        ivAppIcon = active.findViewById<ImageView>(R.id.ivAppIcon) ?: imageCard?.getChildAt(0) as? ImageView ?: ImageView(this)
        tvAppTitle = active.findViewById(R.id.tvAppTitle) ?: active.findViewById(R.id.tvTitle) ?: TextView(this)
        btnCard = active.findViewById(R.id.btnCard) ?: LottieAnimationView(this)
        
        // Falling back to the generic icon and title views means later writes to these fields also
        // update the layout's visible header.
        adAppIcon = active.findViewById(R.id.ad_app_icon) ?: ivAppIcon
        adHeadline = active.findViewById(R.id.ad_headline) ?: tvAppTitle
        
        arrowContainer = findViewById(R.id.arrowContainer) ?: View(this)
        circleProgress = findViewById(R.id.circleProgress) ?: ProgressBar(this)
        customWebLayout = findViewById(R.id.customWebLayout) ?: RelativeLayout(this)
        customAdsLayout = findViewById(R.id.customAdsLayout) ?: RelativeLayout(this)
        
        // The video container can be under either id. A detached FrameLayout placeholder lets the
        // creation branches below still add views, though those views are never attached to the
        // screen.
        videoContainer = active.findViewById(R.id.videoContainer) ?: active.findViewById(R.id.videoFrameLayout) ?: FrameLayout(this)
        
        // A layout without its own VideoView gets one created with the same id and added to the
        // container, so later `findViewById` calls inside this layout find it.
        adVideo = active.findViewById<VideoView>(R.id.adVideo).let { vid ->
            if (vid == null && videoContainer is FrameLayout) {
                val newVid = VideoView(this).apply {
                    id = R.id.adVideo
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                    )
                }
                (videoContainer as FrameLayout).addView(newVid)
                newVid
            } else vid ?: VideoView(this)
        }

        videoClickOverlay = active.findViewById(R.id.videoClickOverlay) ?: View(this)
        progressContainer = findViewById(R.id.progressContainer) ?: View(this)
        
        adBody = active.findViewById<TextView>(R.id.ad_body) ?: active.findViewById<TextView>(R.id.tvDescription) ?: active.findViewById<TextView>(R.id.tvDescription2) ?: TextView(this)
        adRating = active.findViewById<TextView>(R.id.tvRating) ?: TextView(this)
        
        // The id is looked up by name, and a result of 0 means the resource does not exist, so the
        // lookup falls through to `tvGooglePlay`.
        adIsGooglePlay = resources.getIdentifier("tvIsFromGooglePlay", "id", packageName).let { if (it != 0) active.findViewById<TextView>(it) else null } 
            ?: active.findViewById<TextView>(R.id.tvGooglePlay) ?: TextView(this)

        // Uses the same scheme as the VideoView: a missing `adImage` is created to fill the
        // container and scaled with FIT_CENTER.
        adImage = active.findViewById<ImageView>(R.id.adImage).let { img ->
            if (img == null && videoContainer is FrameLayout) {
                val newImg = ImageView(this).apply {
                    id = R.id.adImage
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                (videoContainer as FrameLayout).addView(newImg)
                newImg
            } else img ?: ImageView(this)
        }

        // A missing Lottie view is created to fill the container, so the `.json` media path always
        // has a view to play into.
        adLottie = active.findViewById<LottieAnimationView>(R.id.adLottie)
            .let { lottie ->
                if (lottie == null && videoContainer is FrameLayout) {
                    val newLottie = LottieAnimationView(this).apply {
                        id = R.id.adLottie
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                    (videoContainer as FrameLayout).addView(newLottie)
                    newLottie
                } else lottie ?: LottieAnimationView(this)
            }

        // Runs on every rebind, so clicks and data go to the views of the layout just made
        // visible.
        setupActiveListenersAndData(active)
    }

    /**
     * Wires clicks to the callback, gated by `AdsUtils.canClick()`, and fills the active layout
     * with the current ad's text, icon and media. It then rebuilds the close UI from the
     * ViewModel's latest state, because freshly shown views start in their XML state.
     */
    private fun setupActiveListenersAndData(active: View) {
        // Only the three media layouts make their whole root clickable; the icon layout relies on
        // its buttons.
        if (active.id == R.id.layoutPortrait || active.id == R.id.layoutLandscape || active.id == R.id.layoutSquare) {
            active.setOnClickListener {
                if (AdsUtils.canClick()) {
                    callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "AD_IMAGE")
                }
            }
        }


        // Clearing `isPrepared` on surface loss makes the next `setupMp4VideoView` call for the
        // same URL reload instead of returning early.
        adVideo.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { isPrepared = false; mediaPlayer = null }
        })

        adImage.setOnClickListener {
            if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "AD_IMAGE")
        }
        
        cardBtn.setOnClickListener {
            if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "BOTTOM_BTN")
        }
        
        videoClickOverlay.setOnClickListener {
            if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "AD_VIDEO")
        }
        
        // Clicking the arrow on a web ad sets `hasRedirected`, so `onResume` switches to the
        // bottom sheet after the user comes back.
        arrowContainer.setOnClickListener {
            if (AdsUtils.canClick()) {
                val index = viewModel.currentIndex.value ?: 0
                val ad = adList.getOrNull(index)
                if (ad != null) {
                    if (ad.adsType == "1") viewModel.hasRedirected = true
                    callback?.onAdClicked(index, "ARROW_BTN")
                }
            }
        }
        
        btnClose.setOnClickListener { viewModel.onCloseClicked() }
        blackLayout.findViewById<View>(R.id.blackCloseBtn)?.setOnClickListener { viewModel.onCloseClicked() }
        blackLayout.findViewById<View>(R.id.btnCard)?.setOnClickListener {
             if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "BOTTOM_BTN")
        }
        
        // The first lambda pauses the ViewModel timer, the frame loop and the video. The second
        // restarts them only if the timer is not finished and the black layout is hidden.
        findViewById<View>(R.id.privacyInfoCard)?.setOnClickListener {
            PrivacyDialogHelper.showPrivacyDialog(this, 
                {
                    isPrivacyDialogShowing = true
                    viewModel.pauseTimer()
                    stopTimer()
                    if (adVideo.isPlaying) adVideo.pause()
                },
                {
                    isPrivacyDialogShowing = false
                    if (viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) {
                        viewModel.startTimer()
                        startSmoothTimer()
                        if (videoContainer.visibility == View.VISIBLE) adVideo.start()
                    }
                })
        }

            // Binds the current ad's text and icon into this layout; an index past the list end
            // skips the data but still builds the close UI.
            val index = viewModel.currentIndex.value ?: 0
            if (index < adList.size) {
                val model = adList[index]
                val title = model.appTitle ?: ""
                adHeadline?.text = title
                tvAppTitle.text = title
                blackLayout.findViewById<TextView>(R.id.tvAppTitle)?.text = title
                val desc = model.description ?: ""
                adBody?.text = desc
                active.findViewById<TextView>(R.id.tvDescription)?.text = desc
                active.findViewById<TextView>(R.id.tvDescription2)?.text = desc
                // An installed package changes the button to "Open App"; a null or empty package
                // name always gives the ad's button text, or "Install".
                val isInstalled = model.packageName?.isNotEmpty() == true && AdsUtils().isAppInstalled(this, model.packageName)
                tvBtn.text = if (isInstalled) "Open App" else (model.btnText ?: "Install")
                // A missing rating shows a fixed default string.
                val rating = model.rating ?: "4.5 ★"
                adRating?.text = rating
                model.appIcon?.let { iconUrl ->
                    if (iconUrl.isNotEmpty()) {
                        // The icon is loaded into every icon slot, including the black layout's
                        // copy, so they match after a layout switch.
                        Glide.with(this).load(iconUrl).into(adAppIcon ?: ivAppIcon)
                        Glide.with(this).load(iconUrl).into(ivAppIcon)
                        blackLayout.findViewById<ImageView>(R.id.ivAppIcon)?.let { Glide.with(this).load(iconUrl).into(it) }
                    }
                }
                // The icon layout has no media area, so no media is loaded into it.
                if (currentActiveLayoutId != R.id.layoutIcon) {
                    // The media type comes from the URL: a case-insensitive ".mp4" ending means
                    // video, ".json" anywhere means Lottie, and anything else is loaded as an
                    // image. For example "promo.MP4" plays as video, and "anim.json?v=2" plays as
                    // Lottie.
                    if (model.image?.endsWith(".mp4", true) == true) {
                        setupMp4VideoView(model.image ?: "")
                    } else if (model.image?.contains(".json") == true) {
                        adVideo.visibility = View.GONE; adImage.visibility = View.GONE
                        adLottie.visibility = View.VISIBLE; adLottie.setAnimationFromUrl(model.image ?: ""); adLottie.repeatCount = LottieDrawable.INFINITE; adLottie.playAnimation()
                    } else {
                        adVideo.visibility = View.GONE; adLottie.visibility = View.GONE
                        adImage.visibility = View.VISIBLE; Glide.with(this).load(model.image).into(adImage)
                    }
                }
            }
            updateProgressContainerVisibility(true)
            // Segment lengths come from each ad's `timer`, with 10 used for null or non-numeric
            // values, so `["15", null, "x"]` gives `[15, 10, 10]`.
            segmentDots?.setSegments(adList.map { it.timer?.toIntOrNull() ?: 10 })
            val activeLayout = findViewById<View>(currentActiveLayoutId)
            // The reward state is read from the ViewModel's current value rather than waiting for
            // a new emission, so a rebind after the reward keeps the close UI.
            val isRewardGranted = viewModel.showCloseUiEvent.value == true
            landscapeArrow?.visibility = View.INVISIBLE
            activeLayout?.findViewById<View>(R.id.tvRewardGrantedCloseCard)?.visibility = View.GONE
            if (rewardTimerCard != null) {
                rewardTimerCard?.visibility = View.VISIBLE
                btnClose.visibility = View.GONE; tvRewardGranted.visibility = View.GONE; timerCard.visibility = View.GONE
                if (isRewardGranted) {
                    rewardTvTimer?.visibility = View.GONE; rewardBtnClose?.visibility = View.VISIBLE; rewardTvRewardGranted?.visibility = View.VISIBLE
                } else {
                    rewardTvTimer?.visibility = View.VISIBLE; rewardTvTimer?.text = viewModel.timerText.value ?: ""
                    rewardBtnClose?.visibility = View.GONE; rewardTvRewardGranted?.visibility = View.GONE
                }
            } else if (viewModel.showCloseUiEvent.value == true || tvCloseBtn != null) {
                // The button is shown in the close-button variant even before the reward, but it
                // only becomes clickable once `showCloseUiEvent` is true.
                btnClose.visibility = View.VISIBLE; btnClose.isClickable = viewModel.showCloseUiEvent.value == true
                if (tvCloseBtn != null) { activeLayout?.findViewById<View>(R.id.tvRewardGrantedIconLayout)?.visibility = if (isRewardGranted) View.VISIBLE else View.GONE; tvRewardGranted.visibility = View.GONE } 
                else tvRewardGranted.visibility = if (isRewardGranted) View.VISIBLE else View.GONE
            } else {
                // With no reward card, no close-button text and no reward yet, every close element
                // is hidden.
                btnClose.visibility = View.GONE; tvRewardGranted.visibility = View.GONE; activeLayout?.findViewById<View>(R.id.tvRewardGrantedIconLayout)?.visibility = View.GONE
            }

            arrowContainer.visibility = View.GONE
            // Layout-specific fields, such as the rating, download and category rows, are filled
            // last.
            if (index < adList.size) bindOrientationSpecificData(adList[index])
    }
    /**
     * Fills fields that exist only in one layout family; returns when the model is null or the
     * active container cannot be found.
     */
    private fun bindOrientationSpecificData(dataModel: CustomInterstitialAdModel?) {
        dataModel ?: return
        val orientationView = findViewById<View>(currentActiveLayoutId) ?: return
        when (currentActiveLayoutId) {
            R.id.layoutPortrait -> {
                val tvTitle = orientationView.findViewById<TextView>(R.id.tvTitle)
                // The button is kept in a field so `onResume` can relabel it after an install.
                tvBtnPortrait = orientationView.findViewById(R.id.tvBtn)
                val imageCard: CardView? = orientationView.findViewById(R.id.imageCard)
                val appIcon = imageCard?.getChildAt(0) as? ImageView
                tvTitle?.text = dataModel.appTitle
                val isAppInstalledPortrait = dataModel.packageName?.isNotEmpty() == true && AdsUtils().isAppInstalled(this, dataModel.packageName)
                tvBtnPortrait?.text = if (isAppInstalledPortrait) "Open App" else (dataModel.btnText ?: "Install")
                if (dataModel.appIcon != null && !(AdsUtils().isStringNullOrEmpty(dataModel.appIcon))) {
                    appIcon?.let { Glide.with(orientationView.context).load(dataModel.appIcon).into(it) }
                }
            }
            // The square layout uses the same title, button and icon handling as portrait, and
            // adds the description.
            R.id.layoutSquare -> {
                val tvTitle = orientationView.findViewById<TextView>(R.id.tvTitle)
                val tvDescriptionSquare = orientationView.findViewById<TextView>(R.id.tvDescription)
                tvBtnSquare = orientationView.findViewById(R.id.tvBtn)
                val imageCard: ViewGroup? = orientationView.findViewById(R.id.imageCard)
                val appIcon: ImageView? = imageCard?.getChildAt(0) as? ImageView
                tvTitle?.text = dataModel.appTitle
                tvDescriptionSquare?.text = dataModel.description
                val isAppInstalledSquare = dataModel.packageName?.isNotEmpty() == true && AdsUtils().isAppInstalled(this, dataModel.packageName)
                tvBtnSquare?.text = if (isAppInstalledSquare) "Open App" else (dataModel.btnText ?: "Install")
                if (dataModel.appIcon != null && !(AdsUtils().isStringNullOrEmpty(dataModel.appIcon))) {
                    appIcon?.let { Glide.with(orientationView.context).load(dataModel.appIcon).into(it) }
                }
            }
            // The icon layout always shows downloads and install type, and shows the rating row
            // only for a good rating.
            R.id.layoutIcon -> {
                val downloadLayout = orientationView.findViewById<View?>(R.id.downloadLayout)
                val ratingLayout = orientationView.findViewById<View?>(R.id.ratingLayout)
                val installTypeLayout = orientationView.findViewById<View?>(R.id.installTypeLayout)
                val tvDownload = orientationView.findViewById<TextView?>(R.id.tvDownload)
                val tvRating = orientationView.findViewById<TextView?>(R.id.tvRating)
                val tvInstallType = orientationView.findViewById<TextView?>(R.id.tvInstallType)
                tvDownload?.text = dataModel.downloads
                tvRating?.text = dataModel.rating
                tvInstallType?.text = dataModel.installType
                // Everything except digits and dots is removed before parsing. "4.5 ★" becomes
                // 4.5, which passes the 4.0 threshold. "3.9" fails it, and "4.5.1" does not parse,
                // so the rating is hidden.
                val ratingValue = dataModel.rating?.replace(Regex("[^0-9.]"), "")?.toFloatOrNull()
                val hasRating = dataModel.rating?.isNotBlank() == true
                if (ratingValue != null && ratingValue >= 4f && hasRating) {
                    ratingLayout?.visibility = View.VISIBLE; downloadLayout?.visibility = View.VISIBLE; installTypeLayout?.visibility = View.VISIBLE
                } else {
                    ratingLayout?.visibility = View.GONE; downloadLayout?.visibility = View.VISIBLE; installTypeLayout?.visibility = View.VISIBLE
                }
            }
            // In landscape, a rating of at least 4 takes the place of the download row and its
            // container; otherwise downloads show instead.
            R.id.layoutLandscape -> {
                val downloadLayout = orientationView.findViewById<View?>(R.id.downloadLayout)
                val ratingContainer = orientationView.findViewById<View?>(R.id.view1)
                val ratingLayout = orientationView.findViewById<View?>(R.id.ratingLayout)
                val ratingContainer2 = orientationView.findViewById<View?>(R.id.view2)
                val tvDownload = orientationView.findViewById<TextView?>(R.id.tvDownload)
                val tvRating = orientationView.findViewById<TextView?>(R.id.tvRating)
                val tvCategory = orientationView.findViewById<TextView?>(R.id.tvCategory)
                val tvDeveloper = orientationView.findViewById<TextView?>(R.id.tvDeveloper)
                val tvBtn = orientationView.findViewById<TextView?>(R.id.tvBtn)
                tvBtnLandscape = tvBtn
                tvDownload?.text = dataModel.downloads
                tvRating?.text = dataModel.rating
                tvCategory?.text = dataModel.category
                tvDeveloper?.text = dataModel.developers
                val isInstallLandscape = dataModel.packageName?.isNotEmpty() == true && AdsUtils().isAppInstalled(this, dataModel.packageName)
                tvBtnLandscape?.text = if (isInstallLandscape) "Open App" else (dataModel.btnText ?: "Install")
                val ratingValue = dataModel.rating?.replace(Regex("[^0-9.]"), "")?.toFloatOrNull()
                val hasRating = dataModel.rating?.isNotBlank() == true
                if (ratingValue != null && ratingValue >= 4f && hasRating) {
                    ratingLayout?.visibility = View.VISIBLE; ratingContainer2?.visibility = View.VISIBLE; downloadLayout?.visibility = View.GONE; ratingContainer?.visibility = View.GONE
                } else {
                    ratingLayout?.visibility = View.GONE; ratingContainer2?.visibility = View.GONE; downloadLayout?.visibility = View.VISIBLE; ratingContainer?.visibility = View.VISIBLE
                }
            }
        }
    }
    
    /**
     * Set during `bindOrientationSpecificData` for the layout that was bound and read by
     * `onResume`; they stay null for layouts never shown.
     */
    var tvBtnPortrait: TextView? = null
    var tvBtnLandscape: TextView? = null
    var tvBtnSquare: TextView? = null


    // --- Multi-Layout Management ---
    private var currentActiveLayoutId = R.id.layoutPortrait

    /**
     * Clearing `currentVideoViewInstance` before the early return forces the next
     * `setupMp4VideoView` to bind again even when the layout did not change. A real switch saves
     * the playback position and stops the outgoing VideoView, so the new layout's VideoView can
     * resume from `lastVideoPosition`.
     */
    private fun showLayout(layoutId: Int) {
        currentVideoViewInstance = null
        if (currentActiveLayoutId == layoutId) return
        if (this::adVideo.isInitialized) {
            val pos = adVideo.currentPosition; if (pos > 0) lastVideoPosition = pos
            try { adVideo.stopPlayback() } catch (ex: Exception) { ex.printStackTrace() }
        }
        currentActiveLayoutId = layoutId
        // All four containers are hidden first, so only the target stays visible even if more than
        // one was showing.
        val layoutIds = listOf(R.id.layoutPortrait, R.id.layoutLandscape, R.id.layoutSquare, R.id.layoutIcon)
        layoutIds.forEach { id -> findViewById<View>(id)?.visibility = View.GONE }
        // Resets a leftover slide offset, so a layout shown before its animation ended does not
        // stay off screen.
        findViewById<View>(R.id.layoutIcon)?.translationY = 0f
        val activeLayout = findViewById<View>(layoutId)
        // The icon layout slides in from below the screen
        if (layoutId == R.id.layoutIcon && activeLayout != null) activeLayout.translationY = resources.displayMetrics.heightPixels.toFloat()
        activeLayout?.visibility = View.VISIBLE
        if (activeLayout != null) {
            // Binding happens after the layout is made visible, so listeners, data and the close
            // UI go to the views now on screen.
            updateActiveViews(activeLayout)
            if (layoutId == R.id.layoutIcon) {
                // After a 300 ms pause, the icon card slides up from its off-screen offset over
                // 1000 ms and slows down strongly at the end.
                activeLayout.postDelayed({
                    activeLayout.animate().translationY(0f).setDuration(1000).setInterpolator(DecelerateInterpolator(3.5f)).start()
                }, 300)
            }
        }
    }

    /**
     * Maps a layout resource to its container id and records the orientation name; an unknown
     * resource falls back to portrait.
     */
    fun applyLayoutForOrientation(layoutResId: Int) {
        val targetLayoutId = when (layoutResId) {
            R.layout.portrait_interstitial_layout -> { adOrientation = "portrait"; R.id.layoutPortrait }
            R.layout.landscape_interstitial_layout -> { adOrientation = "landscape"; R.id.layoutLandscape }
            R.layout.square_interstitial_layout -> { adOrientation = "square"; R.id.layoutSquare }
            R.layout.icon_interstitial_layout -> { adOrientation = "icon"; R.id.layoutIcon }
            else -> { adOrientation = "portrait"; R.id.layoutPortrait }
        }
        // The switch is posted to the main looper, so it runs after the current callback, such as
        // `onPrepared` or a Lottie composition load, has returned.
        Handler(Looper.getMainLooper()).post { showLayout(targetLayoutId) }
    }


    /**
     * Returns early when the same URL is already bound to the current VideoView and is playing or
     * prepared; otherwise it binds the URL, adds the mute button and registers the prepared and
     * error handlers. `showLayout` clears the instance, so a layout switch always binds again.
     */
    private fun setupMp4VideoView(imageUrl: String) {
        if (currentVideoUrl == imageUrl && currentVideoViewInstance == adVideo && adVideo.isPlaying) return
        if (currentVideoUrl == imageUrl && currentVideoViewInstance == adVideo && isPrepared) return
        currentVideoUrl = imageUrl
        currentVideoViewInstance = adVideo
        adImage.visibility = View.GONE; adLottie.visibility = View.GONE; videoContainer.visibility = View.VISIBLE
        // A local copy from `DiskCache` is preferred over the network URL when one exists, and the
        // blurred background uses the same source.
        val file = DiskCache.get(this, imageUrl)
        val finalVideoUrl = file?.absolutePath ?: imageUrl
        if (file != null) adVideo.setVideoPath(file.absolutePath) else adVideo.setVideoPath(imageUrl)
        // The blurred background view is optional and found by name. It is loaded off the main
        // thread and then shown only if a drawable was set, or hidden on any exception.
        val blurId = resources.getIdentifier("videoBackgroundBlur", "id", packageName)
        (if (blurId != 0) findViewById<ImageView>(blurId) else null)?.let { bgView ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    loadMp4Blur(finalVideoUrl, bgView)
                    withContext(Dispatchers.Main) { bgView.visibility = if (bgView.drawable != null) View.VISIBLE else View.GONE }
                } catch (e: Exception) { withContext(Dispatchers.Main) { bgView.visibility = View.GONE } }
            }
        }
        // Mute toggle in the bottom-right corner of the video
        (videoContainer as? ViewGroup)?.apply {
            // Any earlier mute button is removed so rebinding never stacks several buttons in the
            // container.
            soundButton?.let { removeView(it) }
            val btn = ImageView(this@CustomRewardedActivity).apply {
                id = View.generateViewId(); setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
                // Sizes are in dp. At a density of 3.0 the button is 96 px square, with 36 px
                // margins and 18 px padding.
                val density = resources.displayMetrics.density; val size = (32 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.BOTTOM or Gravity.END; val m = (12 * density).toInt(); setMargins(0, 0, m, m) }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#66000000")) }
                val p = (6 * density).toInt(); setPadding(p, p, p, p); isClickable = true; isFocusable = true
                // Muting sets both channels to 0 and unmuting sets them to 1; the flag is also
                // saved in `onSaveInstanceState`.
                setOnClickListener { isMuted = !isMuted; val vol = if (isMuted) 0f else 1f; mediaPlayer?.setVolume(vol, vol); setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up) }
            }
            addView(btn); soundButton = btn
        }
        // With no saved offset, playback starts right away. With a saved offset, the prepared
        // listener seeks first and then starts, so the video never plays briefly from zero.
        if (lastVideoPosition == 0) adVideo.start()
        // Receives the MediaPlayer, applies the mute state, and fires `onAdShow` for the first ad.
        // It then picks a layout from the video's shape and resumes or starts playback, but only
        // while no privacy dialog, black layout or finished timer blocks it.
        adVideo.setOnPreparedListener { mp: MediaPlayer ->
            mediaPlayer = mp; isPrepared = true; mp.isLooping = false; val vol = if (isMuted) 0f else 1f; mp.setVolume(vol, vol)
            soundButton?.setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
            val index = viewModel.currentIndex.value ?: 0
            if (index == 0 && !isAdShowFired) { isAdShowFired = true; callback?.onAdShow() }
            var videoWidth = 0; var videoHeight = 0
            try {
                videoWidth = mp.videoWidth
                videoHeight = mp.videoHeight
            } catch (e: Exception) { e.printStackTrace() }
            if (videoWidth > 0 && videoHeight > 0) {
                // Wider than tall selects landscape, taller selects portrait, and equal sides
                // select square. A 1920×1080 video therefore goes to the landscape layout.
                val layoutId = when { videoWidth > videoHeight -> R.layout.landscape_interstitial_layout; videoWidth < videoHeight -> R.layout.portrait_interstitial_layout; else -> R.layout.square_interstitial_layout }
                // If this changes the layout, `showLayout` saves the position, stops this view,
                // and binds the same URL to the new layout's VideoView.
                applyLayoutForOrientation(layoutId)
            }
            if (lastVideoPosition > 0) {
                // Resume from the saved position; the delayed fallback covers a missing seek-complete callback
                isSeeking = true
                // `called` makes playback start once, whichever comes first: the seek-complete
                // callback or the 500 ms fallback.
                var called = false
                mp.setOnSeekCompleteListener { 
                    if (!called) { called = true; isSeeking = false; if (!isPrivacyDialogShowing && viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) adVideo.start() } 
                }
                // From API 26, SEEK_CLOSEST seeks to the exact saved frame; older versions use the
                // plain seek.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mp.seekTo(lastVideoPosition.toLong(), MediaPlayer.SEEK_CLOSEST) else mp.seekTo(lastVideoPosition)
                adVideo.postDelayed({ if (!called) { called = true; isSeeking = false; if (!isPrivacyDialogShowing && viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) adVideo.start() } }, 500)
            } else {
                if (!isPrivacyDialogShowing && viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) adVideo.start()
            }
        }
        // Any playback error is reported, then the close path runs; returning true marks the error
        // handled.
        adVideo.setOnErrorListener { _, what, extra -> callback?.onAdFailed("Video loading failed: what=$what extra=$extra"); viewModel.onCloseClicked(); true }
    }

    /**
     * Ignores an index beyond the list. It fills the header views for the ad, then chooses the web
     * path for `adsType` "1" or one of the media paths, and finishes with the layout-specific
     * fields.
     */
    private fun loadAd(index: Int) {
        if (index >= adList.size) return
        val model = adList[index]
        // Any leftover YouTube WebView is taken out of the container and destroyed before the next
        // ad is shown.
        youtubeWebView?.let { (videoContainer as FrameLayout).removeView(it); it.destroy(); youtubeWebView = null }
        findViewById<ImageView>(R.id.ad_app_icon)?.apply {
            // A view is shown only when the value is non-empty and also passes
            // `AdsUtils().isStringNullOrEmpty`; otherwise it is hidden rather than left showing
            // the previous ad's data.
            val icon = model.appIcon; visibility = if (!icon.isNullOrEmpty() && !AdsUtils().isStringNullOrEmpty(icon)) { 
                Glide.with(this@CustomRewardedActivity).load(icon).into(this); View.VISIBLE } else View.GONE
        }
        findViewById<TextView>(R.id.ad_headline)?.apply {
            val title = model.appTitle; visibility = if (!title.isNullOrEmpty() && !AdsUtils().isStringNullOrEmpty(title)) { text = title; View.VISIBLE } else View.GONE
        }
        findViewById<ImageView>(R.id.ivAppIcon)?.apply {
            val icon = model.appIcon; visibility = if (!icon.isNullOrEmpty() && !AdsUtils().isStringNullOrEmpty(icon)) { 
                Glide.with(this@CustomRewardedActivity).load(icon).into(this)
                blackLayout.findViewById<ImageView>(R.id.ivAppIcon)?.let { Glide.with(this@CustomRewardedActivity).load(icon).into(it) }
                View.VISIBLE } else View.GONE
        }
        findViewById<TextView>(R.id.tvAppTitle)?.apply {
            val title = model.appTitle; visibility = if (!title.isNullOrEmpty() && !AdsUtils().isStringNullOrEmpty(title)) { 
                text = title; blackLayout.findViewById<TextView>(R.id.tvAppTitle)?.text = title; View.VISIBLE } else View.GONE
        }

        // No media URL means an icon-only ad.
        val isEmpty = AdsUtils().isStringNullOrEmpty(model.image)
        if (model.adsType == "1") {
            // A web ad hides the native layout and the progress container, shows the loading
            // spinner, and loads `webUrl`, or an empty string when it is null.
            isWebLoaded = false; webLoadingProgress?.visibility = View.VISIBLE; webTimerContainer?.visibility = View.GONE; timerCard.visibility = View.GONE; customAdsLayout.visibility = View.GONE; customWebLayout.visibility = View.VISIBLE; updateProgressContainerVisibility(false); webView.settings.javaScriptEnabled = true; webPageLoad(model.webUrl ?: "", this)
        } else {
            webTimerContainer?.visibility = View.GONE; customAdsLayout.visibility = View.VISIBLE; customWebLayout.visibility = View.GONE; timerCard.visibility = View.GONE; updateProgressContainerVisibility(true)
            if (isEmpty) {
                videoContainer.visibility = View.GONE; adImage.visibility = View.GONE; adLottie.visibility = View.GONE; updateProgressContainerVisibility(false)
                // An icon-only ad has nothing to wait for, so the timer starts at once and the
                // icon layout slides in.
                if (index == 0 && !isAdShowFired) { isAdShowFired = true; callback?.onAdShow() }
                viewModel.startTimer(); viewModel.onAdShowTriggered(); applyLayoutForOrientation(R.layout.icon_interstitial_layout)
            } else {
                if (model.image?.endsWith(".mp4", true) == true) setupMp4VideoView(model.image ?: "")
                else if (adList[index].image?.contains(".json") == true) {
                    videoContainer.visibility = View.VISIBLE; adVideo.visibility = View.GONE; adImage.visibility = View.GONE; adLottie.visibility = View.VISIBLE; adLottie.setAnimationFromUrl(adList[index].image ?: ""); adLottie.repeatCount = LottieDrawable.INFINITE; adLottie.playAnimation()
                    // A Lottie load failure is reported and the close path runs, the same as a
                    // video or image failure.
                    adLottie.setFailureListener { it -> callback?.onAdFailed(it.message ?: "Lottie loading failed"); viewModel.onCloseClicked() }
                    // Timing starts only once the animation has loaded. The layout follows the
                    // animation's bounds the same way a video's size does, so 400×800 selects
                    // portrait.
                    adLottie.addLottieOnCompositionLoadedListener { composition ->
                        if (index == 0 && !isAdShowFired) { isAdShowFired = true; callback?.onAdShow() }
                        viewModel.startTimer(); viewModel.onAdShowTriggered()
                        val bounds = composition.bounds; val jsonWidth = bounds.width(); val jsonHeight = bounds.height()
                        val layoutId = when { jsonWidth > jsonHeight -> R.layout.landscape_interstitial_layout; jsonWidth < jsonHeight -> R.layout.portrait_interstitial_layout; else -> R.layout.square_interstitial_layout }
                        applyLayoutForOrientation(layoutId)
                    }
                } else {
                    videoContainer.visibility = View.GONE; adImage.visibility = View.VISIBLE; adLottie.visibility = View.GONE
                    Glide.with(this).load(adList[index].image).listener(object : RequestListener<Drawable> {
                        // Returning true tells Glide the failure was handled here.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean { callback?.onAdFailed(e?.message ?: "Image loading failed"); viewModel.onCloseClicked(); return true }
                        // Returning false lets Glide still put the drawable into `adImage`; the
                        // timer and show trigger start only after the image is ready.
                        override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean { if (index == 0) isAdShowFired = true; AdImageRequestListener(index, this@CustomRewardedActivity).onResourceReady(resource, model, target, dataSource, isFirstResource); viewModel.startTimer(); viewModel.onAdShowTriggered(); updateProgressContainerVisibility(true); return false }
                    }).into(adImage)
                }
            }
        }
        // Layout-specific fields are filled for every ad type, including web ads.
        bindOrientationSpecificData(model)
    }

    /**
     * Each frame sends the wall-clock time and the 50 percent visibility result to `onTick`. While
     * a video plays, it also saves the position and sets the progress bar on a 0–1000 scale, so
     * 7500 ms of 15000 ms gives 500.
     */
    private fun setupTimer() {
        frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                val currentTime = System.currentTimeMillis(); viewModel.onTick(currentTime, isAdVisible())
                if (this@CustomRewardedActivity::adVideo.isInitialized && adVideo.isPlaying && !isSeeking) {
                    val pos = adVideo.currentPosition; if (pos > 0) lastVideoPosition = pos
                    if (adVideo.duration > 0) progressBar.progress = ((pos.toFloat() / adVideo.duration.toFloat()) * 1000).toInt()
                }
                // Keep ticking while the timer runs or a video is still playing
                if (viewModel.isTimerFinished.value == true && (!this@CustomRewardedActivity::adVideo.isInitialized || !adVideo.isPlaying)) return
                // The callback posts itself again, one frame at a time, until the stop condition
                // above is met.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    /**
     * Any pending frame callback is removed before posting, so repeated calls from resume, page
     * load or dialog dismissal never run two loops at once.
     */
    private fun startSmoothTimer() {
        stopTimer(); viewModel.startTimer(); Choreographer.getInstance().postFrameCallback(frameCallback)
    }
    /**
     * Only removes the frame loop; the ViewModel timer is paused separately with `pauseTimer`.
     */
    private fun stopTimer() { frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) } }

    /**
     * Cleared by the dismiss listener, so `showBottomSheetDialog` can tell whether one is already
     * showing.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Shows app details after a web ad redirect. It does nothing if the activity is finishing or
     * destroyed, if a sheet is already showing, or if the index has no ad.
     */
    private fun showBottomSheetDialog() {
        if (isFinishing || isDestroyed) return
        if (bottomSheetDialog?.isShowing == true) return
        val index = viewModel.currentIndex.value ?: 0
        val data = adList.getOrNull(index) ?: return
        bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_custom_bottom_sheet, null)
        bottomSheetDialog?.setContentView(view)
        // Not cancelable, so back presses and outside taps do not close it; only the close icon
        // dismisses it.
        bottomSheetDialog?.setCancelable(false)
        bottomSheetDialog?.window!!.setDimAmount(0.8f) 
        val bsAppIcon = view.findViewById<ImageView>(R.id.bsAppIcon) 
        val bsAppIconLottie = view.findViewById<LottieAnimationView>(R.id.bsAppIconLottie)
        val bsAppTitle = view.findViewById<TextView>(R.id.bsAppTitle) 
        val tvBtn = view.findViewById<TextView>(R.id.tvBtn) 
        val bsAppDescription = view.findViewById<TextView>(R.id.bsAppDescription) 
        val bsBtnInstall = view.findViewById<CardView>(R.id.bsBtnInstall)
        val btnBottomSheetClose: ImageView? = view.findViewById<ImageView>(R.id.btnBottomSheetClose)
        val relBottomSheet = view.findViewById<RelativeLayout>(R.id.main)
        data.appIcon?.let { icon ->
            if (icon.isNotEmpty() && !AdsUtils().isStringNullOrEmpty(icon)) {
                // An icon URL containing ".json" is played as a Lottie animation; any other URL is
                // loaded as an image.
                if (icon.contains(".json")) { bsAppIconLottie.setAnimationFromUrl(data.appIcon); bsAppIconLottie.playAnimation() } 
                else Glide.with(this).load(data.appIcon).into(bsAppIcon!!)
            }
        }
        bsAppTitle.text = data.appTitle; bsAppDescription.text = data.description; tvBtn.text = data.btnText
        // Closing the sheet clears `hasRedirected`, so the next `onResume` does not reopen it. It
        // then shows the same close UI that `showCloseUiEvent` builds for each variant.
        btnBottomSheetClose!!.setOnClickListener {
            viewModel.hasRedirected = false; bottomSheetDialog?.dismiss()
            if (isFinishing || isDestroyed) return@setOnClickListener
            if (viewModel.isWebViewCampaign()) {
                val rootTimerCard = getRootTimerCard(); val rootBtnClose = getRootBtnClose() ?: btnClose
                rootBtnClose.visibility = View.VISIBLE; rootBtnClose.isClickable = true; rootTimerCard?.visibility = View.VISIBLE; rootTimerCard?.bringToFront(); rootBtnClose.bringToFront()
            } else {
                val activeLayout = findViewById<View>(currentActiveLayoutId)
                if (rewardTimerCard != null) {
                    rewardTimerCard?.visibility = View.VISIBLE; rewardTvTimer?.visibility = View.GONE; rewardBtnClose?.visibility = View.VISIBLE; rewardTvRewardGranted?.visibility = View.VISIBLE; timerCard.visibility = View.GONE; btnClose.visibility = View.GONE; tvRewardGranted.visibility = View.GONE
                } else if (tvCloseBtn != null) {
                    tvCloseBtn?.text = "Close"; btnClose.visibility = View.VISIBLE; btnClose.isClickable = true; activeLayout?.findViewById<View>(R.id.tvRewardGrantedIconLayout)?.visibility = View.VISIBLE
                } else {
                    timerCard.visibility = View.VISIBLE; btnClose.visibility = View.VISIBLE; tvRewardGranted.visibility = View.VISIBLE; timerCard.bringToFront(); btnClose.bringToFront(); tvRewardGranted.bringToFront()
                }
            }
        }
        // Both the install button and the sheet body report the index captured when the sheet was
        // built.
        bsBtnInstall.setOnClickListener { callback?.onAdClicked(index, "BOTTOM_BTN") }
        relBottomSheet.setOnClickListener { callback?.onAdClicked(index, "BOTTOM_BTN") }
        // Clearing the reference on dismiss lets the next request build a new sheet.
        bottomSheetDialog?.setOnDismissListener { bottomSheetDialog = null }
        bottomSheetDialog?.show()
    }

    /**
     * A black overlay gets a black status bar with light icons; otherwise the bar turns white with
     * dark icons.
     */
    private fun setBlackLayoutVisible(show: Boolean) {
        blackLayout.visibility = if (show) View.VISIBLE else View.GONE
        if (show) { window.statusBarColor = getColor(android.R.color.black); window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE } 
        else { window.statusBarColor = getColor(R.color.white); window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR }
    }

    /**
     * The callback is cleared after `onAdClosed`, so any events that arrive later are not
     * delivered to it.
     */
    private fun finishAd() { callback?.onAdClosed(); callback = null; finish() }
    /**
     * All events the host receives: clicks with a source tag, parsed web clicks, close, show,
     * failure with a message, and impression.
     */
    interface Callback { fun onAdClicked(index: Int, type: String); fun onWebAdClicked(index: Int, ad: AdsCommonModel, adClickType: String); fun onAdClosed(); fun onAdShow(); fun onAdFailed(error: String); fun onAdImpression() }

    /**
     * Hiding always works; showing is blocked for web and icon campaigns, which have no progress
     * bar.
     */
    private fun updateProgressContainerVisibility(show: Boolean) {
        if (!show) { progressContainer.visibility = View.GONE; return }
        val isWeb = viewModel.isWebViewCampaign(); val isIcon = viewModel.isIconCampaign()
        progressContainer.visibility = if (isWeb || isIcon) View.GONE else View.VISIBLE
    }

    /**
     * Checks only direct children of `mainLayout`, so timer cards nested inside layout variants
     * are never returned.
     */
    private fun getRootTimerCard(): CardView? {
        val root = findViewById<ViewGroup?>(R.id.mainLayout) ?: return null
        for (i in 0 until root.childCount) { val child = root.getChildAt(i); if (child.id == R.id.timerCard && child is CardView) return child }
        return null
    }

    /**
     * Null when there is no root timer card or it has no `btnClose`.
     */
    private fun getRootBtnClose(): View? = getRootTimerCard()?.findViewById(R.id.btnClose)

    // Answers only while the view shows the ad's own site (its webUrl's scheme, host and port), and skips data that is not an ad model
    @JavascriptInterface fun WebResponse(data: String) { runOnUiThread({ if (!isAdSite(webView.url)) return@runOnUiThread; val model = try { Gson().fromJson(data, AdsCommonModel::class.java) } catch (e: JsonParseException) { null } ?: return@runOnUiThread; callback?.onWebAdClicked((viewModel.currentIndex.value ?: 0), model, "WEB_ADS_CLICK") }) }

    /**
     * Compares the page's scheme, host and port with the current ad's `webUrl`. A null page URL
     * parses with no host and fails, and so does a page on a different port.
     */
    private fun isAdSite(url: String?): Boolean { val page = Uri.parse(url ?: ""); val ad = Uri.parse(adList.getOrNull(viewModel.currentIndex.value ?: 0)?.webUrl ?: ""); return page.host != null && page.scheme == ad.scheme && page.host == ad.host && page.port == ad.port }

    /**
     * The order matters: restore saved state, inflate, go edge to edge, bind views, read the list,
     * attach observers, start the ViewModel, then build the frame loop.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the playback offset and mute flag that `onSaveInstanceState` wrote.
        savedInstanceState?.let { lastVideoPosition = it.getInt("last_video_position", 0); isMuted = it.getBoolean("is_muted", false) }
        setContentView(R.layout.activity_custom_interstitial)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // The status bar is hidden, and a swipe shows it only for a moment.
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        initViews()
        adVideo.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { isPrepared = false; mediaPlayer = null }
        })
        btnClose.visibility = View.GONE; tvRewardGranted.visibility = View.GONE; customWebLayout.visibility = View.GONE; arrowContainer.visibility = View.GONE; circleProgress.visibility = View.GONE
        progressContainer.visibility = View.VISIBLE; progressContainer.bringToFront()
        // A missing extra becomes an empty list, and an empty list finishes the activity at once.
        adList = intent.getParcelableArrayListExtra<CustomInterstitialAdModel>(EXTRA_AD_LIST) ?: arrayListOf()
        if (adList.isEmpty()) { finish(); return }
        AdsUtils.showTestAdTagIfEnabled(this, adList[0].isTestMode!!, findViewById<ViewGroup>(R.id.mainLayout)!!)
        // A max of 1000 matches the scale used by the timer observer and the frame loop.
        progressBar.max = 1000; segmentDots?.setSegments(adList.map { it.timer?.toIntOrNull() ?: 10 })
        setupObservers()
        // The ViewModel starts only after the observers are attached, so its first index emission
        // calls `loadAd`.
        viewModel.initAds(adList)
        adImage.setOnClickListener { if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "AD_IMAGE") }
        cardBtn.setOnClickListener { if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "BOTTOM_BTN") }
        videoClickOverlay.setOnClickListener { if (AdsUtils.canClick()) callback?.onAdClicked((viewModel.currentIndex.value ?: 0), "AD_VIDEO") }
        btnClose.setOnClickListener { viewModel.onCloseClicked() }
        findViewById<View>(R.id.privacyInfoCard).setOnClickListener {
            PrivacyDialogHelper.showPrivacyDialog(this, { isPrivacyDialogShowing = true; viewModel.pauseTimer(); stopTimer(); if (this::adVideo.isInitialized) adVideo.pause() }, { isPrivacyDialogShowing = false; if (viewModel.isTimerFinished.value != true && viewModel.blackLayoutVisible.value != true) { startSmoothTimer(); if (this::adVideo.isInitialized && videoContainer.visibility == View.VISIBLE) adVideo.start() } })
        }
        arrowContainer.setOnClickListener { if (AdsUtils.canClick()) { val index = viewModel.currentIndex.value ?: 0; val ad = adList.getOrNull(index); if (ad != null) { if (ad.adsType == "1") viewModel.hasRedirected = true; callback?.onAdClicked(index, "ARROW_BTN") } } }
        // Back does nothing until the timer finishes; after that it takes the same close path as
        // the close button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { if (viewModel.isTimerFinished.value == true) viewModel.onCloseClicked() } })
        // `frameCallback` is null until this runs, so `startSmoothTimer` is only useful after this
        // point.
        setupTimer()
    }

    /**
     * Saves the playback position, unless a seek is pending, before pausing. It then stops both
     * timers. For a web ad with the arrow showing, leaving counts as a redirect.
     */
    override fun onPause() {
        if (this::adVideo.isInitialized) {
            if (adVideo.isPlaying && !isSeeking) { val pos = adVideo.currentPosition; if (pos > 0) lastVideoPosition = pos }
            adVideo.pause()
        }
        youtubeWebView?.onPause(); super.onPause(); viewModel.pauseTimer(); stopTimer()
        if (viewModel.isWebViewCampaign() && viewModel.arrowContainerVisible.value == true) viewModel.hasRedirected = true
    }

    /**
     * Does nothing while a privacy dialog is open. A web ad the user left shows the bottom sheet
     * instead. Otherwise it relabels install buttons and resumes the timer and video when the
     * countdown is not finished and the black layout is hidden.
     */
    override fun onResume() {
        super.onResume(); if (isPrivacyDialogShowing) return; youtubeWebView?.onResume()
        if (viewModel.isWebViewCampaign() && viewModel.hasRedirected) { viewModel.transitionToBottomSheet(); return }
        // Every stored button variant is relabelled, because the user may have installed the app
        // while away.
        if (viewModel.isOnResumeInstalledApp(this)) { tvBtn.text = "Open App"; tvBtnSquare?.text = "Open App"; tvBtnPortrait?.text = "Open App"; tvBtnLandscape?.text = "Open App" }
        if (viewModel.isTimerFinished.value != true && viewModel.blackLayoutVisible.value != true) {
            // A web ad's timer resumes only after its page has loaded.
            if (!viewModel.isWebViewCampaign() || isWebLoaded) startSmoothTimer()
            if (this::adVideo.isInitialized && videoContainer.visibility == View.VISIBLE) {
                val targetVol = if (isMuted) 0f else 1f; mediaPlayer?.setVolume(targetVol, targetVol); soundButton?.setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
                // A prepared player with a saved offset seeks, then starts once, using the same
                // seek-complete or 500 ms fallback as the prepared listener. With no offset, or no
                // player, it starts at once.
                if (isPrepared) { mediaPlayer?.let { mp -> if (lastVideoPosition > 0) { isSeeking = true; var called = false; mp.setOnSeekCompleteListener { if (!called) { called = true; isSeeking = false; if (!isPrivacyDialogShowing && viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) adVideo.start() } }; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mp.seekTo(lastVideoPosition.toLong(), MediaPlayer.SEEK_CLOSEST) else mp.seekTo(lastVideoPosition); adVideo.postDelayed({ if (!called) { called = true; isSeeking = false; if (!isPrivacyDialogShowing && viewModel.blackLayoutVisible.value != true && viewModel.isTimerFinished.value != true) adVideo.start() } }, 500) } else adVideo.start() } ?: adVideo.start() }
            }
        }
    }

    /**
     * Reads the position only when no privacy dialog is open and no seek is pending; otherwise the
     * last saved value is stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (this::adVideo.isInitialized && !isPrivacyDialogShowing && !isSeeking) { val pos = adVideo.currentPosition; if (pos > 0) lastVideoPosition = pos }
        outState.putInt("last_video_position", lastVideoPosition); outState.putBoolean("is_muted", isMuted); super.onSaveInstanceState(outState)
    }

    /**
     * Clears the URL and view markers, dismisses the sheet, destroys any YouTube view, and stops
     * playback, so no player outlives the activity.
     */
    override fun onDestroy() { currentVideoUrl = null; currentVideoViewInstance = null; bottomSheetDialog?.dismiss(); youtubeWebView?.let { it.destroy(); youtubeWebView = null }; if (this::adVideo.isInitialized) { try { adVideo.stopPlayback() } catch (e: Exception) { e.printStackTrace() } }; mediaPlayer = null; super.onDestroy() }

    /**
     * Every load and error callback calls `onWebLoaded`; the activity's `isWebLoaded` flag makes
     * only the first call count.
     */
    class MyWebBrowser(var activity: CustomRewardedActivity?, val onWebLoaded: () -> Unit) : WebViewClient() {
        /**
         * Returning true for every request keeps navigation inside this WebView; YouTube links are
         * the only ones sent out.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // YouTube links open outside the ad
            if (url.contains("youtube.com", true) || url.contains("youtu.be", true)) {
                // If no app can handle the YouTube intent, the exception is logged and the link
                // loads in the WebView instead.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, request.url).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    activity?.startActivity(intent); return true
                } catch (e: Exception) { e.printStackTrace() }
            }
            view.loadUrl(url)
            return true
        }
        /**
         * Commit-visible often fires before page finish, so the timer can start as soon as content
         * is drawn.
         */
        override fun onPageCommitVisible(view: WebView?, url: String?) { super.onPageCommitVisible(view, url); onWebLoaded() }
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url); onWebLoaded()
        }
        /**
         * A failed load still counts as loaded, so the countdown can run even on an error page.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) { super.onReceivedError(view, errorCode, description, failingUrl); onWebLoaded() }
        /**
         * This newer error callback also reports failures of subresources, so any error counts as
         * a load signal.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) { super.onReceivedError(view, request, error); onWebLoaded() }
    }
}
