/*
 * Gson-mapped record of an id, screen number, event name, url, package name and isS2S value, each
 * an optional string defaulting to null.
 */
package com.sollezo.models

import com.google.gson.annotations.SerializedName

data class WebResponseModel(
    @SerializedName("id") var id: String? = null,
    @SerializedName("screenNo") var screenNo: String? = null,
    @SerializedName("eventName") var eventName: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("packageName") var packageName: String? = null,
    @SerializedName("isS2S") var isS2S: String? = null
)
