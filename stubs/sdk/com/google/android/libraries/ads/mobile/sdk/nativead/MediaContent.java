// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.VideoController;

/** The media of a native ad: a plain placeholder with a video controller that never plays. */
public class MediaContent {
    private final VideoController videoController = new VideoController();

    MediaContent() {}

    public VideoController getVideoController() {
        return videoController;
    }
}
