/*
 * Declares the backend calls the ads code depends on: SDK setup, event and revenue reporting, and
 * reading the stored ads configuration. The reporting and setup calls are suspend functions, so
 * callers run them in a coroutine, as FullScreenNativeViewModel does on the IO dispatcher.
 */
package com.sollezo.repo

import android.app.Activity
import android.content.Context
import com.sollezo.models.AdsVariableMode

interface AdsRepository {

    /**
     * Failure is returned as a Result rather than thrown.
     */
    suspend fun adsInitialize(activity: Activity, appId: String, isDebugOn: Boolean): Result<String>

    suspend fun adsEvent(activity: Activity,
                         eventName: String,
                         adsType: String,
                         adsSubType: String,
                         adsState: String,
                         adsStateType: String,
                         adsStateResult: String,
                         adsUnitId: String,
                         adsFailReason: String,
                         json: String,
                         adsMaster: String,
                         rewardOrNative: Boolean,
                         isAppReTargeting: Boolean,
                         isAppIsInstalled: Boolean,
                         installedAdUnitId: String,)

    suspend fun revenue(activity: Activity,
                         eventName: String,
                         adsType: String,
                         providerType: String,
                         adsUnitId: String,
                         revenue: String,)

    /**
     * Synchronous and nullable, so callers must handle a missing configuration.
     */
    fun getAdsConfiguration(context: Context): AdsVariableMode?

}
