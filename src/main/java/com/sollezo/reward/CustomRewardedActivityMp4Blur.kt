/*
 * Takes the frame nearest one second from a local or remote video, shrinks and blurs it, and shows
 * it in the given ImageView.
 */
package com.sollezo.reward

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import com.sollezo.utils.AdsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomRewardedActivity.loadMp4Blur(videoPath: String, bgBlurView: ImageView) {
    val retriever = MediaMetadataRetriever()
    try {
        // Paths starting with "http" use the overload taking a header map, here empty; others open
        // as a plain path.
        if (videoPath.startsWith("http")) {
            retriever.setDataSource(videoPath, HashMap<String, String>())
        } else {
            retriever.setDataSource(videoPath)
        }

        // Get frame at 1 second
        val bitmap = retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

        retriever.release()

        if (bitmap != null) {
            // Quartering each side, e.g. 1920x1080 to 480x270, leaves a sixteenth of the pixels to
            // blur.
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                bitmap.width / 4,
                bitmap.height / 4,
                false
            )
            val blurredVid = AdsUtils.blurBitmap(this, scaled, 25f)

            // Only the view update switches to the main thread.
            withContext(Dispatchers.Main) {
                bgBlurView.setImageBitmap(blurredVid)
            }
        }

    } catch (e: Exception) {
        // Failures are logged, the retriever is released, and the background stays unchanged.
        e.printStackTrace()
        retriever.release()
    }
}
