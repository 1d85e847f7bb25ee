// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

/** Loads any non-blank ad unit id; showAd draws nothing and only reports its events on the main looper. */
public class MaxInterstitialAd extends FullScreenMaxAd<MaxAdListener> {
    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
