/*
 * Describes one native-ad lifecycle event as a set of string fields that Gson serializes under the
 * names given.
 */
package com.sollezo.models

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each field except timestamp must be supplied. If timestamp is not passed, it is set when the
 * object is built, using a 12-hour clock with an AM/PM marker. The month abbreviation and marker
 * follow the device's default locale.
 */
data class NativeAdEvent(
    @SerializedName("eventName")
    val eventName: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("adsState")
    val adsState: String,

    @SerializedName("adsStateType")
    val adsStateType: String,

    @SerializedName("adsStateResult")
    val adsStateResult: String,

    @SerializedName("adType")
    val adType: String,

    @SerializedName("adUnitId")
    val adUnitId: String,

    @SerializedName("adsMaster")
    val adsMaster: String,

    @SerializedName("adFailReason")
    val adFailReason: String,

    @SerializedName("timestamp")
    val timestamp: String = SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a", Locale.getDefault()).format(Date(System.currentTimeMillis()))


)
