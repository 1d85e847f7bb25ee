/*
 * Drives the example screen through its whole flow in a single Robolectric run and pairs each step
 * with the server calls logged during it. The server log is read as JSON lines, and seen marks how
 * many of them earlier steps already reported, so each printed step lists only its new calls.
 * await pumps the main looper in short slices while real time passes, which lets background work
 * and main-thread callbacks both run. Any screen the library starts is launched by runScreen and
 * backed out of before the next button is tapped.
 */
package com.sollezo.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.doAfterTextChanged
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric against the stand-in server that example/run.sh started
 * (system properties sollezo.ads.baseUrl and example.serverLog), taps each button in turn and prints
 * one "example:" line per step. A run, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    /**
     * Falls back to a relative path when the property is unset; a missing file reads as zero
     * lines.
     */
    private val log = File(System.getProperty("example.serverLog") ?: "target/ad-server-calls.jsonl")
    /**
     * Lines already in the log when the run starts are never reported.
     */
    private var seen = lineCount()

    private fun say(line: String) = println("example: $line")

    /**
     * Runs the main looper (its clock keeps pace with the wall clock) until [done] holds or [seconds] pass,
     * and (if [quiet]) until the server log has been quiet for a second.
     */
    private fun await(seconds: Int = 20, quiet: Boolean = true, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + seconds * 1000L
        // -1 never equals a file length, so the first pass always records the size and restarts
        // the quiet clock.
        var size = -1L
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 20 ms and runs whatever falls due; with the 20 ms sleep
            // below, looper time roughly keeps pace with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (log.length() != size) { size = log.length(); quietSince = System.currentTimeMillis() }
            // With quiet on, done must hold and the log must not have grown for a full second; a
            // log that last grew 5 s into a 20 s wait lets the call return just after 6 s.
            if (done() && (!quiet || System.currentTimeMillis() - quietSince > 1000)) return
            Thread.sleep(20)
        }
    }

    private fun lineCount() = if (log.exists()) log.readLines().size else 0

    /** The calls the server recorded since the last look (up to line [upTo]), one short item each. */
    private fun serverCalls(upTo: Int = lineCount()): String {
        // upTo lets a step stop at a line count captured earlier, leaving the later lines for the
        // next step.
        val lines = if (log.exists()) log.readLines().take(upTo) else emptyList()
        // Every line must be a JSON object, because a malformed line makes JSONObject throw and
        // ends the run.
        val calls = lines.drop(seen).map { line ->
            val call = JSONObject(line)
            val d = call.optJSONObject("details") ?: JSONObject()
            // Known endpoints are shortened to their key detail fields; any other endpoint prints
            // by name only.
            when (call.optString("endpoint")) {
                "REWARDINTERN" -> "REWARDINTERN(" + (if (d.optString("eventName").isEmpty()) "blank event fields"
                    else "${d.optString("eventName")} ${d.optString("adsSubType")} ${d.optString("adsState")} " +
                        "type=${d.optString("adsStateType")} result=${d.optString("adsStateResult")}") + ")"
                "PAKODA" -> "PAKODA(${d.optString("eventName")} ${d.optString("adsType")} ${d.optString("revenue")})"
                "VADAPAV" -> "VADAPAV(adsType=${d.optString("adsType")})"
                "S2S" -> "S2S(${call.optString("path")})"
                else -> call.optString("endpoint")
            }
        }
        // Moves the mark to the last line read, so a line beyond upTo is reported on the next
        // call.
        seen = lines.size
        return if (calls.isEmpty()) "none" else calls.joinToString(", ")
    }

    /** The ad view a frame holds: its class and how many views it has in all. */
    private fun describe(frame: FrameLayout): String {
        // Counts the view itself plus every descendant; a FrameLayout holding two TextViews counts
        // 3.
        fun count(view: View): Int =
            1 + if (view is ViewGroup) (0 until view.childCount).sumOf { count(view.getChildAt(it)) } else 0
        return if (frame.childCount == 0) "empty"
        else (0 until frame.childCount).joinToString { "${frame.getChildAt(it).javaClass.simpleName} (${count(frame.getChildAt(it))} views)" }
    }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = host.get()
        val status = { activity.status.text.toString() }
        var atCallback = 0
        // Records the log length at each status change, so the init report stops at the lines
        // logged by the moment init answered.
        activity.status.doAfterTextChanged { atCallback = lineCount() }
        // Quiet is off here: the step ends as soon as the status leaves "waiting", without waiting
        // for the log to settle.
        await(quiet = false) { !status().endsWith("waiting") }
        say("${status()} | server: ${serverCalls(atCallback)}")
        // Gives the banner and native requests up to ten seconds, and ends sooner once the log has
        // been quiet for a second.
        await(10)
        val frames = listOf("banner", "native").joinToString(", ") {
            "$it frame: ${describe(activity.window.decorView.findViewWithTag(it))}"
        }
        say("$frames | server: ${serverCalls()}")

        val app = RuntimeEnvironment.getApplication()
        for (tag in listOf("1", "2", "3", "4", "5", "appOpen")) {
            activity.window.decorView.findViewWithTag<View>(tag).performClick()
            var screen: String? = null
            // Each pass looks for a started activity and runs it to its end inside the wait, then
            // keeps waiting until the status no longer ends in "showing".
            await {
                val intent = shadowOf(app).peekNextStartedActivity()
                if (intent != null) {
                    // Pops the intent that was only peeked, so the same screen is not run twice.
                    shadowOf(app).nextStartedActivity
                    screen = runScreen(intent)
                }
                !status().endsWith("showing")
            }
            say("${status()} | screen: ${screen ?: "none"} | server: ${serverCalls()}")
        }
        host.pause().stop().destroy()
    }

    /** Runs a screen the library started; the user presses back until the screen lets them leave. */
    private fun runScreen(intent: Intent): String {
        // An intent with no component, such as a browser redirect, is only described and never
        // launched.
        val name = intent.component?.className ?: return "${intent.action} ${intent.data} (outside the app)"
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        val screen = controller.get()
        val start = SystemClock.uptimeMillis()
        await(2)
        // Presses back, then waits up to a second for the screen to finish; it gives up after 60 s
        // on the uptime clock, which idleFor advances.
        while (!screen.isFinishing && SystemClock.uptimeMillis() - start < 60_000) {
            screen.onBackPressed()
            await(1) { screen.isFinishing }
        }
        val seconds = (SystemClock.uptimeMillis() - start) / 1000
        val end = if (screen.isFinishing) "closed with back after ${seconds}s" else "still open after ${seconds}s of back presses"
        // Torn down even when it is still open, so the next step starts without it.
        controller.pause().stop().destroy()
        return "${screen.javaClass.simpleName} ($end)"
    }
}
