/*
 * Holds an ad-configuration response mapped by Gson, with one entry each for interstitial, native,
 * banner and backup ads, and lists for the rewarded and backup rewarded ads.
 */
package com.sollezo.models

import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.nativeads.customNative.CustomNativeAdModel
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON stays null. The
 * status and message keys land in responseStatus and responseMessage, and isRetargeting is kept as
 * text.
 */
data class GetAds(
    @SerializedName("customInterstitialAd") var customInterstitialAd: CustomInterstitialAdModel? = null,
    @SerializedName("customRewardedAd") var customRewardedAd: List<CustomInterstitialAdModel>? = null,
    @SerializedName("customNativeAd") var customNativeAd: CustomNativeAdModel? = null,
    @SerializedName("customBannerAd") var customBannerAd: CustomInterstitialAdModel? = null,
    @SerializedName("status") var responseStatus: String? = null,
    @SerializedName("message") var responseMessage: String? = null,
    @SerializedName("customBackupAd") var customBackupAd: CustomInterstitialAdModel? = null,
    @SerializedName("customBackupRewardAd") var customBackupRewardAd: List<CustomInterstitialAdModel>? = null,
    @SerializedName("isRetargeting") var isRetargeting: String? = null
)
