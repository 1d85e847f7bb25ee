/*
 * Shows one custom interstitial full screen, either a web page in a WebView or a native creative
 * (image, Lottie, MP4 video or app icon) in one of four shape layouts. show() passes the ad as a
 * parcelable extra. onCreate binds the views and registers the LiveData observers before it hands
 * the ad to the view model. Once the creative is ready, a Choreographer callback feeds the view
 * model the time and the ad's visibility each frame, and the view model's values then drive what
 * is shown. Outcomes go to the single static callback, which is cleared after a close or a
 * failure.
 */
package com.sollezo.interstitial.customInter

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.sollezo.R
import com.sollezo.repo.BaseApiCall
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.glide.DiskCache
import com.sollezo.utils.glide.Glide
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Full-screen screen of one custom interstitial. CustomInterstitialViewModel runs the timer, the
 * arrow, the black layout and the bottom sheet; this screen shows the creative, hands the view
 * model its clicks and frame ticks, and reports to the registered Callback.
 */
class CustomInterstitialActivity : AppCompatActivity() {

    companion object {
        /**
         * The key under which show() writes the ad model and onCreate reads it back.
         */
        private const val EXTRA_AD_DATA = "extra_ad_data"

        /**
         * One shared slot: the latest registered callback gets this screen's events.
         */
        var callback: Callback? = null

        fun callBack(cb: Callback) {
            // Replaces any earlier callback; because it is static it outlives the activity, which
            // is why finishAd and the failure observer clear it.
            callback = cb
        }

        fun show(activity: Activity, adData: CustomInterstitialAdModel) {
            val intent = Intent(activity, CustomInterstitialActivity::class.java)
                .putExtra(EXTRA_AD_DATA, adData)
            // Started from the caller's activity with no extra flags; the ad model travels only as
            // the Parcelable extra.
            activity.startActivity(intent)
        }
    }

    interface Callback {
        fun onAdShow()
        fun onAdImpression()
        fun onAdClicked(clickEvent: String)
        fun onWebAdClicked(clickEvent: String)
        fun onAdClosed()
        fun onAdFailed(message: String)
    }

    /**
     * Lazy, so the view model is fetched on first use, which comes after setContentView in
     * onCreate.
     */
    val viewModel: CustomInterstitialViewModel by lazy {
        ViewModelProvider(this).get(CustomInterstitialViewModel::class.java)
    }

    /**
     * Set in onCreate before anything else uses it; a missing extra finishes the screen with it
     * still unset, which onResume checks for.
     */
    private lateinit var adData: CustomInterstitialAdModel

    private lateinit var customAdsLayout: View
    private lateinit var customWebLayout: View
    private lateinit var progressContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTimer: TextView
    private lateinit var timerCard: View
    private lateinit var btnClose: View
    private lateinit var arrowContainer: View
    private lateinit var circleProgress: ProgressBar
    private lateinit var blackLayout: View
    private lateinit var webView: WebView
    /**
     * Nullable, unlike the views above, so every web-only view is used through ?. and a missing
     * one is skipped.
     */
    private var webTimerContainer: View? = null
    private var webCircleProgress: ProgressBar? = null
    private var tvWebTimer: TextView? = null
    private var webBtnClose: View? = null
    private var webBtnArrow: View? = null
    private var webLoadingProgress: View? = null

    // Views of the active orientation layout; an icon layout has no creative views.
    private var adImage: ImageView? = null
    private var adLottie: LottieAnimationView? = null
    private var adVideo: VideoView? = null
    private var videoContainer: View? = null
    private var tvBtn: TextView? = null

