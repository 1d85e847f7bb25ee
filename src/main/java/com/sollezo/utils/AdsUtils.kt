package com.sollezo.utils

import android.os.Handler
import android.os.Looper

/**
 * These post the callback to the main looper, so listeners may touch UI; it runs later, never
 * inline.
 */
fun AdsUtils.OnAdsDismiss.onAdDismissMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss()
    }

}
fun AdsUtils.VideoAdShownListener.onAdDismissMainThread(isAdShown: Boolean) {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss(isAdShown)
    }

}
fun AdsUtils.OnAppOpenAdsDismiss.onAdDismissMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss()
    }

}
fun AdsUtils.OnAppOpenAdsDismiss.onAdsFailedMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdsFailed()
    }
}
