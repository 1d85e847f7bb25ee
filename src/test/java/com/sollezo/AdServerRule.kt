/*
 * Test helpers shared by the Robolectric suites. A test first touches AdServer.baseUrl, which
 * starts the stub backend once and sets the base-URL system property. It then drives the library
 * and reads AdServer.calls, which filters the JSON-lines log the server appends to. Meanwhile
 * awaitUntil keeps the main looper running, so callbacks posted from IO threads reach the test.
 */
package com.sollezo

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in backend (stubs/server/AdServer.java) once per test JVM on a free loopback
 * port and points the library at it through the base-URL system property.
 */
object AdServer {
    /**
     * The file name carries the process id, so test JVMs running side by side never share a log.
     */
    val log: File = File("target/test-ad-server-calls-${ProcessHandle.current().pid()}.jsonl").absoluteFile
    /**
     * Because of lazy, the first read starts the server and every later read returns the same URL;
     * that is why tests read baseUrl as a bare statement.
     */
    val baseUrl: String by lazy { start() }

    private fun start(): String {
        log.parentFile.mkdirs()
        // Each JVM starts with an empty log, so calls left from an earlier run can't match.
        log.delete()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port argument 0 lets the server pick a free port, and the java launcher runs the .java
        // source file directly.
        val process = ProcessBuilder(java, "stubs/server/AdServer.java", "0", "stubs/server/data", log.path)
            .redirectErrorStream(true).start()
        // The child process is destroyed when the test JVM shuts down.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server's first output line, which is expected to read "listening on
        // <port>".
        val first = process.inputStream.bufferedReader().readLine() ?: error("the ad server did not start")
        val port = first.removePrefix("listening on ").trim()
        val url = "http://127.0.0.1:$port/Ads_provider/api/api100/"
        System.setProperty("sollezo.ads.baseUrl", url)
        return url
    }

    /** The recorded calls of one endpoint whose line holds [text]. */
    fun calls(endpoint: String, text: String): List<String> =
        if (!log.exists()) emptyList()
        else log.readLines().filter { it.contains("\"endpoint\":\"$endpoint\"") && it.contains(text) }
}

/** Runs the main looper while the IO threads work, until [done] holds or the time runs out. */
fun awaitUntil(seconds: Long = 20, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    // Each round idles the main looper before checking, so results posted to the main thread are
    // counted, and the 20 ms sleep gives the IO threads time; one last check follows the deadline.
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** A plain screen of a host app, under the library's theme. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, where AppCompat reads it.
        setTheme(R.style.Theme_NewAdsTesting)
        super.onCreate(savedInstanceState)
    }
}

/** Initialises the library against the stand-in server as an app does and waits for onSuccess. */
fun initAds(activity: Activity, appId: String) {
    // Read only for its side effect, so the server runs and the base URL is set before init.
    AdServer.baseUrl
    var message: String? = null
    AdsSdk.adsInitialize(activity, appId, false, object : AdsSdk.AdsCallback {
        override fun onSuccess(en: String) { message = en }
        override fun onError(error: String) { message = "error: $error" }
    })
    // The test fails if neither callback arrives within 20 seconds, or if the callback was
    // onError.
    assertTrue(awaitUntil { message != null })
    assertTrue("$message", message?.startsWith("error") == false)
    // Let the preloads that the init started report back, so none is left half-done for a later test.
    awaitUntil(1) { false }
}
