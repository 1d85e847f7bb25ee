/*
 * Robolectric tests of AdsSdk initialisation, event and revenue reporting, request encryption and
 * consent gathering against the stub server. Result records every callback, so a test can check
 * that exactly one outcome arrived. init starts the server if needed, calls adsInitialize and
 * pumps the main looper until a callback fires. Some tests reach private state by reflection:
 * resetRetrofit nulls RetrofitAsync's retrofit and apiService fields around a base-URL change, and
 * the consent test reads GoogleConsentManager's singleton.
 */
package com.sollezo

import android.app.Activity
import com.google.android.ump.UserMessagingPlatform
import com.sollezo.consent.GoogleConsentManager
import com.sollezo.models.AdsVariableMode
import com.sollezo.repo.BaseApiCall
import com.sollezo.repo.RetrofitAsync
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {

    private class Result : AdsSdk.AdsCallback {
        val successes = mutableListOf<String>()
        val errors = mutableListOf<String>()
        override fun onSuccess(en: String) { successes += en }
        override fun onError(error: String) { errors += error }
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun init(activity: Activity, appId: String, debug: Boolean = false): Result {
        AdServer.baseUrl
        val result = Result()
        AdsSdk.adsInitialize(activity, appId, debug, result)
        // The wait's result is ignored; the tests check successes and errors themselves, so a
        // timeout shows up as both lists being empty.
        awaitUntil { result.successes.isNotEmpty() || result.errors.isNotEmpty() }
        return result
    }

    @Test
    fun knownAppIdStoresTheConfigAndSucceedsOnce() {
        val activity = activity()
        val result = init(activity, "app-applovin")
        // Two more seconds catch a late second onSuccess or onError.
        awaitUntil(2) { false }

        assertEquals(listOf("Ads ready (AppLovin first)"), result.successes)
        assertTrue(result.errors.isEmpty())
        assertTrue(AdsSdk.isAdsInitialized(activity))
        // The stored config is read through two paths, and both must show the server's priority
        // order for this app id.
        assertEquals("2,1,3,4", AdsConfigUtils.readAdsConfig(activity).interPriority)
        assertEquals("2,1,3,4", AdsSdk.repository.getAdsConfiguration(activity)?.bannerPriority)
        // INIT_REQUEST lines are matched on the app id alone.
        assertTrue(AdServer.calls("INIT_REQUEST", "app-applovin").isNotEmpty())
    }

    @Test
    fun unknownAppIdEndsInError() {
        val result = init(activity(), "app-nobody")

        assertTrue(result.successes.isEmpty())
        assertEquals(1, result.errors.size)
    }

    @Test
    fun serverThatDoesNotAnswerEndsInError() {
        AdServer.baseUrl
        val previous = System.getProperty("sollezo.ads.baseUrl")
        resetRetrofit()
        // Nothing is expected to answer on loopback port 9. Clearing the fields before setting the
        // property drops any client already built with the stub's URL.
        System.setProperty("sollezo.ads.baseUrl", "http://127.0.0.1:9/")
        try {
            val result = init(activity(), "app-google")
            assertTrue(result.successes.isEmpty())
            assertEquals(1, result.errors.size)
        } finally {
            // Restores the stub's URL and clears the client built for port 9, so later tests reach
            // the stub again.
            System.setProperty("sollezo.ads.baseUrl", previous)
            resetRetrofit()
        }
    }

    @Test
    fun encryptedNonAsciiRequestReachesTheServer() {
        AdServer.baseUrl
        val para = JSONObject().put("eventName", "CAFÉ_SENT")
        val reply = runBlocking {
            BaseApiCall.makeApiCall(activity(), 7, para, AdsVariableMode::class.java, true, BaseApiCall.ApiName.AdsEventApi)
        }
        assertEquals("1", reply?.responseStatus)
        assertTrue(AdServer.calls("REWARDINTERN", "CAF\\u00c9_SENT").isNotEmpty())
    }

    private fun resetRetrofit() {
        for (name in listOf("retrofit", "apiService")) {
            // Reflection is used because the fields are private; renaming either property would
            // make getDeclaredField throw.
            RetrofitAsync::class.java.getDeclaredField(name).apply { isAccessible = true }.set(RetrofitAsync, null)
        }
    }

    @Test
    fun eventsAndRevenueReachTheServerUnlessDebugIsStored() {
        val activity = activity()
        init(activity, "app-google")
        AdsSdk.adsEventApiCall(activity, "EVT_SENT", "1", "1", "ON_SHOW", "1", "1", "unit", "", "", "0",
            true, false, false, "")
        AdsSdk.revenueApiCall(activity, "REV_SENT", "1", "1", "unit", "0.5")
        assertTrue(awaitUntil { AdServer.calls("REWARDINTERN", "EVT_SENT").isNotEmpty() })
        assertTrue(awaitUntil { AdServer.calls("PAKODA", "REV_SENT").isNotEmpty() })

        // Running init again with debug true on the same activity stores the debug flag; events
        // and revenue sent after it must not reach the server.
        init(activity, "app-google", debug = true)
        AdsSdk.adsEventApiCall(activity, "EVT_DEBUG", "1", "1", "ON_SHOW", "1", "1", "unit", "", "", "0",
            true, false, false, "")
        AdsSdk.revenueApiCall(activity, "REV_DEBUG", "1", "1", "unit", "0.5")
        // Absence can only be checked after a fixed wait, here three seconds.
        awaitUntil(3) { false }
        assertTrue(AdServer.calls("REWARDINTERN", "EVT_DEBUG").isEmpty())
        assertTrue(AdServer.calls("PAKODA", "REV_DEBUG").isEmpty())
    }

    @Test
    fun consentUnderEeaDebugRequiresPrivacyOptions() {
        val activity = activity()
        AdsSdk.gatherConsent(activity, isDebugOn = true) {}

        // With debug on, consent gathering is expected to act as in the EEA, where a privacy
        // options entry is required.
        assertTrue(awaitUntil { AdsSdk.isPrivacyOptionsRequired(activity) })
    }

    @Test
    fun consentOnALaterScreenKeepsTheAnswerAndTheNewScreen() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        var done = false
        AdsSdk.gatherConsent(first.get()) { done = true }
        assertTrue(awaitUntil { done })
        // The first screen is destroyed, so the second gathering must run against a new activity.
        first.pause().stop().destroy()

        val second = activity()
        AdsSdk.gatherConsent(second) {}
        // An app may request ads at once while the stored answer stands.
        assertTrue(UserMessagingPlatform.getConsentInformation(second).canRequestAds())
        val instance = GoogleConsentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        // instance is a static field, read with get(null), and its activity field must now hold
        // the second screen, not the destroyed first one.
        assertSame(second, GoogleConsentManager::class.java.getDeclaredField("activity").apply { isAccessible = true }.get(instance))
    }
}
