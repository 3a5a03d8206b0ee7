/*
 * Drains a CASEvent's queued callbacks in order, so one failing callback never keeps the rest from
 * running.
 */
package com.velvovik.internal

import android.util.Log
import com.velvovik.sdk.base.CASEvent

internal object CallbackDispatcher {
    /** Runs each queued Runnable once, then empties the event. */
    @JvmStatic
    fun dispatch(event: CASEvent<Any>) {
        var item = event.root
        event.root = null
        while (item != null) {
            // The next item is read before the callback runs, so the walk goes on even if that
            // callback throws.
            val next = item.next
            try {
                (item.value as? Runnable)?.run()
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "Callback" + ExceptionText.describe(e, StringBuilder(": ")))
            }
            item = next
        }
    }
}
