/*
 * Collects optional styling values for a native ad layout and its shimmer placeholder into one
 * immutable object. Callers create a Builder, chain any subset of its setters, and call build to
 * capture the values set so far in a NativeUI. Every value is nullable, and null means that
 * property was never set. Nothing here reads the values, so how an unset property is handled
 * depends on whatever code consumes a NativeUI.
 */
package com.sollezo.utils

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * The constructor is private, so the nested Builder is the only way to create an instance. All
 * properties are read-only vals, fixed when build runs.
 */
class NativeUI private constructor(
    val nativeBackgroundColor: Int?,
    val nativeBackgroundStrokeColor: Int?,
    val nativeBackgroundStrokeWidth: Int?,
    val nativeBackgroundRadius: Float?,
    val nativeIconRadius: Float?,
    val nativeTitleTextColor: Int?,
    val nativeTitleFont: Typeface?,
    val nativeAdTagColor: Int?,
    val nativeAdTagTextColor: Int?,
    val nativeRatingStarColor: Int?,
    val nativeRatingStarSecondaryColor: Int?,
    val nativeBodyTextColor: Int?,
    val nativeBodyFont: Typeface?,
    val nativeButtonBackground: Drawable?,
    val nativeButtonTextColor: Int?,
    val nativeButtonTextFont: Typeface?,
    val nativeButtonTextSize: Float?,
    val shimmerBackgroundColor: Int?,
    val shimmerDarkColor: Int?
) {
    /**
     * Mutable and reusable: each setter overwrites one field and returns this same Builder through
     * apply, so calls chain and the last call to a given setter wins.
     */
    class Builder {
        /**
         * Every field starts null and stays null until its setter runs. The setters accept only
         * non-null arguments, so once a field is set it can be changed but never cleared back to
         * null on the same Builder.
         */
        private var nativeBackgroundColor: Int? = null
        private var nativeBackgroundStrokeColor: Int? = null
        private var nativeBackgroundStrokeWidth: Int? = null
        private var nativeBackgroundRadius: Float? = null
        private var nativeIconRadius: Float? = null
        private var nativeTitleTextColor: Int? = null
        private var nativeTitleFont: Typeface? = null
        private var nativeAdTagColor: Int? = null
        private var nativeAdTagTextColor: Int? = null
        private var nativeRatingStarColor: Int? = null
        private var nativeRatingStarSecondaryColor: Int? = null
        private var nativeBodyTextColor: Int? = null
        private var nativeBodyFont: Typeface? = null
        private var nativeButtonBackground: Drawable? = null
        private var nativeButtonTextColor: Int? = null
        private var nativeButtonTextFont: Typeface? = null
        private var nativeButtonTextSize: Float? = null
        private var shimmerBackgroundColor: Int? = null
        private var shimmerDarkColor: Int? = null

        fun nativeBackgroundColor(color: Int) =
            apply { this.nativeBackgroundColor = color }

        fun nativeBackgroundStrokeColor(color: Int) =
            apply { this.nativeBackgroundStrokeColor = color }

        fun nativeBackgroundStrokeWidth(width: Int) =
            apply { this.nativeBackgroundStrokeWidth = width }

        fun nativeBackgroundRadius(radius: Float) =
            apply { this.nativeBackgroundRadius = radius }

        fun nativeIconRadius(radius: Float) =
            apply { this.nativeIconRadius = radius }

        fun nativeTitleTextColor(color: Int) =
            apply { this.nativeTitleTextColor = color }

        fun nativeTitleFont(font: Typeface) =
            apply { this.nativeTitleFont = font }

        fun nativeAdTagColor(color: Int) =
            apply { this.nativeAdTagColor = color }

        fun nativeAdTagTextColor(color: Int) =
            apply { this.nativeAdTagTextColor = color }

        fun nativeRatingStarColor(color: Int) =
            apply { this.nativeRatingStarColor = color }

        fun nativeRatingStarSecondaryColor(color: Int) =
            apply { this.nativeRatingStarSecondaryColor = color }

        fun nativeBodyTextColor(color: Int) =
            apply { this.nativeBodyTextColor = color }

        fun nativeBodyFont(font: Typeface) =
            apply { this.nativeBodyFont = font }

        /**
         * The Drawable is stored by reference, so every NativeUI built from this Builder holds the
         * same Drawable object.
         */
        fun nativeButtonBackground(drawable: Drawable) =
            apply { this.nativeButtonBackground = drawable }

        fun nativeButtonTextColor(color: Int) =
            apply { this.nativeButtonTextColor = color }

        fun nativeButtonTextFont(font: Typeface) =
            apply { this.nativeButtonTextFont = font }

        fun nativeButtonTextSize(size: Float) =
            apply { this.nativeButtonTextSize = size }

        fun shimmerBackgroundColor(color: Int) =
            apply { this.shimmerBackgroundColor = color }

        fun shimmerDarkColor(color: Int) =
            apply { this.shimmerDarkColor = color }

        /**
         * Each call creates a new NativeUI from the fields' current values. Building, calling more
         * setters and building again therefore gives two instances that differ only in the later
         * settings. With no setters called, every property of the result is null.
         */
        fun build(): NativeUI {
            // Named arguments tie each field to its parameter by name, so reordering the
            // constructor's parameters cannot silently swap two values of the same type, such as
            // two Int colors.
            return NativeUI(
                nativeBackgroundColor = nativeBackgroundColor,
                nativeBackgroundStrokeColor = nativeBackgroundStrokeColor,
                nativeBackgroundStrokeWidth = nativeBackgroundStrokeWidth,
                nativeBackgroundRadius = nativeBackgroundRadius,
                nativeIconRadius = nativeIconRadius,
                nativeTitleTextColor = nativeTitleTextColor,
                nativeTitleFont = nativeTitleFont,
                nativeAdTagColor = nativeAdTagColor,
                nativeAdTagTextColor = nativeAdTagTextColor,
                nativeRatingStarColor = nativeRatingStarColor,
                nativeRatingStarSecondaryColor = nativeRatingStarSecondaryColor,
                nativeBodyTextColor = nativeBodyTextColor,
                nativeBodyFont = nativeBodyFont,
                nativeButtonBackground = nativeButtonBackground,
                nativeButtonTextColor = nativeButtonTextColor,
                nativeButtonTextFont = nativeButtonTextFont,
                nativeButtonTextSize = nativeButtonTextSize,
                shimmerBackgroundColor = shimmerBackgroundColor,
                shimmerDarkColor = shimmerDarkColor,
            )
        }
    }
}
