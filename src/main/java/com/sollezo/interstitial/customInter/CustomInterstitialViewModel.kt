/*
 * Drives a full-screen custom interstitial ad: it holds the ad model, runs its countdown, reports
 * the impression, and turns clicks into redirect actions, all exposed to the screen through
 * LiveData. The screen calls initAd first, starts the clock through onWebPageLoaded or
 * onResourceReady, pauses and resumes it, and calls onTick repeatedly with a time from
 * System.currentTimeMillis, since startTime uses that clock. When the countdown ends, the ad
 * either shows the close button at once or enters an arrow stage with a 5-second circle progress.
 * The arrow stage ends in the black layout, after which the close button appears 5 seconds later.
 * Every click handler prefers opening an installed app over following the redirect URL.
 */
package com.sollezo.interstitial.customInter

import android.app.Activity
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollezo.repo.AdsRepository
import com.sollezo.repo.AdsRepositoryImpl
import com.sollezo.utils.AdsUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that a default ViewModel factory can use.
 */
class CustomInterstitialViewModel(
    private val repository: AdsRepository = AdsRepositoryImpl()
) : ViewModel() {

    private val _adData = MutableLiveData<CustomInterstitialAdModel?>()
    val adData: LiveData<CustomInterstitialAdModel?> get() = _adData

    /**
     * Returns false before initAd runs; otherwise the result depends on whether adsType is
     * non-empty and on what AdsUtils.isFlagEnabled returns for it.
     */
    fun isWebViewCampaign(): Boolean {
        val ad = _adData.value ?: return false
        if (!AdsUtils().isStringNullOrEmpty(ad.adsType) && AdsUtils().isFlagEnabled(
                ad.adsType
            )
        ) return true
        return false
    }

    /**
     * Requires initAd to have run, because the non-null assertions throw while _adData is null.
     */
    fun isOnResumeInstalledApp(activity: Activity): Boolean {
        return if (!_adData.value!!.packageName.isNullOrEmpty()) {
            AdsUtils().isAppInstalled(activity, _adData.value!!.packageName)
        } else {
            false
        }
    }

    /**
     * An icon campaign is a non-web ad with an empty image field.
     */
    fun isIconCampaign(): Boolean {
        val ad = _adData.value ?: return false
        return !isWebViewCampaign() && AdsUtils().isStringNullOrEmpty(ad.image)
    }

    private val _timerProgress = MutableLiveData<Int>()
    val timerProgress: LiveData<Int> get() = _timerProgress

    private val _timerText = MutableLiveData<String>()
    val timerText: LiveData<String> get() = _timerText

    private val _showCloseButton = MutableLiveData(false)
    val showCloseButton: LiveData<Boolean> get() = _showCloseButton

    private val _arrowContainerVisible = MutableLiveData(false)
    val arrowContainerVisible: LiveData<Boolean> get() = _arrowContainerVisible

    private val _blackLayoutVisible = MutableLiveData(false)
    val blackLayoutVisible: LiveData<Boolean> get() = _blackLayoutVisible

    private val _showBottomSheet = MutableLiveData(false)
    val showBottomSheet: LiveData<Boolean> get() = _showBottomSheet

    private val _circleProgress = MutableLiveData<Int>()
    val circleProgress: LiveData<Int> get() = _circleProgress

    sealed class ClickAction {
        class AppOpenRedirect(val packageName: String?, val event: String) : ClickAction()
        class PackageRedirect(val packageName: String?, val redirectUrl: String?, val event: String) :
            ClickAction()

        class ChromeTab(val ad: CustomInterstitialAdModel, val event: String) : ClickAction()
    }

    private val _clickEvent = MutableLiveData<ClickAction?>()
    val clickEvent: LiveData<ClickAction?> get() = _clickEvent

    private val _closeEvent = MutableLiveData<Boolean>()
    val closeEvent: LiveData<Boolean> get() = _closeEvent

    private val _adShowCallback = MutableLiveData<Boolean>()
    val adShowCallback: LiveData<Boolean> get() = _adShowCallback

    private val _adFailedCallback = MutableLiveData<String?>()
    val adFailedCallback: LiveData<String?> get() = _adFailedCallback

    /**
     * Default countdown length; initAd replaces it from the model.
     */
    private var totalDurationSeconds = 10
    private var isTimerStarted = false
    private var isTimerFinished = false
    private var isEndDelayStarted = false
    private var impressionFired = false
    var isWebLoaded = false

    /**
     * startTime is a virtual start moved forward by any paused span, so currentTime minus
     * startTime is always active elapsed time.
     */
    private var startTime = 0L
    private var pausedTime = 0L
    private var impressionStartTime = 0L
    private var endDelayStartTime = 0L
    private var endDelayPausedTime = 0L
    private var closeDelayStartTime = 0L
    /**
     * Length of the arrow-stage circle progress, in milliseconds.
     */
    private val endDelayDuration = 5000L
    var hasRedirected = false
    var adOrientation: String? = null

    /**
     * Once true, an arrow click on a non-web ad switches to the black layout instead of
     * redirecting.
     */
    var isDoubleArrowTimerOver = false

    fun initAd(model: CustomInterstitialAdModel) {
        _adData.value = model
        isWebLoaded = false
        // A missing or non-numeric timer falls back to 10, so "15" gives 15 seconds and "abc"
        // gives 10.
        totalDurationSeconds = model.timer?.toIntOrNull() ?: 10
        _timerText.value = totalDurationSeconds.toString()
    }

    fun onWebPageLoaded() {
        Log.d("CustomInterstitialAdFlow", "onWebPageLoaded: page load completed")
        // Guards against repeated page-finished callbacks restarting the clock.
        if (!isWebLoaded) {
            isWebLoaded = true
            startTimer()
        }
    }

    fun onResourceReady() {
        Log.d("CustomInterstitialAdFlow", "onResourceReady: resource ready")
        // The show callback fires only once, but startTimer runs on every call and resumes from
        // the stored pausedTime.
        if (_adShowCallback.value != true) {
            _adShowCallback.value = true
        }
        startTimer()
    }

    fun onLoadFailed(errorMessage: String) {
        Log.e("CustomInterstitialAdFlow", "onLoadFailed: $errorMessage")
        // A failure is both reported and turned into an immediate close request.
        _adFailedCallback.value = errorMessage
        // Close the ad as soon as loading fails
        _closeEvent.value = true
    }

    fun startTimer() {
        Log.d("CustomInterstitialAdFlow", "startTimer: isTimerStarted = true")
        isTimerStarted = true
        // For example, pausing at 3000 ms elapsed stores pausedTime 3000, and resuming at time T
        // sets startTime to T-3000, so elapsed time continues from 3000. Before any pause,
        // pausedTime is 0, so this is a fresh start.
        startTime = System.currentTimeMillis() - pausedTime
        if (isEndDelayStarted) {
            endDelayStartTime = System.currentTimeMillis() - endDelayPausedTime
        }
    }

    fun pauseTimer() {
        if (isTimerStarted) {
            // Stores the elapsed duration at the pause rather than a timestamp, and startTimer
            // subtracts it back out.
            pausedTime = System.currentTimeMillis() - startTime
            if (isEndDelayStarted) {
                endDelayPausedTime = System.currentTimeMillis() - endDelayStartTime
            }
        }
    }

    fun onTick(currentTime: Long, isAdVisible: Boolean) {
        // Ticks do nothing until startTimer has run, and they also do nothing after the ad has
        // finished.
        if (!isTimerStarted || isTimerFinished) return

        val elapsed = currentTime - startTime

        if (!impressionFired) {
            if (isAdVisible) {
                // The impression needs 1000 ms of continuous visibility, and any invisible tick
                // resets the window.
                if (impressionStartTime == 0L) impressionStartTime = currentTime
                if (currentTime - impressionStartTime >= 1000) {
                    impressionFired = true
                    CustomInterstitialActivity.callback?.onAdImpression()
                }
            } else {
                impressionStartTime = 0L
            }
        }

        if (!isEndDelayStarted) {
            // Progress uses a 0 to 1000 scale. With 10 seconds and 2500 ms elapsed, the result is
            // 250.
            val progress = ((elapsed.toFloat() / (totalDurationSeconds * 1000)) * 1000).toInt()
            _timerProgress.value = progress
            // Adding 999 rounds up to whole seconds. With 10 s, elapsed 2500 gives 8499/1000 = 8,
            // elapsed 9001 gives 1, and elapsed 10000 gives 0, which shows an empty text.
            val remaining = ((totalDurationSeconds * 1000 - elapsed + 999) / 1000).toInt().coerceAtLeast(0)
            // Once the black layout is shown, the countdown text is left alone.
            if (_blackLayoutVisible.value != true) {
                if (remaining > 0) {
                    _timerText.value = "$remaining"
                } else {
                    _timerText.value = ""
                }
            }

            if (elapsed >= totalDurationSeconds * 1000L) {
                _timerText.value = ""
                _timerProgress.value = 1000
                val ad = _adData.value
                if (_adData.value?.adsType == "1") {
                    Log.d(
                        "CustomInterstitialAdFlow",
                        "onTick completed: totalDuration = $totalDurationSeconds, isIconCampaign = ${isIconCampaign()}, isWebViewCampaign = ${isWebViewCampaign()}, redirectUrl = '${ad?.redirectUrl}'"
                    )
                }
                // Show the arrow unless it's an icon campaign or a web campaign without a redirect URL
                if (!isIconCampaign() && (!isWebViewCampaign() || (ad != null && !AdsUtils().isStringNullOrEmpty(
                        ad.redirectUrl
                    )))
                ) {
                    // isTimerStarted stays true here, so later ticks fall through to the end-delay
                    // branch below.
                    isEndDelayStarted = true
                    _arrowContainerVisible.value = true
                } else {
                    // The ad finishes with no arrow stage and goes straight to the close button.
                    isTimerStarted = false
                    isTimerFinished = true
                    _showCloseButton.value = true
                }
            }
        } else {
            // Web campaigns show no circle progress during the arrow stage.
            if (!isWebViewCampaign()) {
                // A zero value marks the first end-delay tick, unless startTimer already set a
                // value on resume.
                if (endDelayStartTime == 0L) endDelayStartTime = currentTime
                val endElapsed = currentTime - endDelayStartTime
                // For example, 2000 ms into the 5000 ms delay gives a progress of 400.
                val progress = ((endElapsed.toFloat() / endDelayDuration) * 1000).toInt()
                _circleProgress.value = progress.coerceAtMost(1000)

                if (endElapsed >= endDelayDuration) {
                    _circleProgress.value = 1000
                    // Ticks continue after this, but they only write 1000 again.
                    isDoubleArrowTimerOver = true
                }
            }
        }
    }

    fun transitionToBlackLayout() {
        Log.d("CustomInterstitialAdFlow", "transitionToBlackLayout triggered")
        // Repeated calls have no effect once the black layout is visible.
        if (_blackLayoutVisible.value == true) return
        isTimerStarted = false
        _arrowContainerVisible.value = false
        _blackLayoutVisible.value = true
        // Runs in viewModelScope, so the delayed close button is cancelled if the ViewModel is
        // cleared first.
        viewModelScope.launch {
            delay(5000)
            isTimerFinished = true
            _timerText.value = ""
            _showCloseButton.value = true
        }
    }

    /**
     * Unlike the black layout, this ends the ad immediately and gives no close-button delay.
     */
    fun transitionToBottomSheet() {
        isTimerStarted = false
        isTimerFinished = true
        _arrowContainerVisible.value = false
        _timerText.value = ""
        _showBottomSheet.value = true
    }

    fun onArrowClicked(activity: Activity) {
        val ad = _adData.value
        if (_adData.value?.adsType == "1") {
            Log.d(
                "CustomInterstitialAdFlow",
                "onArrowClicked: isWebViewCampaign = ${isWebViewCampaign()}, hasRedirected = $hasRedirected, isTimerFinished = $isTimerFinished"
            )
        }
        // Arrow clicks are ignored after the ad finishes or before an ad exists. This path does
        // not check AdsUtils.canClick.
        if (isTimerFinished || ad == null) return
        hasRedirected = true

        // A non-web ad whose 5-second arrow progress has completed goes to the black layout. In
        // every other case the click redirects.
        if (!isWebViewCampaign() && isDoubleArrowTimerOver) {
            transitionToBlackLayout()
        } else {
            // First check if the target app is already installed
            if (!ad.packageName.isNullOrEmpty() && AdsUtils().isAppInstalled(activity, ad.packageName)) {
                _clickEvent.value = ClickAction.AppOpenRedirect(ad.packageName, "ARROW_BTN")
                return
            }
            // If not installed, use the redirect URL logic
            if (ad.redirectUrl != null && !AdsUtils().isStringNullOrEmpty(ad.redirectUrl)) {
                // An isS2S value of "1" selects a package redirect. Any other value opens a Chrome
                // tab with the whole ad.
                if (ad.isS2S != null && !AdsUtils().isStringNullOrEmpty(ad.isS2S) && ad.isS2S == "1") {
                    _clickEvent.value =
                        ClickAction.PackageRedirect(ad.packageName, ad.redirectUrl, "ARROW_BTN")
                } else {
                    _clickEvent.value = ClickAction.ChromeTab(ad, "ARROW_BTN")
                }
            }
        }
    }

    /**
     * If the video ends during the arrow stage, it moves to the black layout. Otherwise it has no
     * effect.
     */
    fun onVideoCompleted() {
        if (_arrowContainerVisible.value == true) {
            transitionToBlackLayout()
        }
    }

    fun onAdImageClicked(activity: Activity) {
        // Returns early whenever AdsUtils.canClick reports false.
        if (!AdsUtils.canClick()) return
        val ad = _adData.value ?: return
        // First check if the target app is already installed
        if (!ad.packageName.isNullOrEmpty() && AdsUtils().isAppInstalled(activity, ad.packageName)) {
            _clickEvent.value = ClickAction.AppOpenRedirect(ad.packageName, "AD_IMAGE")
            return
        }
        // If not installed, use the redirect URL logic
        if (ad.redirectUrl != null && !AdsUtils().isStringNullOrEmpty(ad.redirectUrl)) {
            if (ad.isS2S != null && !AdsUtils().isStringNullOrEmpty(ad.isS2S) && ad.isS2S == "1") {
                _clickEvent.value = ClickAction.PackageRedirect(ad.packageName, ad.redirectUrl, "AD_IMAGE")
            } else {
                _clickEvent.value = ClickAction.ChromeTab(ad, "AD_IMAGE")
            }
        }
    }

    /**
     * Uses the same routing as onAdImageClicked and differs only in the BOTTOM_BTN event label.
     */
    fun onCardBtnClicked(activity: Activity) {
        if (!AdsUtils.canClick()) return
        val ad = _adData.value ?: return
        // First check if the target app is already installed
        if (!ad.packageName.isNullOrEmpty() && AdsUtils().isAppInstalled(activity, ad.packageName)) {
            _clickEvent.value = ClickAction.AppOpenRedirect(ad.packageName, "BOTTOM_BTN")
            return
        }
        // If not installed, use the redirect URL logic
        if (ad.redirectUrl != null && !AdsUtils().isStringNullOrEmpty(ad.redirectUrl)) {
            if (ad.isS2S != null && !AdsUtils().isStringNullOrEmpty(ad.isS2S) && ad.isS2S == "1") {
                _clickEvent.value =
                    ClickAction.PackageRedirect(ad.packageName, ad.redirectUrl, "BOTTOM_BTN")
            } else {
                _clickEvent.value = ClickAction.ChromeTab(ad, "BOTTOM_BTN")
            }
        }
    }

    /**
     * Uses the same routing, labelled LOTTIE_BTN.
     */
    fun onBtnCardClicked(activity: Activity) {
        if (!AdsUtils.canClick()) return
        val ad = _adData.value ?: return
        // First check if the target app is already installed
        if (!ad.packageName.isNullOrEmpty() && AdsUtils().isAppInstalled(activity, ad.packageName)) {
            _clickEvent.value = ClickAction.AppOpenRedirect(ad.packageName, "LOTTIE_BTN")
            return
        }
        // If not installed, use the redirect URL logic
        if (ad.redirectUrl != null && !AdsUtils().isStringNullOrEmpty(ad.redirectUrl)) {
            if (ad.isS2S != null && !AdsUtils().isStringNullOrEmpty(ad.isS2S) && ad.isS2S == "1") {
                _clickEvent.value =
                    ClickAction.PackageRedirect(ad.packageName, ad.redirectUrl, "LOTTIE_BTN")
            } else {
                _clickEvent.value = ClickAction.ChromeTab(ad, "LOTTIE_BTN")
            }
        }
    }

    /**
     * The observer should call this after handling an action, because LiveData re-delivers its
     * last value to new observers.
     */
    fun clearClickEvent() {
        _clickEvent.value = null
    }

    fun onCloseClicked() {
        Log.d("CustomInterstitialAdFlow", "onCloseClicked called")
        _closeEvent.value = true
    }
}
