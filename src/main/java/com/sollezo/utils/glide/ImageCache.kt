package com.sollezo.utils.glide

import android.graphics.Bitmap
import android.util.LruCache

object ImageCache {
    // Max available VM memory, in kilobytes.
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

    // Use 1/8th of the available memory for this memory cache.
    private val cacheSize = maxMemory / 8

    private val memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // The cache size will be measured in kilobytes rather than number of items.
            return bitmap.byteCount / 1024
        }
    }

    fun get(url: String): Bitmap? {
        return memoryCache.get(url)
    }

    fun put(url: String, bitmap: Bitmap) {
        memoryCache.put(url, bitmap)
    }
}
