/*
 * Tests native ad display through AdsManager under Robolectric. Each test makes a host activity
 * with initAds for one app id, then asks for a native ad in a fresh FrameLayout and polls until
 * the frame holds the expected ad view. Judging by what each test then expects, the app id decides
 * whether Google, AppLovin, the server's custom campaigns or nothing fills the ad. AdServer.calls
 * lets a test check what was reported. Full-screen natives are built from the intent the shadow
 * activity recorded and are driven by moving the main looper clock by hand.
 */
package com.sollezo

import android.app.Activity
import android.content.pm.PackageInfo
import android.widget.ImageView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.sollezo.AdsManager.NativeAdsType
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.nativeads.FullScreenNativeActivity
import com.sollezo.nativeads.FullScreenNativeManager
import com.sollezo.nativeads.NativeManager
import com.sollezo.nativeads.customNative.CustomFullScreenNativeActivity
import com.sollezo.nativeads.customNative.CustomNativeAd
import com.sollezo.nativeads.customNative.CustomNativeAdModel
import com.sollezo.utils.AdsUtils
import com.sollezo.utils.glide.Glide
import com.sollezo.utils.glide.ImageCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeTest {

    /**
     * Each call builds and starts a new HostActivity and runs initAds on it, so one test can make
     * several hosts with different app ids.
     */
    private fun host(appId: String): Activity =
        Robolectric.buildActivity(HostActivity::class.java).setup().get().also { initAds(it, appId) }

    /** Shows a native into a new frame of [a] and waits until the frame holds [filled]. */
    private fun show(a: Activity, event: String, type: NativeAdsType, layout: Int? = null, filled: (View) -> Boolean): FrameLayout {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The frame is attached to the activity's
        // content before the ad is requested.
        val f = FrameLayout(a).also { a.addContentView(it, ViewGroup.LayoutParams(-1, -2)) }
        // Without a layout, the type alone chooses the ad layout. With a layout, the six-argument
        // overload also gets pd_shimmer_small_native, whatever the type.
        if (layout == null) AdsManager.showNative(a, f, event, type)
        else AdsManager.showNative(a, f, event, type, R.layout.pd_shimmer_small_native, layout)
        // This passes only when the frame has exactly one child and that child satisfies filled,
        // so a wrong view class keeps it polling until the bound. The event and type name the
        // failing case.
        assertTrue("$event $type", awaitUntil(15) { f.childCount == 1 && filled(f.getChildAt(0)) })
        // A filled frame must also be visible, because the path where every step fails hides the
        // frame (see frameIsHiddenWhenEveryStepFails).
        assertEquals(View.VISIBLE, f.visibility)
        return f
    }

    /**
     * A view with no ad_headline gives the string "null", since toString runs on the null
     * CharSequence. A startsWith check then fails instead of throwing.
     */
    private fun headline(f: View): String = f.findViewById<TextView>(R.id.ad_headline)?.text.toString()

    @Test
    fun googleFillsEachSizeAndTheAppLayout() {
        val a = host("app-google")
        // Every NativeAdsType is shown on one host, each under its own event name.
        for (t in NativeAdsType.values()) {
            val f = show(a, "NT_GOOGLE_$t", t) { it is NativeAdView }
            // Only the prefix is fixed. "ca-app-pub-" is the form Google ad unit ids take.
            assertTrue(headline(f).startsWith("Headline ca-app-pub-"))
            // Every size except SMALL must have an ad_media view, and SMALL must have none. For
            // example, with SMALL both sides are false.
            assertEquals(t != NativeAdsType.SMALL, f.findViewById<View>(R.id.ad_media) != null)
        }
        // the app's own layout is used as given: a SMALL ad in a layout with a media view
        val f = show(a, "NT_GOOGLE_APP", NativeAdsType.SMALL, R.layout.pd_medium_native) { it is NativeAdView }
        assertNotNull(f.findViewById<View>(R.id.ad_media))
        // The shown report is polled rather than checked once, so it may arrive after the view is
        // filled.
        assertTrue(awaitUntil(10) { AdServer.calls("REWARDINTERN", "NT_GOOGLE_APP").any { it.contains("NATIVE_GOOGLE_SHOWN") } })
    }

    @Test
    fun appLovinFillsWhenFirst() {
        val a = host("app-applovin")
        for (t in NativeAdsType.values()) {
            val f = show(a, "NT_LOVIN_$t", t) { it is MaxNativeAdView }
            // Only the title prefix is checked, not which unit or size served the ad.
            assertTrue(headline(f).startsWith("Title standin-lovin-"))
        }
    }

    @Test
    fun customFillsFromServerAndKeepsAFilledFrame() {
        val a = host("app-custom")
        for (t in NativeAdsType.values()) {
            // A custom ad is recognised by its custom_native_ad tag. A custom view that is present
            // but not yet VISIBLE keeps the polling going.
            val f = show(a, "NT_CUSTOM_$t", t) { it.tag == "custom_native_ad" && it.visibility == View.VISIBLE }
            assertTrue(headline(f).startsWith("Native "))
            val ad = f.getChildAt(0)
            // A second request with the same frame and event, while the frame already holds an ad,
            // must leave the very same child in place. Idling the looper first lets any posted
            // replacement run, so a swap would be caught.
            AdsManager.showNative(a, f, "NT_CUSTOM_$t", t)
            shadowOf(Looper.getMainLooper()).idle()
            assertSame(ad, f.getChildAt(0))
        }
    }

    @Test
    fun customFallsBackToConfigImages() {
        val a = host("app-custom")
        // the server's non-retargeting campaign (native-301) fails when its app is installed
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.nativeone" })
        // the server serves its two campaigns in turn: one call gets native-302, the other falls back
        val kinds = (1..2).map { i ->
            val f = show(a, "NT_FALLBACK_$i", NativeAdsType.SMALL) {
                // A frame still showing adsCustomProgressBar does not count as filled. A missing
                // bar does count, since null is not VISIBLE.
                it.tag == "custom_native_ad" && it.visibility == View.VISIBLE &&
                    it.findViewById<View>(R.id.adsCustomProgressBar)?.visibility != View.VISIBLE
            }
            // A frame with adsCustomImage is classed as the config fallback. Any other frame is
            // classed by its headline, which should be "Native Two". The kinds are compared as a
            // set because their order is not fixed.
            if (f.findViewById<View>(R.id.adsCustomImage) != null) "config" else headline(f)
        }
        assertEquals(setOf("config", "Native Two"), kinds.toSet())
    }

    @Test
    fun frameIsHiddenWhenEveryStepFails() {
        val a = host("app-empty")
        val f = FrameLayout(a).also { a.addContentView(it, ViewGroup.LayoutParams(-1, -2)) }
        // show is not used here because the frame never fills. The test only waits for the frame
        // to become GONE.
        AdsManager.showNative(a, f, "NT_EMPTY", NativeAdsType.SMALL)
        assertTrue(awaitUntil(10) { f.visibility == View.GONE })
    }

    @Test
    fun fullScreenNativeShowsTwiceInARun() {
        val a = host("app-google")
        // The second round checks that a full-screen native is available again after the first one
        // is dismissed.
        repeat(2) { round ->
            assertTrue("loaded before show $round", awaitUntil(10) { FullScreenNativeManager.isAvailable() })
            var dismissed = 0
            // With type "4" the show is expected to start FullScreenNativeActivity, which is
            // checked next.
            AdsManager.showAds(a, "4", "NT_FULL_$round", object : AdsUtils.OnAdsDismiss {
                override fun onAdDismiss() { dismissed++ }
            })
            // Robolectric records started activities instead of launching them, so the test builds
            // the screen itself from the recorded intent.
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(FullScreenNativeActivity::class.java.name, intent.component!!.className)
            val screen = Robolectric.buildActivity(FullScreenNativeActivity::class.java, intent).setup()
            val fs = screen.get()
            val timer = fs.findViewById<TextView>(R.id.closeTimer)!!
            val close = fs.findViewById<View>(R.id.closeBtn)!!
            shadowOf(Looper.getMainLooper()).idle()
            val first = timer.text.toString().toInt()
            // One second of looper time must lower the count by one, for example 5 to 4.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(first - 1, timer.text.toString().toInt())
            // no way out before the countdown ends
            assertEquals(View.GONE, close.visibility)
            fs.onBackPressedDispatcher.onBackPressed()
            assertFalse(fs.isFinishing)
            // Idling for the full first value runs one second past the count still left, so the
            // countdown surely ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(first.toLong()))
            assertEquals(View.GONE, timer.visibility)
            assertEquals(View.VISIBLE, close.visibility)
            close.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fs.isFinishing)
            screen.pause().stop().destroy()
            // The dismissed count is fresh each round and must be exactly one, even though both
            // the close click and destroy happen.
            assertEquals(1, dismissed)
        }
    }

    @Test
    fun googleAssetTapsReachTheAd() {
        val a = host("app-google")
        // The flag is set to true first so the test can see the tap clear it.
        AppLifecycleTracker.isShowPdAppOpen = true
        show(a, "NT_TAP", NativeAdsType.MEDIUM) { it is NativeAdView }.findViewById<View>(R.id.ad_call_to_action).performClick()
        assertFalse(AppLifecycleTracker.isShowPdAppOpen)
        // full-screen: whichever of its layouts is shown, its call to action reaches the ad
        assertTrue(awaitUntil(10) { FullScreenNativeManager.isAvailable() })
        var clicks = 0
        // The loaded ad's event callback is replaced while nativeAd is still set, before the show,
        // so its clicks can be counted.
        FullScreenNativeManager.nativeAd!!.adEventCallback = object : NativeAdEventCallback {
            override fun onAdClicked() { clicks++ }
        }
        AdsManager.showAds(a, "4", "NT_TAP_FULL", null)
        val fs = Robolectric.buildActivity(FullScreenNativeActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // single fails unless exactly one of the five call-to-action views is shown, so whichever
        // layout was chosen, its button is the one clicked.
        listOf(R.id.ad_call_to_action, R.id.ad_call_to_action1, R.id.ad_call_to_action2, R.id.ad_call_to_action3,
            R.id.ad_call_to_action4).map { fs.findViewById<View>(it) }.single { it.isShown }.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun appLovinAdIsNotShownAgainAfterItsClick() {
        val a = host("app-applovin")
        // The click is expected to retire this ad. A second show for the same event must put in a
        // different MaxNativeAdView.
        val first = show(a, "NT_LOVIN_CLICK", NativeAdsType.MEDIUM) { it is MaxNativeAdView }.getChildAt(0)
        first.performClick()
        assertNotSame(first, show(a, "NT_LOVIN_CLICK", NativeAdsType.MEDIUM) { it is MaxNativeAdView }.getChildAt(0))
    }

    @Test
    fun destroyedScreenLeavesNoFrameBehind() {
        // The controller is kept, unlike in host, so the activity can be driven through destroy.
        val c = Robolectric.buildActivity(HostActivity::class.java).setup()
        initAds(c.get(), "app-google")
        show(c.get(), "NT_GONE", NativeAdsType.SMALL) { it is NativeAdView }
        c.pause().stop().destroy()
        // NativeManager's private nativeAdMap is read by reflection. Its keys are views, and none
        // may belong to the destroyed activity.
        val frames = NativeManager::class.java.getDeclaredField("nativeAdMap").apply { isAccessible = true }.get(NativeManager) as Map<*, *>
        assertTrue(frames.keys.none { (it as View).context === c.get() })
    }

    @Test
    fun customFullScreenS2sTapIsReported() {
        val a = host("app-custom")
        var clicks = 0
        // This starts the custom full-screen screen for a server-to-server campaign (isS2S "1")
        // whose redirect points at the test server's s2s click path.
        CustomFullScreenNativeActivity.show(a, CustomNativeAdModel(campaignId = "native-s2s", title = "S2S",
            redirectUrl = AdServer.baseUrl.substringBefore("/Ads_provider") + "/s2s/click?adsid=native-s2s",
            isS2S = "1", packageName = "com.example.s2s", isTestMode = "0"), object : CustomNativeAd.AdListener {
            override fun onAdClicked() { clicks++ }
            override fun onAdImpression() {}
            override fun onAdClosed() {}
            override fun onAdFailedToShow(error: String) {}
        })
        val screen = Robolectric.buildActivity(CustomFullScreenNativeActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        // One tap on the call to action must count exactly one click through the listener.
        screen.get().findViewById<View>(R.id.ad_call_to_action).performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun reusedImageViewKeepsTheImageOfItsLastLoad() {
        val a = host("app-custom")
        // Creatives are served from the same server, beside its Ads_provider path.
        val base = AdServer.baseUrl.substringBefore("/Ads_provider") + "/creative/"
        // The purple image is preloaded and awaited in ImageCache, so its later load is a memory
        // hit.
        Glide.with(a).load(base + "purple-31x31.png").preload()
        assertTrue(awaitUntil(10) { ImageCache.get(base + "purple-31x31.png") != null })
        val view = ImageView(a)
        // The grey load is still in flight when the cached purple replaces the view's image.
        Glide.with(a).load(base + "grey-33x33.png").into(view)
        Glide.with(a).load(base + "purple-31x31.png").into(view) // a memory hit, shown at once
        val latest = view.drawable
        assertTrue(awaitUntil(10) { ImageCache.get(base + "grey-33x33.png") != null })
        // The condition never holds, so this only spends the bound. A late grey result then has
        // time to land, and the view must still show purple, the latest load.
        awaitUntil(1) { false }
        assertSame(latest, view.drawable)
    }
}
