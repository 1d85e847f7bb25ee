/*
 * Attached to an image request, it removes either the loading indicator or the whole frame,
 * depending on the outcome.
 */
package com.sollezo.nativeads

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

/**
 * Image listener of the config-driven custom native: the progress bar goes once the image is
 * ready, and a failed image hides the whole frame.
 */
class CustomNativeGlideListener(
    private val frameLayout: FrameLayout,
    private val progressBar: ProgressBar
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        frameLayout.visibility = View.GONE
        // Returning false leaves the event unhandled, so the request's target still applies its
        // own error handling.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // GONE frees the bar's layout space; the image itself is still set by the target, since
        // false is returned.
        progressBar.visibility = View.GONE
        return false
    }
}
