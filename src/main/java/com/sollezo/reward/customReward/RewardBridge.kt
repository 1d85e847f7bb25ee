/*
 * Holds a single process-wide reward listener in a mutable singleton.
 */
package com.sollezo.reward.customReward

object RewardBridge {
    var listener: CustomRewardedAd.OnUserEarnedRewardListener? = null
}
