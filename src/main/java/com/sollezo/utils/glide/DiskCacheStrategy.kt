package com.sollezo.utils.glide

/**
 * Enum representing the options for disk caching strategy in the request builder.
 */
enum class DiskCacheStrategy {
    /** Cache all data on disk */
    ALL,
    /** Cache no data on disk */
    NONE,
    /** Cache only the unmodified data fetched from source */
    DATA,
    /** Cache only the resource data after it has been processed */
    RESOURCE,
    /** Attempt to cache data on disk if it is likely to be helpful to later loads */
    AUTOMATIC
}
