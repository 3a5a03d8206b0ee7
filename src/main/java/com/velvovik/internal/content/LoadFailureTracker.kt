/*
 * Counts the failed loads of one format in two buckets. After each record it logs the running
 * totals at warning level under the CAS.AI tag, and appends the error when there is one.
 */
package com.velvovik.internal.content

import android.util.Log
import com.cleversolutions.ads.AdError

/**
 * Load failures of one format; a null error is a result that lost its callback.
 */
internal class LoadFailureTracker {
    @JvmField
    var failures = 0

    @JvmField
    var lostCallbacks = 0

    fun record(request: AdRequest, error: AdError?) {
        synchronized(this) {
            if (error == null) lostCallbacks++ else failures++
        }
        Log.println(
            Log.WARN, "CAS.AI",
            "${request.format.label}: failures $failures, lost callbacks $lostCallbacks" + (error?.let { ": $it" } ?: "")
        )
    }
}
