/*
 * Holds the data for one custom interstitial ad. Gson fills it from JSON by matching each
 * @SerializedName key. It can be passed between Android components as a Parcelable. Every property
 * is a nullable String that defaults to null, so a missing key leaves null, and numeric-looking
 * values such as timer or rating stay strings that callers must parse.
 */
package com.sollezo.interstitial.customInter

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CustomInterstitialAdModel(
    @SerializedName("ads_image") var image: String? = null,
    @SerializedName("adsid") var campaignId: String? = null,
    @SerializedName("timer") var timer: String? = null,
    @SerializedName("packageName") var packageName: String? = null,
    @SerializedName("adsType") var adsType: String? = null,
    @SerializedName("redirect_url") var redirectUrl: String? = null,
    @SerializedName("app_icon") var appIcon: String? = null,
    @SerializedName("isS2S") var isS2S: String? = null,
    @SerializedName("app_title") var appTitle: String? = null,
    @SerializedName("btn_text") var btnText: String? = null,
    @SerializedName("webUrl") var webUrl: String? = null,
    @SerializedName("screenNo") var screenNo: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("rating") var rating: String? = null,
    @SerializedName("downloads") var downloads: String? = null,
    @SerializedName("developers") var developers: String? = null,
    @SerializedName("category") var category: String? = null,
    @SerializedName("installType") var installType: String? = null,
    @SerializedName("is_show_google_play") var isShowGooglePlay: String? = null,
    @SerializedName("is_test_mode") @Expose var isTestMode: String? = null
) : Parcelable
