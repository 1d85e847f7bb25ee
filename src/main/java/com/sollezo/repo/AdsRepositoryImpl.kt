/*
 * Fetches ad settings from a remote API, saves them to shared preferences and the config cache,
 * and reports ad events and revenue back to the server. Each request follows the same path: pick a
 * random number, wait for the advertising id, build parameters through AsyncPara, then call
 * BaseApiCall.makeApiCall with the matching ApiName. adsInitialize stores the debug flag that
 * adsEvent and revenue read later, and those two send nothing while it is true.
 */
package com.sollezo.repo

import android.app.Activity
import android.content.Context
import android.util.Log
import com.sollezo.AdsManager
import com.sollezo.DataGetClass
import com.sollezo.models.AdsVariableMode
import com.sollezo.utils.AdsConfigCache
import com.sollezo.utils.AdsLogger
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AdsRepositoryImpl : AdsRepository {

    /**
     * Builds the parameter set for each request type. One instance is kept for all calls.
     */
    private val fields: AsyncPara = AsyncPara()
    private val gson: Gson = Gson()

    /**
     * Turns the callback from DataGetClass into a suspending call. The caller stays suspended
     * until the callback delivers an id.
     */
    private suspend fun getAdId(activity: Activity): String {
        return suspendCoroutine { continuation ->
            DataGetClass.getAdvertisingId(activity) { adsId ->
                continuation.resume(adsId)
            }
        }
    }

    /**
     * Reads the config stored in preferences. It can be null, for example when no config has been
     * saved.
     */
    override fun getAdsConfiguration(context: Context): AdsVariableMode? {
        return AdsSharedPrefs(context).adsConfig
    }

    /**
     * Saves the interstitial and reward load counts, using 2 when a value is null or empty. For
     * example, "3" stores 3 and null stores 2. A value that is not numeric makes toInt throw, and
     * adsInitialize then catches it and returns a failure. The count writes that ran before the
     * throw stay saved.
     */
    private fun onAdsResponse(activity: Activity, adsVariableMode: AdsVariableMode) {
        if (adsVariableMode.interLoadCount!= null && !AdsUtils().isStringNullOrEmpty(adsVariableMode.interLoadCount)
        ) {
            AdsSharedPrefs(activity).putInt(AdsSharedPrefs(activity).interLoadCount,adsVariableMode.interLoadCount!!.toInt())
        }
        else {
            AdsSharedPrefs(activity).putInt(AdsSharedPrefs(activity).interLoadCount,2)
        }

        if (adsVariableMode.rewardLoadCount != null && !AdsUtils().isStringNullOrEmpty(adsVariableMode.rewardLoadCount)
        ) {
            AdsSharedPrefs(activity).putInt(AdsSharedPrefs(activity).rewardLoadCount,adsVariableMode.rewardLoadCount!!.toInt())

        }else {
            AdsSharedPrefs(activity).putInt(AdsSharedPrefs(activity).rewardLoadCount,2)
        }

        // AdsManager is started for interstitial or native ads only when its flag is present and
        // not blank. Otherwise that ad type is left uninitialized.
        if (adsVariableMode.isShowAds != null && !adsVariableMode.isShowAds!!.isBlank()) {
            AdsManager.initAds(
                adsVariableMode.isShowAds,
                adsVariableMode.interPriority,
                activity
            )
        }
        if (adsVariableMode.isShowNativeAds != null && !adsVariableMode.isShowNativeAds!!.isBlank()) {
            AdsManager.initNativeAds(adsVariableMode.isShowNativeAds,adsVariableMode.nativePriority,activity)
        }
    }


    /**
     * Gets the config and, if the status is "1", stores it and starts ads. Every error, including
     * exceptions, is returned as a failure Result rather than thrown.
     */
    override  suspend fun adsInitialize(activity: Activity, appId: String, isDebugOn: Boolean): Result<String> {
        return try {
            // The same random number goes into the request parameters and into makeApiCall, so
            // both see one value.
            val randomNumber: Int = AsyncCall().getRandomFromMinToMax(1, 1000000)
            val adId: String? = getAdId(activity)

             // A user id is generated only when none is stored, so later runs keep reusing the
             // first one.
             if (AdsUtils().isStringNullOrEmpty(
                     AdsSharedPrefs(activity)
                         .getString(AdsSharedPrefs(activity).adsVerseUserId)
                 )
             ) {
                 val userId = AdsUtils().generate()
                 AdsSharedPrefs(activity)
                     .putString(AdsSharedPrefs(activity).adsVerseUserId, userId)
             }
            val adsApiCallPara = fields.adsApiCall(randomNumber,appId,adId,AdsSharedPrefs(activity).getString(AdsSharedPrefs(activity).adsVerseUserId),activity)
            val adsUnitMessage: AdsVariableMode? =  BaseApiCall.makeApiCall(activity,randomNumber,adsApiCallPara,
                AdsVariableMode::class.java,callType = BaseApiCall.ApiName.AdsUnitApi)
            Log.e("adsInitializeSuspend", "adsInitialize1: $adsUnitMessage")
            if (adsUnitMessage != null) {
                if (adsUnitMessage.responseStatus.equals("1")) {

                    // The cache is cleared and then refilled from this response.
                    AdsConfigCache.clearCache()
                    // The whole response is saved as JSON, and a missing UDID is saved as an empty
                    // string.
                    AdsSharedPrefs(activity).putString(AdsSharedPrefs(activity).adsVerseAdIDData,gson.toJson(adsUnitMessage))
                    AdsSharedPrefs(activity).putString(AdsSharedPrefs(activity).userID,
                        adsUnitMessage.UDID ?: "")
                    AdsConfigCache.updateConfig(adsUnitMessage)
                    Log.e("adsInitializeSuspend", "adsInitialize12: $adsUnitMessage")
                    AdsSharedPrefs(activity).putString(AdsSharedPrefs(activity).appId, appId)
                    AdsSharedPrefs(activity).putBoolean(AdsSharedPrefs(activity).isDebugModeOn, isDebugOn)

                    // This runs after the app id and debug flag are saved, so its calls into
                    // AdsManager come after those writes.
                    onAdsResponse(activity, adsUnitMessage)

                    Log.e("sfgsjvhskcvnskvhu", "adsInitialize: " + adsUnitMessage.responseMessage)

                    // Falls back to "Success" when the server sends no message.
                    Result.success(adsUnitMessage.responseMessage ?: "Success")

                } else {
                    // Without a message, the error text carries the status, e.g. "Error status 0".
                    val errorMsg = adsUnitMessage.responseMessage ?: "Error status ${adsUnitMessage.responseStatus}"
                    Result.failure(Exception(errorMsg))
                }
            } else {
                Result.failure(Exception("Network call returned null"))
            }

        } catch (e: Exception) {
            // An exception from any step, including prefs writes already done, ends here as a
            // failure Result.
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Sends one ad event. Exceptions are logged and swallowed, and nothing is returned to the
     * caller.
     */
    override suspend fun adsEvent(   activity: Activity, eventName:String, adsType:String, adsSubType:String,
                                     adsState:String, adsStateType:String, adsStateResult:String, adsUnitId:String,
                                     adsFailReason:String, json:String, adsMaster:String, rewardOrNative:Boolean, isAppReTargeting:Boolean,
                                     isAppIsInstalled:Boolean, installedAdUnitId:String
    ) {
        try {
            // When debug mode is stored as true, no event is sent.
            if(AdsSharedPrefs(activity).getBoolean(AdsSharedPrefs(activity).isDebugModeOn)) {
                return
            }
            val randomNumber: Int = AsyncCall().getRandomFromMinToMax(1, 1000000)
            val adId: String? = getAdId(activity)
            // When true, all event details are sent with flag "0".
            if (rewardOrNative){
                       val adsEventPara = fields.eventPara(randomNumber,adId,eventName,adsType,adsSubType,
                adsState,adsStateType,adsStateResult,adsUnitId,adsFailReason,json,adsMaster,"0"
                , isAppReTargeting, isAppIsInstalled, installedAdUnitId,activity)
                val response = BaseApiCall.makeApiCall(activity,randomNumber,adsEventPara, AdsVariableMode::class.java,false, BaseApiCall.ApiName.AdsEventApi)
                if (response != null) {
                    AdsLogger.e(activity, "adsEventApiCall", "onResponse: status=" + response.responseStatus)
                }
            }else{
                // The other branch blanks the ten event fields and sends only json, adsMaster,
                // flag "1" and the install fields.
                val adsEventPara = fields.eventPara(randomNumber,adId,"","","",
                    "","","","","",json,adsMaster,"1",
                    isAppReTargeting, isAppIsInstalled, installedAdUnitId, activity)
                val response = BaseApiCall.makeApiCall(activity,randomNumber,adsEventPara, AdsVariableMode::class.java,false, BaseApiCall.ApiName.AdsEventApi)
                if (response != null) {
                    AdsLogger.e(activity, "adsEventApiCall", "onResponse: status=" + response.responseStatus)
                }
            }

        }catch (exception: Exception) {
            AdsLogger.e(activity, "adsEventApiCall", "Exception: ${exception.message}")
            exception.printStackTrace()
        }


    }

    /**
     * Reports ad revenue through RevenueApi. It uses the same debug skip and exception handling as
     * adsEvent, and logs under the same tag.
     */
    override suspend fun revenue(   activity: Activity,eventName:String,adsType:String,providerType:String,adsUnitId:String,revenue:String
    ) {

        try {
            if(AdsSharedPrefs(activity).getBoolean(AdsSharedPrefs(activity).isDebugModeOn)) {
                return
            }

            val randomNumber: Int = AsyncCall().getRandomFromMinToMax(1, 1000000)
            val adId: String = getAdId(activity)
            val revenuePara = fields.revenuePara(randomNumber,eventName,adsType,providerType,
            adsUnitId,revenue,adId,activity)

            // The response is used only for logging its status.
            val response = BaseApiCall.makeApiCall(activity,randomNumber,revenuePara, AdsVariableMode::class.java,false, BaseApiCall.ApiName.RevenueApi)
            if (response != null) {
                AdsLogger.e(activity, "adsEventApiCall", "onResponse: status=" + response.responseStatus)
            }
        }catch (exception: Exception) {
            AdsLogger.e(activity, "adsEventApiCall", "Exception: ${exception.message}")
            exception.printStackTrace()
        }
    }
}
