/*
 * Keeps persistent Google and AppLovin counters in AdsSharedPrefs and turns them into a network
 * choice: 1 for Google, 2 for AppLovin. Each track method reads one counter and writes it back
 * plus one. The four selectors each compute a score per network with their own formula and return
 * the higher one. On a tie, getFallbackPriority picks the network with fewer load failures, except
 * the production formula, which picks at random.
 */
package com.sollezo.utils

import android.content.Context

internal object AdsPriorityTracker {

    /**
     * Each tracker creates a fresh AdsSharedPrefs and rewrites a single key, so the counters build
     * up across app launches.
     */
    fun trackGoogleSuccess(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.googleSuccess, sharedPref.getInt(sharedPref.googleSuccess) + 1)
    }

    fun trackGoogleShown(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.googleShown, sharedPref.getInt(sharedPref.googleShown) + 1)
    }

    fun trackGoogleFail(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.googleFail, sharedPref.getInt(sharedPref.googleFail) + 1)
    }

    fun trackGoogleShowFailed(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.googleShowFailed, sharedPref.getInt(sharedPref.googleShowFailed) + 1)
    }

    fun trackAppLovInSuccess(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.appLovInSuccess, sharedPref.getInt(sharedPref.appLovInSuccess) + 1)
    }

    fun trackAppLovInShown(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.appLovInShown, sharedPref.getInt(sharedPref.appLovInShown) + 1)
    }

    fun trackAppLovInFail(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.appLovInFail, sharedPref.getInt(sharedPref.appLovInFail) + 1)
    }

    fun trackAppLovInShowFailed(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.appLovInShowFailed, sharedPref.getInt(sharedPref.appLovInShowFailed) + 1)
    }

    // ----------- ALGORITHM 1: SIMPLE SCORE -----------

    fun getPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Example: Google 10 successes and 4 fails gives 6, AppLovin 8 and 1 gives 7, so 2 is
        // returned.
        val googleScore = sharedPref.getInt(sharedPref.googleSuccess) - sharedPref.getInt(sharedPref.googleFail)
        val applovinScore = sharedPref.getInt(sharedPref.appLovInSuccess) - sharedPref.getInt(sharedPref.appLovInFail)
        return when {
            googleScore > applovinScore -> 1 // GOOGLE
            applovinScore > googleScore -> 2 // APPLOVIN
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- ALGORITHM 2: HIGH PRIORITY (FAILURE PENALTY) -----------

    fun getHighPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Show failures are halved with integer division, so one costs nothing (1/2 = 0) and three
        // cost 1. Example: 4 shown + 5 success − 2 fail − 3/2 = 6.
        val googleScore = sharedPref.getInt(sharedPref.googleShown) + sharedPref.getInt(sharedPref.googleSuccess) - sharedPref.getInt(sharedPref.googleFail) - (sharedPref.getInt(sharedPref.googleShowFailed) / 2)
        val applovinScore = sharedPref.getInt(sharedPref.appLovInShown) + sharedPref.getInt(sharedPref.appLovInSuccess) - sharedPref.getInt(sharedPref.appLovInFail) - (sharedPref.getInt(sharedPref.appLovInShowFailed) / 2)
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- ALGORITHM 3: PRODUCTION (WEIGHTED) -----------

    fun getProductionPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Shows weigh 5, successes 2 and failures 1, and show failures are ignored. Example:
        // Google 3, 4, 2 gives 15+8−2 = 21, and AppLovin 2, 6, 1 gives 10+12−1 = 21, a tie.
        val googleScore = sharedPref.getInt(sharedPref.googleShown) * 5 + sharedPref.getInt(sharedPref.googleSuccess) * 2 - sharedPref.getInt(sharedPref.googleFail)
        val applovinScore = sharedPref.getInt(sharedPref.appLovInShown) * 5 + sharedPref.getInt(sharedPref.appLovInSuccess) * 2 - sharedPref.getInt(sharedPref.appLovInFail)
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> listOf(1, 2).random()
        }
    }

    // ----------- ALGORITHM 4: NEXT LEVEL PRIORITY -----------

    fun getNextLevelPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Same weights as the production formula, but ties use the fixed fallback instead of
        // chance.
        val googleScore = sharedPref.getInt(sharedPref.googleShown) * 5 + sharedPref.getInt(sharedPref.googleSuccess) * 2 - sharedPref.getInt(sharedPref.googleFail)
        val applovinScore = sharedPref.getInt(sharedPref.appLovInShown) * 5 + sharedPref.getInt(sharedPref.appLovInSuccess) * 2 - sharedPref.getInt(sharedPref.appLovInFail)
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- FALLBACK LOGIC -----------

    private fun getFallbackPriority(sharedPref: AdsSharedPrefs): Int {
        // Equal failure counts also go to Google because of <=; for example, 3 and 3 return 1.
        return if (sharedPref.getInt(sharedPref.googleFail) <= sharedPref.getInt(sharedPref.appLovInFail)) 1 else 2
    }
}
