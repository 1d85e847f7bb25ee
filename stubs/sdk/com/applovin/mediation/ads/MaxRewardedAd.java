// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation.ads;

import java.util.HashMap;
import java.util.Map;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/** Loads any non-blank ad unit id; showAd draws nothing and only reports its events on the main looper. */
public class MaxRewardedAd extends FullScreenMaxAd<MaxRewardedAdListener> {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    /** One instance per ad unit id. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    @Override
    void beforeHidden(MaxAd ad) {
        // Every show here pays the reward before the hide; the real SDK calls onUserRewarded only
        // when the user earns the reward.
        if (listener != null) listener.onUserRewarded(ad, new MaxReward());
    }
}
