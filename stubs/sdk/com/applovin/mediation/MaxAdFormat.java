// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat();

    private MaxAdFormat() {}

    /** Height in dp for the screen's width in dp: a sixth of the width, at least 50. */
    public Size getAdaptiveSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return new Size(Math.max(50, widthDp / 6));
    }

    public static class Size {
        private final int height;

        Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
