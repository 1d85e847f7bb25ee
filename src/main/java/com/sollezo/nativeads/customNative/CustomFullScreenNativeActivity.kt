/*
 * Shows a full-screen native ad from a model passed in the launch intent, with a close countdown,
 * click routing and a one-time impression report. show() stores the listener in the companion and
 * starts the activity. onCreate reads the model, binds the views and data, and sets up the timer.
 * onResume and onPause start and stop the countdown, the video and the impression delay together.
 * The close button stays hidden and back presses are ignored until the countdown ends; dismissAd
 * then reports the close and clears the shared listener.
 */
package com.sollezo.nativeads.customNative

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.sollezo.R
import com.sollezo.repo.BaseApiCall
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.glide.DiskCache
import com.sollezo.utils.glide.DiskCacheStrategy
import com.sollezo.utils.glide.Glide
import com.airbnb.lottie.LottieAnimationView
import kotlin.math.ceil

class CustomFullScreenNativeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_DATA = "extra_data"
        /**
         * Static and shared by every instance. show() sets it before launch and dismissAd clears
         * it, so a second show() replaces the listener of an ad still on screen.
         */
        var callback: CustomNativeAd.AdListener? = null
        /**
         * The listener must be stored before startActivity, because the activity is created later
         * and reads it only through the companion.
         */
        fun show(activity: Activity, adData: CustomNativeAdModel, listener: CustomNativeAd.AdListener?) {
            callback = listener
            val intent = Intent(activity, CustomFullScreenNativeActivity::class.java)
            intent.putExtra(EXTRA_DATA, adData)
            activity.startActivity(intent)
        }
    }

    private lateinit var adData: CustomNativeAdModel
    private var youtubeWebView: WebView? = null

    private lateinit var adAppIcon: ImageView
    private lateinit var adHeadline: TextView
    private lateinit var adBody: TextView
    private lateinit var adStars: RatingBar
    private lateinit var adCallToAction: Button
    private lateinit var adChoicesIcon: ImageView

    private lateinit var mediaImage: ImageView
    private lateinit var mediaLottie: LottieAnimationView
    private lateinit var mediaVideoContainer: FrameLayout
    private lateinit var mediaVideo: VideoView
    private lateinit var mediaVideoClickOverlay: View
    private lateinit var closeTimer: TextView
    private lateinit var closeBtn: ImageView
    private lateinit var videoProgressBar: ProgressBar

    /**
     * Holds the player handed over when the video is prepared, and is dropped in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null

    private var isTimerRunning = false
    private var isCanClose = false
    /**
     * secondsLeft is the number on screen; timeRemainingMillis is the exact remainder, used to
     * correct secondsLeft when the timer is paused.
     */
    private var secondsLeft: Int = 20
    private var timeRemainingMillis: Long = 20000L
    private var timerStartTime: Long = 0L

    private var lastVideoPosition = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ticks once a second until secondsLeft is 1, then makes the ad closable on the next tick. For
     * example, starting at 3 it shows 2, then 1, then the close button after 3 seconds in all.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (secondsLeft > 1) {
                secondsLeft--
                closeTimer.text = secondsLeft.toString()
                handler.postDelayed(this, 1000)
            } else {
                isCanClose = true
                closeTimer.isVisible = false
                closeBtn.isVisible = true
                isTimerRunning = false
            }
        }
    }

    private val impressionTrackerHandler = Handler(Looper.getMainLooper())
    private var isImpressionFired = false
    /**
     * The flag makes the impression report fire at most once per activity. It is posted with a
     * one-second delay in onResume and cancelled in onPause, so the ad must stay resumed for a
     * full second before it counts.
     */
    private val impressionRunnable = Runnable {
        if (!isImpressionFired) {
            isImpressionFired = true
            callback?.onAdImpression()
        }
    }

    /**
     * Must run after setContentView. The CTA, every media view and the main content layout all go
     * to handleAdClick; only the close button goes to dismissAd.
     */
    private fun initViews() {
        adAppIcon = findViewById(R.id.ad_app_icon)
        adHeadline = findViewById(R.id.ad_headline)
        adStars = findViewById(R.id.ad_stars)
        adBody = findViewById(R.id.ad_body)
        adCallToAction = findViewById(R.id.ad_call_to_action)
        adChoicesIcon = findViewById(R.id.ad_choices_icon)

        mediaImage = findViewById(R.id.mediaImage)
        mediaLottie = findViewById(R.id.mediaLottie)
        mediaVideoContainer = findViewById(R.id.mediaVideoContainer)
        mediaVideo = findViewById(R.id.mediaVideo)
        mediaVideoClickOverlay = findViewById(R.id.mediaVideoClickOverlay)
        closeTimer = findViewById(R.id.closeTimer)
        closeBtn = findViewById(R.id.closeBtn)
        videoProgressBar = findViewById(R.id.videoProgressBar)

        closeBtn.setOnClickListener { dismissAd() }
        val clickListener = View.OnClickListener { handleAdClick() }
        adCallToAction.setOnClickListener(clickListener)
        mediaImage.setOnClickListener(clickListener)
        mediaLottie.setOnClickListener(clickListener)
        mediaVideoClickOverlay.setOnClickListener(clickListener)
        findViewById<View>(R.id.mainContentLayout).setOnClickListener(clickListener)
    }

    /**
     * Picks the media view from the suffix of resolvedImage, ignoring case. ".mp4" plays a video,
     * ".json" loads a Lottie animation from the URL, and any other non-empty value loads as an
     * image. An empty value leaves the media views as the layout sets them.
     */
    private fun bindAdData() {
        // Bind App Icon
        val appIcon = adData.resolvedAppIcon
        if (appIcon.isNotEmpty()) {
            Glide.with(this).load(adData.resolvedAppIcon).diskCacheStrategy(DiskCacheStrategy.ALL).into(adAppIcon)
        } else {
            // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
            adAppIcon.visibility = View.INVISIBLE
        }

        // Bind Title, Rating, Description, CTA
        adHeadline.text = adData.resolvedTitle
        adBody.text = adData.description
        adStars.rating = adData.resolvedRating
        adCallToAction.text = adData.resolvedCtaButtonText

        // Bind AdChoices Icon
        val choiceLink = adData.resolvedAdsChoice
        if (choiceLink.isNotEmpty()) {
            adChoicesIcon.isVisible = true
            Glide.with(this).load(adData.resolvedAdsChoice).diskCacheStrategy(DiskCacheStrategy.ALL).into(adChoicesIcon)
            // The AdChoices link opens in a custom tab and counts as an ad click once the tab has
            // opened.
            adChoicesIcon.setOnClickListener {
                AdsUtils().chromeCustomTab(
                    this@CustomFullScreenNativeActivity,
                    choiceLink,
                    onOpened = {
                        callback?.onAdClicked()
                    },
                    onWebComeBack = { ex ->
                    }
                )
            }

        } else {
            adChoicesIcon.isVisible = false
        }

        val imageSource = adData.resolvedImage
        if (imageSource.endsWith(".mp4", ignoreCase = true)) {
            mediaVideoContainer.isVisible = true
            mediaImage.isVisible = false
            mediaLottie.isVisible = false
            videoProgressBar.isVisible = true // Show spinner

            // A copy already in DiskCache is played from disk; otherwise the source URL is
            // streamed.
            val cachedFile = DiskCache.get(this, imageSource)
            val playPath = cachedFile?.absolutePath ?: imageSource
            mediaVideo.setVideoPath(playPath)
            // Plays looped and muted. A position saved in onPause is restored here, because the
            // video may be prepared again after the activity returns.
            mediaVideo.setOnPreparedListener { mp ->
                videoProgressBar.isVisible = false
                mediaPlayer = mp
                mp.isLooping = true
                mp.setVolume(0f, 0f)

                // Shows the spinner while buffering; returning false leaves other handling of the
                // info event unchanged.
                mp.setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> videoProgressBar.isVisible = true
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> videoProgressBar.isVisible = false
                    }
                    false
                }
                if (lastVideoPosition > 0) {
                    mediaVideo.seekTo(lastVideoPosition)
                }
                mediaVideo.start()
            }
            // On a playback error the app icon is shown as a still image instead. Returning true
            // marks the error handled, so VideoView shows no error dialog of its own.
            mediaVideo.setOnErrorListener { _, what, extra ->
                Log.e("CustomAdsCheck", "CustomFullScreenNativeActivity - VideoView onError. what: $what, extra: $extra")
                mediaVideoContainer.isVisible = false
                mediaImage.isVisible = true
                if (!adData.resolvedAppIcon.isNullOrEmpty()) {
                    Glide.with(this).load(adData.resolvedAppIcon).diskCacheStrategy(DiskCacheStrategy.ALL).into(mediaImage)
                }
                true
            }

        } else if (imageSource.endsWith(".json", ignoreCase = true)) {
            mediaVideoContainer.isVisible = false
            mediaImage.isVisible = false
            mediaLottie.isVisible = true
            mediaLottie.setAnimationFromUrl(imageSource)
            mediaLottie.playAnimation()
        } else if (imageSource.isNotEmpty()) {
            mediaVideoContainer.isVisible = false
            mediaImage.isVisible = true
            mediaLottie.isVisible = false
            Glide.with(this).load(imageSource).diskCacheStrategy(DiskCacheStrategy.ALL).into(mediaImage)
        }
    }

    /**
     * A null timer, or one whose toInt() throws, falls back to 20 seconds. For example, a timer of
     * 5 gives secondsLeft 5 and timeRemainingMillis 5000.
     */
    private fun setupTimer() {
        secondsLeft = try {
            adData.timer?.toInt() ?: 20
        } catch (e: Exception) {
            20
        }
        timeRemainingMillis = secondsLeft * 1000L
        closeTimer.text = secondsLeft.toString()
        closeTimer.isVisible = true
        closeBtn.isVisible = false
    }

    /**
     * The guard stops a second post from running two countdowns at once. The first tick comes one
     * second after the start.
     */
    private fun startTimer() {
        if (!isCanClose && !isTimerRunning) {
            isTimerRunning = true
            timerStartTime = System.currentTimeMillis()
            handler.postDelayed(countdownRunnable, 1000)
        }
    }

    /**
     * Recomputes the remainder from wall-clock time and rounds up. For example, pausing 3.5 s into
     * a 20 s run gives 16500 ms; ceil(16.5) is 17, matching the ticks already shown.
     */
    private fun pauseTimer() {
        if (isTimerRunning) {
            handler.removeCallbacks(countdownRunnable)
            val elapsedTime = System.currentTimeMillis() - timerStartTime
            timeRemainingMillis -= elapsedTime
            secondsLeft = ceil(timeRemainingMillis / 1000.0).toInt()
            closeTimer.text = secondsLeft.toString()
            isTimerRunning = false
        }
    }

    /**
     * Also starts the very first run, because onCreate only sets up the timer and onResume follows
     * it.
     */
    private fun resumeTimer() {
        if (!isCanClose && timeRemainingMillis > 0) {
            startTimer()
        }
    }

    /**
     * AdsUtils.canClick() throttles repeated clicks. With no redirect URL a click does nothing. If
     * isS2S is "1", the server call and the package redirect happen and the click is reported at
     * once. Otherwise the URL opens in a custom tab and the click is reported once the tab has
     * opened.
     */
    private fun handleAdClick() {
        if (!AdsUtils.canClick()) {
            return
        }

        val packageName = adData.packageName
        val redirectUrl = adData.redirectUrl
        val s2S = adData.isS2S

        if (redirectUrl == null || AdsUtils().isStringNullOrEmpty(redirectUrl) ) {
            return
        }else if (s2S != null && !AdsUtils().isStringNullOrEmpty(s2S) &&s2S == "1") {
            BaseApiCall.makeS2sApiCall(redirectUrl)
            AdsUtils().s2sRedirect(this, packageName)
            callback?.onAdClicked()
        } else{
            AdsUtils().chromeCustomTab(
                this@CustomFullScreenNativeActivity,
                redirectUrl,
                onOpened = {
                    callback?.onAdClicked()
                },
                onWebComeBack = { ex ->
                }
            )
        }
    }

    private fun dismissAd() {
        callback?.onAdClosed()
        // Clearing the static listener ends its link to this ad, so later events from other
        // screens cannot reach it.
        callback = null
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status bar icons, drawn over the white bars set just below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val color = getColor(R.color.white)
        window.navigationBarColor = color
        window.statusBarColor = color
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_custom_full_screen_native)
        val mainLayout = findViewById<View>(R.id.customNativeAdView)
        // Pads the root by the system bar insets, so the content sits between the bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        val data = intent.getParcelableExtra<CustomNativeAdModel>(EXTRA_DATA)
        // Without a model there is nothing to bind, so the activity closes before any view is
        // looked up.
        if (data == null) {
            finish()
            return
        }
        adData = data
        if (mainLayout is ViewGroup) {
            AdsUtils.showTestAdTagIfEnabled(this, data.isTestMode!!, mainLayout)
        }
        initViews()
        bindAdData()
        setupTimer()
        // The callback always takes the back press, so back does nothing until the countdown has
        // ended.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isCanClose) {
                        dismissAd()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        resumeTimer()
        // Resumes the video from the position saved in onPause.
        if (mediaVideoContainer.isVisible && mediaVideo.isVisible) {
            if (lastVideoPosition > 0) {
                mediaVideo.seekTo(lastVideoPosition)
            }
            mediaVideo.start()
        }
        youtubeWebView?.onResume()
        impressionTrackerHandler.postDelayed(impressionRunnable, 1000)
    }

    override fun onPause() {
        super.onPause()
        pauseTimer()
        if (mediaVideoContainer.isVisible && mediaVideo.isVisible) {
            // Saves the position so onResume or a new prepare can seek back to it.
            lastVideoPosition = mediaVideo.currentPosition
            mediaVideo.pause()
        }
        youtubeWebView?.onPause()
        impressionTrackerHandler.removeCallbacks(impressionRunnable)
    }

    override fun onDestroy() {
        // Removes pending runnables, so no countdown tick or impression report runs against a
        // destroyed activity.
        handler.removeCallbacks(countdownRunnable)
        impressionTrackerHandler.removeCallbacks(impressionRunnable)
        youtubeWebView?.let {
            it.destroy()
            youtubeWebView = null
        }
        mediaPlayer = null
        super.onDestroy()
    }
}
