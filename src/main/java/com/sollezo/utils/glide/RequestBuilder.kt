/*
 * Loads one image URL through three levels in turn: an in-memory bitmap cache, then a disk cache
 * of raw bytes, then an HTTP download. Each bitmap is decoded down-sampled toward the display
 * size. The chainable setters record options and a listener before into() or preload() starts the
 * load. into() shows the bitmap in an ImageView, while preload() only fills the caches. Both
 * report through the same two notify helpers, and results found after the background work reach
 * the listener on the main thread.
 */
package com.sollezo.utils.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RequestBuilder(
    private val context: Context,
    private val url: String?
) {

    private var diskStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL
    private var priority: Priority = Priority.NORMAL
    /**
     * Only one listener is held; listener() and addListener() write this same field, so whichever
     * is called last replaces the other.
     */
    private var listener: RequestListener<*>? = null

    fun diskCacheStrategy(strategy: DiskCacheStrategy): RequestBuilder {
        diskStrategy = strategy
        return this
    }

    fun priority(priority: Priority): RequestBuilder {
        this.priority = priority
        return this
    }

    fun listener(listener: RequestListener<*>): RequestBuilder {
        this.listener = listener
        return this
    }

    fun addListener(listener: RequestListener<*>): RequestBuilder {
        this.listener = listener
        return this
    }

    fun into(imageView: ImageView) {
        // The view is tagged with the URL it should show now, so an earlier load still running for
        // a reused view does not overwrite it when it ends.
        imageView.tag = url
        // A null or empty URL clears the view and reports failure at once on the caller's thread,
        // without starting a coroutine.
        if (url.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            notifyFailed(GlideException("Empty URL"))
            return
        }

        // A memory hit is shown and reported synchronously, before any coroutine exists.
        ImageCache.get(url)?.let { cached ->
            val drawable = BitmapDrawable(context.resources, cached)
            imageView.setImageDrawable(drawable)
            notifyReady(drawable, DataSource.MEMORY_CACHE)
            return
        }

        // The whole display size in pixels is the down-sampling target, for example 1080 by 1920
        // on a portrait phone.
        val (targetWidth, targetHeight) = getScreenDimensions(context)

        // The coroutine starts on Main, so the view update and listener calls after the IO block
        // run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The IO block writes this and the code after it reads it; it stays REMOTE unless
                // the disk file decodes.
                var dataSource = DataSource.REMOTE
                val bitmap = withContext(Dispatchers.IO) {
                    val diskPath = DiskCache.get(context, url)
                    if (diskPath != null) {
                        val bmp = decodeScaledBitmapFromFile(diskPath.absolutePath, targetWidth, targetHeight)
                        // A cached file that fails to decode falls through to a fresh download
                        // instead of failing.
                        if (bmp != null) {
                            ImageCache.put(url, bmp)
                            dataSource = DataSource.RESOURCE_DISK_CACHE
                            return@withContext bmp
                        }
                    }

                    val bytes = downloadBytes(url)
                    if (bytes != null) {
                        val bmp = decodeScaledBitmapFromByteArray(bytes, targetWidth, targetHeight)
                        if (bmp != null) {
                            // The raw bytes are stored, not the scaled bitmap, and only after they
                            // decode, so bytes that are not an image never reach the disk cache.
                            DiskCache.put(context, url, bytes)
                            ImageCache.put(url, bmp)
                            return@withContext bmp
                        }
                    }
                    null
                }

                // If the view was tagged with another URL while this load ran, the result is
                // dropped with no listener call, though the bitmap stays in memory.
                if (imageView.tag != url) return@launch
                if (bitmap != null) {
                    val drawable = BitmapDrawable(context.resources, bitmap)
                    imageView.setImageDrawable(drawable)
                    notifyReady(drawable, dataSource)
                } else {
                    // Null here covers both a failed download and bytes that would not decode.
                    notifyFailed(GlideException("Failed to decode image"))
                }
            } catch (e: Exception) {
                notifyFailed(GlideException(e.message, e))
            }
        }
    }

    fun preload() {
        if (url.isNullOrEmpty()) {
            notifyFailed(GlideException("Empty URL"))
            return
        }

        ImageCache.get(url)?.let { cached ->
            notifyReady(BitmapDrawable(context.resources, cached), DataSource.MEMORY_CACHE)
            return
        }

        val (targetWidth, targetHeight) = getScreenDimensions(context)

        // The whole load runs on IO and switches to Main only to call the listener.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val diskPath = DiskCache.get(context, url)
                if (diskPath != null) {
                    // A cached .mp4 is not decoded; the listener receives a BitmapDrawable that
                    // holds no bitmap.
                    if (url.endsWith(".mp4", ignoreCase = true)) {
                        withContext(Dispatchers.Main) {
                            notifyReady(BitmapDrawable(context.resources), DataSource.RESOURCE_DISK_CACHE)
                        }
                        return@launch
                    }

                    val bmp = decodeScaledBitmapFromFile(diskPath.absolutePath, targetWidth, targetHeight)
                    if (bmp != null) {
                        ImageCache.put(url, bmp)
                        withContext(Dispatchers.Main) {
                            notifyReady(BitmapDrawable(context.resources, bmp), DataSource.RESOURCE_DISK_CACHE)
                        }
                        return@launch
                    }
                }

                val bytes = downloadBytes(url)
                if (bytes != null) {
                    // Downloaded .mp4 bytes go to disk undecoded, so a later preload of the same
                    // URL takes the disk branch above.
                    if (url.endsWith(".mp4", ignoreCase = true)) {
                        DiskCache.put(context, url, bytes)
                        withContext(Dispatchers.Main) {
                            notifyReady(BitmapDrawable(context.resources), DataSource.REMOTE)
                        }
                        return@launch
                    }

                    val bmp = decodeScaledBitmapFromByteArray(bytes, targetWidth, targetHeight)
                    if (bmp != null) {
                        DiskCache.put(context, url, bytes)
                        ImageCache.put(url, bmp)
                        withContext(Dispatchers.Main) {
                            notifyReady(BitmapDrawable(context.resources, bmp), DataSource.REMOTE)
                        }
                        return@launch
                    }
                }
                withContext(Dispatchers.Main) { notifyFailed(GlideException("Failed to download image")) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { notifyFailed(GlideException(e.message, e)) }
            }
        }
    }

    /**
     * Erasure means the cast only checks for RequestListener, so any stored listener is called;
     * with no listener nothing happens.
     */
    internal fun notifyReady(drawable: Drawable, dataSource: DataSource) {
        @Suppress("UNCHECKED_CAST")
        (listener as? RequestListener<Drawable>)?.onResourceReady(drawable, url, null, dataSource, true)
    }

    internal fun notifyFailed(e: GlideException) {
        @Suppress("UNCHECKED_CAST")
        (listener as? RequestListener<Drawable>)?.onLoadFailed(e, url, null, true)
    }

    private fun getScreenDimensions(context: Context): Pair<Int, Int> {
        return try {
            val metrics = context.resources.displayMetrics
            Pair(metrics.widthPixels, metrics.heightPixels)
        } catch (e: Exception) {
            // These dimensions are used only when reading the display metrics throws.
            Pair(1080, 1920)
        }
    }

    /**
     * Finds the largest power of two that keeps both halved sides at or above the request. For
     * example, a 4320 by 7680 image against 1080 by 1920 gives 2, then 4, where 1920 and 1080
     * still match, and stops at 4. A 4000 by 3000 landscape image gives 1, because the half height
     * of 1500 is already below 1920.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun decodeScaledBitmapFromByteArray(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels, so its return value is ignored.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            // This second pass applies the sample size; it gives null for bytes that are not an
            // image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (_: OutOfMemoryError) {
            try {
                // Fallback with RGB_565 if OOM
                val fallbackOptions = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                // This retry uses no inSampleSize, so it decodes at full resolution at two bytes
                // per pixel; running out of memory again gives null too.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, fallbackOptions)
            } catch (_: Throwable) {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses the same two-pass decode as the byte-array version but reads the file twice, once for
     * bounds and once for pixels.
     */
    private fun decodeScaledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(path, options)

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            BitmapFactory.decodeFile(path, options)
        } catch (_: OutOfMemoryError) {
            try {
                val fallbackOptions = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeFile(path, fallbackOptions)
            } catch (_: Throwable) {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the whole response body in memory, or null on any failure, so no exception reaches
     * the callers.
     */
    private fun downloadBytes(urlStr: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // Connecting and reading each give up after 15 seconds, and the timeout exception
                // ends in the catch below as null.
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
            }
            connection.connect()

            // Any status other than 200 gives null without reading the body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e("Glide", "Download failed for $urlStr: ${e.message}")
            null
        } finally {
            // This runs on every path, including the early return for a non-200 status.
            connection?.disconnect()
        }
    }
}
