package com.sollezo.interstitial.customInter

import android.graphics.drawable.Drawable
import com.sollezo.R
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

/**
 * ImageRequestListener
 *
 * Creative-loading callback for Glide.
 *
 * Responsibilities:
 * - Report load success/failure back into the ViewModel
 * - Switch layout based on the creative's orientation
 *
 * @param activity Activity hosting the interstitial layout.
 */
class ImageRequestListener(
    private val activity: CustomInterstitialActivity
) : RequestListener<Drawable> {

    /**
     * Handle Glide failure callback and forward the error message into the ViewModel.
     *
     * @param e Glide exception (may be null).
     * @param model Image model/url passed into Glide.
     * @param target Glide target view.
     * @param isFirstResource Whether this failure occurred at first-resource callback.
     * @return false to allow Glide/app to handle fallback behavior (e.g. error drawable).
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // A null exception or message falls back to a fixed text, so the ViewModel always gets a
        // string.
        activity.viewModel.onLoadFailed(e?.message ?: "Image loading failed")
        return false
    }

    /**
     * Handle Glide success callback, mark UI as ready, and switch layout based on the creative's orientation.
     *
     * @param resource Loaded image drawable.
     * @param model Image model/url passed into Glide.
     * @param target Glide target view.
     * @param dataSource Glide data source.
     * @param isFirstResource Whether this resource is the first delivered.
     * @return false to allow Glide to continue normally.
     */
    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // Readiness is reported before the layout swap, so the ViewModel sees success even if
        // applying the layout fails.
        activity.viewModel.onResourceReady()

        // The layout comes from the intrinsic size: 1200x628 gives landscape, 628x1200 gives
        // portrait, and equal sides give square. Drawables without an intrinsic size report -1 for
        // both sides, so they also get square.
        val layout = when {
            resource.intrinsicWidth > resource.intrinsicHeight ->
                R.layout.landscape_interstitial_layout
            resource.intrinsicWidth < resource.intrinsicHeight ->
                R.layout.portrait_interstitial_layout
            else ->
                R.layout.square_interstitial_layout
        }

        // Returning false after this still lets Glide set the drawable on its target.
        activity.applyLayoutForOrientation(layout)
        return false
    }
}
