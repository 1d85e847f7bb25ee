/*
 * Collects facts about the device, the installed app, power, network, locale and clock, each from
 * one platform call or a few. The getters are independent of one another. Only getCurrentSpeed
 * keeps state between calls, and only getInstallId writes a preference, on its first use. The
 * battery getters share batteryStatus, the network getters share activeCapabilities, and the two
 * hashes share sha256Hex. getAdvertisingId alone is asynchronous and answers through its callback.
 */
package com.sollezo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sollezo.utils.AdsSharedPrefs
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Device, app, battery, network, locale and time facts for the request builders in AsyncPara.
 * Every getter catches its own failure and returns a plain default ("", 0, false), so one failing
 * fact never drops the keys put after it.
 */
object DataGetClass {

    // Last sample of the received-bytes counter, for getCurrentSpeed.
    private var lastRxBytes = -1L
    /**
     * Paired with lastRxBytes: both are written together on every getCurrentSpeed call, under the
     * object's lock.
     */
    private var lastRxTime = 0L

    /**
     * Reads the advertising id on a worker thread (the client must not run on the main thread)
     * and calls back exactly once, on that worker thread, with "" when no id can be had.
     */
    fun getAdvertisingId(context: Context, callback: (String) -> Unit) {
        // Keeps the application context instead of the caller's, so the worker thread never holds
        // a finishing activity.
        val appContext = context.applicationContext
        thread(name = "AdsAdvertisingId") {
            // Throwable rather than Exception is caught, so errors raised by the Play services
            // client also become "".
            val id = try {
                AdvertisingIdClient.getAdvertisingIdInfo(appContext).id ?: ""
            } catch (t: Throwable) {
                ""
            }
            // The callback runs off the main thread, so a caller that touches views must switch
            // threads itself.
            callback(id)
        }
    }

