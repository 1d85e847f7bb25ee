package com.sollezo

import android.app.Activity
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.sollezo.consent.GoogleConsentManager
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.nativeads.NativeManager
import com.sollezo.repo.AdsRepository
import com.sollezo.repo.AdsRepositoryImpl
import com.sollezo.repo.AsyncPara
import com.sollezo.utils.AdsLoader
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.LoaderUI
import com.sollezo.utils.NativeUI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide entry point; state here lasts as long as the process.
 */
object AdsSdk {

    /**
     * In-memory flag. It becomes true only after the consent flow reports back, and false on a
     * repository failure.
     */
    var isInitialized: Boolean = false

    /**
     * Declared var so another AdsRepository can be assigned before any call here.
     */
    var repository: AdsRepository = AdsRepositoryImpl()

    /**
     * onSuccess receives the string from the repository's successful result; onError receives the
     * failure message or a default text.
     */
    interface AdsCallback {
        fun onSuccess(en: String)
        fun onError(error: String)
    }

    private fun registerLifecycle(activity: Activity) {
        val app = activity.application
        // Unregistered first so a repeated initialization does not register the tracker twice.
        app.unregisterActivityLifecycleCallbacks(AppLifecycleTracker)
        app.registerActivityLifecycleCallbacks(AppLifecycleTracker)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleTracker)
    }

    val fields = AsyncPara()

    @JvmStatic
    fun adsInitialize(
        activity: Activity,
        appId: String,
        isDebugOn: Boolean = true,
        adsCallback: AdsCallback
    ) {
        // The app open is counted before the network call, so it is counted even if initialization
        // later fails.
        AdsUtils().todayOpenTotalOpen(activity)

        // Each call starts a new coroutine scope on the main dispatcher, and nothing cancels it
        // when the activity goes away.
        CoroutineScope(Dispatchers.Main).launch {

            val initResult = repository.adsInitialize(activity, appId, isDebugOn)

            initResult
                .onSuccess { message ->
                        try {
                            Log.e("sfgsjvhskcvnskvhu", "adsInitialize: $message")
                            // gatherConsent calls both lambdas: the first when the Google SDK is
                            // initialized (only when ads may be requested), the second when consent
                            // gathering completes, with or without an error. Only the second sets the
                            // flag, registers lifecycle tracking and calls onSuccess, so each happens once.
                            GoogleConsentManager.getInstance(activity).gatherConsent(isDebugOn,activity, {
                                Log.e("sfgsjvhskcvnskvhu", "adsInitialize123: $message")
                            }, {

                                Log.e("sfgsjvhskcvnskvhu", "adsInitialize123123: $message")
                                // Initialization still completes when consent gathering reports an error.
                                isInitialized = true
                                registerLifecycle(activity)
                                adsCallback.onSuccess(message)
                            })

                        } catch (e: Exception) {
                            // If gatherConsent throws, neither adsCallback method is called and
                            // isInitialized keeps its previous value.
                            Log.e("sfgsjvhskcvnskvhu", "adsInitialize: ${e.message}")
                        }

                }

            initResult.onFailure { error ->
                isInitialized = false
                // Stores false under the key that isAdsInitialized(activity) reads; on success
                // AdsManager.initAds writes it (true when the config turns ads on).
                AdsSharedPrefs(activity).putBoolean( AdsSharedPrefs(activity).isAdsInitialized, isInitialized)
                adsCallback.onError(error.message ?: "Initialization failed")
            }
        }
    }

    @JvmStatic
    fun setLoaderUI(branding: LoaderUI) {
        AdsLoader.setLoaderUI(branding)
    }

    @JvmStatic
    fun setNativeUI(nativeUi: NativeUI) {
        NativeManager.setNativeUI(nativeUi)
    }

    @JvmStatic
    fun isAdsInitialized(activity: Activity): Boolean {
        // This reads the persisted preference, not the in-memory isInitialized.
        return AdsSharedPrefs(activity).getBoolean( AdsSharedPrefs(activity).isAdsInitialized)
    }

    @JvmStatic
    fun adsEventApiCall(
        activity: Activity,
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
        rewardOrNative : Boolean,
        isAppReTargeting: Boolean,
        isAppIsInstalled : Boolean,
        installedAdUnitId: String,
    ) {
        // Fire-and-forget: the caller gets no result or error.
        CoroutineScope(Dispatchers.Main).launch {
            repository.adsEvent(
                activity,
                eventName,
                adsType,
                adsSubType,
                adsState,
                adsStateType,
                adsStateResult,
                adsUnitId,
                adsFailReason,
                json,
                adsMaster,
                rewardOrNative,
                isAppReTargeting,
                isAppIsInstalled,
                installedAdUnitId
            )
        }
    }

    @JvmStatic
    fun revenueApiCall(
        activity: Activity,
        eventName: String,
        adsType: String,
        providerType: String,
        adsUnitId: String,
        revenue: String,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            repository.revenue(
                activity,
                eventName,
                adsType,
                providerType,
                adsUnitId,
                revenue
            )
        }
    }

    //──────────────────────────────────────────────────────────────────────────
    // Consent (UMP)
    //──────────────────────────────────────────────────────────────────────────

    /**
     * Manually trigger the consent flow.
     *
     * The consent flow is also started during [adsInitialize]. Use this manual
     * call when you need control over *when* the consent prompt appears.
     *
     * @param activity   Activity to show the form over.
     * @param isDebugOn  Whether debug mode is enabled.
     * @param onComplete Called with an error message when the consent flow
     *   reports an error.
     */
    @JvmStatic
    fun gatherConsent(activity: Activity, isDebugOn: Boolean = false, onComplete: (String) -> Unit) {
        // onComplete runs only on error; on success nothing is reported to the caller.
        GoogleConsentManager.getInstance(activity).gatherConsent(
            isDebugOn = isDebugOn,
            context = activity,
            onGoogleInitialized = {},
            onConsentGatheringComplete = { error -> error?.let(onComplete) }
        )
    }

    /**
     * Returns `true` if a "Privacy options" entry point must be shown in the
     * app, as reported by the consent manager.
     */
    @JvmStatic
    fun isPrivacyOptionsRequired(activity: Activity): Boolean =
        GoogleConsentManager.getInstance(activity).isPrivacyOptionsRequired()

    /**
     * Show the "Privacy options" form so the user can update their ad
     * consent preferences.
     *
     * [onComplete] receives the form error message, or null when there is none.
     */
    @JvmStatic
    fun showPrivacyOptions(activity: Activity, onComplete: (String?) -> Unit) {
        GoogleConsentManager.getInstance(activity).showPrivacyOptionsForm(activity) { error ->
            onComplete(error?.message)
        }
    }
}
