// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private String userIdentifier;

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}
