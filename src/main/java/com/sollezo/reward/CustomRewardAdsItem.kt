/*
 * Parcelable value pairing an image URL with a duration in seconds.
 */
package com.sollezo.reward

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CustomRewardAdsItem(
    val imageUrl: String,
    val durationSec: Int
) : Parcelable
