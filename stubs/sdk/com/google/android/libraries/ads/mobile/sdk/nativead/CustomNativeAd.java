// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

/** Named by NativeAdLoaderCallback only; the stand-in never loads one. */
public class CustomNativeAd {
    private CustomNativeAd() {}
}