    /**
     * Resource id of the layout container now shown; showLayout ignores a request for the one
     * already shown.
     */
    private var currentActiveLayoutId = 0
    /**
     * Set on the first creative request, so the listeners that report readiness are attached only
     * once across layout switches.
     */
    private var isCreativeRequested = false
    /**
     * Guards onResourceReady for video, because each layout's VideoView gets its own prepared
     * listener and can fire it again after a switch.
     */
    private var isResourceReported = false
    /**
     * True once onAdShow has gone out; onResume restarts the timer only after that.
     */
    private var isAdReady = false
    private var bottomSheetDialog: BottomSheetDialog? = null

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            viewModel.onTick(System.currentTimeMillis(), isAdVisible())
            // Ticks stop once the close button shows, or once the arrow only waits for a tap.
            if (viewModel.showCloseButton.value == true || (viewModel.arrowContainerVisible.value == true &&
                        (viewModel.isWebViewCampaign() || viewModel.isDoubleArrowTimerOver))
            ) return
            // Re-posts itself because a Choreographer callback fires only once per post.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_interstitial)
        // Draws edge to edge and hides the status bar, which a swipe then shows only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Without the ad extra the screen finishes before any view is bound, leaving adData unset.
        adData = intent.getParcelableExtra<CustomInterstitialAdModel>(EXTRA_AD_DATA) ?: run { finish(); return }
        initViews()
        setupObservers()
        viewModel.initAd(adData)
        AdsUtils.showTestAdTagIfEnabled(this, adData.isTestMode ?: "", findViewById<ViewGroup>(R.id.mainLayout))

        // A web campaign loads its URL; any other starts on the icon or portrait layout, and
        // image, Lottie and video creatives later switch to their own shape once they load.
        if (viewModel.isWebViewCampaign()) {
            loadWebAd(adData.webUrl ?: "")
        } else {
            customWebLayout.visibility = View.GONE
            customAdsLayout.visibility = View.VISIBLE
            applyLayoutForOrientation(
                if (viewModel.isIconCampaign()) R.layout.icon_interstitial_layout else R.layout.portrait_interstitial_layout
            )
        }

