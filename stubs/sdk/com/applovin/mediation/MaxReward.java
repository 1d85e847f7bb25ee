// Stand-in for the AppLovin MAX SDK (com.applovin): only what the library calls.
package com.applovin.mediation;

/** The reward handed to onUserRewarded; the library reads nothing from it. */
public class MaxReward {
}
