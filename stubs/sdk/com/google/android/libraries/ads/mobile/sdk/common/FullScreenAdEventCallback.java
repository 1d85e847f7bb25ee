// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.common;

/** The events the full-screen formats' callbacks share. */
public interface FullScreenAdEventCallback {
    default void onAdShowedFullScreenContent() {}

    default void onAdDismissedFullScreenContent() {}

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {}

    default void onAdImpression() {}

    /**
     * The showOnce in this stub never calls this.
     */
    default void onAdClicked() {}

    default void onAdPaid(AdValue value) {}
}
