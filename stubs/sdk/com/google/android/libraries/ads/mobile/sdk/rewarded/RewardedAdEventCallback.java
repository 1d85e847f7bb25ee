// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAdEventCallback;

public interface RewardedAdEventCallback extends FullScreenAdEventCallback {
    default void onAdMetadataChanged() {}
}
