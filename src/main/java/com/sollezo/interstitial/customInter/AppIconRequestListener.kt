package com.sollezo.interstitial.customInter

import android.graphics.drawable.Drawable
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

/**
 * AppIconRequestListener
 *
 * App-icon creative loading callback for Glide.
 * This listener is used for app-install ads where the icon image is loaded into the layout.
 *
 * @param activity Activity hosting the interstitial layout.
 */
class AppIconRequestListener(
    private val activity: CustomInterstitialActivity
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // A null exception or message falls back to a fixed text, so the ViewModel always gets a
        // string.
        activity.viewModel.onLoadFailed(e?.message ?: "App icon loading failed")
        // Returning false lets Glide still put the failure result into the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // No layout switch happens here, because the icon only reports readiness.
        activity.viewModel.onResourceReady()
        return false
    }
}
