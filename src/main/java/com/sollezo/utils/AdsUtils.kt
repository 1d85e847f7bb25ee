/*
 * Helpers for an ad SDK: opening an ad's click target in the YouTube app, a Chrome custom tab,
 * Chrome, any browser or the in-app InAdsWebShow screen, plus random ad-ID picking, a one-second
 * click debounce, bitmap blurring, a "Test Ad" badge, connectivity and install checks, and daily
 * open counters. redirect and redirectCustomAd are the click entry points: YouTube URLs go to
 * launchYouTubeDirectly, and other URLs take a route chosen by screenNo. Each route arms
 * AppLifecycleTracker or WebActivityTracker with the return callback before leaving the app. The
 * companion holds process-wide state, and the trailing extension functions repost dismiss
 * callbacks to the main thread.
 */
package com.sollezo.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import com.sollezo.interstitial.customInter.CustomInterstitialAdModel
import com.sollezo.lifecycle.AppLifecycleTracker
import com.sollezo.lifecycle.WebActivityTracker
import com.sollezo.models.AdsCommonModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.random.Random

/**
 * Instances hold nothing but the CHARACTERS string, so callers can create one per call, as
 * InAdsWebShow does.
 */
@Suppress("unused")
class AdsUtils {

    /**
     * Matches the host text anywhere in the string, ignoring case, so a URL that only mentions
     * youtube.com in its query also counts.
     */
    private fun isYouTubeUrl(url: String?): Boolean {
        return !url.isNullOrEmpty() &&
                (url.contains("youtube.com", ignoreCase = true) || url.contains("youtu.be", ignoreCase = true))
    }

    /**
     * Tries a plain ACTION_VIEW first, letting the system pick the YouTube app or any other
     * handler. Chrome's custom-tabs service is bound only when no activity handles the intent, and
     * a plain browser intent is tried only if that binding throws.
     */
    private fun launchYouTubeDirectly(
        activity: Activity,
        url: String,
        onOpened: () -> Unit,
        onReturned: (stayDuration: Long) -> Unit
    ) {
        val uri = Uri.parse(url)

        // 1. Precise YouTube App Deep-linking
        val youtubeIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            // These flags open the target as its own document task and keep it out of the activity
            // history.
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        }

        var youtubeAppNotInstalled = false

        try {
            // Tracking starts before startActivity, so the return callback is registered before
            // the app leaves the foreground.
            AppLifecycleTracker.startTracking(onReturned)
            activity.startActivity(youtubeIntent)
            onOpened()
            // Returning here limits the fallback to ActivityNotFoundException; any other exception
            // propagates to the caller.
            return
        } catch (e: ActivityNotFoundException) {
            youtubeAppNotInstalled = true
            e.printStackTrace()
        }

        // 2. Fallback logic if YouTube app is not installed
        if (youtubeAppNotInstalled) {
            val customTabsServiceConnection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    componentName: ComponentName,
                    customTabsClient: CustomTabsClient
                ) {
                    // With a null callback, this session reports no navigation events, unlike the
                    // session in chromeCustomTab.
                    val session: CustomTabsSession? = customTabsClient.newSession(null)
                    val customTabsIntent = CustomTabsIntent.Builder(session)
                        .build()
                    customTabsIntent.launchUrl(activity, uri)
                    onOpened()
                }

