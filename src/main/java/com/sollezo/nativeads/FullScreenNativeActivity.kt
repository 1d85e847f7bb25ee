/*
 * Shows one already-loaded native ad full screen, in one of five randomly chosen layouts, with a
 * close button that is held back by a countdown. A caller first stores the ad, its tracking labels
 * and a dismiss callback through the companion's setNativeAd, then starts the activity. onCreate
 * builds the window, binds the views, connects the view model's timer LiveData and calls showAd,
 * which fills the chosen layout and registers it with the ad view. The view model's close event,
 * from the close button or the back gesture, fires the dismiss callback and finishes the activity.
 * onDestroy then destroys the ad and asks FullScreenNativeManager to preload the next one.
 */
package com.sollezo.nativeads

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.sollezo.AdsManager
import com.sollezo.R
import com.sollezo.utils.AdsUtils
import com.google.android.libraries.ads.mobile.sdk.common.VideoController
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView

class FullScreenNativeActivity : AppCompatActivity() {

    /**
     * Static state passed from the caller to the activity, because a NativeAd cannot travel in an
     * Intent. Every instance reads the same fields, and each call to setNativeAd overwrites them
     * all.
     */
    companion object {
        private var nativeAd: NativeAd? = null
        /**
         * Fired at most once per ad, since dismiss clears it right after calling it.
         */
        private var onAdsDismiss: AdsUtils.OnAdsDismiss? = null
        private var eventName: String? = null
        private var adsType: String? = null
        private var adsIds: String? = null
        /**
         * Kept so that onDestroy can preload the next ad on the calling activity, because this
         * activity is already finishing then.
         */
        private var callerActivity: Activity? = null

        /**
         * Must run before the activity starts, because showAd reads nativeAd during onCreate.
         * Passing a null ad makes the activity dismiss and finish at once.
         */
        fun setNativeAd(
            activity: Activity,
            ad: NativeAd?,
            eventName: String,
            adsType: String,
            adsIds: String,
            onAdsDismiss: AdsUtils.OnAdsDismiss?
        ) {
            FullScreenNativeActivity.nativeAd = ad
            FullScreenNativeActivity.onAdsDismiss = onAdsDismiss
            FullScreenNativeActivity.eventName = eventName
            FullScreenNativeActivity.adsType = adsType
            FullScreenNativeActivity.adsIds = adsIds
            FullScreenNativeActivity.callerActivity = activity
        }
    }


    /**
     * Views of layout 0 (fullNative). It has its own media view and a set of asset views with no
     * suffix.
     */
    private var adView: NativeAdView? = null
    private var mediaView: MediaView? = null
    private var headline: TextView? = null
    private var body: TextView? = null
    private var cta: Button? = null
    private var advertiserView: TextView? = null
    private var starRatingView: RatingBar? = null
    private var iconView: ImageView? = null

    /**
     * Views of layout 1. Its media view, mediaView1, is also used by layouts 2 to 4, which only
     * add their own text, icon and rating views.
     */
    private var mediaView1: MediaView? = null
    private var headline1: TextView? = null
    private var body1: TextView? = null
    private var cta1: Button? = null
    private var advertiserView1: TextView? = null
    private var starRatingView1: RatingBar? = null
    private var iconView1: ImageView? = null

    private var headline2: TextView? = null
    private var body2: TextView? = null
    private var cta2: Button? = null
    private var advertiserView2: TextView? = null
    private var starRatingView2: RatingBar? = null
    private var iconView2: ImageView? = null

    private var headline3: TextView? = null
    private var body3: TextView? = null
    private var cta3: Button? = null
    private var advertiserView3: TextView? = null
    private var starRatingView3: RatingBar? = null
    private var iconView3: ImageView? = null

    private var headline4: TextView? = null
    private var body4: TextView? = null
    private var cta4: Button? = null
    private var advertiserView4: TextView? = null
    private var starRatingView4: RatingBar? = null
    private var iconView4: ImageView? = null

    /**
     * Root containers. fullNative holds layout 0 and fullNative1 holds layouts 1 to 4, and showAd
     * shows exactly one of them.
     */
    private var fullNative: RelativeLayout? = null

    private var fullNative1: RelativeLayout? = null


    /**
     * Inside fullNative1, layout 1 shows nativeCard, layout 2 shows nativeCard1, layout 3 shows
     * nativeCard2 and layout 4 shows nativeCard3, and the other three are hidden.
     */
    private var nativeCard: CardView? = null
    private var nativeCard1: CardView? = null


