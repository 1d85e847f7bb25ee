/*
 * Runs a rewarded sequence of several CustomInterstitialAdModel entries played back to back under
 * one countdown, and exposes all UI state and events as LiveData. initAds must run first to set
 * the list and the total duration. The host then calls startTimer, feeds onTick the current time
 * and ad visibility, and calls pauseTimer when paused. From elapsed time, onTick derives the
 * progress, the remaining seconds and the active ad, and fires the impression after one second of
 * visibility. At the end it emits the reward and shows either the redirect arrow or the close UI.
 */
package com.sollezo.reward.customReward

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.utils.AdsUtils

class CustomRewardedViewModel : ViewModel() {

    // --- Ad List & Index ---
    private val _adList = MutableLiveData<List<CustomInterstitialAdModel>>()
    val adList: LiveData<List<CustomInterstitialAdModel>> = _adList

    private val _currentIndex = MutableLiveData<Int>()
    val currentIndex: LiveData<Int> = _currentIndex

    // --- Timer ---
    private val _timerProgress = MutableLiveData<Int>()
    val timerProgress: LiveData<Int> = _timerProgress

    private val _timerText = MutableLiveData<String>()
    val timerText: LiveData<String> = _timerText

    private val _isTimerFinished = MutableLiveData(false)
    val isTimerFinished: LiveData<Boolean> = _isTimerFinished

    // --- Callbacks ---
    private val _adImpressionCallback = MutableLiveData<Boolean>()
    val adImpressionCallback: LiveData<Boolean> = _adImpressionCallback

    private val _adShowCallback = MutableLiveData<Boolean>()
    val adShowCallback: LiveData<Boolean> = _adShowCallback

    // --- User Actions / Events ---
    private val _earnRewardEvent = MutableLiveData<Boolean>()
    val earnRewardEvent: LiveData<Boolean> = _earnRewardEvent

    private val _closeEvent = MutableLiveData<Boolean>()
    val closeEvent: LiveData<Boolean> = _closeEvent

    private val _showCloseUiEvent = MutableLiveData<Boolean>()
    val showCloseUiEvent: LiveData<Boolean> = _showCloseUiEvent

    // --- UI Visibility States ---
    private val _arrowContainerVisible = MutableLiveData(false)
    val arrowContainerVisible: LiveData<Boolean> = _arrowContainerVisible

    private val _blackLayoutVisible = MutableLiveData(false)
    val blackLayoutVisible: LiveData<Boolean> = _blackLayoutVisible

    private val _showBottomSheet = MutableLiveData(false)
    val showBottomSheet: LiveData<Boolean> = _showBottomSheet

    /**
     * Not read or written by any method in this class.
     */
    var hasRedirected: Boolean = false

    private val _circleProgress = MutableLiveData<Int>()
    val circleProgress: LiveData<Int> = _circleProgress

    // --- Private State Fields ---
    private var ads: List<CustomInterstitialAdModel> = emptyList()
    private var totalDuration = 0
    private var isFinished = false

    // Impression tracking
    private var impressionFired = false
    /**
     * Zero means no visibility window is open yet.
     */
    private var impressionStartTime = 0L

    private var startTime = 0L
    private var pausedTime = 0L
    private var isTimerStarted = false

    // End-delay tracking
    private var isEndDelayStarted = false
    private var endDelayStartTime = 0L
    private var endDelayPausedTime = 0L
    /**
     * Length of the end delay in milliseconds.
     */
    private val endDelayDuration = 5000L

    // --- Helpers ---
    fun isWebViewCampaign(): Boolean {
        // A missing index falls back to 0. An empty list or an out-of-range index gives false.
        val ad = ads.getOrNull(_currentIndex.value ?: 0) ?: return false
        return !AdsUtils().isStringNullOrEmpty(ad.adsType)
                && AdsUtils().isFlagEnabled(ad.adsType)
    }

    fun isOnResumeInstalledApp(activity: Activity): Boolean {
        // When the current ad has no package name, this returns false without checking
        // installation.
        if (ads.getOrNull(currentIndex.value ?: 0)!!.packageName.isNullOrEmpty()) {
            return false
        }
        return AdsUtils().isAppInstalled(activity, ads.getOrNull(currentIndex.value ?: 0)!!.packageName)
    }

    fun isIconCampaign(): Boolean {
        val ad = ads.getOrNull(_currentIndex.value ?: 0) ?: return false
        // An icon campaign is a non-web ad whose image is null or empty.
        return !isWebViewCampaign() && AdsUtils().isStringNullOrEmpty(ad.image)
    }

