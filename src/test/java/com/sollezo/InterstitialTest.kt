/*
 * Robolectric tests of interstitial display through AdsManager.showAds and showVideoAds, for each
 * setup in the stub server: Google, AppLovin, the server's custom screen, a redirect item and none
 * at all. Each test waits on InterstitialManager's preload state, shows an ad, counts the dismiss
 * callbacks and reads the server log for SHOWN, CLOSED and revenue lines. The custom-screen test
 * drives CustomInterstitialActivity with a paused choreographer and a looper clock moved by hand.
 * The redirect test fakes a Custom Tabs service through a dynamic proxy bound on the shadow
 * application.
 */
package com.sollezo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import android.view.View
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import com.sollezo.interstitial.InterstitialManager
import com.sollezo.interstitial.customInter.CustomInterstitialActivity
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.utils.AdsConfigCache
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.InAdsWebShow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    /**
     * Returns the controller rather than the activity, so a test can move the host through its
     * lifecycle.
     */
    private fun host(appId: String): ActivityController<HostActivity> =
        Robolectric.buildActivity(HostActivity::class.java).setup().also { initAds(it.get(), appId) }

    /** Shows interstitial "1" plain (each dismiss as true) or as video; returns the dismisses heard. */
    private fun show(a: Activity, event: String, video: Boolean = false): MutableList<Boolean> {
        val dismisses = mutableListOf<Boolean>()
        // The video listener is told whether an ad was shown, while the plain listener has no
        // argument, so each plain dismiss is recorded as true.
        if (video) AdsManager.showVideoAds(a, "1", event, object : AdsUtils.VideoAdShownListener {
            override fun onAdDismiss(isAdShown: Boolean) { dismisses += isAdShown }
        })
        else AdsManager.showAds(a, "1", event, object : AdsUtils.OnAdsDismiss {
            override fun onAdDismiss() { dismisses += true }
        })
        return dismisses
    }

    /**
     * The event is matched with its quotes, so IT_GOOGLE never matches a line for IT_GOOGLE_VIDEO.
     */
    private fun logged(endpoint: String, event: String, text: String = "") =
        awaitUntil(10) { AdServer.calls(endpoint, "\"$event\"").any { it.contains(text) } }

    /** Shows plain then video and checks one dismiss each, true for the video, and the SHOWN events. */
    private fun showsTwice(a: Activity, event: String, shown: String, videoShown: String, ready: () -> Boolean) {
        assertTrue(awaitUntil(done = ready))
        val plain = show(a, event)
        assertTrue(awaitUntil { plain.isNotEmpty() })
        assertTrue(logged("REWARDINTERN", event, shown))
        assertTrue(logged("PAKODA", event))
        // The first show used up a preloaded ad; waiting for ready again means the video show
        // finds one loaded.
        assertTrue(awaitUntil(done = ready))
        val video = show(a, "${event}_VIDEO", video = true)
        assertTrue(awaitUntil { video.isNotEmpty() })
        assertTrue(logged("REWARDINTERN", "${event}_VIDEO", videoShown))
        // One more second lets any extra dismiss arrive before the lists are compared.
        awaitUntil(1) { false }
        assertEquals(listOf(true), plain)
        assertEquals(listOf(true), video)
    }

    @Test
    fun googleThenAppLovinShowAndDismissOnce() {
        showsTwice(host("app-google").get(), "IT_GOOGLE", "ON_GOOGLE_ADS_SHOWN", "ON_GOOGLE_VIDEO_ADS_SHOWN") {
            InterstitialManager.googleAdsQueue.isNotEmpty()
        }
        showsTwice(host("app-applovin").get(), "IT_LOVIN", "ON_APP_LOV_IN_ADS_SHOWN", "ON_APP_LOV_IN_VIDEO_ADS_SHOWN") {
            // AppLovin counts as ready only with a queued ad and the shared interstitial object
            // reporting isReady.
            InterstitialManager.appLovinAdsQueue.isNotEmpty() && InterstitialManager.appLovInInterstitialAd?.isReady == true
        }
    }

    @Test
    fun queuedAppLovinAdShowsWhileTheNextLoadsAndNoPriorityStillPreloads() {
        val a = host("app-applovin").get()
        // The test starts with two AppLovin ads queued and the shared loader ready.
        assertTrue(awaitUntil { InterstitialManager.appLovinAdsQueue.size == 2 && InterstitialManager.appLovInInterstitialAd?.isReady == true })
        /** Runs the main looper only until the dismiss, so the load each show starts is still pending. */
        fun showNow(event: String, video: Boolean = false): MutableList<Boolean> {
            val dismisses = show(a, event, video)
            // Runs main-looper tasks one at a time, at most 100, and stops at the dismiss, so the
            // reload each show starts is not pumped to completion.
            repeat(100) { if (dismisses.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask() }
            return dismisses
        }
        assertEquals(listOf(true), showNow("IT_QUEUE_1"))
        // The shared ad is no longer ready, yet the next two shows must still dismiss with true,
        // served from the queue.
        assertFalse(InterstitialManager.appLovInInterstitialAd!!.isReady)
        assertEquals(listOf(true), showNow("IT_QUEUE_2", video = true))
        assertEquals(listOf(true), showNow("IT_QUEUE_3"))
        assertTrue(logged("REWARDINTERN", "IT_QUEUE_2", "ON_APP_LOV_IN_VIDEO_ADS_SHOWN"))
        assertTrue(logged("REWARDINTERN", "IT_QUEUE_3", "ON_APP_LOV_IN_ADS_SHOWN"))

        // a config without interPriority (Google only, as the priority walk reads it) still preloads
        assertTrue(awaitUntil { InterstitialManager.googleAdsQueue.size == 2 })
        // The queue is emptied so that only a load started after the config change can refill it.
        InterstitialManager.googleAdsQueue.clear()
        // updateConfig changes only the in-memory cache, and copy alters nothing but
        // interPriority.
        AdsConfigCache.updateConfig(AdsConfigCache.getConfig(a).copy(interPriority = null))
        InterstitialManager.loadOnlyGoogle(a, "PRELOAD", AdsManager.AdsType.CUSTOM_PRIORITY.value)
        assertTrue(awaitUntil { InterstitialManager.googleAdsQueue.isNotEmpty() })
    }

    @Test
    fun customScreenShowsTheServerCampaignAndClosesAfterItsTimer() {
        val a = host("app-custom").get()
        // The custom campaign must be loaded before the show can pick it.
        assertTrue(awaitUntil { InterstitialManager.customInterstitialAd != null })
        val dismisses = show(a, "IT_CUSTOM")
        assertTrue(awaitUntil { shadowOf(a).peekNextStartedActivity() != null })
        // nextStartedActivity pops the recorded intent; Robolectric does not launch activities, so
        // the screen is built from it by hand.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(CustomInterstitialActivity::class.java.name, intent.component!!.className)

        // frames only when the looper clock moves, so the countdown (on the wall clock) runs under tick()
        ShadowChoreographer.setPaused(true)
        try {
            // Building from the recorded intent gives the screen the campaign extras the show put
            // in.
            val s = Robolectric.buildActivity(CustomInterstitialActivity::class.java, intent).setup().get()
            assertTrue(logged("REWARDINTERN", "IT_CUSTOM", "ON_CUSTOM_INTER_ADS_SHOWN"))
            // The SHOWN line must carry a campaign id starting with inter-10.
            assertTrue(AdServer.calls("REWARDINTERN", "\"IT_CUSTOM\"").any { it.contains("\"inter-10") })
            val layout = listOf(R.id.layoutPortrait, R.id.layoutLandscape, R.id.layoutSquare)
                .map { s.findViewById<View>(it) }.single { it.visibility == View.VISIBLE }
            // mapNotNull drops the ids the visible layout does not contain, and exactly one of the
            // rest must be visible.
            val creative = listOf(R.id.adImage, R.id.adLottie).mapNotNull { layout.findViewById<ImageView>(it) }
                .single { it.visibility == View.VISIBLE }
            // A non-null drawable shows the creative was actually loaded into the view.
            assertNotNull(creative.drawable)

            // no way out while the timer runs
            s.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(s.isFinishing)

            // timer, then the arrow's end delay; the arrow then opens the black layout whose close shows 5 s later
            val arrow = s.findViewById<View>(R.id.arrowContainer)
            // Gives up to 20 s of wall time for both the visible arrow and the view model's
            // arrow-timer flag.
            assertTrue(tick(20) { arrow.visibility == View.VISIBLE && s.viewModel.isDoubleArrowTimerOver })
            arrow.performClick()
            assertTrue(tick(10) { s.findViewById<View>(R.id.blackCloseCard).visibility == View.VISIBLE })
            // The caller hears nothing until the close button finishes the screen.
            assertTrue(dismisses.isEmpty())
            s.findViewById<View>(R.id.blackCloseBtn).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(s.isFinishing)
        } finally {
            // The choreographer is unpaused even when an assertion fails, so later tests get
            // frames.
            ShadowChoreographer.setPaused(false)
        }
        assertTrue(logged("REWARDINTERN", "IT_CUSTOM", "ON_CUSTOM_INTER_ADS_CLOSED"))
        // Closing must produce exactly one dismiss, reported as true.
        assertEquals(listOf(true), dismisses)
    }

    /** Moves the looper clock (frames) while the wall clock runs, until [done] holds. */
    private fun tick(seconds: Long, done: () -> Boolean): Boolean {
        // Each round moves the looper clock by 50 ms, running due tasks and frames, then sleeps 20
        // ms of wall time; the looper clock therefore runs up to about 2.5 times faster than real
        // time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    @Test
    fun callerIsDismissedWhenNoAdIsAnywhere() {
        val a = host("app-empty").get()
        // ads preloaded under other app ids earlier in this JVM are not this app's
        InterstitialManager.googleAdsQueue.clear()
        InterstitialManager.appLovinAdsQueue.clear()
        val plain = show(a, "IT_EMPTY")
        val video = show(a, "IT_EMPTY_VIDEO", video = true)
        awaitUntil(1) { false }
        assertEquals(listOf(true), plain)
        // With nothing to show, the plain listener still fires (recorded as true), while the video
        // listener is told false.
        assertEquals(listOf(false), video)
    }

    @Test
    fun redirectPriorityOpensAnAdsFailItemAndDismissesOnReturn() {
        val host = host("app-fail")
        val a = host.get()
        // a browser's Custom Tabs service, for the adsFail item that opens a Custom Tab
        var tab: ICustomTabsCallback? = null
        // The proxy answers every ICustomTabsService call: boolean methods return true and the
        // rest null. newSession calls save the callback, so the test can later send navigation
        // events.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICustomTabsService::class.java)) { _, m, args ->
            if (m.name.startsWith("newSession")) tab = args[0] as ICustomTabsCallback
            if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        } as ICustomTabsService
        // Binds the Custom Tabs connection intent for the com.android.chrome package to a binder
        // carrying the proxy, so bindService for that intent connects to it.
        shadowOf(a.application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome"),
            ComponentName("com.android.chrome", "Tabs"),
            Binder().apply { attachInterface(service, ICustomTabsService::class.java.name) })

        val dismisses = show(a, "IT_REDIRECT")
        assertTrue(awaitUntil { shadowOf(a).peekNextStartedActivity() != null })
        val intent = shadowOf(a).nextStartedActivity
        // No dismiss yet, because the caller waits until the user returns from the opened item.
        assertTrue(dismisses.isEmpty())
        // the user comes back from whichever item the random pick opened
        when {
            // There are three outcomes, by which item the random pick opened: the in-app web
            // screen, a Custom Tab (its intent carries a session extra), or a plain VIEW intent to
            // another app.
            intent.component?.className == InAdsWebShow::class.java.name ->
                Robolectric.buildActivity(InAdsWebShow::class.java, intent).setup().get().onBackPressed()
            intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) -> {
                // the app is in the foreground (the process-level observer that says so does not run here)
                AppLifecycleTracker.appForeGroundCheck = true
                // Shown then hidden stands for the user opening the tab and leaving it.
                tab!!.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null)
                tab!!.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
            }
            else -> {
                assertEquals(Intent.ACTION_VIEW, intent.action)
                // Cycling the host through stop, restart and resume stands for the user returning
                // from the other app.
                host.pause().stop().restart().resume()
            }
        }
        assertTrue(awaitUntil { dismisses.isNotEmpty() })
        assertTrue(logged("REWARDINTERN", "IT_REDIRECT", "ON_URL_REDIRECT"))
        // Exactly one dismiss, reported as true, whichever path was taken.
        assertEquals(listOf(true), dismisses)
    }
}
