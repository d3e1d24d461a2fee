/*
 * Runs ExampleActivity under Robolectric through a whole demo session. It waits for the
 * interstitial and rewarded ads to load, shows each one and waits for its closed event, and waits
 * for a banner to be shown. It then opens the debugger and builds the activity that was started.
 * log is replaced before setup so that events from onCreate are captured too, and they are
 * collected in a list guarded by its own lock.
 */
package com.cleversolutions.example

import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.testsuit.CASTestActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts [ExampleActivity] under Robolectric and prints each event it receives
 * (`mvn -B -q test -Dtest=ExampleRun`).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Advances the main looper in 100 ms steps, up to 600 times (60 s of looper time), and returns
     * as soon as condition holds. It also returns without error when time runs out, so the later
     * steps run anyway.
     */
    private fun runUntil(condition: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val events = ArrayList<String>()
        val controller = Robolectric.buildActivity(ExampleActivity::class.java)
        // Must come before setup, because setup runs onCreate, which already logs. runUntil reads
        // events under the same lock.
        controller.get().log = { synchronized(events) { events += it }; println("Example: $it") }
        controller.setup()
        val example = controller.get()
        runUntil { example.manager.isAdReady(AdType.Interstitial) && example.manager.isAdReady(AdType.Rewarded) }
        example.showInterstitial()
        runUntil { synchronized(events) { events.contains("Interstitial closed") } }
        example.showRewarded()
        runUntil { synchronized(events) { events.contains("Rewarded closed") } }
        runUntil { synchronized(events) { events.any { it.startsWith("Banner shown") } } }
        example.openDebugger()
        // The shadow records the intent that openDebugger started, which is then built as a
        // CASTestActivity.
        val debugger = shadowOf(example).nextStartedActivity
        println("Example: opened ${debugger.component?.className}")
        val screen = Robolectric.buildActivity(CASTestActivity::class.java, debugger).setup().get()
        println("Example: debugger shows \"${screen.title}\"")
    }
}
