/*
 * Gson-mapped ad entry in which each property binds to its SerializedName key. All defaults are
 * null, so JSON keys that are absent leave those properties null, and isS2S stays a string.
 */
package com.sollezo.models

import com.google.gson.annotations.SerializedName

data class AdsCommonModel(
    @SerializedName("image") var image: String? = null,
    @SerializedName("id") var id: String? = null,
    @SerializedName("screenNo") var screenNo: String? = null,
    @SerializedName("eventName") var eventName: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("packageName") var packageName: String? = null,
    @SerializedName("isS2S") var isS2S: String? = null
)
