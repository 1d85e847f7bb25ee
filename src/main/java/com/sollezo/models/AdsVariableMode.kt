/*
 * Holds the ads configuration that Gson reads from a JSON response: on/off flags, ad unit ID lists
 * per network and format, custom ad entries, the response message and status, and a few counters.
 * Every property is a nullable var defaulting to null, so a key missing from the JSON stays null
 * and callers must null-check each value before use. Because every parameter has a default, Kotlin
 * also generates a no-argument constructor. Only the first twelve properties carry @Expose, so a
 * Gson instance built with excludeFieldsWithoutExposeAnnotation maps just those and leaves every
 * list, message and counter null.
 */
package com.sollezo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from their property names: "account_ads_id" fills appLovinAccountId,
 * "message" fills responseMessage and "status" fills responseStatus. Flags and counts are kept as
 * String, so callers parse them themselves; Gson's String adapter also accepts bare JSON numbers
 * and booleans, turning 3 into "3" and true into "true". Each ID field is a list, so one format
 * can carry several unit IDs, and an empty JSON array gives an empty list rather than null.
 */
data class AdsVariableMode (

  @SerializedName("isShowAds") @Expose var isShowAds: String? = null,
  @SerializedName("isShowNativeAds") @Expose var isShowNativeAds: String? = null,
  @SerializedName("isShowBannerAds") @Expose var isShowBannerAds: String? = null,
  @SerializedName("isShowAppOpenAds") @Expose var isShowAppOpenAds: String? = null,
  @SerializedName("isShowAppOpenSplashAds") @Expose var isShowAppOpenSplashAds: String? = null,
  @SerializedName("account_ads_id") @Expose var appLovinAccountId  : String? = null,
  @SerializedName("google_account_id") @Expose var googleAccountId  : String? = null,
  @SerializedName("isAdsLoadAgain") @Expose var isAdsLoadAgain: String? = null,
  @SerializedName("interPriority") @Expose var interPriority: String? = null,
  @SerializedName("nativePriority") @Expose var nativePriority: String? = null,
  @SerializedName("bannerPriority") @Expose var bannerPriority: String? = null,
  @SerializedName("isAdsLoadAgainNative") @Expose var isAdsLoadAgainNative: String? = null,

  @SerializedName("googleAppOpenId") var googleAppOpenId: List<String>? = null,
  @SerializedName("googleBannerId") var googleBannerId: List<String>? = null,
  @SerializedName("googleSmallNativeID") var googleSmallNativeID: List<String>? = null,
  @SerializedName("googleSmallNativeID2") var googleSmallNativeID2: List<String>? = null,
  @SerializedName("googleBigNativeID") var googleBigNativeID: List<String>? = null,
  @SerializedName("googleBigNativeID2") var googleBigNativeID2: List<String>? = null,
  @SerializedName("googleInterID") var googleInterID : List<String>? = null,
  @SerializedName("googleInterID2") var googleInterID2: List<String>? = null,
  @SerializedName("googleRewardID") var googleRewardID: List<String>? = null,
  @SerializedName("googleRewardID2") var googleRewardID2: List<String>? = null,
  @SerializedName("googleRewardedInterstitialID") var googleRewardedInterstitialID: List<String>? = null,
  @SerializedName("googleRewardedInterstitialID2") var googleRewardedInterstitialID2: List<String>? = null,
  @SerializedName("lovInInterID") var lovInInterID : List<String>? = null,
  @SerializedName("lovInRewardID") var lovInRewardID : List<String>? = null,
  @SerializedName("lovInRewardedInterstitialID") var lovInRewardedInterstitialID : List<String>? = null,
  @SerializedName("lovInBigNativeID")var lovInBigNativeID : List<String>? = null,
  @SerializedName("lovInSmallNativeID") var lovInSmallNativeID : List<String>? = null,
  @SerializedName("lovInBannerId") var lovInBannerId : List<String>? = null,

  @SerializedName("adsFail")var adsFail : List<AdsCommonModel>? = null,
  @SerializedName("customSmallNative") var customSmallNative: List<AdsCommonModel>? = null,
  @SerializedName("customBigNative")  var customBigNative: List<AdsCommonModel>? = null,
  @SerializedName("customBanner") var customBanner: List<AdsCommonModel>? = null,

  @SerializedName("message") var responseMessage : String? = null,
  @SerializedName("status")  var responseStatus : String? = null,

  @SerializedName("UDID") var UDID : String? = null,
  @SerializedName("interLoadCount") var interLoadCount : String? = null,
  @SerializedName("rewardLoadCount") var rewardLoadCount : String? = null,
  @SerializedName("fullScreenNative") var fullScreenNative : String? = null,
  @SerializedName("fullScreenNativeType") var fullScreenNativeType : String? = null,
  @SerializedName("isRevenueCheck") var isRevenueCheck : String? = null,
)
