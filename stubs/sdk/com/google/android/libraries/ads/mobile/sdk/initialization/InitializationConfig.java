// Stand-in for the Google next-gen Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk): only what the library calls.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationConfig {
    private final String applicationId;

    private InitializationConfig(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public InitializationConfig build() {
            return new InitializationConfig(applicationId);
        }
    }
}
