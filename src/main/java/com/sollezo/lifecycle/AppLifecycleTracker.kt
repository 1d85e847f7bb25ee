/*
 * Tracks app and activity lifecycle from one object that is both an activity-lifecycle callback
 * and a lifecycle observer. Each activity start or resume becomes PdAppOpenAds' current activity,
 * and a counter of started activities marks whether the app is in the foreground. On owner start,
 * an app-open ad is shown unless it has been suppressed. Separately, startTracking arms a one-shot
 * timer that fires on the first resume after an activity stop. Activity destruction is forwarded
 * to the native and banner ad managers.
 */
package com.sollezo.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sollezo.AppOpenAds.PdAppOpenAds
import com.sollezo.banner.BannerManager
import com.sollezo.nativeads.NativeManager

object AppLifecycleTracker :
    Application.ActivityLifecycleCallbacks,
    DefaultLifecycleObserver {

    /**
     * While false, the next onStart skips the ad and sets this back to true, so each clear
     * suppresses exactly one show.
     */
    var isShowPdAppOpen: Boolean = true
    /**
     * While true, onStart shows no app-open ad and leaves isShowPdAppOpen unchanged.
     */
    var isShowingSdkAds: Boolean = false
    var appForeGroundCheck = false

    /**
     * Count of activities that have started but not yet stopped; reaching zero clears
     * pdIsAppInForeground.
     */
    private var numberActivitiesStart = 0
    private var pdIsAppInForeground = false

    private var lastBackgroundTime = 0L

    private var openTime = 0L
    private var appWentBackground = false
    private var waitingForReturn = false

    private var callback: ((Long) -> Unit)? = null

    /**
     * The callback gets the milliseconds since this call, delivered on the first resume after any
     * activity stop. Called at 1000, stopped, then resumed at 6000, it receives 5000.
     */
    fun startTracking(onReturned: (Long) -> Unit) {
        openTime = System.currentTimeMillis()
        waitingForReturn = true
        appWentBackground = false
        callback = onReturned
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        appForeGroundCheck = true
        // On return to foreground show the app-open ad, unless it was suppressed once
        if (!isShowingSdkAds) {
            if (!isShowPdAppOpen) {
                isShowPdAppOpen = true
            } else {
                // The ad is shown only if PdAppOpenAds already holds an activity, which the
                // activity callbacks below keep set.
                PdAppOpenAds.getCurrentActivity()?.let { activity ->
                    PdAppOpenAds.showAppOpenAd(activity)
                    return
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        appForeGroundCheck = false
    }

    override fun onActivityStarted(activity: Activity) {
        PdAppOpenAds.currentActivity = activity
        if (numberActivitiesStart == 0 && !pdIsAppInForeground) pdIsAppInForeground = true
        numberActivitiesStart++
    }

    override fun onActivityStopped(activity: Activity) {
        // Without this flag, a resume with no stop in between, such as after a dialog, would fire
        // the callback too early.
        if (waitingForReturn) {
            appWentBackground = true
        }
        try {
            numberActivitiesStart -= 1
            if (numberActivitiesStart == 0) pdIsAppInForeground = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is stamped on every activity stop, even while other activities are still started.
        lastBackgroundTime = System.currentTimeMillis()
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {
        PdAppOpenAds.currentActivity = activity
        if (waitingForReturn && appWentBackground) {
            waitingForReturn = false
            val delay = System.currentTimeMillis() - openTime
            callback?.invoke(delay)
            // The callback is cleared so that it fires only once per startTracking.
            callback = null
        }
        pdIsAppInForeground = true
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
    }

    override fun onActivityDestroyed(activity: Activity) {
        NativeManager.onActivityDestroyed(activity)
        BannerManager.onActivityDestroyed(activity)
    }
}
