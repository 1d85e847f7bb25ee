/*
 * Reacts to each ad image of the custom rewarded screen as it finishes loading. The first image's
 * load reports the show through the activity's static callback, and every ready image switches the
 * activity to a layout matching its shape.
 */
package com.sollezo.reward

import android.graphics.drawable.Drawable
import com.sollezo.R
import com.sollezo.utils.glide.DataSource
import com.sollezo.utils.glide.GlideException
import com.sollezo.utils.glide.RequestListener
import com.sollezo.utils.glide.Target

class AdImageRequestListener(private val index: Int,
    private val activity: CustomRewardedActivity
) : RequestListener<Drawable> {
    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // Only the image at index 0 reports the ad as shown, so later images never call onAdShow.
        if (index == 0) {
            CustomRewardedActivity.callback?.onAdShow()
        }
        // Drawables with no intrinsic size report -1 for both sides, which falls through to the
        // square layout.
        val width = resource.intrinsicWidth
        val height = resource.intrinsicHeight
        // The aspect ratio picks the layout. 1200x600 is landscape, 600x1200 is portrait, and
        // equal sides are square.
        val layoutId = when {
            width > height -> R.layout.landscape_interstitial_layout
            width < height -> R.layout.portrait_interstitial_layout
            else -> R.layout.square_interstitial_layout
        }
        // Runs for every image that loads, so the last image to finish decides the layout.
        activity.applyLayoutForOrientation(layoutId)
        return false
    }

    /**
     * A failed load neither reports a show nor changes the layout.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }
}
