/*
 * Gathers user consent through the User Messaging Platform and starts the Mobile Ads SDK once ads
 * may be requested. A single shared instance holds the consent information and an init flag.
 * gatherConsent requests a consent update, shows a form if one is required, then initializes ads
 * and reports back on the main thread. The flag lets MobileAds.initialize run at most once per
 * instance. The privacy options helpers let the app reopen the form later.
 */
package com.sollezo.consent

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.sollezo.utils.AdsSharedPrefs
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * activity is a var so getInstance can repoint it, but consentInformation stays bound to the
 * Activity given at construction.
 */
class GoogleConsentManager private constructor(private var activity: Activity) {

    private val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    companion object {
        @Volatile
        private var instance: GoogleConsentManager? = null

        // Double-checked locking: one instance is kept, and each call points it at the Activity
        // passed, so no destroyed Activity is used for forms and SDK setup.
        fun getInstance(activity: Activity): GoogleConsentManager {
            return (instance ?: synchronized(this) {
                instance ?: GoogleConsentManager(activity).also { instance = it }
            }).also { it.activity = activity }
        }
    }

    private fun initializeMobileAdsSdk(onInitialized: () -> Unit) {
        // The atomic swap lets only the first caller initialize; later callers get their callback
        // posted without waiting for that first initialization to finish.
        if (isMobileAdsInitializeCalled.compareAndSet(false, true)) {
            val adsConfig = AdsSharedPrefs(activity).adsConfig
            // When the stored config has no account id, this literal app id is used instead.
            val acc = adsConfig.googleAccountId ?: "ca-app-pub-3940256099942544~3347511714"
            val config = InitializationConfig.Builder(acc).build()

            MobileAds.initialize(activity, config) {
                // Posting to the main looper makes onInitialized run on the main thread whatever
                // thread the SDK calls back on.
                Handler(Looper.getMainLooper()).post {
                    onInitialized()
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                onInitialized()
            }
        }
    }

    /**
     * onGoogleInitialized fires only when canRequestAds is true, while onConsentGatheringComplete
     * fires on every outcome with the error message or null; context is used only to hash the
     * device id.
     */
    fun gatherConsent(isDebugOn: Boolean = false,context: Context, onGoogleInitialized: () -> Unit,onConsentGatheringComplete: (String?) -> Unit) {
        val paramsBuilder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)

        // Add debug settings if in debug mode
        if (isDebugOn) {
            // Registers this device as a test device and forces EEA geography, so the consent form
            // is shown in debug runs.
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .addTestDeviceHashedId(getAdMobHashedDeviceId(context))
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build()
            paramsBuilder.setConsentDebugSettings(debugSettings)
        }

        val params = paramsBuilder.build()

        // In debug mode only, clears stored consent state first, so every call requests it again.
        if (isDebugOn) consentInformation.reset()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk {
                            onGoogleInitialized()
                        }
                    }
                    Handler(Looper.getMainLooper()).post {
                        onConsentGatheringComplete(formError?.message)
                    }
                }
            },
            {  requestConsentError ->
                if (consentInformation.canRequestAds()) {
                    // When the consent request fails, the SDK is initialized only if an earlier
                    // answer still lets ads be requested.
                    initializeMobileAdsSdk {
                        onGoogleInitialized()
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    onConsentGatheringComplete(requestConsentError.message)
                }
            }
        )
    }

    fun isPrivacyOptionsRequired():Boolean{
        // Only REQUIRED gives true; any other status gives false.
        return if (consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            true
        } else {
            false
        }
    }

    fun showPrivacyOptionsForm(activity:Activity,onComplete: (FormError?) -> Unit) {
        // Uses the Activity passed here, not the stored one.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            onComplete(formError)
        }
    }

    /**
     * Returns an empty string when ANDROID_ID is null or hashing throws.
     */
    fun getAdMobHashedDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?: return ""

        return try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(androidId.toByteArray())
            val hex = StringBuilder()

            for (b in bytes) {
                // Byte is signed, so masking maps it to 0..255; for example -1 becomes 255, giving
                // "ff".
                val value = b.toInt() and 0xff
                val hexStr = Integer.toHexString(value)
                // Pads single-digit values, so 10 gives "0a" and the 16 digest bytes always make
                // 32 characters.
                if (hexStr.length == 1) {
                    hex.append("0")
                }
                hex.append(hexStr)
            }

            // Uppercases the hex digits using the default locale.
            hex.toString().uppercase(Locale.getDefault())
        } catch (e: Exception) {
            ""
        }
    }
}
