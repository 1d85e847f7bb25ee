// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Shows media content as a solid colour block of the view's own size. */
public class MediaView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
        if (mediaContent != null) {
            // Only a colour block is drawn, and null keeps the old background.
            setBackgroundColor(PLACEHOLDER_COLOR);
        }
    }
}