    /** Package of the app that started the install (the installer's own on API < 30). */
    fun getInstallSource(context: Context): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null initiating package becomes ""; before API 30 the installer's name is returned
            // instead, so there both install getters give the same value.
            context.packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName ?: ""
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
        }
    } catch (e: Exception) {
        ""
    }

    /** Package of the app that installed this one, e.g. com.android.vending. */
    fun getInstallerPackage(context: Context): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // installingPackageName can differ from the initiating package that getInstallSource
            // reads when one app asks another to do the install.
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
        }
    } catch (e: Exception) {
        ""
    }

    /**
     * Epoch milliseconds of the first install; 0 when the package info cannot be read.
     */
    fun getFirstInstallTime(context: Context): Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    } catch (e: Exception) {
        0L
    }

    /**
     * Epoch milliseconds of the latest install or update, equal to firstInstallTime until the app
     * is updated.
     */
    fun getLastUpdateTime(context: Context): Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    } catch (e: Exception) {
        0L
    }

    /**
     * The factor from dp to pixels; a 420 dpi screen gives 420 / 160 = 2.625.
     */
    fun getScreenDensity(context: Context): Float = try {
        context.resources.displayMetrics.density
    } catch (e: Exception) {
        0f
    }

    fun getDensityDpi(context: Context): Int = try {
        context.resources.displayMetrics.densityDpi
    } catch (e: Exception) {
        0
    }

    /** Version code of Google Play services, 0 when it is not installed or not visible. */
    fun getGooglePlayServicesVersion(context: Context): Long = try {
        // PackageInfoCompat reads the long version code on newer releases and the int versionCode
        // on older ones, so one call works on every API level.
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo("com.google.android.gms", 0))
    } catch (e: Exception) {
        0L
    }

    /**
     * Build fields are read as they are, so a build that reports "unknown" passes that text
     * through rather than "".
     */
    fun getBrandName(): String = try { Build.BRAND ?: "" } catch (e: Exception) { "" }

    fun getManufacturerName(): String = try { Build.MANUFACTURER ?: "" } catch (e: Exception) { "" }

    fun getModelName(): String = try { Build.MODEL ?: "" } catch (e: Exception) { "" }

    fun getProduct(): String = try { Build.PRODUCT ?: "" } catch (e: Exception) { "" }

    fun getBoard(): String = try { Build.BOARD ?: "" } catch (e: Exception) { "" }

    fun getBootLoader(): String = try { Build.BOOTLOADER ?: "" } catch (e: Exception) { "" }

    fun getDisplay(): String = try { Build.DISPLAY ?: "" } catch (e: Exception) { "" }

    fun getDevice(): String = try { Build.DEVICE ?: "" } catch (e: Exception) { "" }

    fun getHardware(): String = try { Build.HARDWARE ?: "" } catch (e: Exception) { "" }

    fun getHost(): String = try { Build.HOST ?: "" } catch (e: Exception) { "" }

    fun getId(): String = try { Build.ID ?: "" } catch (e: Exception) { "" }

    /** The four fields below exist from API 31; older devices give "". */
    fun getODMSKU(): String = try {
        // The version check comes first because reading the field on an older release throws
        // NoSuchFieldError, which is an Error the catch below does not stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.ODM_SKU ?: "" else ""
    } catch (e: Exception) {
        ""
    }

    fun getSku(): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SKU ?: "" else ""
    } catch (e: Exception) {
        ""
    }

    fun getSocManufacturer(): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER ?: "" else ""
    } catch (e: Exception) {
        ""
    }

    fun getSocModel(): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else ""
    } catch (e: Exception) {
        ""
    }

    /**
     * getRadioVersion can return null, for instance while the radio is not up; that also becomes
     * "".
     */
    fun getRadioVersion(): String = try { Build.getRadioVersion() ?: "" } catch (e: Exception) { "" }

    /** SHA-256 (lowercase hex) of the app's first signing certificate. */
    fun getSignatureHash(context: Context): String = try {
        val pm = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the signers come from SigningInfo; the !! turns a missing one into an
            // exception, which the catch turns into "".
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first certificate is hashed, so an app signed with several keys is identified
        // by whichever comes first in the array.
        sha256Hex(signatures!!.first().toByteArray())
    } catch (e: Exception) {
        ""
    }

    /** API level of the device. */
    fun getMinSdk(): Int = try { Build.VERSION.SDK_INT } catch (e: Exception) { 0 }

    /** Wall-clock time of the last boot, in milliseconds. */
    fun getBootTime(): Long = try {
        // Wall clock minus time since boot; a clock of 10,000,000 ms with 3,600,000 ms since boot
        // gives 6,400,000, and changing the clock shifts the result.
        System.currentTimeMillis() - SystemClock.elapsedRealtime()
    } catch (e: Exception) {
        0L
    }

    /** Milliseconds since boot, deep sleep included. */
    fun getUptime(): Long = try { SystemClock.elapsedRealtime() } catch (e: Exception) { 0L }

    /**
     * Epoch milliseconds, read with no fallback, unlike its neighbours.
     */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis()

    /** Offset of the default time zone from UTC now, in minutes (daylight saving included). */
    fun getTimezoneOffset(): Int = try {
        // getOffset returns milliseconds, so dividing by 60000 gives minutes; 19,800,000 ms
        // becomes 330 for UTC+5:30, and integer division drops any leftover seconds.
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    } catch (e: Exception) {
        0
    }

    /** Battery level in percent, -1 when unknown. */
    fun getBatteryPercentage(context: Context): Int = try {
        // A null sticky intent fails the !!, and the catch turns that into -1.
        val intent = batteryStatus(context)!!
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Scaled because EXTRA_SCALE need not be 100: level 150 on a scale of 200 gives 75,
        // rounded down by integer division.
        if (level < 0 || scale <= 0) -1 else level * 100 / scale
    } catch (e: Exception) {
        -1
    }

    fun isCharging(context: Context): Boolean = try {
        val status = batteryStatus(context)!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery also counts as charging.
        status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    } catch (e: Exception) {
        false
    }

    /** "AC", "USB", "WIRELESS", "DOCK" or "NONE"; "" when unknown. */
    fun getChargingType(context: Context): String = try {
        // EXTRA_PLUGGED is 0 on battery, which maps to NONE; a missing extra reads as -1, which
        // maps to "".
        when (batteryStatus(context)!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
            BatteryManager.BATTERY_PLUGGED_DOCK -> "DOCK" // API 33
            0 -> "NONE"
            else -> ""
        }
    } catch (e: Exception) {
        ""
    }

    fun isBatterySaverEnabled(context: Context): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    } catch (e: Exception) {
        false
    }

    /**
     * The id of this app's process, read with no fallback.
     */
    fun getPid(): Int = Process.myPid()

    /**
     * Country of the default locale, which is "" when the locale has no region.
     */
    fun getCountry(): String = try { Locale.getDefault().country } catch (e: Exception) { "" }

    /** ISO country code of the mobile network the device is registered on, "" without one. */
    fun getNetworkCountry(context: Context): String = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getLanguage(): String = try { Locale.getDefault().language } catch (e: Exception) { "" }

    /** True from a smallest width of 600dp up. */
    fun isTablet(context: Context): Boolean = try {
        // smallestScreenWidthDp is the shorter side, so rotating the device never changes the
        // result.
        context.resources.configuration.smallestScreenWidthDp >= 600
    } catch (e: Exception) {
        false
    }

    fun getDeviceWidth(context: Context): Int = try {
        // Pixels from the current display metrics; width and height swap when the device is
        // rotated.
        context.resources.displayMetrics.widthPixels
    } catch (e: Exception) {
        0
    }

    fun getDeviceHeight(context: Context): Int = try {
        context.resources.displayMetrics.heightPixels
    } catch (e: Exception) {
        0
    }

    /** Comma-separated, most preferred first. */
    fun getSupportedABIS(): String = try { Build.SUPPORTED_ABIS.joinToString(",") } catch (e: Exception) { "" }

    fun isUsbDebuggingEnabled(context: Context): Boolean = try {
        // ADB_ENABLED defaults to 0 when the setting is absent, so only a stored 1 counts as
        // enabled.
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    } catch (e: Exception) {
        false
    }

    /**
     * A random id made on the first call and kept under the installId preference, so it lasts
     * until the app's data is cleared.
     */
    fun getInstallId(context: Context): String = try {
        // A stored empty string counts as no id, so the first call stores a new UUID and every
        // later call returns that one.
        val prefs = AdsSharedPrefs(context)
        prefs.getString(prefs.installId).ifEmpty {
            UUID.randomUUID().toString().also { prefs.putString(prefs.installId, it) }
        }
    } catch (e: Exception) {
        ""
    }

    /** SHA-256 (lowercase hex) of the Android id and the build's identifying fields. */
    fun getDeviceHash(context: Context): String = try {
        // Fields are joined with | before hashing, so the same Android id with another model gives
        // another hash; an empty Android id still gives a hash of the build fields.
        sha256Hex("${getAndroidId(context)}|${Build.MANUFACTURER}|${Build.MODEL}|${Build.FINGERPRINT}".toByteArray())
    } catch (e: Exception) {
        ""
    }

    /** The release name, e.g. "14". */
    fun getAndroidVersion(): String = try { Build.VERSION.RELEASE ?: "" } catch (e: Exception) { "" }

    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** A test-keys build, or an su binary in one of the usual places. */
    fun isDeviceRooted(): Boolean = try {
        // A test-keys tag is enough on its own; otherwise each listed path is checked for
        // existence, and any one hit counts.
        Build.TAGS?.contains("test-keys") == true || listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
        ).any { File(it).exists() }
    } catch (e: Exception) {
        false
    }

    fun isEmulator(): Boolean = try {
        // Any single fingerprint, model, manufacturer, hardware or product match counts; the brand
        // and device test holds only when both start with generic.
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
                || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    } catch (e: Exception) {
        false
    }

    fun isVpnActive(context: Context): Boolean = try {
        // Null capabilities, meaning no active network, give false.
        activeCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    } catch (e: Exception) {
        false
    }

    /** True when the system's HTTP proxy is set (Android puts it in http.proxyHost). */
    fun isProxyEnabled(): Boolean = try {
        // An unset or empty property counts as no proxy.
        !System.getProperty("http.proxyHost").isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    /** Manufacturer and model, e.g. "samsung SM-G991B"; the model alone when it already names the maker. */
    fun getDeviceName(): String = try {
        // The prefix test ignores case: manufacturer "maker" with model "Maker One" gives "Maker
        // One", and with model "One" gives "maker One".
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"
    } catch (e: Exception) {
        ""
    }

    /** A UUID derived from the Android id, stable for this app signer and user; "" without an id. */
    fun getUniqueDeviceId(context: Context): String = try {
        val androidId = getAndroidId(context)
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so the same Android id always maps to
        // the same UUID.
        if (androidId.isEmpty()) "" else UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
    } catch (e: Exception) {
        ""
    }

    /** "WIFI", "CELLULAR", "ETHERNET", "BLUETOOTH", "OTHER", or "NONE" with no active network. */
    fun getNetworkType(context: Context): String = try {
        val caps = activeCapabilities(context)
        when {
            caps == null -> "NONE"
            // The checks run in this order, so a network that reports both Wi-Fi and cellular
            // transports is WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
            else -> "OTHER"
        }
    } catch (e: Exception) {
        ""
    }

    fun getAndroidId(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The system's estimate of the active network's downstream bandwidth, in kbps; 0 when none. */
    fun getRealTimeSpeed(context: Context): Int = try {
        // No active network gives null capabilities and so 0.
        activeCapabilities(context)?.linkDownstreamBandwidthKbps ?: 0
    } catch (e: Exception) {
        0
    }

    /**
     * Kilobytes per second received by the device since the previous call, measured from the
     * traffic counters; 0 on the first call or when the counters are not supported.
     */
    @Synchronized
    fun getCurrentSpeed(context: Context): Float = try {
        val rxBytes = TrafficStats.getTotalRxBytes()
        val now = SystemClock.elapsedRealtime()
        // There are three cases that give 0: unsupported counters, no earlier sample, or no time
        // passed since it. Otherwise 512,000 bytes over 2,000 ms give 500 KB / 2 s = 250.
        val speed = if (rxBytes == TrafficStats.UNSUPPORTED.toLong() || lastRxBytes < 0 || now <= lastRxTime) 0f
        else (rxBytes - lastRxBytes) / 1024f / ((now - lastRxTime) / 1000f)
        // The sample is stored even when 0 is returned, so the next call measures from this one.
        lastRxBytes = rxBytes
        lastRxTime = now
        speed
    } catch (e: Exception) {
        0f
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns its last intent without
     * subscribing, so nothing needs unregistering.
     */
    private fun batteryStatus(context: Context): Intent? =
        context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    private fun activeCapabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this returns null before any capabilities are requested.
        return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }

    /**
     * Each byte becomes two lowercase hex digits, so a digest is always 64 characters; %02x prints
     * a negative byte unsigned, so -1 gives ff.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
