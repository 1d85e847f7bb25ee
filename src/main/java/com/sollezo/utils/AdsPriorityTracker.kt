package com.sollezo.utils

import android.content.Context

/**
 * Persists per-network counters and picks a network from them: 1 means Google, 2 means AppLovin.
 */
internal object AdsPriorityTracker {

    /**
     * Read-then-write increment, so each call adds one to the stored counter.
     */
    fun trackGoogleSuccess(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getGoogleSuccess(), sharedPref.getInt(sharedPref.getGoogleSuccess()) + 1)
    }

    fun trackGoogleShown(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getGoogleShown(), sharedPref.getInt(sharedPref.getGoogleShown()) + 1)
    }

    fun trackGoogleFail(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getGoogleFail(), sharedPref.getInt(sharedPref.getGoogleFail()) + 1)
    }

    fun trackGoogleShowFailed(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getGoogleShowFailed(), sharedPref.getInt(sharedPref.getGoogleShowFailed()) + 1)
    }

    fun trackAppLovInSuccess(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getAppLovInSuccess(), sharedPref.getInt(sharedPref.getAppLovInSuccess()) + 1)
    }

    fun trackAppLovInShown(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getAppLovInShown(), sharedPref.getInt(sharedPref.getAppLovInShown()) + 1)
    }

    fun trackAppLovInFail(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getAppLovInFail(), sharedPref.getInt(sharedPref.getAppLovInFail()) + 1)
    }

    fun trackAppLovInShowFailed(activity: Context) {
        val sharedPref = AdsSharedPrefs(activity)
        sharedPref.putInt(sharedPref.getAppLovInShowFailed(), sharedPref.getInt(sharedPref.getAppLovInShowFailed()) + 1)
    }

    // ----------- ALGORITHM 1: SIMPLE SCORE -----------

    fun getPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Load successes minus load failures. For example, Google at 5 and 2 scores 3 and AppLovin
        // at 4 and 0 scores 4, so 2 is returned.
        val googleScore = sharedPref.getInt(sharedPref.getGoogleSuccess()) - sharedPref.getInt(sharedPref.getGoogleFail())
        val applovinScore = sharedPref.getInt(sharedPref.getAppLovInSuccess()) - sharedPref.getInt(sharedPref.getAppLovInFail())
        return when {
            googleScore > applovinScore -> 1 // GOOGLE
            applovinScore > googleScore -> 2 // APPLOVIN
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- ALGORITHM 2: HIGH PRIORITY (FAILURE PENALTY) -----------

    fun getHighPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Show failures count half, with integer division: one costs nothing, three cost one. For
        // example, 4 shown, 6 loaded, 2 failed and 3 show failures gives 4 + 6 − 2 − 1 = 7.
        val googleScore = sharedPref.getInt(sharedPref.getGoogleShown()) + sharedPref.getInt(sharedPref.getGoogleSuccess()) - sharedPref.getInt(sharedPref.getGoogleFail()) - (sharedPref.getInt(sharedPref.getGoogleShowFailed()) / 2)
        val applovinScore = sharedPref.getInt(sharedPref.getAppLovInShown()) + sharedPref.getInt(sharedPref.getAppLovInSuccess()) - sharedPref.getInt(sharedPref.getAppLovInFail()) - (sharedPref.getInt(sharedPref.getAppLovInShowFailed()) / 2)
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- ALGORITHM 3: PRODUCTION (WEIGHTED) -----------

    fun getProductionPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Shown weighs 5, loaded 2 and failed −1, and show failures are ignored. For example, 2
        // shown, 3 loaded and 1 failed gives 10 + 6 − 1 = 15.
        val googleScore = sharedPref.getInt(sharedPref.getGoogleShown()) * 5 + sharedPref.getInt(sharedPref.getGoogleSuccess()) * 2 - sharedPref.getInt(sharedPref.getGoogleFail())
        val applovinScore = sharedPref.getInt(sharedPref.getAppLovInShown()) * 5 + sharedPref.getInt(sharedPref.getAppLovInSuccess()) * 2 - sharedPref.getInt(sharedPref.getAppLovInFail())
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> listOf(1, 2).random()
        }
    }

    // ----------- ALGORITHM 4: NEXT LEVEL PRIORITY -----------

    fun getNextLevelPriorityNetwork(activity: Context): Int {
        val sharedPref = AdsSharedPrefs(activity)
        // Uses the same weights as the production score, but ties go to the fallback and always
        // give the same result.
        val googleScore = sharedPref.getInt(sharedPref.getGoogleShown()) * 5 + sharedPref.getInt(sharedPref.getGoogleSuccess()) * 2 - sharedPref.getInt(sharedPref.getGoogleFail())
        val applovinScore = sharedPref.getInt(sharedPref.getAppLovInShown()) * 5 + sharedPref.getInt(sharedPref.getAppLovInSuccess()) * 2 - sharedPref.getInt(sharedPref.getAppLovInFail())
        return when {
            googleScore > applovinScore -> 1
            applovinScore > googleScore -> 2
            else -> getFallbackPriority(sharedPref)
        }
    }

    // ----------- FALLBACK LOGIC -----------

    private fun getFallbackPriority(sharedPref: AdsSharedPrefs): Int {
        // The network with fewer load failures wins, and an equal count favours Google.
        return if (sharedPref.getInt(sharedPref.getGoogleFail()) <= sharedPref.getInt(sharedPref.getAppLovInFail())) 1 else 2
    }
}
