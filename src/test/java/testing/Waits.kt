/*
 * Lets tests wait for work done on the main looper or on other threads.
 */
package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, 10 ms at a time, until [condition] holds; a time-out shows [state]. */
fun waitFor(state: Any?, condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        // Real sleep gives other threads time to run; the whole wait lasts at most about 10 s.
        Thread.sleep(10)
    }
    throw AssertionError("timed out: $state")
}
