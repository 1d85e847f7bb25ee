/*
 * Holds one AdsVariableMode in a synchronized singleton. getConfig fills it lazily from stored
 * preferences, updateConfig replaces it directly, and clearCache empties it so the next getConfig
 * reads the preference again.
 */
package com.sollezo.utils

import android.content.Context
import com.google.gson.Gson
import com.sollezo.models.AdsVariableMode

/**
 * Keeps the parsed ads config in memory. Until a config is cached, getConfig parses the
 * AdsVerseAdIDData preference; a missing or unparsable one gives an empty AdsVariableMode, which
 * is not cached. All members lock the object, so the main and IO threads can share it.
 */
object AdsConfigCache {

    private var cachedConfig: AdsVariableMode? = null

    @Synchronized
    fun getConfig(context: Context): AdsVariableMode {
        // A cached value always wins, so a config set through updateConfig is returned even when
        // the preference holds something else.
        cachedConfig?.let { return it }
        // Read straight from the preference: going through AdsSharedPrefs.adsConfig would come
        // back here.
        val prefs = AdsSharedPrefs(context)
        val config = try {
            Gson().fromJson(prefs.getString(prefs.adsVerseAdIDData), AdsVariableMode::class.java)
        } catch (e: Exception) {
            // This branch catches both a parse exception and a null from Gson. The fresh default
            // is returned without being cached, so every later call tries the preference again.
            null
        } ?: return AdsVariableMode()
        cachedConfig = config
        return config
    }

    @Synchronized
    fun updateConfig(config: AdsVariableMode) {
        cachedConfig = config
    }

    @Synchronized
    fun clearCache() {
        cachedConfig = null
    }
}