    private var nativeCard2: LinearLayout? = null
    private var nativeCard3: LinearLayout? = null

    private var close: ImageView? = null
    private var closeTimer: TextView? = null
    /**
     * Picks layout 0 with odds of 1 in 15. Otherwise it picks 1 to 4 evenly, which gives each of
     * them 14/15 × 1/4 = 7/30. It is chosen again for every new instance, including after a
     * configuration change.
     */
    private var fullScreenType: Int = if ((1..15).random() == 1) 0 else (1..4).random()

    /**
     * Scoped to this activity, so the timer state survives a rotation, but fullScreenType does
     * not.
     */
    private val viewModel: FullScreenNativeViewModel by lazy {
        ViewModelProvider(this)[FullScreenNativeViewModel::class.java]
    }


    /**
     * Must run after setContentView, because each findViewById looks only in the layout that is
     * set.
     */
    private fun initViews() {
        closeTimer = findViewById(R.id.closeTimer)
        close = findViewById(R.id.closeBtn)
        adView = findViewById(R.id.nativeAdView)
        fullNative = findViewById(R.id.fullNative)
        fullNative1 = findViewById(R.id.fullNative1)
        mediaView = findViewById(R.id.ad_media);
        headline = findViewById(R.id.ad_headline);
        body = findViewById(R.id.ad_body);
        cta = findViewById(R.id.ad_call_to_action);
        advertiserView = findViewById(R.id.ad_advertiser);
        starRatingView = findViewById(R.id.ad_stars);
        iconView = findViewById(R.id.ad_app_icon);


        mediaView1 = findViewById(R.id.ad_media1);
        headline1 = findViewById(R.id.ad_headline1);
        body1 = findViewById(R.id.ad_body1);
        cta1 = findViewById(R.id.ad_call_to_action1);
        advertiserView1 = findViewById(R.id.ad_advertiser1);
        starRatingView1 = findViewById(R.id.ad_stars1);
        iconView1 = findViewById(R.id.ad_app_icon1);

        headline2 = findViewById(R.id.ad_headline2);
        body2 = findViewById(R.id.ad_body2);
        cta2 = findViewById(R.id.ad_call_to_action2);
        advertiserView2 = findViewById(R.id.ad_advertiser2);
        starRatingView2 = findViewById(R.id.ad_stars2);
        iconView2 = findViewById(R.id.ad_app_icon2);


        headline3 = findViewById(R.id.ad_headline3);
        body3 = findViewById(R.id.ad_body3);
        cta3 = findViewById(R.id.ad_call_to_action3);
        advertiserView3 = findViewById(R.id.ad_advertiser3);
        starRatingView3 = findViewById(R.id.ad_stars3);
        iconView3 = findViewById(R.id.ad_app_icon3);


        headline4 = findViewById(R.id.ad_headline4);
        body4 = findViewById(R.id.ad_body4);
        cta4 = findViewById(R.id.ad_call_to_action4);
        advertiserView4 = findViewById(R.id.ad_advertiser4);
        starRatingView4 = findViewById(R.id.ad_stars4);
        iconView4 = findViewById(R.id.ad_app_icon4);

        nativeCard = findViewById(R.id.nativeCard)
        nativeCard1 = findViewById(R.id.nativeCard1)

        nativeCard2 = findViewById(R.id.nativeCard2)

        nativeCard3 = findViewById(R.id.nativeCard3)

        // Both stay hidden until the view model's visibility LiveData turns them on.
        closeTimer?.visibility = View.GONE
        close?.visibility = View.GONE
    }