                override fun onServiceDisconnected(name: ComponentName) {}
            }

            try {
                // The plain browser intent below runs only when this call throws.
                CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", customTabsServiceConnection)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    // 3. Standard browser fallback
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(fallbackIntent)
                    onOpened()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Sends Telegram, Facebook, Instagram, YouTube and Play Store links to whatever app handles
     * them, falling back to Chrome when none does. Every other URL goes straight to
     * launchChromeWithUrl. The checks are case-sensitive substring tests, so "Facebook.com" in
     * capitals counts as an ordinary URL.
     */
    private fun launchUrl(
        activity: Activity,
        adFailUrl: String,
        onOpened: () -> Unit,
        onReturned: (stayDuration: Long) -> Unit
    ) {
        // Database model එකෙන් null එන අවස්ථාවන් හසුරුවන්න.
        if (isStringNullOrEmpty(adFailUrl)) {
            return
        }

        // Check if it's a social media or Play Store link
        val isAppCall = adFailUrl.contains("/t.me/") ||
                adFailUrl.contains("telegram") ||
                adFailUrl.contains("facebook.com") ||
                adFailUrl.contains("instagram.com") ||
                adFailUrl.contains("youtube.com") ||
                adFailUrl.contains("youtu.be") ||
                adFailUrl.contains("play.google.com/store/apps/details") ||
                adFailUrl.contains("market.android.com/details")


        if (isAppCall) {
            // 1. Precise Deep-linking to Native App
            val uri = Uri.parse(adFailUrl)
            val appIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            }

            try {
                AppLifecycleTracker.startTracking(onReturned)
                activity.startActivity(appIntent)
                onOpened()
            } catch (e: ActivityNotFoundException) {
                // 2. If App is NOT installed, fall back to Chrome
                e.printStackTrace()
                launchChromeWithUrl(activity, adFailUrl, { onOpened() }, { onReturned(it) })
            }
        } else {
            // Not a "call app" link, use Chrome first.
            launchChromeWithUrl(activity, adFailUrl, { onOpened() }, { onReturned(it) })
        }
    }

    /**
     * Pins the intent to Chrome first. If that launch throws, the package is cleared so the system
     * can pick any handler, and the tracker is armed again before the second try. The NEW_TASK
     * flag from the first attempt stays on the retry.
     */
    private fun launchChromeWithUrl(
        activity: Activity,
        url: String,
        onOpened: () -> Unit,
        onReturned: (stayDuration: Long) -> Unit
    ) {
        // Database model එකෙන් null එන අවස්ථාවන් හසුරුවන්න.
        if (isStringNullOrEmpty(url)) {
            return
        }

        val uri = Uri.parse(url)
        val chromeIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            AppLifecycleTracker.startTracking(onReturned)
            chromeIntent.setPackage("com.android.chrome")
            chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(chromeIntent)
            onOpened()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                AppLifecycleTracker.startTracking(onReturned)
                chromeIntent.setPackage(null)
                activity.startActivity(chromeIntent)
                onOpened()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Trimming drops every char at or below a space, so whitespace or control chars alone count as
     * empty. The literal text "null" with any padding, such as "  null ", also counts as empty.
     */
    fun isStringNullOrEmpty(value: String?): Boolean {
        return value == null || value.trim { it <= ' ' }.isEmpty() || value.trim { it <= ' ' } == "null"
    }


    /**
     * Only the exact string "1" is enabled; " 1" passes the blank check but fails the equality
     * test, so it returns false.
     */
    fun isFlagEnabled(value: String?): Boolean {
        return !isStringNullOrEmpty(value) && value == "1"
    }


    companion object {
        /**
         * Process-wide flag; the instance method isShowingAds() reads this same field.
         */
        var isShowingAds = false
        private var lastClickTime: Long = 0
        private const val CLICK_DEBOUNCE_DELAY: Long = 1000L


        /**
         * Allows at most one click per 1000 ms. A tap at t=5000 is allowed and stored. A tap at
         * t=5800 gives 800 < 1000, so it is refused without moving the window, and a tap at t=6000
         * is allowed.
         */
        @JvmStatic
        fun canClick(): Boolean {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime < CLICK_DEBOUNCE_DELAY) {
                return false
            }
            lastClickTime = currentTime
            return true
        }


        /**
         * Copies non-ARGB_8888 input to ARGB_8888 because the U8_4 element expects four 8-bit
         * channels. The blur is written into a new bitmap of the same size, and the passed bitmap
         * is not modified. ScriptIntrinsicBlur accepts radii in (0, 25] only.
         */
        @JvmStatic
        fun blurBitmap(context: Context, bitmap: Bitmap, radius: Float): Bitmap {
            val input = if (bitmap.config != Bitmap.Config.ARGB_8888) {
                bitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                bitmap
            }

            val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
            val rs = RenderScript.create(context)
            val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val inputAlloc = Allocation.createFromBitmap(rs, input)
            val outputAlloc = Allocation.createFromBitmap(rs, output)

            script.setRadius(radius)
            script.setInput(inputAlloc)
            script.forEach(outputAlloc)
            outputAlloc.copyTo(output)

            // The pixels are already in output through copyTo, so destroying the RenderScript
            // context here does not affect the result.
            rs.destroy()

            return output
        }


        /**
         * Adds a small "Test Ad" badge at the top center of rootLayout, but only when flag is
         * exactly "1".
         */
        @JvmStatic
        fun showTestAdTagIfEnabled(context: Context, flag: String, rootLayout: ViewGroup) {
            if (flag != "1") return

            // Check if already exists to avoid duplicates
            for (i in 0 until rootLayout.childCount) {
                // Only direct children are scanned; a badge found by its tag is reused and raised,
                // so repeated calls on one root add at most one.
                val child = rootLayout.getChildAt(i)
                if (child.tag == "test_ad_tag") {
                    child.bringToFront()
                    return
                }
            }

            val density = context.resources.displayMetrics.density

            val tag = TextView(context).apply {
                this.tag = "test_ad_tag"
                text = "Test Ad"
                setTextColor(Color.WHITE)
                textSize = 10f
                // Sizes are dp values times density: at density 3.0 the horizontal padding is 18
                // px and the vertical padding is 9 px.
                setPadding((6 * density).toInt(), (3 * density).toInt(), (6 * density).toInt(), (3 * density).toInt())
                elevation = 4f * density
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    setColor(Color.parseColor("#AA000000"))
                    cornerRadius = 1f * density
                }
            }

            val params: ViewGroup.LayoutParams = when (rootLayout) {
                is android.widget.RelativeLayout -> android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL)
                    marginStart = (8 * context.resources.displayMetrics.density).toInt()
                }
                is FrameLayout -> FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = 49 // TOP | CENTER_HORIZONTAL
                    leftMargin = (8 * context.resources.displayMetrics.density).toInt()
                }
                else -> ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = (8 * context.resources.displayMetrics.density).toInt()
                }
            }

            rootLayout.addView(tag, params)
            tag.bringToFront()
        }
    }

    /**
     * Builds a string of length random picks from 26 uppercase letters and 10 digits. A length of
     * 0 or less gives "", because 1..length is then empty.
     */
    fun generate(length: Int = 16): String {
        return (1..length).map { CHARACTERS.random() }.joinToString("")
    }

    private val CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /**
     * Drops blank entries before picking, so ["", "a"] always returns "a". A null, empty or
     * all-blank list returns null.
     */
    fun randomAdsId(adsList: List<String>?): String? {
        return if (!adsList.isNullOrEmpty()) {
            val filterList = adsList.filterNotNull()
                .filter { it.isNotBlank() }

            if (filterList.isEmpty()) {
                return null
            }
            // getRandomFromMinToMax(0, size) yields an index in [0, size), so the pick stays in
            // bounds.
            filterList[getRandomFromMinToMax(0, filterList.size)]
        } else {
            null
        }
    }


    /**
     * Returns a value in [min, max) via nextInt(max - min) + min; for min=2 and max=5 that is 2, 3
     * or 4. A max of 0 returns 0 instead of calling nextInt(0), which throws. Otherwise max must
     * exceed min.
     */
    fun getRandomFromMinToMax(min: Int, max: Int) = if (max == 0) {
        0
    } else {
        Random.nextInt(max - min) + min
    }

    /**
     * When adsList2 has items, this first picks one of the two lists with equal odds, then picks
     * an ID from that list. On that branch, a null or empty adsList can still make the result
     * null.
     */
    fun randomArrayPicker(adsList: List<String>?, adsList2: List<String>? = null): String? {
        if (arrayChecker(adsList2)) {
            val adsListNew = arrayOf(adsList, adsList2)
            val finalAdsList = adsListNew.random()
            return randomAdsId(finalAdsList)
        }
        return randomAdsId(adsList)
    }


    /**
     * Dismiss callback contracts; the extension functions at the end of this file post their calls
     * to the main thread.
     */
    interface VideoAdShownListener {
        fun onAdDismiss(isAdShown: Boolean)
    }

    interface OnAdsDismiss {
        fun onAdDismiss()
    }

    interface OnAppOpenAdsDismiss {
        fun onAdDismiss()
        fun onAdsFailed()
    }

    fun isShowingAds(): Boolean {
        return AdsUtils.isShowingAds
    }


    fun arrayChecker(arrayList: List<String>?): Boolean {
        return !arrayList.isNullOrEmpty()
    }




    /**
     * The list must be non-null and non-empty: !! throws on null, and index 0 of an empty list is
     * out of bounds.
     */
    fun randomImageModel(imageList: List<AdsCommonModel>?): AdsCommonModel? {
        val randomIndex = getRandomFromMinToMax(0, imageList!!.size)
        return imageList[randomIndex]
    }


    /**
     * YouTube URLs always go to launchYouTubeDirectly, whatever screenNo is. Otherwise "1" opens a
     * Chrome custom tab, "2" tries a native app and then Chrome via launchUrl, and "3" opens
     * InAdsWebShow. "4" or any other value does nothing and never calls onDismiss.
     */
    fun redirect(
        activity: Activity,
        item: AdsCommonModel,
        onDismiss: () -> Unit,
        onReturn: (stayDuration: Long) -> Unit
    ) {
        // Cleared before any route is chosen, including the branches that do nothing.
        AppLifecycleTracker.isShowPdAppOpen = false
        if (isYouTubeUrl(item.url)) {
            launchYouTubeDirectly(activity, item.url!!, { onDismiss() }, { onReturn(it) })
            return
        }

        when (item.screenNo) {
            "1" -> {
                chromeCustomTab(activity, item.url, { onDismiss() }, { onReturn(it) })
            }

            "2" -> {
                // A null url throws here. redirectCustomAd passes "" instead, which launchUrl treats as
                // empty and ignores.
                launchUrl(activity, item.url!!, { onDismiss() }, { onReturn(it) })
            }

            "3" -> {
                // For the in-app screen, the return is tracked by WebActivityTracker, which
                // InAdsWebShow notifies on back press.
                WebActivityTracker.startTracking(onReturn)
                val intent = Intent(activity, InAdsWebShow::class.java)
                intent.putExtra("URL", item.url)
                // onDismiss runs before startActivity here, while the browser routes call their
                // opened callback only after a launch.
                onDismiss()
                activity.startActivity(intent)
            }

            "4" -> {
            }
        }
    }



    /**
     * Same routing as redirect, but reads redirectUrl and replaces null with "" instead of using
     * !!. For "1", a null URL reaches chromeCustomTab, where the !! throws inside its try and is
     * caught and printed.
     */
    fun redirectCustomAd(
        activity: Activity,
        item: CustomInterstitialAdModel,
        onDismiss: () -> Unit,
        onReturn: (stayDuration: Long) -> Unit
    ) {
        AppLifecycleTracker.isShowPdAppOpen = false
        if (isYouTubeUrl(item.redirectUrl)) {
            launchYouTubeDirectly(activity, item.redirectUrl ?: "", { onDismiss() }, { onReturn(it) })
            return
        }

        when (item.screenNo) {
            "1" -> {
                chromeCustomTab(activity, item.redirectUrl, { onDismiss() }, { onReturn(it) })
            }

            "2" -> {
                launchUrl(activity, item.redirectUrl ?: "", { onDismiss() }, { onReturn(it) })
            }

            "3" -> {
                WebActivityTracker.startTracking(onReturn)
                val intent = Intent(activity, InAdsWebShow::class.java)
                intent.putExtra("URL", item.redirectUrl)
                onDismiss()
                activity.startActivity(intent)
            }

            "4" -> {
            }
        }
    }


    /**
     * Opens the Play Store listing by pinning the intent to com.android.vending. Nothing here
     * catches ActivityNotFoundException, so a device without that app throws to the caller. A null
     * packageName is written into the URL as the text "null".
     */
    fun s2sRedirect(activity: Activity, packageName: String?) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
        setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        setPackage("com.android.vending") }
        activity.startActivity(intent)
    }


    /**
     * Launches url in a custom-tabs session whose callback maps TAB_SHOWN to onOpened and
     * TAB_HIDDEN to onWebComeBack with the time elapsed since this call. onWebComeBack fires only
     * while AppLifecycleTracker.appForeGroundCheck is true. A launch at 10000 ms hidden at 25000
     * ms reports 15000.
     */
    fun chromeCustomTab(
        activity: Activity,
        url: String?,
        onOpened: () -> Unit,
        onWebComeBack: (stayDuration: Long) -> Unit

    ) {
        if (isYouTubeUrl(url)) {
            launchYouTubeDirectly(activity, url!!, onOpened, onWebComeBack)
            return
        }
        try {
            val uri: Uri = Uri.parse(url!!)
            // Captured once, so every TAB_HIDDEN is measured from this call, not from the most
            // recent TAB_SHOWN.
            val launchTime = System.currentTimeMillis()

            val customTabsCallback = object : CustomTabsCallback() {
                override fun onNavigationEvent(
                    navigationEvent: Int,
                    extras: Bundle?
                ) {
                    when (navigationEvent) {
                        CustomTabsCallback.TAB_HIDDEN -> {
                            AdsLogger.e(activity,"chromeCustomTab","TabHide")
                            val returnTime = System.currentTimeMillis()
                            val stayDuration = returnTime - launchTime
                            if (AppLifecycleTracker.appForeGroundCheck)
                                onWebComeBack(stayDuration)
                        }

                        CustomTabsCallback.TAB_SHOWN -> {
                            AdsLogger.e(activity,"chromeCustomTab","TabShow")
                            onOpened()

                        }
                    }
                }
            }

            CustomTabsClient.bindCustomTabsService(
                activity,
                "com.android.chrome",
                object : CustomTabsServiceConnection() {
                    override fun onCustomTabsServiceConnected(
                        componentName: ComponentName,
                        customTabsClient: CustomTabsClient
                    ) {
                        val session = customTabsClient.newSession(customTabsCallback)
                        val customTabsIntent = CustomTabsIntent.Builder(session).build()
                        customTabsIntent.launchUrl(activity, uri)
                    }

                    override fun onServiceDisconnected(name: ComponentName) {}
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }




    /**
     * Checks only the transport type, so a connected Wi-Fi, cellular or Ethernet network counts
     * even before the system has validated internet access. No active network, or a null
     * ConnectivityManager, gives false.
     */
    fun isInternetAvailable(activity: Activity): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        if (capabilities == null) return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * getPackageInfo throwing NameNotFoundException is the not-installed signal. On Android 11 and
     * later, packages hidden by package-visibility rules also report as not installed.
     */
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) {
            return false // Null, empty, or blank string එකක් නම් install වෙලා නැහැ
        }
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true // Package එක සොයාගත්නේ නම් true
        } catch (e: PackageManager.NameNotFoundException) {
            false // Package එක සොයාගත නොහැකි නම් false
        }
    }


     /**
      * The adsFirstInitDate key holds the latest UTC date seen. On a new date, the first call
      * stores that date, resets adsTodayInit to 1 and adds one to adsTotalInit; later calls that
      * day only increment adsTodayInit. After two calls on one day and one on the next, today is 1
      * and total is 2.
      */
     fun todayOpenTotalOpen(activity: Activity) {
        val sharedPrefs = AdsSharedPrefs(activity)
        val firstInitDate = sharedPrefs.getString(sharedPrefs.adsFirstInitDate)
        val todayDate = Date().toUtcDateString()

        if (firstInitDate.isBlank() || firstInitDate != todayDate) {
            // අද දවස නව දවසක් හෝ App එක මුලින්ම init වී ඇත
            sharedPrefs.putString(sharedPrefs.adsFirstInitDate, todayDate)
            sharedPrefs.putInt(sharedPrefs.adsTodayInit, 1)
            val currentTotal = sharedPrefs.getInt(sharedPrefs.adsTotalInit) + 1
            sharedPrefs.putInt(sharedPrefs.adsTotalInit, currentTotal)
        } else {
            // අද දවසට දැනටමත් වැඩක් කර ඇත
            val currentTodayTotal = sharedPrefs.getInt(sharedPrefs.adsTodayInit) + 1
            sharedPrefs.putInt(sharedPrefs.adsTodayInit, currentTodayTotal)
        }
    }

    /**
     * Formats in UTC, so the day changes at UTC midnight, not at the device's local midnight.
     */
    fun Date.toUtcDateString(): String {
        val sdf =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(this)
    }

    /**
     * Returns false without launching when the package has no launcher intent. NEW_TASK lets a
     * non-activity context start the app.
     */
    fun openApp(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage(packageName)
        return if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } else {
            false
        }
    }

}

/**
 * Always posts to the main looper, even when already on it, so the callback runs on a later loop
 * pass rather than inline.
 */
fun AdsUtils.OnAdsDismiss.onAdDismissMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss()
    }

}
fun AdsUtils.VideoAdShownListener.onAdDismissMainThread(isAdShown: Boolean) {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss(isAdShown)
    }

}
fun AdsUtils.OnAppOpenAdsDismiss.onAdDismissMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdDismiss()
    }

}
fun AdsUtils.OnAppOpenAdsDismiss.onAdsFailedMainThread() {
    Handler(Looper.getMainLooper()).post {
        onAdsFailed()
    }
}
