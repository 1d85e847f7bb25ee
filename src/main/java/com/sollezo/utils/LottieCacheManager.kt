/*
 * Keeps loaded Lottie compositions in a process-wide map keyed by URL, so later screens can fetch
 * one with get instead of downloading it again. preload fills the map on success and skips the
 * network when the key is already present; the other methods query or evict entries.
 */
package com.sollezo.utils

import android.content.Context

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory

import java.util.HashMap

object LottieCacheManager {

    private val compositionCache = HashMap<String, LottieComposition>()

    // For URL based Lottie animations
    fun preload(
        context: Context,
        url: String,
        onComplete: (() -> Unit)? = null,
        onFailed: ((String?) -> Unit)? = null
    ) {
        // On a cache hit, onComplete runs synchronously before returning; on a miss, it runs later
        // from the success listener.
        if (compositionCache.containsKey(url)) {
            onComplete?.invoke()
            return
        }

        // applicationContext keeps the loading task from holding on to an Activity.
        LottieCompositionFactory.fromUrl(context.applicationContext, url)
            .addListener { composition ->
                compositionCache[url] = composition
                onComplete?.invoke()
            }
            .addFailureListener { throwable ->
                onFailed?.invoke(throwable.message)
            }
    }

    fun preloadMultiple(
        context: Context,
        urls: List<String>
    ) {
        // distinct() drops repeated URLs, and no callbacks are passed, so individual failures go
        // unreported.
        urls.distinct().forEach { url ->
            preload(context, url)
        }
    }

    fun get(url: String): LottieComposition? = compositionCache[url]

    fun contains(url: String): Boolean = compositionCache.containsKey(url)

    fun clear(url: String) {
        compositionCache.remove(url)
    }

    fun clearAll() {
        compositionCache.clear()
    }
}
