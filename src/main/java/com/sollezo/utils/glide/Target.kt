package com.sollezo.utils.glide

/**
 * Represents a target for a load.
 */
interface Target<T>
