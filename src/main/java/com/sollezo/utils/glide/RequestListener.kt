package com.sollezo.utils.glide

/**
 * An interface for listening to events related to loading a resource.
 */
interface RequestListener<T> {
    fun onLoadFailed(e: GlideException?, model: Any?, target: Target<in T>?, isFirstResource: Boolean): Boolean
    /**
     * The in-projection accepts targets typed for any supertype of T.
     */
    fun onResourceReady(resource: T, model: Any?, target: Target<in T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean
}
