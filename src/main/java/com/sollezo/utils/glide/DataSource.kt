package com.sollezo.utils.glide

/**
 * Enum representing the origin of the loaded resource.
 */
enum class DataSource {
    /** The resource was loaded locally (e.g. from resources or assets) */
    LOCAL,
    /** The resource was loaded remotely */
    REMOTE,
    /** The resource was loaded from the disk cache containing unprocessed data */
    DATA_DISK_CACHE,
    /** The resource was loaded from the disk cache containing processed/resource data */
    RESOURCE_DISK_CACHE,
    /** The resource was loaded from the in-memory cache */
    MEMORY_CACHE
}
