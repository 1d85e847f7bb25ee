package com.sollezo.utils.glide

/**
 * Enum representing the various priority levels for requests.
 */
enum class Priority {
    /** Represents an image that we want to load immediately */
    IMMEDIATE,
    /** Represents an image that has a high priority for loading */
    HIGH,
    /** Represents an image that has a normal priority for loading */
    NORMAL,
    /** Represents an image that has a low priority for loading */
    LOW
}