    // --- Initialization ---
    fun initAds(adList: List<CustomInterstitialAdModel>) {
        ads = adList
        _adList.value = adList
        // Each ad lasts its timer in seconds, or 10 when timer is null or not a number. For
        // example, timers "5", null and "x" give 5+10+10 = 25.
        totalDuration = adList.sumOf { it.timer?.toIntOrNull() ?: 10 }
        _currentIndex.value = 0
        _timerProgress.value = 0
        _timerText.value = totalDuration.toString()
    }

    // --- Timer Controls ---
    fun startTimer() {
        if (isFinished) return
        isTimerStarted = true
        // Subtracting pausedTime moves the start back so that elapsed time resumes where it
        // stopped. If the pause came after 4000 ms, a restart at T gives a startTime of T-4000.
        startTime = System.currentTimeMillis() - pausedTime

        if (isEndDelayStarted) {
            endDelayStartTime = System.currentTimeMillis() - endDelayPausedTime
        }
    }

    fun pauseTimer() {
        if (!isTimerStarted) return
        // Stores the elapsed milliseconds rather than a timestamp, so that startTime can reuse it.
        pausedTime = System.currentTimeMillis() - startTime

        if (isEndDelayStarted) {
            endDelayPausedTime = System.currentTimeMillis() - endDelayStartTime
        }
        isTimerStarted = false
    }

    // --- Tick Logic ---
    fun onTick(currentTime: Long, isAdVisible: Boolean) {
        if (!isTimerStarted || isFinished) return

        if (!isEndDelayStarted) {
            val elapsed = currentTime - startTime

            // Handle impression
            if (!impressionFired) {
                if (isAdVisible) {
                    // The impression needs 1000 ms of continuous visibility. Any invisible tick
                    // resets the window to 0.
                    if (impressionStartTime == 0L) impressionStartTime = currentTime
                    if (currentTime - impressionStartTime >= 1000L) {
                        impressionFired = true
                        _adImpressionCallback.value = true
                    }
                } else {
                    impressionStartTime = 0L
                }
            }

            // Progress
            val progress = (elapsed.toFloat() / (totalDuration * 1000)) * 1000
            _timerProgress.value = progress.toInt()

            // Remaining seconds
            val remainingSeconds = ((totalDuration * 1000 - elapsed + 999) / 1000).toInt().coerceAtLeast(0)
            // The text is left unchanged while the black layout is visible.
            if (_blackLayoutVisible.value != true) {
                _timerText.value = if (remainingSeconds > 0) remainingSeconds.toString() else ""
            }

            // Ad switching
            val currentSeconds = (elapsed / 1000).toInt()
            var accumulated = 0
            for (i in ads.indices) {
                val adDuration = ads[i].timer?.toIntOrNull() ?: 10
                accumulated += adDuration
                if (currentSeconds < accumulated) {
                    if (_currentIndex.value != i) _currentIndex.value = i
                    break
                }
            }

            // End of rewarded part
            if (elapsed >= totalDuration * 1000L) {
                _timerText.value = ""
                _timerProgress.value = 1000
                _earnRewardEvent.value = true

                val currentAd = ads.getOrNull(_currentIndex.value ?: 0)
                // A web campaign with a redirect URL stops ticking but stays unfinished and shows
                // the arrow. Because isFinished is false, a later startTimer restarts ticking.
                if (isWebViewCampaign() && currentAd != null && !AdsUtils().isStringNullOrEmpty(
                        currentAd.redirectUrl)
                ) {
                    isFinished = false
                    isTimerStarted = false
                    _arrowContainerVisible.value = true
                } else {

                        // Any other campaign finishes for good and shows the close UI.
                        isFinished = true
                        _isTimerFinished.value = true
                        isTimerStarted = false
                        _showCloseUiEvent.value = true

                }
            }
        } else {
            // End delay before showing close
            if (isWebViewCampaign()) return
             // The delay starts on its first tick. After 5000 ms the run ends the same way as a
             // non-web finish, including the reward.
             if (endDelayStartTime == 0L) endDelayStartTime = currentTime
                if ((currentTime - endDelayStartTime) >= endDelayDuration) {
                    isFinished = true
                    _isTimerFinished.value = true
                    isTimerStarted = false
                    _earnRewardEvent.value = true
                    _showCloseUiEvent.value = true
            }
        }
    }


    // --- User Actions ---
    fun onArrowClicked() {

    }

    fun onAdShowTriggered() {
        // Only emits the event. Observers perform the actual show.
        _adShowCallback.value = true
    }

    fun onCloseClicked() {
        _closeEvent.value = true
    }

    fun transitionToBottomSheet() {
        // Setting isFinished makes later startTimer and onTick calls return immediately, so the
        // bottom sheet replaces the countdown for good.
        isFinished = true
        _isTimerFinished.value = true
        isTimerStarted = false
        _arrowContainerVisible.value = false
        _timerText.value = ""
        _showBottomSheet.value = true
    }
}
