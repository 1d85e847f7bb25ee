/*
 * Tests rewarded and rewarded-interstitial shows through AdsManager.showAds and showVideoAds under
 * Robolectric, using hosts whose app ids are named for Google, AppLovin, custom campaigns or
 * nothing. A test starts a host with initAds, waits on RewardManager's shared queues or its
 * preloaded ad, and shows an ad. It then checks both the caller's dismiss callbacks and the
 * reports AdServer recorded under REWARDINTERN and PAKODA. Custom screens are built from the
 * intent the shadow activity recorded and are driven by idling the main looper. The countdown
 * screen also needs real time to pass, which tick provides. Because the queues are shared, some
 * tests clear or edit them first.
 */
package com.sollezo

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.applovin.mediation.ads.MaxRewardedAd
import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.models.AdsCommonModel
import com.sollezo.reward.CustomRewardedActivity
import com.sollezo.reward.LoadAppLovInRewardListener
import com.sollezo.reward.RewardManager
import com.sollezo.reward.customReward.CustomRewardedAd
import com.sollezo.utils.AdsConfigCache
import com.sollezo.utils.AdsSharedPrefs
import com.sollezo.utils.AdsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardTest {

    /**
     * Each call builds and starts a new HostActivity and runs initAds on it with the given app id.
     */
    private fun host(appId: String): Activity =
        Robolectric.buildActivity(HostActivity::class.java).setup().get().also { initAds(it, appId) }

    /**
     * Lets the preloads the init posted finish, shows [type] plain (each close as true) or as video
     * and returns the closes heard once the looper is idle.
     */
    private fun show(a: Activity, type: String, event: String, video: Boolean = false, wait: Boolean = true): List<Boolean> {
        shadowOf(Looper.getMainLooper()).idle()
        val closes = mutableListOf<Boolean>()
        // A video show records isAdShown, so a false entry marks a dismiss without an ad.
        if (video) AdsManager.showVideoAds(a, type, event, object : AdsUtils.VideoAdShownListener {
            override fun onAdDismiss(isAdShown: Boolean) { closes += isAdShown }
        })
        else AdsManager.showAds(a, type, event, object : AdsUtils.OnAdsDismiss {
            override fun onAdDismiss() { closes += true }
        })
        // With wait false, the caller checks closes itself. This is for shows that end only when a
        // started screen finishes.
        if (wait) assertTrue(event, awaitUntil(10) { closes.isNotEmpty() })
        // A second idle gives a duplicate dismiss time to be recorded, so a list of two reveals
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        return closes
    }

    private fun shown(event: String, vararg texts: String) =
        awaitUntil(10) { AdServer.calls("REWARDINTERN", "\"$event\"").any { line -> texts.all { line.contains(it) } } }

    @Test
    fun rewardedShowsGoogleThenAppLovinAndDismissesOnce() {
        val a = host("app-google")
        assertTrue(awaitUntil { RewardManager.googleAdsQueue.isNotEmpty() })
        // listOf(true) means exactly one dismiss, neither none nor two.
        assertEquals(listOf(true), show(a, "2", "RW_GOOGLE"))
        assertTrue(shown("RW_GOOGLE", "ON_GOOGLE_ADS_SHOWN"))
        assertTrue(awaitUntil { AdServer.calls("PAKODA", "\"RW_GOOGLE\"").isNotEmpty() })
        // The queue must refill after the show, so the video show that follows has an ad.
        assertTrue(awaitUntil { RewardManager.googleAdsQueue.isNotEmpty() })
        assertEquals(listOf(true), show(a, "2", "RW_GOOGLE_VIDEO", video = true))
        assertTrue(shown("RW_GOOGLE_VIDEO", "ON_GOOGLE_VIDEO_ADS_SHOWN"))

        // This second host has another app id. The AppLovin queue is awaited on its own before
        // that host shows anything.
        val b = host("app-applovin")
        assertTrue(awaitUntil { RewardManager.appLovinAdsQueue.isNotEmpty() })
        assertEquals(listOf(true), show(b, "2", "RW_LOVIN"))
        assertTrue(shown("RW_LOVIN", "ON_APP_LOV_IN_ADS_SHOWN"))
        assertTrue(awaitUntil { RewardManager.appLovinAdsQueue.isNotEmpty() })
        assertEquals(listOf(true), show(b, "2", "RW_LOVIN_VIDEO", video = true))
        assertTrue(shown("RW_LOVIN_VIDEO", "ON_APP_LOV_IN_VIDEO_ADS_SHOWN"))
    }

    @Test
    fun rewardedInterstitialShowsGoogleThenAppLovin() {
        val a = host("app-google")
        assertEquals(listOf(true), show(a, "5", "RI_GOOGLE"))
        // Type "5" with app-google is expected to report a Google show whose line also contains
        // that unit suffix.
        assertTrue(shown("RI_GOOGLE", "ON_GOOGLE_ADS_SHOWN", "/5354046379"))
        assertTrue(awaitUntil { AdServer.calls("PAKODA", "\"RI_GOOGLE\"").isNotEmpty() })

        val b = host("app-applovin")
        // The test waits until the instance for this unit id reports isReady before showing.
        assertTrue(awaitUntil { MaxRewardedAd.getInstance("standin-lovin-rewinter-01").isReady })
        assertEquals(listOf(true), show(b, "5", "RI_LOVIN_VIDEO", video = true))
        assertTrue(shown("RI_LOVIN_VIDEO", "ON_APP_LOV_IN_VIDEO_ADS_SHOWN", "standin-lovin-rewinter-01"))
    }

    @Test
    fun customRewardedScreenCountsDownGrantsAndClosesOnBackAfterTheEnd() {
        val a = host("app-custom")
        assertTrue(awaitUntil { RewardManager.customRewardedAd != null })
        // wait is false because the custom screen dismisses the caller only when it is finished,
        // at the end of the test.
        val closes = show(a, "2", "RW_CUSTOM", wait = false)
        // The screen may be started from a posted step, so its start is polled.
        assertTrue(awaitUntil { shadowOf(a).peekNextStartedActivity() != null })
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(CustomRewardedActivity::class.java.name, intent.component!!.className)

        // frames run only as the test moves the looper clock, so the countdown is not run out during setup
        ShadowChoreographer.setPaused(true)
        // setPaused is static, so the finally resets it for later tests even when an assertion
        // fails.
        try {
            val screen = Robolectric.buildActivity(CustomRewardedActivity::class.java, intent).setup()
            val s = screen.get()
            val timer = s.findViewById<TextView>(R.id.tvTimer)!!
            val granted = s.findViewById<View>(R.id.tvRewardGranted)!!
            assertTrue(shown("RW_CUSTOM", "ON_CUSTOM_REWARD_ADS_SHOWN", "\"adsUnitId\":\"reward-20"))
            // the ad built from the shown campaign carries that campaign's id, not the backup's
            val line = AdServer.calls("REWARDINTERN", "\"RW_CUSTOM\"").first { it.contains("ON_CUSTOM_REWARD_ADS_SHOWN") }
            // The adsUnitId value is pulled out of the line; for example, "adsUnitId":"reward-20x"
            // yields reward-20x. installedAdUnitId must then hold that same id.
            val id = Regex("\"adsUnitId\":\"([^\"]*)\"").find(line)!!.groupValues[1]
            assertTrue(line, line.contains("\"installedAdUnitId\":\"$id\""))
            // tick(0) still runs frames for about 200 ms, enough for the timer to show its first
            // value.
            tick(0)
            assertEquals(View.VISIBLE, timer.visibility)
            val first = timer.text.toString().toInt()
            tick(1)
            val second = timer.text.toString().toInt()
            // One second later the count must have dropped but not reached zero, for example 5 to
            // 4. The range allows a drop of more than one as real time drifts.
            assertTrue("$first -> $second", second in 1 until first)
            assertEquals(View.GONE, granted.visibility)
            // A back press before the countdown ends must not finish the screen.
            s.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(s.isFinishing)

            // Once the remaining seconds pass, the timer hides and the granted text shows. The
            // caller must still not be dismissed until the screen closes.
            tick(second.toLong())
            assertEquals(View.GONE, timer.visibility)
            assertEquals(View.VISIBLE, granted.visibility)
            assertTrue(closes.isEmpty())
            s.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(s.isFinishing)
            // Destroying the finished screen must deliver exactly one dismiss.
            screen.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(true), closes)
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }

    @Test
    fun showTakesTheQueuedAdAndEveryFailureStillCompletesTheCaller() {
        // no interPriority stored: Google first, and the reload after the show goes on
        val a = host("app-google")
        // Two Google ads are preloaded here. One is dropped so the test can see the reload after
        // the show bring the queue back to two.
        assertTrue(awaitUntil { RewardManager.googleAdsQueue.size == 2 })
        RewardManager.googleAdsQueue.removeFirst()
        AdsConfigCache.updateConfig(AdsSharedPrefs(a).adsConfig.copy(interPriority = null))
        assertEquals(listOf(true), show(a, "2", "RW_NO_PRIORITY"))
        assertTrue(awaitUntil { RewardManager.googleAdsQueue.size == 2 })

        // a newer, still loading instance does not hide the ready queued ad
        val b = host("app-applovin")
        assertTrue(awaitUntil { RewardManager.appLovinAdsQueue.isNotEmpty() })
        val loading = MaxRewardedAd.getInstance("standin-lovin-reward-loading")
        RewardManager.appLovInRewardAd = loading
        assertEquals(listOf(true), show(b, "2", "RW_QUEUED"))
        assertTrue(shown("RW_QUEUED", "ON_APP_LOV_IN_ADS_SHOWN"))

        // a fallback that throws (no adsFail) still completes the caller
        assertTrue(awaitUntil { RewardManager.appLovinAdsQueue.isNotEmpty() })
        // The queue entry pairs the instance with its unit id, and at the head of the queue it is
        // the entry the show takes first.
        RewardManager.appLovinAdsQueue.addFirst(loading to "standin-lovin-reward-loading")
        AdsConfigCache.updateConfig(AdsSharedPrefs(b).adsConfig.copy(adsFail = null))
        try {
            assertEquals(listOf(true), show(b, "2", "RW_NO_FALLBACK"))

            // an ad loaded to be shown at once is shown even when the queue has no room for it
            RewardManager.appLovinAdsQueue.clear()
            AdsSharedPrefs(b).putInt(AdsSharedPrefs(b).rewardLoadCount, 0)
            RewardManager.appLovInRewardAd = loading
            loading.setListener(LoadAppLovInRewardListener(b, "standin-lovin-reward-loading", "CUSTOM_PRIORITY", true, "RW_NO_ROOM", AdsSharedPrefs(b).adsConfig))
            loading.loadAd()
            // showAd clears readiness (see FullScreenMaxAd), so readiness going back to false
            // means the ad was shown after its load.
            assertTrue(awaitUntil { !loading.isReady })
        } finally {
            // The queue is cleared however the block ends, so entries added here do not reach
            // later tests.
            RewardManager.appLovinAdsQueue.clear()
        }
    }

    @Test
    fun customWebAdBridgeAnswersOnlyItsOwnPageAndSkipsBadJson() {
        val a = host("app-custom")
        val clicks = mutableListOf<String?>()
        val url = "${AdServer.baseUrl.substringBefore("/Ads")}/landing/reward-web"
        val ad = CustomInterstitialAdModel(campaignId = "reward-web", adsType = "1", webUrl = url, timer = "5", isTestMode = "0")
        CustomRewardedActivity.show(a, listOf(ad), object : CustomRewardedActivity.Callback {
            override fun onAdClicked(index: Int, type: String) {}
            override fun onWebAdClicked(index: Int, ad: AdsCommonModel, adClickType: String) { clicks += ad.id }
            override fun onAdClosed() {}
            override fun onAdShow() {}
            override fun onAdFailed(error: String) {}
            override fun onAdImpression() {}
        })
        val s = Robolectric.buildActivity(CustomRewardedActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The bridge is called as the page would call it. Valid JSON from the ad's own page
        // counts, bad JSON is skipped without a crash, and once the WebView has moved to another
        // host even valid JSON is ignored. So only "one" is recorded.
        s.WebResponse("{\"id\":\"one\"}")
        s.WebResponse("not json")
        s.findViewById<WebView>(R.id.webView).loadUrl("https://elsewhere.example/page")
        s.WebResponse("{\"id\":\"two\"}")
        // Idling runs any posted click callbacks before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("one"), clicks)
    }

    @Test
    fun customRewardedLoadReportsOnceWhenTheAppIsInstalled() {
        val a = host("app-custom")
        for (p in listOf("com.example.rewardone", "com.example.rewardtwo"))
            shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = p })
        val results = mutableListOf<String>()
        for (i in 1..2) {
            CustomRewardedAd.load(a, "2", object : CustomRewardedAd.LoadCallback {
                override fun onAdLoaded(ad: CustomRewardedAd, campaignId: String) { results += "loaded" }
                override fun onAdFailedToLoad(error: String, campaignId: String) { results += error }
            })
            // Each load must report before the next one starts, so results line up one entry per
            // load.
            assertTrue(awaitUntil { results.size >= i })
        }
        // The condition never holds, so this only spends the bound. A late second report from
        // either load then has time to appear, and the exact list proves none did.
        awaitUntil(2) { false }
        assertEquals(listOf("loaded", "loaded"), results)
    }

    /** Lets [seconds] pass on the wall clock the countdown reads, running the frames meanwhile. */
    private fun tick(seconds: Long) {
        // The deadline is set 200 ms past the target; for example, tick(1) runs for about 1.2 s.
        val end = System.currentTimeMillis() + seconds * 1000 + 200
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper 50 ms and sleeps 20 ms of real time, so timed messages
            // and frames keep running while real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun callerIsDismissedAtOnceWhenNoAdIsAnywhere() {
        val a = host("app-empty")
        // ads preloaded under other app ids earlier in this JVM are not this app's
        RewardManager.googleAdsQueue.clear()
        RewardManager.appLovinAdsQueue.clear()
        var plain = 0
        val video = mutableListOf<Boolean>()
        AdsManager.showAds(a, "2", "RW_EMPTY", object : AdsUtils.OnAdsDismiss {
            override fun onAdDismiss() { plain++ }
        })
        AdsManager.showVideoAds(a, "2", "RW_EMPTY_VIDEO", object : AdsUtils.VideoAdShownListener {
            override fun onAdDismiss(isAdShown: Boolean) { video += isAdShown }
        })
        // With nothing loaded, both shows must dismiss before any idle. The video show reports
        // false.
        assertEquals(1, plain)
        assertEquals(listOf(false), video)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling afterwards must not add a second plain dismiss.
        assertEquals(1, plain)

        // the rewarded interstitials preloaded under other app ids are shown first, each once
        var atOnce = false
        // A round that dismisses before showAds returns had no ad left, which ends the loop. A
        // round that dismisses later had one and must finish within its bound. At most five rounds
        // may pass before an immediate dismiss.
        for (i in 1..5) {
            var n = 0
            AdsManager.showAds(a, "5", "RI_EMPTY_$i", object : AdsUtils.OnAdsDismiss {
                override fun onAdDismiss() { n++ }
            })
            atOnce = n == 1
            if (atOnce) break
            assertTrue(awaitUntil(5) { n == 1 })
        }
        assertTrue(atOnce)
    }
}
