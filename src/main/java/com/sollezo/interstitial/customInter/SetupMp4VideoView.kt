/*
 * Turns a frame of an MP4 ad video into a blurred background for the interstitial activity. A
 * retriever extracts the frame, which is then shrunk and blurred, and only the final view update
 * switches to the main thread. Extraction and blurring run on the calling coroutine's dispatcher,
 * so a background dispatcher keeps them off the UI thread.
 */
package com.sollezo.interstitial.customInter

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import com.sollezo.utils.AdsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * setupMp4VideoView
 *
 * Loads a blurred background image from an MP4 ad video for the interstitial background.
 * The blurred frame is applied on the main thread.
 *
 * @param videoPath Local file path or URL to an MP4 ad video.
 * @param bgBlurView ImageView used as blurred background during playback.
 */
internal suspend fun CustomInterstitialActivity.setupMp4VideoView(videoPath: String, bgBlurView: ImageView) {
    // Created before the try so the catch block can release it on any failure.
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        // The "http" prefix also matches "https", and remote sources use the header-map overload.
        if (videoPath.startsWith("http")) {
            mediaMetadataRetriever.setDataSource(videoPath, HashMap<String, String>())
        } else {
            mediaMetadataRetriever.setDataSource(videoPath)
        }
        // Takes the sync frame nearest one second into the video, since the time is in
        // microseconds.
        val bitmapFromVideo = mediaMetadataRetriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        // Released right after extraction, so the retriever isn't held while the bitmap is scaled
        // and blurred.
        mediaMetadataRetriever.release()

        // Without a frame the background view is left unchanged.
        if (bitmapFromVideo == null) return

        // Scale the frame down to a quarter before blurring.
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmapFromVideo,
            bitmapFromVideo.width / 4,
            bitmapFromVideo.height / 4,
            false
        )

        // Worked example: a 1920x1080 frame becomes 480x270 before blurring. Integer division
        // gives a zero side for frames under 4 pixels, which makes createScaledBitmap throw and
        // lands in the catch.
        val blurredBitmap = AdsUtils.blurBitmap(this, scaledBitmap, 25f)
        // Only the view update moves to the main thread, while the blur runs on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            bgBlurView.setImageBitmap(blurredBitmap)
        }
    } catch (exception: Exception) {
        // Any failure is only logged, so the background stays as it was; the retriever is still
        // released.
        mediaMetadataRetriever.release()
        exception.printStackTrace()
    }
}
