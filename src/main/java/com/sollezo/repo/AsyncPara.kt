/*
 * Builds the JSON bodies for four ad-related requests: an ads setup call, an ad event, an
 * interstitial request and a revenue report. Each method starts a fresh JSONObject and fills it in
 * a fixed order. First come app identity and counters read from AdsSharedPrefs and a fixed
 * sdk_version. Then come the parameters of that call, then one long block of device and
 * environment values from DataGetClass, and last the caller's random number. All puts sit inside
 * one try, so the first exception stops the filling and the partly built object is still returned.
 * Because of that, the order of puts decides which keys survive a failure.
 */
package com.sollezo.repo

import android.content.Context
import com.sollezo.DataGetClass
import com.sollezo.utils.AdsSharedPrefs
import org.json.JSONObject

/**
 * Has no fields, so calls share no state here; every method builds and returns its own object and
 * can be called on any instance, in any order.
 */
class AsyncPara {
    /**
     * Unlike the other three methods, it takes appId from the caller rather than from
     * AdsSharedPrefs, so a caller can send an id that has not been stored yet.
     */
    fun adsApiCall(randomNumber: Int, appId: String?, adsId: String?, userID: String?, context: Context): JSONObject {
        // A new object per call; nothing from an earlier call carries over into this one.
        val obj = JSONObject()
        try {
            // Get all required data
            obj.put("packageName", context.packageName)
            // appId and userID are nullable, and Android's JSONObject.put removes the key when the
            // value is null, so a null id leaves the key absent rather than sending a JSON null.
            obj.put("appId", appId)
            obj.put("user_id", userID)
            // The same literal version string is repeated in all four methods, so changing it
            // means editing each one.
            obj.put("sdk_version", "0.0.4")
            // The key name is read from one AdsSharedPrefs instance and the value through another;
            // both are built from the same context, so they read the same stored data.
            obj.put("UDID", AdsSharedPrefs(context).getString(AdsSharedPrefs(context).userID))

            // Today's and total counters are read as ints from AdsSharedPrefs and are only
            // reported here, never updated.
            obj.put("adsTodayInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTodayInit))
            obj.put("adsTotalInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTotalInit))

            // From here the device block uses the same keys in the same order in all four methods;
            // the key strings are literal wire names, including odd ones such as "Getproduct", so
            // they must be kept exactly as written when edited.
            obj.put("installSource", DataGetClass.getInstallSource(context))
            obj.put("getFirstInstallTime", DataGetClass.getFirstInstallTime(context))
            obj.put("getLastUpdateTime", DataGetClass.getLastUpdateTime(context))
            obj.put("getScreenDensity", DataGetClass.getScreenDensity(context))
            obj.put("getDensityDpi", DataGetClass.getDensityDpi(context))
            obj.put("getGooglePlayServicesVersion", DataGetClass.getGooglePlayServicesVersion(context))
            obj.put("BrandName"  , DataGetClass.getBrandName())
            obj.put("ManufacturerName", DataGetClass.getManufacturerName())
            obj.put("ModelName"        , DataGetClass.getModelName())
            obj.put("Getproduct"       , DataGetClass.getProduct())
            obj.put("getBoard"         , DataGetClass.getBoard())
            obj.put("getBootLoader"    , DataGetClass.getBootLoader())
            obj.put("getDisplay"       , DataGetClass.getDisplay())
            obj.put("getDevice"        , DataGetClass.getDevice())
            obj.put("getHardware"      , DataGetClass.getHardware())
            obj.put("getHost"          , DataGetClass.getHost())
            obj.put("getId"            , DataGetClass.getId())
            obj.put("getODMSKU"        , DataGetClass.getODMSKU())
            obj.put("getSku"           , DataGetClass.getSku())
            obj.put("getSocManufacturer", DataGetClass.getSocManufacturer())
            obj.put("getSocModel"      , DataGetClass.getSocModel())
            obj.put("getRadioVersion"  , DataGetClass.getRadioVersion())
            obj.put("getSignatureHash", DataGetClass.getSignatureHash(context))
            obj.put("getInstallerPackage", DataGetClass.getInstallerPackage(context))
            obj.put("getMinSdk", DataGetClass.getMinSdk())
            obj.put("getBootTime", DataGetClass.getBootTime())
            obj.put("getUptime", DataGetClass.getUptime())
            obj.put("getCurrentTimestamp", DataGetClass.getCurrentTimestamp())
            obj.put("getTimezoneOffset", DataGetClass.getTimezoneOffset())
            obj.put("getBatteryPercentage", DataGetClass.getBatteryPercentage(context))
            obj.put("isCharging", DataGetClass.isCharging(context))
            obj.put("getChargingType", DataGetClass.getChargingType(context))
            obj.put("isBatterySaverEnabled", DataGetClass.isBatterySaverEnabled(context))
            obj.put("getPid", DataGetClass.getPid())
            obj.put("getCountry", DataGetClass.getCountry())
            obj.put("getNetworkCountry", DataGetClass.getNetworkCountry(context))
            obj.put("getLanguage", DataGetClass.getLanguage())
            obj.put("isTablet", DataGetClass.isTablet(context))
            obj.put("getDeviceWidth", DataGetClass.getDeviceWidth(context))
            obj.put("getDeviceHeight", DataGetClass.getDeviceHeight(context))
            obj.put("getSupportedABIS", DataGetClass.getSupportedABIS())
            obj.put("isUsbDebuggingEnabled", DataGetClass.isUsbDebuggingEnabled(context))
            obj.put("getInstallId", DataGetClass.getInstallId(context))
            obj.put("getDeviceHash", DataGetClass.getDeviceHash(context))
            obj.put("getAndroidVersion"        , DataGetClass.getAndroidVersion())
            obj.put("Appversion"        , DataGetClass.getAppVersion(context))

            // Epoch time in milliseconds taken when this line runs, separate from the
            // getCurrentTimestamp value above, so the two can differ slightly.
            obj.put("getTime"        , System.currentTimeMillis())

            obj.put("isDeviceRooted"           , DataGetClass.isDeviceRooted())
            obj.put("isEmulator"               , DataGetClass.isEmulator())
            obj.put("isVpn"                    , DataGetClass.isVpnActive(context))
            obj.put("isProxyEnabled"           , DataGetClass.isProxyEnabled())
            obj.put("DeviceName"               , DataGetClass.getDeviceName())
            obj.put("getUniqueDeviceId"        , DataGetClass.getUniqueDeviceId(context))
            obj.put("getNetworkType"        , DataGetClass.getNetworkType(context))
            // adsId is nullable; a null removes the "adId" key, as with appId above.
            obj.put("adId", adsId)
            obj.put("deviceId"     , DataGetClass.getAndroidId(context) )
            // Put last, so RANDOM is present only if every earlier put in this method succeeded.
            obj.put("RANDOM"     , randomNumber )
        } catch (e: Exception) {
            // The exception is only printed and not rethrown, so callers always get an object and
            // cannot tell from the return type whether it is complete.
            e.printStackTrace()
        }
        // Keys put before a failure stay in the returned object; keys after it are simply missing.
        return obj
    }

    /**
     * Builds the body for one ad event; the many string parameters are copied in unchanged under
     * their own names, and the device block after them matches the other methods.
     */
    fun eventPara(randomNumber: Int, adsId: String?,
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
                  rewardOrNative: String,
                  isAppReTargeting: Boolean,
                  isAppIsInstalled: Boolean,
                  installedAdUnitId: String, context: Context): JSONObject {
        val obj = JSONObject()

        try {
            // Basic app info
            obj.put("packageName", context.packageName)
            // Unlike adsApiCall, appId comes from AdsSharedPrefs, so it is whatever was stored
            // last for this context.
            obj.put("appId", AdsSharedPrefs(context).getString(AdsSharedPrefs(context).appId))
            obj.put("UDID", AdsSharedPrefs(context).getString(AdsSharedPrefs(context).userID))
            obj.put("sdk_version", "0.0.4")

            obj.put("adsTodayInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTodayInit))
            obj.put("adsTotalInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTotalInit))

            // Event specific parameters
            obj.put("isAppReTargeting", if(isAppReTargeting) "1" else "0")
            // These two flags go out as the strings "1" or "0", while the device flags below such
            // as isDeviceRooted are put with whatever type DataGetClass returns. For example,
            // isAppReTargeting = true sends "1", not true.
            obj.put("isAppIsInstalled", if(isAppIsInstalled) "1" else "0")
            // installedAdUnitId is non-null, so this key is always present once the code reaches
            // it.
            obj.put("installedAdUnitId", installedAdUnitId)
            
            // eventName and the adsState fields are copied unchanged; no value is checked or
            // mapped, so an empty string is sent as an empty string.
            obj.put("eventName", eventName)
            obj.put("adsType", adsType)
            obj.put("adsSubType", adsSubType)
            obj.put("adsState", adsState)
            obj.put("adsStateType", adsStateType)
            obj.put("adsStateResult", adsStateResult)
            obj.put("adsUnitId", adsUnitId)
            obj.put("adsFailReason", adsFailReason)
            // json is a String, so it is stored as a JSON string value and not a nested object.
            // For example, {"a":1} is sent escaped as "{\"a\":1}".
            obj.put("json", json)
            obj.put("adsMaster", adsMaster)
            obj.put("rewardOrNative", rewardOrNative)
            // Start of the shared device block; a throw from any DataGetClass call here stops the
            // rest, leaving out the later keys and RANDOM.
            obj.put("installSource", DataGetClass.getInstallSource(context))
            obj.put("getFirstInstallTime", DataGetClass.getFirstInstallTime(context))
            obj.put("getLastUpdateTime", DataGetClass.getLastUpdateTime(context))
            obj.put("getScreenDensity", DataGetClass.getScreenDensity(context))
            obj.put("getDensityDpi", DataGetClass.getDensityDpi(context))
            obj.put("getGooglePlayServicesVersion", DataGetClass.getGooglePlayServicesVersion(context))
            obj.put("BrandName"  , DataGetClass.getBrandName())
            obj.put("ManufacturerName", DataGetClass.getManufacturerName())
            obj.put("ModelName"        , DataGetClass.getModelName())
            obj.put("Getproduct"       , DataGetClass.getProduct())
            obj.put("getBoard"         , DataGetClass.getBoard())
            obj.put("getBootLoader"    , DataGetClass.getBootLoader())
            obj.put("getDisplay"       , DataGetClass.getDisplay())
            obj.put("getDevice"        , DataGetClass.getDevice())
            obj.put("getHardware"      , DataGetClass.getHardware())
            obj.put("getHost"          , DataGetClass.getHost())
            obj.put("getId"            , DataGetClass.getId())
            obj.put("getODMSKU"        , DataGetClass.getODMSKU())
            obj.put("getSku"           , DataGetClass.getSku())
            obj.put("getSocManufacturer", DataGetClass.getSocManufacturer())
            obj.put("getSocModel"      , DataGetClass.getSocModel())
            obj.put("getRadioVersion"  , DataGetClass.getRadioVersion())
            obj.put("getSignatureHash", DataGetClass.getSignatureHash(context))
            obj.put("getInstallerPackage", DataGetClass.getInstallerPackage(context))
            obj.put("getMinSdk", DataGetClass.getMinSdk())
            obj.put("getBootTime", DataGetClass.getBootTime())
            obj.put("getUptime", DataGetClass.getUptime())
            obj.put("getCurrentTimestamp", DataGetClass.getCurrentTimestamp())
            obj.put("getTimezoneOffset", DataGetClass.getTimezoneOffset())
            obj.put("getBatteryPercentage", DataGetClass.getBatteryPercentage(context))
            obj.put("isCharging", DataGetClass.isCharging(context))
            obj.put("getChargingType", DataGetClass.getChargingType(context))
            obj.put("isBatterySaverEnabled", DataGetClass.isBatterySaverEnabled(context))
            obj.put("getPid", DataGetClass.getPid())
            obj.put("getCountry", DataGetClass.getCountry())
            obj.put("getNetworkCountry", DataGetClass.getNetworkCountry(context))
            obj.put("getLanguage", DataGetClass.getLanguage())
            obj.put("isTablet", DataGetClass.isTablet(context))
            obj.put("getDeviceWidth", DataGetClass.getDeviceWidth(context))
            obj.put("getDeviceHeight", DataGetClass.getDeviceHeight(context))
            obj.put("getSupportedABIS", DataGetClass.getSupportedABIS())
            obj.put("isUsbDebuggingEnabled", DataGetClass.isUsbDebuggingEnabled(context))
            obj.put("getInstallId", DataGetClass.getInstallId(context))
            obj.put("getDeviceHash", DataGetClass.getDeviceHash(context))
            obj.put("getAndroidVersion"        , DataGetClass.getAndroidVersion())
            obj.put("Appversion"        , DataGetClass.getAppVersion(context))

            // Milliseconds since the epoch at the moment of this put.
            obj.put("getTime"        , System.currentTimeMillis())

            obj.put("isDeviceRooted"           , DataGetClass.isDeviceRooted())
            obj.put("isEmulator"               , DataGetClass.isEmulator())
            obj.put("isVpn"                    , DataGetClass.isVpnActive(context))
            obj.put("isProxyEnabled"           , DataGetClass.isProxyEnabled())
            obj.put("DeviceName"               , DataGetClass.getDeviceName())
            obj.put("getUniqueDeviceId"        , DataGetClass.getUniqueDeviceId(context))
            obj.put("getNetworkType"        , DataGetClass.getNetworkType(context))
            // adsId may be null, which drops the "adId" key.
            obj.put("adId", adsId)
            obj.put("deviceId"     , DataGetClass.getAndroidId(context) )
            // Last put, so its presence shows the whole sequence ran.
            obj.put("RANDOM"     , randomNumber )
            } catch (e: Exception) {
                // The exception is printed and swallowed; the partial object is returned below.
                e.printStackTrace()
            }



    // Returns the object whether or not the try finished.
    return obj
    }


    /**
     * Declared suspend, so it can only be called from a coroutine or another suspend function. It
     * builds the interstitial request body, adding giad, adsType, type and two speed values to the
     * common fields.
     */
    suspend fun interAds(randomNumber: Int, giad: String, adsId: String?, adsType: String, type: String, context: Context): JSONObject {
        val obj = JSONObject()
        try {



            // Get all required data
            obj.put("packageName", context.packageName)
            // appId and UDID come from stored preferences, as in eventPara.
            obj.put("appId",AdsSharedPrefs(context).getString(AdsSharedPrefs(context).appId))
            obj.put("UDID",AdsSharedPrefs(context).getString(AdsSharedPrefs(context).userID))
            obj.put("sdk_version", "0.0.4")

            obj.put("adsTodayInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTodayInit))
            obj.put("adsTotalInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTotalInit))

            // giad is sent under "getAdID" while adsId goes under "adId", so the two identifiers
            // reach the body under different keys.
            obj.put("getAdID", giad)
            obj.put("adId", adsId)
            obj.put("adsType", adsType)
            // type is a separate key from adsType; both are copied unchanged.
            obj.put("type", type)

            // Same device block and key order as the other methods.
            obj.put("installSource", DataGetClass.getInstallSource(context))
            obj.put("getFirstInstallTime", DataGetClass.getFirstInstallTime(context))
            obj.put("getLastUpdateTime", DataGetClass.getLastUpdateTime(context))
            obj.put("getScreenDensity", DataGetClass.getScreenDensity(context))
            obj.put("getDensityDpi", DataGetClass.getDensityDpi(context))
            obj.put("getGooglePlayServicesVersion", DataGetClass.getGooglePlayServicesVersion(context))
            obj.put("BrandName"  , DataGetClass.getBrandName())
            obj.put("ManufacturerName", DataGetClass.getManufacturerName())
            obj.put("ModelName"        , DataGetClass.getModelName())
            obj.put("Getproduct"       , DataGetClass.getProduct())
            obj.put("getBoard"         , DataGetClass.getBoard())
            obj.put("getBootLoader"    , DataGetClass.getBootLoader())
            obj.put("getDisplay"       , DataGetClass.getDisplay())
            obj.put("getDevice"        , DataGetClass.getDevice())
            obj.put("getHardware"      , DataGetClass.getHardware())
            obj.put("getHost"          , DataGetClass.getHost())
            obj.put("getId"            , DataGetClass.getId())
            obj.put("getODMSKU"        , DataGetClass.getODMSKU())
            obj.put("getSku"           , DataGetClass.getSku())
            obj.put("getSocManufacturer", DataGetClass.getSocManufacturer())
            obj.put("getSocModel"      , DataGetClass.getSocModel())
            obj.put("getRadioVersion"  , DataGetClass.getRadioVersion())
            obj.put("getSignatureHash", DataGetClass.getSignatureHash(context))
            obj.put("getInstallerPackage", DataGetClass.getInstallerPackage(context))
            obj.put("getMinSdk", DataGetClass.getMinSdk())
            obj.put("getBootTime", DataGetClass.getBootTime())
            obj.put("getUptime", DataGetClass.getUptime())
            obj.put("getCurrentTimestamp", DataGetClass.getCurrentTimestamp())
            obj.put("getTimezoneOffset", DataGetClass.getTimezoneOffset())
            obj.put("getBatteryPercentage", DataGetClass.getBatteryPercentage(context))
            obj.put("isCharging", DataGetClass.isCharging(context))
            obj.put("getChargingType", DataGetClass.getChargingType(context))
            obj.put("isBatterySaverEnabled", DataGetClass.isBatterySaverEnabled(context))
            obj.put("getPid", DataGetClass.getPid())
            obj.put("getCountry", DataGetClass.getCountry())
            obj.put("getNetworkCountry", DataGetClass.getNetworkCountry(context))
            obj.put("getLanguage", DataGetClass.getLanguage())
            obj.put("isTablet", DataGetClass.isTablet(context))
            obj.put("getDeviceWidth", DataGetClass.getDeviceWidth(context))
            obj.put("getDeviceHeight", DataGetClass.getDeviceHeight(context))
            obj.put("getSupportedABIS", DataGetClass.getSupportedABIS())
            obj.put("isUsbDebuggingEnabled", DataGetClass.isUsbDebuggingEnabled(context))
            obj.put("getInstallId", DataGetClass.getInstallId(context))
            obj.put("getDeviceHash", DataGetClass.getDeviceHash(context))
            obj.put("getAndroidVersion"        , DataGetClass.getAndroidVersion())
            obj.put("Appversion"        , DataGetClass.getAppVersion(context))

            // Epoch milliseconds at this put.
            obj.put("getTime"        , System.currentTimeMillis())

            obj.put("isDeviceRooted"           , DataGetClass.isDeviceRooted())
            obj.put("isEmulator"               , DataGetClass.isEmulator())
            obj.put("isVpn"                    , DataGetClass.isVpnActive(context))
            obj.put("isProxyEnabled"           , DataGetClass.isProxyEnabled())
            obj.put("DeviceName"               , DataGetClass.getDeviceName())
            obj.put("getUniqueDeviceId"        , DataGetClass.getUniqueDeviceId(context))
            obj.put("getNetworkType"        , DataGetClass.getNetworkType(context))
            // "adId" was already put above with the same adsId; put replaces the value, so the key
            // appears once with that value.
            obj.put("adId", adsId)
            // Android id from DataGetClass under "deviceId".
            obj.put("deviceId"     , DataGetClass.getAndroidId(context) )

            // The speed is read into a local first and then put as it is; its type is whatever
            // getRealTimeSpeed returns.
            val networkSpeed = DataGetClass.getRealTimeSpeed(context)
            obj.put("getRealTimeSpeed"        , networkSpeed)

            // Add speed tracking data
            obj.put("getCurrentSpeed", DataGetClass.getCurrentSpeed(context).toDouble())

            obj.put("RANDOM"     , randomNumber )


        } catch (e: Exception) {
            // Printed and swallowed; the caller gets the partial object.
            e.printStackTrace()
        }
        // Always returns the object built so far.
        return obj
    }

    /**
     * Builds the revenue report body. revenue is taken as a String and sent as a string, and adsId
     * is non-null here, unlike the other methods.
     */
    fun revenuePara(randomNumber: Int, eventName: String,
                    adsType: String,
                    providerType: String,
                    adsUnitId: String?,
                    revenue: String,
                    adsId: String,
                    context: Context): JSONObject {

        // Fresh object per call, as in the other builders.
        val obj = JSONObject()
        try {

            // Basic app info
            obj.put("packageName", context.packageName)
            // appId and UDID again come from AdsSharedPrefs through separate instances built from
            // the same context.
            obj.put("appId", AdsSharedPrefs(context).getString(AdsSharedPrefs(context).appId))
            obj.put("UDID", AdsSharedPrefs(context).getString(AdsSharedPrefs(context).userID))

            // Same fixed version literal as the other methods.
            obj.put("sdk_version", "0.0.4")

            // Counters are read and reported, not changed.
            obj.put("adsTodayInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTodayInit))
            obj.put("adsTotalInit", AdsSharedPrefs(context).getInt(AdsSharedPrefs(context).adsTotalInit))


            // eventName and providerType are copied unchanged.
            obj.put("eventName", eventName)
            obj.put("providerType", providerType)
            // adsUnitId is nullable; a null removes the "adsUnitId" key from this body.
            obj.put("adsUnitId", adsUnitId)
            // The value is kept as text, so "0.0012" is sent as the string "0.0012" and not as a
            // number.
            obj.put("revenue", revenue)
            // This method uses the key "adsId", while the other methods put their ad id under
            // "adId", so code reading these bodies must look for the right key per request.
            obj.put("adsId", adsId)

            // General info
            obj.put("adsType", adsType)


            // Same device block as the other three methods, beginning after the revenue fields.
            obj.put("installSource", DataGetClass.getInstallSource(context))
            obj.put("getFirstInstallTime", DataGetClass.getFirstInstallTime(context))
            obj.put("getLastUpdateTime", DataGetClass.getLastUpdateTime(context))
            obj.put("getScreenDensity", DataGetClass.getScreenDensity(context))
            obj.put("getDensityDpi", DataGetClass.getDensityDpi(context))
            obj.put("getGooglePlayServicesVersion", DataGetClass.getGooglePlayServicesVersion(context))
            obj.put("BrandName"  , DataGetClass.getBrandName())
            obj.put("ManufacturerName", DataGetClass.getManufacturerName())
            obj.put("ModelName"        , DataGetClass.getModelName())
            obj.put("Getproduct"       , DataGetClass.getProduct())
            obj.put("getBoard"         , DataGetClass.getBoard())
            obj.put("getBootLoader"    , DataGetClass.getBootLoader())
            obj.put("getDisplay"       , DataGetClass.getDisplay())
            obj.put("getDevice"        , DataGetClass.getDevice())
            obj.put("getHardware"      , DataGetClass.getHardware())
            obj.put("getHost"          , DataGetClass.getHost())
            obj.put("getId"            , DataGetClass.getId())
            obj.put("getODMSKU"        , DataGetClass.getODMSKU())
            obj.put("getSku"           , DataGetClass.getSku())
            obj.put("getSocManufacturer", DataGetClass.getSocManufacturer())
            obj.put("getSocModel"      , DataGetClass.getSocModel())
            obj.put("getRadioVersion"  , DataGetClass.getRadioVersion())
            obj.put("getSignatureHash", DataGetClass.getSignatureHash(context))
            obj.put("getInstallerPackage", DataGetClass.getInstallerPackage(context))
            obj.put("getMinSdk", DataGetClass.getMinSdk())
            obj.put("getBootTime", DataGetClass.getBootTime())
            obj.put("getUptime", DataGetClass.getUptime())
            obj.put("getCurrentTimestamp", DataGetClass.getCurrentTimestamp())
            obj.put("getTimezoneOffset", DataGetClass.getTimezoneOffset())
            obj.put("getBatteryPercentage", DataGetClass.getBatteryPercentage(context))
            obj.put("isCharging", DataGetClass.isCharging(context))
            obj.put("getChargingType", DataGetClass.getChargingType(context))
            obj.put("isBatterySaverEnabled", DataGetClass.isBatterySaverEnabled(context))
            obj.put("getPid", DataGetClass.getPid())
            obj.put("getCountry", DataGetClass.getCountry())
            obj.put("getNetworkCountry", DataGetClass.getNetworkCountry(context))
            obj.put("getLanguage", DataGetClass.getLanguage())
            obj.put("isTablet", DataGetClass.isTablet(context))
            obj.put("getDeviceWidth", DataGetClass.getDeviceWidth(context))
            obj.put("getDeviceHeight", DataGetClass.getDeviceHeight(context))
            obj.put("getSupportedABIS", DataGetClass.getSupportedABIS())
            obj.put("isUsbDebuggingEnabled", DataGetClass.isUsbDebuggingEnabled(context))
            obj.put("getInstallId", DataGetClass.getInstallId(context))
            obj.put("getDeviceHash", DataGetClass.getDeviceHash(context))
            obj.put("getAndroidVersion"        , DataGetClass.getAndroidVersion())
            obj.put("Appversion"        , DataGetClass.getAppVersion(context))

            // Epoch milliseconds at this put.
            obj.put("getTime"        , System.currentTimeMillis())

            obj.put("isDeviceRooted"           , DataGetClass.isDeviceRooted())
            obj.put("isEmulator"               , DataGetClass.isEmulator())
            obj.put("isVpn"                    , DataGetClass.isVpnActive(context))
            obj.put("isProxyEnabled"           , DataGetClass.isProxyEnabled())
            obj.put("DeviceName"               , DataGetClass.getDeviceName())
            obj.put("getUniqueDeviceId"        , DataGetClass.getUniqueDeviceId(context))
            obj.put("getNetworkType"        , DataGetClass.getNetworkType(context))
            // Here "deviceId" is the only identifier in the device block; no "adId" key is put in
            // this method.
            obj.put("deviceId"     , DataGetClass.getAndroidId(context) )

            // Last put, present only if everything before it succeeded.
            obj.put("RANDOM"     , randomNumber )



        } catch (e: Exception) {
            // The exception is printed and not rethrown.
            e.printStackTrace()
        }
        // Returns whatever was filled before any failure.
        return obj
    }
}
