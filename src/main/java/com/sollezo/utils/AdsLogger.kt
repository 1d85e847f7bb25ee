/*
 * Writes error-level log lines, but only when the host app is debuggable or the SDK debug flag
 * stored in AdsSharedPrefs is on.
 */
package com.sollezo.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

internal object AdsLogger {

    fun e(activity: Context, tag: String, message: String) {

        // A debuggable host always logs, and the preferences lookup is skipped.
        if (isHostAppDebug(activity)) {
            Log.e(tag, message)
            return
        }

        // Otherwise respect the SDK debug mode flag
        if (AdsSharedPrefs(activity).getBoolean(AdsSharedPrefs(activity).isDebugModeOn)) {
            Log.e(tag, message)
        }
    }

    fun t(activity: Context, tag: String, message: String, t: Throwable) {

        val isHostDebug = isHostAppDebug(activity)

        if (isHostDebug) return


        val sdkDebugEnabled = AdsSharedPrefs(activity).getBoolean(AdsSharedPrefs(activity).isDebugModeOn)
        if (!sdkDebugEnabled) return

    }

    fun isHostAppDebug(context: Context): Boolean {
        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting, which debug builds normally
        // turn on.
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

}
