/*
 * Wraps one private SharedPreferences store named "Ads_Sdk" with typed get and put helpers, plus
 * key-name constants that callers pass back into those helpers. Writes use apply(), so a later
 * read on the same store sees the new value at once while the disk write finishes later. Config
 * reads go through AdsConfigCache, and clearing the store also clears that cache, so both reset
 * together.
 */
package com.sollezo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.sollezo.models.AdsVariableMode

class AdsSharedPrefs(val context: Context?) {
    /**
     * The context must be non-null: the !! throws during construction otherwise.
     */
    var sharedPreferences: SharedPreferences =
        context!!.getSharedPreferences("Ads_Sdk", Context.MODE_PRIVATE)
    /**
     * Key names for the get and put helpers; the class reads or writes them only when a caller
     * passes one in.
     */
    val adsVerseAdIDData = "AdsVerseAdIDData"
    val adsVerseUserId = "adsVerseUserId"
    val installId = "installId"
    val userID = "userId"
    val appId = "appId"
    val interLoadCount = "interLoadCount"
    val rewardLoadCount = "rewardLoadCount"
    val adsFirstInitDate = "adsFirstInitDate"
    val adsTotalInit = "adsTotalInit"
    val adsTodayInit = "adsTodayInit"
    val isDebugModeOn = "isDebugModeOn"
    val isAdsInitialized = "isAdsInitialized"
    val nativeEventBatch = "nativeEventBatch"

    val googleSuccess = "googleSuccess"
    val googleShown = "googleShown"
    val googleFail = "googleFail"
    val googleShowFailed = "googleShowFailed"

    val appLovInSuccess = "appLovInSuccess"
    val appLovInShown = "appLovInShown"
    val appLovInShowFailed = "appLovInShowFailed"
    val appLovInFail = "appLovInFail"



    val adsConfig: AdsVariableMode
        get() {
            // With no context held, this returns a default-constructed AdsVariableMode and does
            // not touch the cache.
            val ctx = context ?: return AdsVariableMode()
            return AdsConfigCache.getConfig(ctx)
        }


    // Getting values
    fun getString(key: String, defaultValue: String = ""): String {
        // The elvis covers a stored null, so callers always get a non-null String.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }
    // Saving values
    fun putString(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putInt(key: String, value: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }


    @SuppressLint("RestrictedApi")
    fun clearSharedPreference() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
        // Runs after the clear is queued, so the cache and the store are emptied in the same call.
        AdsConfigCache.clearCache()
    }




}