        // Back closes the ad only once its close button is showing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Until then back is swallowed, since this callback stays enabled and does nothing
                // else.
                if (viewModel.showCloseButton.value == true) viewModel.onCloseClicked()
            }
        })
    }

    private fun initViews() {
        customAdsLayout = findViewById(R.id.customAdsLayout)
        customWebLayout = findViewById(R.id.customWebLayout)
        progressContainer = findViewById(R.id.progressContainer)
        progressBar = findViewById(R.id.progressBar)
        tvTimer = findViewById(R.id.tvTimer)
        timerCard = findViewById(R.id.timerCard)
        btnClose = timerCard.findViewById(R.id.btnClose)
        arrowContainer = findViewById(R.id.arrowContainer)
        circleProgress = findViewById(R.id.circleProgress)
        blackLayout = findViewById(R.id.blackLayout)
        webView = findViewById(R.id.webView)
        webTimerContainer = findViewById(R.id.webTimerContainer)
        webCircleProgress = findViewById(R.id.webCircleProgress)
        tvWebTimer = findViewById(R.id.tvWebTimer)
        webBtnClose = findViewById(R.id.webBtnClose)
        webBtnArrow = findViewById(R.id.webBtnArrow)
        webLoadingProgress = findViewById(R.id.webLoadingProgress)

        // The reward-only parts of the shared layout stay hidden on this screen.
        findViewById<View>(R.id.privacyInfoCard)?.visibility = View.GONE
        findViewById<View>(R.id.tvRewardGranted)?.visibility = View.GONE
        // The timer bar runs from 0 to 1000, so timerProgress is read on that scale; 500 means
        // half.
        progressBar.max = 1000

        btnClose.setOnClickListener { viewModel.onCloseClicked() }
        webBtnClose?.setOnClickListener { viewModel.onCloseClicked() }
        arrowContainer.setOnClickListener { viewModel.onArrowClicked(this) }
        webBtnArrow?.setOnClickListener { viewModel.onArrowClicked(this) }

        // blackLayout is a single view shared by every creative layout, so its buttons are wired
        // once here rather than per layout.
        blackLayout.findViewById<View>(R.id.blackCloseBtn)?.setOnClickListener { viewModel.onCloseClicked() }
        blackLayout.findViewById<View>(R.id.btnCard)?.setOnClickListener { viewModel.onBtnCardClicked(this) }
        blackLayout.findViewById<TextView>(R.id.tvAppTitle)?.text = adData.appTitle
        blackLayout.findViewById<ImageView>(R.id.ivAppIcon)?.let { icon ->
            if (!AdsUtils().isStringNullOrEmpty(adData.appIcon)) Glide.with(this).load(adData.appIcon).into(icon)
        }
    }

    private fun setupObservers() {
        viewModel.timerProgress.observe(this, ObserverFunctionWrapper { value ->
            val progress = value as? Int ?: return@ObserverFunctionWrapper
            progressBar.progress = progress
            webCircleProgress?.progress = progress
        })
        viewModel.timerText.observe(this, ObserverFunctionWrapper { value ->
            val text = value as? String ?: ""
            if (viewModel.isWebViewCampaign()) {
                // For a web ad the timer appears only after the page has loaded, and an empty text
                // leaves the web timer as it is.
                if (text.isNotEmpty() && viewModel.isWebLoaded) {
                    webTimerContainer?.visibility = View.VISIBLE
                    tvWebTimer?.visibility = View.VISIBLE
                    tvWebTimer?.text = text
                    webCircleProgress?.visibility = View.VISIBLE
                }
            } else if (text.isNotEmpty()) {
                tvTimer.visibility = View.VISIBLE
                tvTimer.text = text
            } else {
                tvTimer.visibility = View.GONE
            }
        })
        viewModel.showCloseButton.observe(this, ObserverFunctionWrapper { value ->
            if (value == true) showCloseUi()
        })
        viewModel.arrowContainerVisible.observe(this, ObserverFunctionWrapper { value ->
            val show = value == true
            if (viewModel.isWebViewCampaign()) {
                if (show) {
                    webTimerContainer?.visibility = View.VISIBLE
                    tvWebTimer?.visibility = View.GONE
                    webCircleProgress?.visibility = View.GONE
                }
                webBtnArrow?.visibility = if (show) View.VISIBLE else View.GONE
            } else {
                if (show) tvTimer.visibility = View.GONE
                arrowContainer.visibility = if (show) View.VISIBLE else View.GONE
                circleProgress.visibility = if (show) View.VISIBLE else View.GONE
                // bringToFront puts the arrow above the creative views, so it is drawn on top and
                // gets touches first.
                if (show) arrowContainer.bringToFront()
            }
        })
        viewModel.circleProgress.observe(this, ObserverFunctionWrapper { value ->
            circleProgress.progress = value as? Int ?: return@ObserverFunctionWrapper
        })
        viewModel.blackLayoutVisible.observe(this, ObserverFunctionWrapper { value ->
            val show = value == true
            blackLayout.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                progressContainer.visibility = View.GONE
                // The video pauses under the black layout; onResume and the prepared listener both
                // refuse to start it while that layout is visible.
                adVideo?.pause()
                blackLayout.bringToFront()
            }
        })
        viewModel.showBottomSheet.observe(this, ObserverFunctionWrapper { value ->
            if (value == true) showBottomSheetDialog() else bottomSheetDialog?.dismiss()
        })
        viewModel.clickEvent.observe(this, ObserverFunctionWrapper { value ->
            val action = value as? CustomInterstitialViewModel.ClickAction ?: return@ObserverFunctionWrapper
            // Cleared after handling, so the value the LiveData keeps cannot replay the same
            // redirect when an observer attaches again.
            handleClick(action)
            viewModel.clearClickEvent()
        })
        viewModel.adShowCallback.observe(this, ObserverFunctionWrapper { value ->
            if (value == true) {
                // isAdReady lets onResume restart the timer after a pause.
                isAdReady = true
                callback?.onAdShow()
                startTicking()
            }
        })
        // Registered before closeEvent: a failed load reports onAdFailed and clears the callback,
        // so the close that follows it is not reported as a dismissal too.
        viewModel.adFailedCallback.observe(this, ObserverFunctionWrapper { value ->
            val message = value as? String ?: return@ObserverFunctionWrapper
            callback?.onAdFailed(message)
            callback = null
        })
        viewModel.closeEvent.observe(this, ObserverFunctionWrapper { value ->
            if (value == true) finishAd()
        })
    }

    /**
     * Runs the view model's click action, then reports the click under its event name, as a web
     * click for a web campaign.
     */
    private fun handleClick(action: CustomInterstitialViewModel.ClickAction) {
        val event = when (action) {
            is CustomInterstitialViewModel.ClickAction.AppOpenRedirect -> {
                // Opens the installed app by package name; a missing name is passed as "".
                AdsUtils().openApp(this, action.packageName ?: "")
                action.event
            }
            is CustomInterstitialViewModel.ClickAction.PackageRedirect -> {
                // The server-to-server URL is called first, then the user is sent on by package
                // name.
                BaseApiCall.makeS2sApiCall(action.redirectUrl ?: "")
                AdsUtils().s2sRedirect(this, action.packageName)
                action.event
            }
            is CustomInterstitialViewModel.ClickAction.ChromeTab -> {
                AdsUtils().redirectCustomAd(this, action.ad, {}, {})
                action.event
            }
        }
        // The event string from the view model reaches the host unchanged.
        if (viewModel.isWebViewCampaign()) callback?.onWebAdClicked(event) else callback?.onAdClicked(event)
    }

    private fun loadWebAd(webUrl: String) {
        customAdsLayout.visibility = View.GONE
        progressContainer.visibility = View.GONE
        customWebLayout.visibility = View.VISIBLE
        webLoadingProgress?.visibility = View.VISIBLE
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // Setting a plain WebViewClient keeps link navigations inside this WebView rather than
        // handing them to a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebPageLoadChromeClient { onWebLoaded() }
        // Whichever comes first, the chrome client's report or the 8 s fallback posted next, marks
        // the page loaded; onWebLoaded ignores the second.
        webView.loadUrl(webUrl)
        // Fallback in case no progress callback arrives
        Handler(Looper.getMainLooper()).postDelayed({ if (!isFinishing) onWebLoaded() }, 8000)
    }

    private fun onWebLoaded() {
        // Returns at once when the view model already reports the page loaded, so a second caller
        // does not send onAdShow again.
        if (viewModel.isWebLoaded) return
        webLoadingProgress?.visibility = View.GONE
        viewModel.onWebPageLoaded()
        isAdReady = true
        callback?.onAdShow()
        startTicking()
    }

    fun applyLayoutForOrientation(layout: Int) {
        // Maps the layout resource to its container id in the activity layout and records the
        // shape in the view model; any other resource means portrait.
        val targetLayoutId = when (layout) {
            R.layout.landscape_interstitial_layout -> { viewModel.adOrientation = "landscape"; R.id.layoutLandscape }
            R.layout.square_interstitial_layout -> { viewModel.adOrientation = "square"; R.id.layoutSquare }
            R.layout.icon_interstitial_layout -> { viewModel.adOrientation = "icon"; R.id.layoutIcon }
            else -> { viewModel.adOrientation = "portrait"; R.id.layoutPortrait }
        }
        // Posted rather than run now, so a call from inside a load listener switches layouts only
        // after that listener returns.
        Handler(Looper.getMainLooper()).post { showLayout(targetLayoutId) }
    }

    private fun showLayout(layoutId: Int) {
        // A repeat request for the layout already shown does nothing; this ends the chain in which
        // a new layout's creative load asks for that same layout again.
        if (currentActiveLayoutId == layoutId || isFinishing) return
        // The old layout's video is stopped before its view references are replaced by the new
        // layout's.
        adVideo?.stopPlayback()
        currentActiveLayoutId = layoutId
        listOf(R.id.layoutPortrait, R.id.layoutLandscape, R.id.layoutSquare, R.id.layoutIcon)
            .forEach { findViewById<View>(it)?.visibility = View.GONE }
        val active = findViewById<View>(layoutId) ?: return
        active.visibility = View.VISIBLE
        bindActiveLayout(active)
    }

    private fun bindActiveLayout(active: View) {
        adImage = active.findViewById(R.id.adImage)
        adLottie = active.findViewById(R.id.adLottie)
        adVideo = active.findViewById(R.id.adVideo)
        // The layouts name their video frame differently, so both ids are tried.
        videoContainer = active.findViewById(R.id.videoContainer) ?: active.findViewById(R.id.videoFrameLayout)
        tvBtn = active.findViewById(R.id.tvBtn)

        active.findViewById<TextView>(R.id.tvTitle)?.text = adData.appTitle
        active.findViewById<TextView>(R.id.ad_headline)?.text = adData.appTitle
        active.findViewById<TextView>(R.id.ad_body)?.text = adData.description
        active.findViewById<TextView>(R.id.tvDescription)?.text = adData.description
        active.findViewById<TextView>(R.id.tvDescription2)?.text = adData.description
        active.findViewById<TextView>(R.id.tvRating)?.text = adData.rating
        active.findViewById<TextView>(R.id.tvDownload)?.text = adData.downloads
        active.findViewById<TextView>(R.id.tvDeveloper)?.text = adData.developers
        active.findViewById<TextView>(R.id.tvCategory)?.text = adData.category
        active.findViewById<TextView>(R.id.tvInstallType)?.text = adData.installType
        // The button reads "Open App" when the advertised package is installed, and otherwise the
        // ad's button text or "Install".
        val isInstalled = !adData.packageName.isNullOrEmpty() && AdsUtils().isAppInstalled(this, adData.packageName)
        tvBtn?.text = if (isInstalled) "Open App" else (adData.btnText ?: "Install")

        adImage?.setOnClickListener { viewModel.onAdImageClicked(this) }
        adLottie?.setOnClickListener { viewModel.onAdImageClicked(this) }
        active.findViewById<View>(R.id.videoClickOverlay)?.setOnClickListener { viewModel.onAdImageClicked(this) }
        active.findViewById<View>(R.id.cardBtn)?.setOnClickListener { viewModel.onCardBtnClicked(this) }
        active.findViewById<View>(R.id.btnCard)?.setOnClickListener { viewModel.onBtnCardClicked(this) }

        val appIcon: ImageView? = active.findViewById(R.id.ivAppIcon) ?: active.findViewById(R.id.ad_app_icon)
        if (viewModel.isIconCampaign()) {
            // The app icon is the creative of an icon campaign, so its load marks the ad ready.
            val request = Glide.with(this).load(adData.appIcon)
            if (!isCreativeRequested) {
                isCreativeRequested = true
                request.listener(AppIconRequestListener(this))
            }
            if (appIcon != null) request.into(appIcon) else request.preload()
            return
        }
        if (appIcon != null && !AdsUtils().isStringNullOrEmpty(adData.appIcon)) {
            Glide.with(this).load(adData.appIcon).into(appIcon)
        }
        showCreative(adData.image ?: "")
    }

    /**
     * The first request of an image or Lottie creative reports readiness and picks the layout; a
     * later layout switch only shows the same creative again.
     */
    private fun showCreative(image: String) {
        // Captured before the flag is set, so only the first call attaches the readiness
        // listeners.
        val firstRequest = !isCreativeRequested
        isCreativeRequested = true
        when {
            // Chosen by URL: ".mp4" at the end in any case is video, ".json" anywhere is Lottie,
            // and anything else goes to Glide as an image.
            image.endsWith(".mp4", true) -> playVideo(image)
            image.contains(".json") -> {
                adImage?.visibility = View.GONE
                videoContainer?.visibility = View.VISIBLE
                adVideo?.visibility = View.GONE
                val lottie = adLottie ?: return
                lottie.visibility = View.VISIBLE
                if (firstRequest) {
                    // The failure and composition listeners are added once; later layouts only set
                    // the URL and play.
                    lottie.setFailureListener { viewModel.onLoadFailed(it.message ?: "Lottie loading failed") }
                    lottie.addLottieOnCompositionLoadedListener { composition ->
                        viewModel.onResourceReady()
                        val bounds = composition.bounds
                        // Picks the layout from the composition's bounds: 1080×1920 gives
                        // portrait, 1920×1080 landscape, and equal sides square.
                        applyLayoutForOrientation(
                            when {
                                bounds.width() > bounds.height() -> R.layout.landscape_interstitial_layout
                                bounds.width() < bounds.height() -> R.layout.portrait_interstitial_layout
                                else -> R.layout.square_interstitial_layout
                            }
                        )
                    }
                }
                lottie.setAnimationFromUrl(image)
                lottie.repeatCount = LottieDrawable.INFINITE
                lottie.playAnimation()
            }
            else -> {
                videoContainer?.visibility = View.GONE
                val imageView = adImage ?: return
                imageView.visibility = View.VISIBLE
                val request = Glide.with(this).load(image)
                // ImageRequestListener goes on the first request only, so a later layout does not
                // report readiness twice.
                if (firstRequest) request.listener(ImageRequestListener(this))
                request.into(imageView)
            }
        }
    }

    private fun playVideo(videoUrl: String) {
        val video = adVideo ?: return
        adImage?.visibility = View.GONE
        adLottie?.visibility = View.GONE
        videoContainer?.visibility = View.VISIBLE
        video.visibility = View.VISIBLE
        // When DiskCache returns a file, the player reads that file; otherwise it is given the URL
        // itself.
        val videoPath = DiskCache.get(this, videoUrl)?.absolutePath ?: videoUrl
        findViewById<ImageView>(R.id.videoBackgroundBlur)?.let { bgBlurView ->
            bgBlurView.visibility = View.VISIBLE
            // setupMp4VideoView runs on the IO dispatcher with the same path the player uses.
            CoroutineScope(Dispatchers.IO).launch { setupMp4VideoView(videoPath, bgBlurView) }
        }
        video.setOnPreparedListener { mp ->
            if (!isResourceReported) {
                isResourceReported = true
                viewModel.onResourceReady()
            }
            // A video that reports 0×0 keeps the current layout; otherwise 1920×1080 gives
            // landscape and equal sides give square.
            if (mp.videoWidth > 0 && mp.videoHeight > 0) {
                applyLayoutForOrientation(
                    when {
                        mp.videoWidth > mp.videoHeight -> R.layout.landscape_interstitial_layout
                        mp.videoWidth < mp.videoHeight -> R.layout.portrait_interstitial_layout
                        else -> R.layout.square_interstitial_layout
                    }
                )
            }
            // Playback never starts while the black layout covers the ad.
            if (viewModel.blackLayoutVisible.value != true) video.start()
        }
        video.setOnCompletionListener { viewModel.onVideoCompleted() }
        video.setOnErrorListener { _, what, extra ->
            viewModel.onLoadFailed("Video loading failed: what=$what extra=$extra")
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
        video.setVideoPath(videoPath)
    }

    private fun showCloseUi() {
        // Frame ticks stop once close is offered, even before the frame callback's own check would
        // stop them.
        stopTicking()
        tvTimer.visibility = View.GONE
        if (viewModel.isWebViewCampaign()) {
            webTimerContainer?.visibility = View.VISIBLE
            tvWebTimer?.visibility = View.GONE
            webCircleProgress?.visibility = View.GONE
            webBtnArrow?.visibility = View.GONE
            webBtnClose?.visibility = View.VISIBLE
        } else if (blackLayout.visibility == View.VISIBLE) {
            blackLayout.findViewById<View>(R.id.blackCloseCard)?.visibility = View.VISIBLE
        } else {
            arrowContainer.visibility = View.GONE
            timerCard.visibility = View.VISIBLE
            btnClose.visibility = View.VISIBLE
            timerCard.bringToFront()
        }
    }

    private fun showBottomSheetDialog() {
        // Skips when the activity is ending or a sheet is already up, so repeated true values show
        // a single sheet.
        if (isFinishing || isDestroyed || bottomSheetDialog?.isShowing == true) return
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_custom_bottom_sheet, null)
        dialog.setContentView(view)
        // Back and outside taps do not dismiss it; only its close button or a false
        // showBottomSheet value does.
        dialog.setCancelable(false)
        val icon = adData.appIcon
        if (icon != null && !AdsUtils().isStringNullOrEmpty(icon)) {
            // ".json" icons play as Lottie; any other icon loads through Glide.
            if (icon.contains(".json")) {
                view.findViewById<LottieAnimationView>(R.id.bsAppIconLottie)?.apply {
                    visibility = View.VISIBLE
                    setAnimationFromUrl(icon)
                    playAnimation()
                }
            } else {
                view.findViewById<ImageView>(R.id.bsAppIcon)?.let { Glide.with(this).load(icon).into(it) }
            }
        }
        view.findViewById<TextView>(R.id.bsAppTitle)?.text = adData.appTitle
        view.findViewById<TextView>(R.id.bsAppDescription)?.text = adData.description
        view.findViewById<TextView>(R.id.tvBtn)?.text = adData.btnText
        view.findViewById<View>(R.id.bsBtnInstall)?.setOnClickListener { viewModel.onCardBtnClicked(this) }
        view.findViewById<View>(R.id.main)?.setOnClickListener { viewModel.onCardBtnClicked(this) }
        view.findViewById<View>(R.id.btnBottomSheetClose)?.setOnClickListener {
            // Clearing hasRedirected stops onResume from sending the user back to the sheet after
            // closing it.
            viewModel.hasRedirected = false
            dialog.dismiss()
            showCloseUi()
        }
        // Drops the reference on any dismissal, so the next showBottomSheet builds a fresh dialog.
        dialog.setOnDismissListener { bottomSheetDialog = null }
        bottomSheetDialog = dialog
        dialog.show()
    }

    // The ad counts as visible when at least half of its area is on screen
    private fun isAdVisible(): Boolean {
        // A web ad measures the WebView, and any other ad the active layout container.
        val view = if (viewModel.isWebViewCampaign()) webView else findViewById<View>(currentActiveLayoutId) ?: return false
        if (!view.isShown) return false
        val rect = Rect()
        val isVisible = view.getGlobalVisibleRect(rect)
        val totalArea = view.width * view.height
        // Guards the division while the view has no size yet.
        if (totalArea == 0) return false
        // A 1000×2000 view with 1000×900 on screen is 45% and does not count as visible.
        return isVisible && (rect.width() * rect.height()).toFloat() / totalArea >= 0.5f
    }

    private fun startTicking() {
        // Removing first keeps the callback from being posted twice, which would make it tick
        // twice per frame.
        stopTicking()
        if (viewModel.showCloseButton.value != true) Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun stopTicking() {
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    private fun finishAd() {
        // Reports the close and clears the static callback before finishing, so later events reach
        // only a newly registered callback.
        callback?.onAdClosed()
        callback = null
        finish()
    }

    override fun onPause() {
        super.onPause()
        viewModel.pauseTimer()
        stopTicking()
        adVideo?.pause()
        // Leaving a web ad while its arrow shows counts as a redirect, and onResume then moves on
        // to the bottom sheet.
        if (viewModel.isWebViewCampaign() && viewModel.arrowContainerVisible.value == true) viewModel.hasRedirected = true
    }

    override fun onResume() {
        super.onResume()
        // Returns when adData was never set, as happens when the ad extra is missing.
        if (!this::adData.isInitialized) return
        if (viewModel.isWebViewCampaign() && viewModel.hasRedirected) {
            viewModel.transitionToBottomSheet()
            return
        }
        if (viewModel.isOnResumeInstalledApp(this)) tvBtn?.text = "Open App"
        // The timer restarts only for a ready ad that is neither behind the black layout nor
        // already closable, and video resumes only when it was the visible creative.
        if (isAdReady && viewModel.blackLayoutVisible.value != true && viewModel.showCloseButton.value != true) {
            viewModel.startTimer()
            startTicking()
            if (videoContainer?.visibility == View.VISIBLE && adVideo?.visibility == View.VISIBLE) adVideo?.start()
        }
    }

    override fun onDestroy() {
        // Stops frame callbacks, dismisses the sheet and stops the video, so none of them outlives
        // the destroyed window.
        stopTicking()
        bottomSheetDialog?.dismiss()
        adVideo?.stopPlayback()
        super.onDestroy()
    }
}
