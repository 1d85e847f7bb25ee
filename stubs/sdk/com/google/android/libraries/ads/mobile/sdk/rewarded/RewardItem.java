// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

/** The earned reward handed to OnUserEarnedRewardListener; the library reads nothing from it. */
public class RewardItem {
}