    /**
     * The observers are tied to this activity's lifecycle, so updates reach the views only while
     * it is at least started.
     */
    private fun setupObservers() {
        viewModel.secondsLeft.observe(this) { sec ->
            closeTimer?.text = sec.toString()
        }
        viewModel.timerTextVisible.observe(this) { visible ->
            closeTimer?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        viewModel.closeBtnVisible.observe(this) { visible ->
            close?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // dismiss runs before finish, so the caller's callback fires while this activity is still
        // alive. The dismiss call also clears the callback, so a repeated true event cannot fire
        // it twice.
        viewModel.closeEvent.observe(this) { close ->
            if (close) {
                dismiss()
                finish()
            }
        }
    }

    /**
     * Fills only the views of the chosen layout and hides the rest. It then names those views on
     * adView and registers the ad, posts the shown event and the timer start, and wires the close
     * button.
     */
    private fun showAd() {
        val ad = nativeAd
        // The activity has nothing to show, so it hands control back through the dismiss callback
        // right away.
        if (ad == null) {
            dismiss()
            finish()
            return
        }

        // All five branches apply the same rules. Missing body, call to action, rating or
        // advertiser becomes INVISIBLE, so the layout keeps its space. A missing icon becomes
        // GONE, so the space collapses. Each branch shows the container of its own layout and
        // hides the others.
        when (fullScreenType) {

            // Layout 0 only switches the two root containers. The cards inside fullNative1 are
            // left as they are, because that container is hidden.
            0 -> {
                fullNative?.visibility = View.VISIBLE
                fullNative1?.visibility = View.GONE

                headline?.text = ad.headline
                mediaView?.mediaContent = ad.mediaContent

                /** -------------------- BODY -------------------- */
                if (ad.body == null) {
                    body?.visibility = View.INVISIBLE
                } else {
                    body?.visibility = View.VISIBLE
                    body?.text = ad.body
                }

                if (ad.callToAction == null) {
                    cta?.visibility = View.INVISIBLE
                } else {
                    cta?.visibility = View.VISIBLE
                    cta?.text = ad.callToAction
                }

                if (ad.icon == null) {
                    iconView?.visibility = View.GONE
                } else {
                    iconView?.visibility = View.VISIBLE
                    iconView?.setImageDrawable(ad.icon!!.drawable)
                }

                /** -------------------- STAR RATING -------------------- */
                if (ad.starRating == null) {
                    starRatingView?.visibility = View.INVISIBLE
                } else {
                    // The rating is set before the view is made visible, so it never appears with
                    // a stale value.
                    starRatingView?.rating = ad.starRating!!.toFloat()
                    starRatingView?.visibility = View.VISIBLE
                }

                /** -------------------- ADVERTISER -------------------- */
                if (ad.advertiser == null) {
                    advertiserView?.visibility = View.INVISIBLE
                } else {
                    advertiserView?.text = ad.advertiser
                    advertiserView?.visibility = View.VISIBLE
                }
            }

            // Layouts 1 to 4 all put the media into mediaView1 and differ only in which card they
            // show and which suffixed views they fill.
            1 -> {
                fullNative1?.visibility = View.VISIBLE
                fullNative?.visibility = View.GONE
                nativeCard?.visibility = View.VISIBLE
                nativeCard1?.visibility = View.GONE
                nativeCard2?.visibility = View.GONE
                nativeCard3?.visibility = View.GONE

                headline1?.text = ad.headline
                mediaView1?.mediaContent = ad.mediaContent

                /** -------------------- BODY -------------------- */
                if (ad.body == null) {
                    body1?.visibility = View.INVISIBLE
                } else {
                    body1?.visibility = View.VISIBLE
                    body1?.text = ad.body
                }

                if (ad.callToAction == null) {
                    cta1?.visibility = View.INVISIBLE
                } else {
                    cta1?.visibility = View.VISIBLE
                    cta1?.text = ad.callToAction
                }

                if (ad.icon == null) {
                    iconView1?.visibility = View.GONE
                } else {
                    iconView1?.visibility = View.VISIBLE
                    iconView1?.setImageDrawable(ad.icon!!.drawable)
                }

                /** -------------------- STAR RATING -------------------- */
                if (ad.starRating == null) {
                    starRatingView1?.visibility = View.INVISIBLE
                } else {
                    starRatingView1?.rating = ad.starRating!!.toFloat()
                    starRatingView1?.visibility = View.VISIBLE
                }

                /** -------------------- ADVERTISER -------------------- */
                if (ad.advertiser == null) {
                    advertiserView1?.visibility = View.INVISIBLE
                } else {
                    advertiserView1?.text = ad.advertiser
                    advertiserView1?.visibility = View.VISIBLE
                }

            }

            2 -> {
                fullNative1?.visibility = View.VISIBLE
                fullNative?.visibility = View.GONE
                nativeCard?.visibility = View.GONE
                nativeCard1?.visibility = View.VISIBLE
                nativeCard2?.visibility = View.GONE
                nativeCard3?.visibility = View.GONE


                headline2?.text = ad.headline
                // The headline goes to headline2, but the media goes to mediaView1, the media view
                // shared by layouts 1 to 4.
                mediaView1?.mediaContent = ad.mediaContent

                /** -------------------- BODY -------------------- */
                if (ad.body == null) {
                    body2?.visibility = View.INVISIBLE
                } else {
                    body2?.visibility = View.VISIBLE
                    body2?.text = ad.body
                }

                if (ad.callToAction == null) {
                    cta2?.visibility = View.INVISIBLE
                } else {
                    cta2?.visibility = View.VISIBLE
                    cta2?.text = ad.callToAction
                }

                if (ad.icon == null) {
                    iconView2?.visibility = View.GONE
                } else {
                    iconView2?.visibility = View.VISIBLE
                    iconView2?.setImageDrawable(ad.icon!!.drawable)
                }

                /** -------------------- STAR RATING -------------------- */
                if (ad.starRating == null) {
                    starRatingView2?.visibility = View.INVISIBLE
                } else {
                    starRatingView2?.rating = ad.starRating!!.toFloat()
                    starRatingView2?.visibility = View.VISIBLE
                }

                /** -------------------- ADVERTISER -------------------- */
                if (ad.advertiser == null) {
                    advertiserView2?.visibility = View.INVISIBLE
                } else {
                    advertiserView2?.text = ad.advertiser
                    advertiserView2?.visibility = View.VISIBLE
                }

            }

            3 -> {
                fullNative1?.visibility = View.VISIBLE
                fullNative?.visibility = View.GONE
                nativeCard?.visibility = View.GONE
                nativeCard1?.visibility = View.GONE
                nativeCard2?.visibility = View.VISIBLE
                nativeCard3?.visibility = View.GONE


                headline3?.text = ad.headline
                mediaView1?.mediaContent = ad.mediaContent

                /** -------------------- BODY -------------------- */
                if (ad.body == null) {
                    body3?.visibility = View.INVISIBLE
                } else {
                    body3?.visibility = View.VISIBLE
                    body3?.text = ad.body
                }

                if (ad.callToAction == null) {
                    cta3?.visibility = View.INVISIBLE
                } else {
                    cta3?.visibility = View.VISIBLE
                    cta3?.text = ad.callToAction
                }

                if (ad.icon == null) {
                    iconView3?.visibility = View.GONE
                } else {
                    iconView3?.visibility = View.VISIBLE
                    iconView3?.setImageDrawable(ad.icon!!.drawable)
                }

                /** -------------------- STAR RATING -------------------- */
                if (ad.starRating == null) {
                    starRatingView3?.visibility = View.INVISIBLE
                } else {
                    starRatingView3?.rating = ad.starRating!!.toFloat()
                    starRatingView3?.visibility = View.VISIBLE
                }

                /** -------------------- ADVERTISER -------------------- */
                if (ad.advertiser == null) {
                    advertiserView3?.visibility = View.INVISIBLE
                } else {
                    advertiserView3?.text = ad.advertiser
                    advertiserView3?.visibility = View.VISIBLE
                }

            }

            4 -> {
                fullNative1?.visibility = View.VISIBLE
                fullNative?.visibility = View.GONE
                nativeCard?.visibility = View.GONE
                nativeCard1?.visibility = View.GONE
                nativeCard2?.visibility = View.GONE
                nativeCard3?.visibility = View.VISIBLE


                headline4?.text = ad.headline
                mediaView1?.mediaContent = ad.mediaContent

                /** -------------------- BODY -------------------- */
                if (ad.body == null) {
                    body4?.visibility = View.INVISIBLE
                } else {
                    body4?.visibility = View.VISIBLE
                    body4?.text = ad.body
                }

                if (ad.callToAction == null) {
                    cta4?.visibility = View.INVISIBLE
                } else {
                    cta4?.visibility = View.VISIBLE
                    cta4?.text = ad.callToAction
                }

                if (ad.icon == null) {
                    iconView4?.visibility = View.GONE
                } else {
                    iconView4?.visibility = View.VISIBLE
                    iconView4?.setImageDrawable(ad.icon!!.drawable)
                }

                /** -------------------- STAR RATING -------------------- */
                if (ad.starRating == null) {
                    starRatingView4?.visibility = View.INVISIBLE
                } else {
                    starRatingView4?.rating = ad.starRating!!.toFloat()
                    starRatingView4?.visibility = View.VISIBLE
                }

                /** -------------------- ADVERTISER -------------------- */
                if (ad.advertiser == null) {
                    advertiserView4?.visibility = View.INVISIBLE
                } else {
                    advertiserView4?.text = ad.advertiser
                    advertiserView4?.visibility = View.VISIBLE
                }

            }

        }

        // Media view of the layout that is shown
        val mediaViewForAd = when (fullScreenType) {
            // For example, fullScreenType 3 picks mediaView1, the same media view that branch 3
            // filled.
            0 -> mediaView
            1 -> mediaView1
            2 -> mediaView1
            3 -> mediaView1
            4 -> mediaView1
            else -> null
        }

        // The asset views of the layout that is shown are named on the ad view, so taps on them
        // count as clicks on the ad.
        adView?.headlineView = arrayOf(headline, headline1, headline2, headline3, headline4)[fullScreenType]
        // Each array lists the views in layout order 0 to 4, so indexing by fullScreenType picks
        // the set that was just filled. A value outside 0 to 4 would throw here.
        adView?.bodyView = arrayOf(body, body1, body2, body3, body4)[fullScreenType]
        adView?.callToActionView = arrayOf(cta, cta1, cta2, cta3, cta4)[fullScreenType]
        adView?.iconView = arrayOf(iconView, iconView1, iconView2, iconView3, iconView4)[fullScreenType]
        adView?.advertiserView = arrayOf(advertiserView, advertiserView1, advertiserView2, advertiserView3, advertiserView4)[fullScreenType]
        adView?.starRatingView = arrayOf(starRatingView, starRatingView1, starRatingView2, starRatingView3, starRatingView4)[fullScreenType]

        // Registration comes after every asset view has been assigned, so it covers the views of
        // the chosen layout.
        adView?.registerNativeAd(ad, mediaViewForAd)

        // Sets a callback object on the video controller, if the ad has video. Its onVideoEnd only
        // calls the base implementation.
        ad.mediaContent?.videoController?.setVideoLifecycleCallbacks(object :
            VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                super.onVideoEnd()
            }
        })

        // post runs the block later on the main thread, after onCreate has returned, so the shown
        // event and the countdown start only once the view hierarchy is attached. Missing labels
        // are sent as empty strings.
        adView?.post {
            viewModel.trackAdEvent(
                activity = this,
                eventName = eventName ?: "",
                adsType = adsType ?: "",
                status = "FULL_SCREEN_NATIVE_AD_SHOWN",
                adsStateType = AdsManager.AdsStateType.GOOGLE.value,
                adsStateResult = AdsManager.AdsStateResult.SHOWN.value,
                adsId = adsIds ?: "",
                data = "Native Ad Shown",
                adsMaster = "0",
                json = ""
            )

            viewModel.startTimer()
        }

        // The close button only reports the tap to the view model. The actual closing happens
        // through the closeEvent observer.
        close?.setOnClickListener {
            viewModel.onCloseClicked()
        }
    }


