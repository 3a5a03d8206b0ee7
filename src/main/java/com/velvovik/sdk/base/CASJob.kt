/*
 * Base of repeating delayed jobs: jobHandler holds the handler the job is queued on, and clearing
 * it is what marks the job inactive.
 */
package com.velvovik.sdk.base

import android.os.Handler

/**
 * A job posted with a delay of 50 ms or more: it repeats with that period while [isJobActive], and
 * [cancelJob] removes it from its handler.
 */
abstract class CASJob : Runnable {
    @JvmField
    var jobHandler: Handler? = null

    open val isJobActive: Boolean
        get() = jobHandler != null

    open fun cancelJob() {
        // A second cancel returns here. Clearing jobHandler before removeCallbacks makes
        // isJobActive false at once. By the repeat rule above, a job that cancels itself inside
        // run, as the repeating job in MediationTest does, stops after that run.
        val handler = jobHandler ?: return
        jobHandler = null
        handler.removeCallbacks(this)
    }
}
