// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    private AppLovinPrivacySettings() {}

    /**
     * Stored only; no request reads it.
     */
    public static void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
