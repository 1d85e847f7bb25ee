// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
