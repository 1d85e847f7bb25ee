/*
 * Immutable bundle of loader appearance settings, created through the nested Builder. Each setter
 * stores one value and returns the same Builder for chaining, and build copies the current values
 * into a new LoaderUI. Any setting never given stays null in the result.
 */
package com.sollezo.utils

import android.graphics.Typeface

import androidx.annotation.ColorRes

/**
 * The constructor is private, so Builder.build is the only way to create an instance.
 */
class LoaderUI private constructor(
    val background: Int?,
    val cardStrokeColor: Int?, val textColor: Int?, val loaderColor: Int?,
    val cornerRadius: Float?, val typeface: Typeface?,
    val trackColor: Int?, val trackCornerRadius: Int?,
    val trackThickness: Int?, val indicatorInset: Int?,
    val indicatorSize: Int?
) {
    class Builder {
        private var background: Int? = null
        private var cardStrokeColor: Int? = null
        private var textColor: Int? = null
        private var loaderColor: Int? = null
        private var cornerRadius: Float? = null
        private var typeface: Typeface? = null
        private var trackColor: Int? = null
        private var trackCornerRadius: Int? = null
        private var trackThickness: Int? = null
        private var indicatorInset: Int? = null
        private var indicatorSize: Int? = null

        fun background(@ColorRes color: Int) = apply { background = color }
        fun cardStrokeColor(@ColorRes color: Int) = apply { cardStrokeColor = color }
        fun textColor(@ColorRes color: Int) = apply { textColor = color }
        fun loaderColor(@ColorRes color: Int) = apply { loaderColor = color }
        /**
         * Stored exactly as given; this class does no dp-to-pixel conversion.
         */
        fun cornerRadius(dp: Float) = apply { cornerRadius = dp }
        fun font(typeface: Typeface) = apply { this.typeface = typeface }
        fun trackColor(@ColorRes color: Int) = apply { trackColor = color }
        fun trackCornerRadius(size: Int) = apply { trackCornerRadius = size }
        fun trackThickness(size: Int) = apply { trackThickness = size }
        fun indicatorInset(size: Int) = apply { indicatorInset = size }
        fun indicatorSize(size: Int) = apply { indicatorSize = size }

        /**
         * Calling build again after more setter calls returns a new instance; instances already
         * built do not change.
         */
        fun build(): LoaderUI {
            return LoaderUI(
                background, cardStrokeColor, textColor, loaderColor, cornerRadius, typeface,
                trackColor, trackCornerRadius, trackThickness, indicatorInset, indicatorSize,
            )
        }
    }
}