    /**
     * Clearing the callback makes later calls do nothing. This matters because the null-ad path,
     * the close event and any repeat call all go through here.
     */
    fun dismiss() {
        onAdsDismiss?.onAdDismiss()
        onAdsDismiss = null
    }

    /**
     * The order matters. Content is set before insets and views are looked up. The timer is
     * initialized before the observers and showAd use it. initViews runs before setupObservers and
     * showAd, so the fields they touch are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replaces all other UI visibility flags with the light status bar flag, which draws dark
        // status bar icons to match the white bar color set below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.navigationBarColor = this.getColor(R.color.white)
        window.statusBarColor = this.getColor(R.color.white)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_full_screen_native)

        // Pads the ad view by the system bar sizes. For example, with a 24-pixel status bar and a
        // 48-pixel navigation bar, it gets top padding 24 and bottom padding 48. The insets are
        // returned so that child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.nativeAdView)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        viewModel.initTimer(this)
        // Back presses go through the same close path as the button, so the view model decides
        // whether closing is allowed yet, instead of the activity finishing at once.
        onBackPressedDispatcher.addCallback(this) {
            viewModel.onCloseClicked()
        }
        initViews()
        setupObservers()
        showAd()

    }

    /**
     * Stops the countdown while the activity is not in the foreground, and onResume restarts it,
     * so the close delay counts only visible time.
     */
    override fun onPause() {
        super.onPause()
        viewModel.pauseTimer()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resumeTimer()
    }

    /**
     * The timer is stopped first, so it cannot tick into an activity that is being torn down.
     */
    override fun onDestroy() {
        viewModel.pauseTimer()
        // The ad is destroyed and the static reference cleared, so a later start without a new
        // setNativeAd takes the null-ad path in showAd.
        nativeAd?.destroy()
        nativeAd = null
        // Relies on setNativeAd having set adsType and the calling activity before this activity
        // was started. The next ad is preloaded only after the current one has been destroyed and
        // cleared, on the calling activity, since this one is finishing.
        FullScreenNativeManager.preLoad(callerActivity!!,adsType!!)
        super.onDestroy()
    }

}
