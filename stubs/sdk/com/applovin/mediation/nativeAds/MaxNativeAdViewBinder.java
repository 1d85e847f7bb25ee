// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.nativeAds;

/** Names the layout a MaxNativeAdView inflates and the ids of its asset views (0 = none). */
public class MaxNativeAdViewBinder {
    final int layoutResourceId;
    final int titleTextViewId;
    final int bodyTextViewId;
    final int advertiserTextViewId;
    final int iconImageViewId;
    final int callToActionButtonId;
    final int optionsContentViewGroupId;
    final int mediaContentViewGroupId;

    private MaxNativeAdViewBinder(Builder builder) {
        layoutResourceId = builder.layoutResourceId;
        titleTextViewId = builder.titleTextViewId;
        bodyTextViewId = builder.bodyTextViewId;
        advertiserTextViewId = builder.advertiserTextViewId;
        iconImageViewId = builder.iconImageViewId;
        callToActionButtonId = builder.callToActionButtonId;
        optionsContentViewGroupId = builder.optionsContentViewGroupId;
        mediaContentViewGroupId = builder.mediaContentViewGroupId;
    }

    public static class Builder {
        private final int layoutResourceId;
        private int titleTextViewId;
        private int bodyTextViewId;
        private int advertiserTextViewId;
        private int iconImageViewId;
        private int callToActionButtonId;
        private int optionsContentViewGroupId;
        private int mediaContentViewGroupId;

        public Builder(int layoutResourceId) {
            this.layoutResourceId = layoutResourceId;
        }

        public Builder setTitleTextViewId(int titleTextViewId) {
            this.titleTextViewId = titleTextViewId;
            return this;
        }

        public Builder setBodyTextViewId(int bodyTextViewId) {
            this.bodyTextViewId = bodyTextViewId;
            return this;
        }

        public Builder setAdvertiserTextViewId(int advertiserTextViewId) {
            this.advertiserTextViewId = advertiserTextViewId;
            return this;
        }

        public Builder setIconImageViewId(int iconImageViewId) {
            this.iconImageViewId = iconImageViewId;
            return this;
        }

        public Builder setCallToActionButtonId(int callToActionButtonId) {
            this.callToActionButtonId = callToActionButtonId;
            return this;
        }

        public Builder setOptionsContentViewGroupId(int optionsContentViewGroupId) {
            this.optionsContentViewGroupId = optionsContentViewGroupId;
            return this;
        }

        public Builder setMediaContentViewGroupId(int mediaContentViewGroupId) {
            this.mediaContentViewGroupId = mediaContentViewGroupId;
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return new MaxNativeAdViewBinder(this);
        }
    }
}
