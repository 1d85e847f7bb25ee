/*
 * Holds one native ad parsed by Gson from JSON that may use camelCase or snake_case keys, and is
 * passed between Android components as a Parcelable. Paired nullable fields hold each key style,
 * and the resolved getters read the camelCase value first, then the snake_case one, then a
 * default.
 */
package com.sollezo.nativeads.customNative

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds parceling from the constructor properties only, so the resolved getters, which
 * have no backing field, are recomputed after unparceling.
 */
@Parcelize
data class CustomNativeAdModel(
    @SerializedName("appIcon") var appIcon: String? = null,
    @SerializedName("adsid") var campaignId: String? = null,
    @SerializedName("app_icon") var appIconSnake: String? = null,
    // Title
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("app_title") var titleSnake: String? = null,
    // Rating
    @SerializedName("rating") var rating: String? = null,
    @SerializedName("stars") var stars: String? = null,
    // Image
    @SerializedName("image") var image: String? = null,
    @SerializedName("ads_image") var imageSnake: String? = null,
    // CTA
    @SerializedName("ctaButtonText") var ctaButtonText: String? = null,
    @SerializedName("btn_text") var btnTextSnake: String? = null,
    // Ad disclosure/choice
    @SerializedName("adsChoice") var adsChoice: String? = null,
    @SerializedName("ads_choice") var adsChoiceSnake: String? = null,
    @SerializedName("packageName") var packageName: String? = null,
    // Web redirect
    @SerializedName("redirect_url") var redirectUrl: String? = null,
    @SerializedName("isS2S") var isS2S: String? = null,
    @SerializedName("timer") var timer: String? = null,
    @SerializedName("adsType") var adsType: String? = null,
    @SerializedName("webUrl") var webUrl: String? = null,
    // Test mode
    @SerializedName("is_test_mode") var isTestMode: String? = null
) : Parcelable {

    // Resolved properties with fallback logic for both formats

    val resolvedAppIcon: String
        get() = appIcon ?: appIconSnake ?: ""

    val resolvedTitle: String
        get() = title ?: titleSnake ?: ""

    /**
     * Values that fail to parse fall through: rating "abc" with stars "4.2" gives 4.2, and if
     * neither parses the result is 5.0.
     */
    val resolvedRating: Float
        get() = rating?.toFloatOrNull() ?: stars?.toFloatOrNull() ?: 5.0f

    val resolvedImage: String
        get() = image ?: imageSnake ?: ""

    /**
     * Only null falls through, so an empty ctaButtonText still beats btn_text and "Install".
     */
    val resolvedCtaButtonText: String
        get() = ctaButtonText ?: btnTextSnake ?: "Install"

    val resolvedAdsChoice: String
        get() = adsChoice ?: adsChoiceSnake ?: ""

}
