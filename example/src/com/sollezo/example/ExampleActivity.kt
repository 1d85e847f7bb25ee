/*
 * Builds a vertical screen in code, starts the ads library and wires each button to one AdsManager
 * call, writing every outcome into the status view. The banner and native ads are requested only
 * inside the init onSuccess callback, so a failed init leaves both frames empty. The full-screen
 * buttons call AdsManager at any time, whatever the init state. Every frame and button carries a
 * tag, which is how ExampleLauncher finds and taps them through the window's decor view.
 */
package com.sollezo.example

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sollezo.AdsManager
import com.sollezo.AdsSdk
import com.sollezo.utils.AdsUtils

/**
 * A host app's screen: initialises the ads library, then shows a banner and a native ad in two frames
 * of its own and offers each full-screen format behind a button. What came back is shown in [status].
 */
class ExampleActivity : AppCompatActivity() {

    /**
     * Public so the launcher can read it; each callback below overwrites it, so it only ever holds
     * the latest outcome.
     */
    lateinit var status: TextView
    private lateinit var bannerFrame: FrameLayout
    private lateinit var nativeFrame: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the activity already has a Material Components theme when
        // AppCompat sets it up.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this)
        // The launcher looks these frames up by tag, so renaming a tag breaks its findViewWithTag
        // calls.
        bannerFrame = FrameLayout(this).apply { tag = "banner" }
        nativeFrame = FrameLayout(this).apply { tag = "native" }
        root.addView(status)
        root.addView(bannerFrame)
        root.addView(nativeFrame)
        // Each button's tag is also the type it passes to showAd, so tapping the button tagged "2"
        // calls showAd("2") with placement EXAMPLE_AD_2.
        for ((type, label) in listOf("1" to "Interstitial", "2" to "Rewarded", "3" to "Redirect",
            "4" to "Full-screen native", "5" to "Rewarded interstitial")) {
            root.addView(Button(this).apply {
                text = label
                tag = type
                setOnClickListener { showAd(type) }
            })
        }
        root.addView(Button(this).apply {
            text = "App open"
            tag = "appOpen"
            setOnClickListener { showAppOpen() }
        })
        setContentView(root)

        // Set before init starts, so the launcher can wait until the text no longer ends in
        // "waiting".
        status.text = "init: waiting"
        AdsSdk.adsInitialize(this, "app-google", false, object : AdsSdk.AdsCallback {
            override fun onSuccess(en: String) {
                status.text = "init: onSuccess($en)"
                AdsManager.showBanner(this@ExampleActivity, bannerFrame, "EXAMPLE_BANNER")
                AdsManager.showNative(this@ExampleActivity, nativeFrame, "EXAMPLE_NATIVE", AdsManager.NativeAdsType.MEDIUM)
            }

            override fun onError(error: String) {
                status.text = "init: onError($error)"
            }
        })
    }

    private fun showAd(type: String) {
        status.text = "ad $type: showing"
        // The status ends in "showing" until onAdDismiss replaces it; the launcher polls for that
        // change.
        AdsManager.showAds(this, type, "EXAMPLE_AD_$type", object : AdsUtils.OnAdsDismiss {
            override fun onAdDismiss() {
                status.text = "ad $type: onAdDismiss"
            }
        })
    }

    private fun showAppOpen() {
        status.text = "app open: showing"
        // Either callback ends the "showing" state; which one fires is up to AdsManager.
        AdsManager.showAppOpen(this, object : AdsUtils.OnAppOpenAdsDismiss {
            override fun onAdDismiss() {
                status.text = "app open: onAdDismiss"
            }

            override fun onAdsFailed() {
                status.text = "app open: onAdsFailed"
            }
        })
    }
}
