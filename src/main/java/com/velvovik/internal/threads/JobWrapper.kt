/*
 * Adapts a plain Runnable to the CASJob handle, so a delayed post can be cancelled through the
 * handler it was given.
 */
package com.velvovik.internal.threads

import com.velvovik.sdk.base.CASJob

/**
 * The job handle of a plain Runnable posted with a delay; it runs once.
 */
internal class JobWrapper(private val action: Runnable, handler: JobHandler) : CASJob() {
    init {
        jobHandler = handler
    }

    override val isJobActive: Boolean
        get() = false

    override fun run() = action.run()

    override fun cancelJob() {
        // The posted message carries the action itself, not this wrapper.
        jobHandler?.removeCallbacks(action)
        // Clearing the handler makes a second cancel do nothing.
        jobHandler = null
    }
}
