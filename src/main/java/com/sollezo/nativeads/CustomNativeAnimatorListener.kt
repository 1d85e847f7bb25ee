/*
 * Hides a progress bar the moment the animation it listens to starts; other animator events keep
 * the adapter's empty defaults.
 */
package com.sollezo.nativeads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ProgressBar

/**
 * Hides the progress bar of the config-driven custom native once its Lottie animation starts.
 */
class CustomNativeAnimatorListener(
    private val progressBar: ProgressBar
) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator) {
        progressBar.visibility = View.GONE
    }
}
