/*
 * Robolectric tests of AdsManager.showBanner against the stub server, using one app id per ad
 * setup in the server's data. Each test builds a HostActivity, initialises the library through
 * initAds and adds a FrameLayout to the content. It then watches that frame: a shimmer placeholder
 * comes first, followed by a single child of the expected ad view type, or a hidden empty frame
 * when nothing fills. The server log confirms the side effects, such as revenue reports, shown and
 * clicked events, and S2S calls.
 */
package com.sollezo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.sollezo.AdsManager.BannerType
import com.sollezo.utils.InAdsWebShow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private fun host(appId: String): Activity =
        Robolectric.buildActivity(HostActivity::class.java).setup().get().also { initAds(it, appId) }

    /**
     * LayoutParams(-1, -2) is MATCH_PARENT wide and WRAP_CONTENT high.
     */
    private fun frame(a: Activity) = FrameLayout(a).also { a.addContentView(it, ViewGroup.LayoutParams(-1, -2)) }

    /** Shows a banner into a new frame of [a]: the shimmer first, then a visible [banner]. */
    private fun show(a: Activity, event: String, type: BannerType = BannerType.STANDARD, banner: (View) -> Boolean): FrameLayout {
        val f = frame(a)
        AdsManager.showBanner(a, f, event, type)
        assertNotNull(f.findViewById<View>(R.id.banner_shimmer))
        // Waiting for exactly one child proves the shimmer was replaced by the ad, not kept beside
        // it.
        assertTrue("$event $type", awaitUntil(15) { f.childCount == 1 && banner(f.getChildAt(0)) })
        assertEquals(View.VISIBLE, f.visibility)
        return f
    }

    /** Google and AppLovin banner events go out with blank event fields: the paid revenue carries the name. */
    private fun paid(event: String) = awaitUntil(10) { AdServer.calls("PAKODA", "\"$event\"").any { it.contains("BANNER") } }

    @Test
    fun googleFillsEachTypeAndKeepsAFilledFrame() {
        val a = host("app-google")
        // Each type gets its own frame and event name, so a paid line from one type can't satisfy
        // the check for another.
        for (t in listOf(BannerType.STANDARD, BannerType.ADAPTIVE, BannerType.COLLAPSIBLE_BOTTOM)) {
            show(a, "BN_GOOGLE_$t", t) { it is AdView }
            assertTrue(paid("BN_GOOGLE_$t"))
        }
        val f = show(a, "BN_GOOGLE_AGAIN") { it is AdView }
        val ad = f.getChildAt(0)
        // A second call on a frame that already holds an ad, with the fourth argument true;
        // assertSame then proves the existing ad view was kept rather than replaced.
        AdsManager.showBanner(a, f, "BN_GOOGLE_AGAIN", true)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(ad, f.getChildAt(0))
    }

    @Test
    fun appLovinFillsWhenFirst() {
        show(host("app-applovin"), "BN_LOVIN") { it is MaxAdView }
        assertTrue(paid("BN_LOVIN"))
    }

    @Test
    fun customBannersFromServerSendShownAndClicked() {
        val a = host("app-custom")
        // the server serves its two banner campaigns in turn: banner-401 clicks through s2s, banner-402 to the web page
        val seen = (1..2).map { i ->
            val before = AdServer.calls("REWARDINTERN", "banner-40")
            val f = show(a, "BN_CUSTOM_$i") { it.tag == "custom_banner_ad" }
            assertTrue(awaitUntil(10) { AdServer.calls("REWARDINTERN", "banner-40").size == before.size + 1 })
            // Subtracting the snapshot leaves the one new line, and its banner id tells which
            // campaign the server served this round.
            val id = Regex("banner-40\\d").find((AdServer.calls("REWARDINTERN", "banner-40") - before.toSet()).single())!!.value
            awaitUntil(1) { false } // click debounce
            f.getChildAt(0).performClick()
            // The expected count is this id's lines from before the round plus two: the shown
            // event and the click.
            assertTrue(id, awaitUntil(10) { AdServer.calls("REWARDINTERN", id).size == before.count { it.contains(id) } + 2 })
            val started = shadowOf(a).nextStartedActivity
            // banner-401 must lead to an S2S call and an intent for the com.android.vending
            // package; the other campaign opens InAdsWebShow with its landing URL.
            if (id == "banner-401") {
                assertTrue(awaitUntil(10) { AdServer.calls("S2S", "adsid=banner-401").isNotEmpty() })
                assertEquals("com.android.vending", started.`package`)
            } else {
                assertEquals(InAdsWebShow::class.java.name, started.component?.className)
                assertTrue(started.getStringExtra("URL")!!.endsWith("/landing/banner-402"))
            }
            id
        }
        // The two rounds together must cover both campaigns the server alternates.
        assertEquals(setOf("banner-401", "banner-402"), seen.toSet())
    }

    @Test
    fun frameIsHiddenWhenEveryStepFails() {
        val a = host("app-empty")
        val f = frame(a)
        AdsManager.showBanner(a, f, "BN_EMPTY")
        // Nothing fills for app-empty, so the frame must end GONE with the shimmer removed as
        // well.
        assertTrue(awaitUntil(10) { f.visibility == View.GONE && f.childCount == 0 })
    }
}
