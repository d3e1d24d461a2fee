package com.cleversolutions

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [condition] holds, while the library's worker thread goes on.
 * [step] advances the clock each round, so delayed jobs come due.
 */
fun await(message: String, step: Duration = Duration.ofMillis(100), rounds: Int = 300, condition: () -> Boolean) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (condition()) return
        Thread.sleep(10)
    }
    val worker = Thread.getAllStackTraces().entries.firstOrNull { it.key.name == "CAS.Handler" }
    fail("Timed out waiting: $message; worker at " + worker?.value?.take(12)?.joinToString("\n"))
}
