package com.sollezo.utils.glide

/**
 * An interface for listening to events related to loading a resource.
 */
interface RequestListener<T> {
    fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean
    fun onResourceReady(resource: T, model: Any?, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean
}
