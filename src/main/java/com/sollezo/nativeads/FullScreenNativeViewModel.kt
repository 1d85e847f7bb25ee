/*
 * Runs the close countdown for a full-screen native ad and exposes it as LiveData. initTimer loads
 * the length in seconds, and startTimer posts a one-second runnable on a main-thread Handler; each
 * tick lowers secondsLeft until the close button is shown. pauseTimer and resumeTimer share
 * remainingTime and startTime to carry the countdown across pauses. initTimer must run before
 * startTimer so that secondsLeft has a value. Ad analytics go to the repository on a background
 * coroutine.
 */
package com.sollezo.nativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollezo.repo.AdsRepository
import com.sollezo.repo.AdsRepositoryImpl
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FullScreenNativeViewModel(
    private val repository: AdsRepository = AdsRepositoryImpl()
) : ViewModel() {

    // ===== Timer State =====
    private val _secondsLeft = MutableLiveData<Int>()
    val secondsLeft: LiveData<Int> = _secondsLeft

    private val _canClose = MutableLiveData(false)
    val canClose: LiveData<Boolean> = _canClose

    // ===== One-time UI Event =====
    private val _closeEvent = MutableLiveData<Boolean>()
    val closeEvent: LiveData<Boolean> = _closeEvent

    // ===== UI Visibility =====
    private val _timerTextVisible = MutableLiveData(false)
    val timerTextVisible: LiveData<Boolean> = _timerTextVisible

    private val _closeBtnVisible = MutableLiveData(false)
    val closeBtnVisible: LiveData<Boolean> = _closeBtnVisible

    // ===== Internal Timer Control =====
    private var remainingTime: Long = 0L
    private var startTime: Long = 0L
    private var timerRunning = false

    /**
     * Bound to the main looper so the runnable can set LiveData values directly, since setValue
     * requires the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val countdownRunnable = object : Runnable {
        override fun run() {
            val current = _secondsLeft.value ?: 0
            // Finishes on the tick that would show zero: starting from 3, the screen shows 2, then
            // 1, and the third tick enables closing, so the wait spans sec seconds.
            if (current > 1) {
                _secondsLeft.value = current - 1
                handler.postDelayed(this, 1_000L)
            } else {
                // Timer finished
                _canClose.value = true
                _timerTextVisible.value = false
                _closeBtnVisible.value = true
                timerRunning = false
            }
        }
    }

    // ===== Init Timer =====
    fun initTimer(activity: Activity) {
        val adsSharedPrefs = AdsSharedPrefs(activity)
        val adsConfig = adsSharedPrefs.adsConfig
        val fullScreenNative = adsConfig.fullScreenNative
        // Uses the configured fullScreenNative seconds when present, otherwise 20 seconds.
        val sec = if (fullScreenNative != null && !AdsUtils().isStringNullOrEmpty(fullScreenNative)) {
            Integer.parseInt(fullScreenNative)
        } else {
            20
        }
        _secondsLeft.value = sec
        // Kept in milliseconds so pauseTimer can subtract the real elapsed time.
        remainingTime = sec * 1000L
    }

    // ===== Start Timer =====
    fun startTimer() {
        // Stops a second copy of countdownRunnable from being posted, which would make the count
        // fall twice as fast.
        if (_canClose.value == true || timerRunning) return

        timerRunning = true
        // Marks the start of the current running stretch; pauseTimer measures elapsed time from
        // here.
        startTime = System.currentTimeMillis()
        _timerTextVisible.value = true
        _closeBtnVisible.value = false

        handler.postDelayed(countdownRunnable, 1_000L)
    }

    // ===== Pause Timer =====
    fun pauseTimer() {
        if (!timerRunning) return

        handler.removeCallbacks(countdownRunnable)

        // Only a pause recalculates remainingTime: for example, 20000 ms remaining and a pause
        // after 4500 ms leaves 15500 ms, shown as 16 seconds after rounding up.
        val elapsed = System.currentTimeMillis() - startTime
        remainingTime -= elapsed

        _secondsLeft.value = Math.ceil(remainingTime / 1000.0).toInt()
        timerRunning = false
    }

    // ===== Resume Timer =====
    fun resumeTimer() {
        if (_canClose.value == true || remainingTime <= 0) return
        startTimer()
    }

    // ===== Close Clicked =====
    fun onCloseClicked() {
        if (_canClose.value == true) {
            _closeEvent.value = true
        }
    }

    // ===== Analytics =====
    fun trackAdEvent(
        activity: Activity,
        eventName: String,
        adsType: String,
        status: String,
        adsStateType: String,
        adsStateResult: String,
        adsId: String,
        data: String,
        adsMaster: String,
        json: String
    ) {
        // Runs on the IO dispatcher inside viewModelScope, so the call is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            // The subtype, rewardOrNative and installed flags are fixed here, and data is sent as
            // the fail reason.
            repository.adsEvent(
                activity = activity,
                eventName = eventName,
                adsType = adsType,
                adsSubType = "INTERSTITIAL_ADS",
                adsState = status,
                adsStateType = adsStateType,
                adsStateResult = adsStateResult,
                adsUnitId = adsId,
                adsFailReason = data,
                json = json,
                adsMaster = adsMaster,
                rewardOrNative = true,
                isAppReTargeting = false,
                isAppIsInstalled = false,
                installedAdUnitId = "",
            )
        }
    }

    // ===== Cleanup =====
    override fun onCleared() {
        // Drops any pending tick so the runnable does not fire after the ViewModel is gone.
        handler.removeCallbacks(countdownRunnable)
        super.onCleared()
    }
}
