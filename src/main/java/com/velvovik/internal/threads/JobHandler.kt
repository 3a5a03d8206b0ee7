/*
 * Runs Runnables on a looper and repeats CASJob ones. scheduleJob runs or posts delays under 50 ms
 * at once. Longer delays are sent as a timed message whose arg1 holds the delay. dispatchMessage
 * hands that to runJob, which runs the action and reschedules a still-active CASJob with the same
 * delay.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.LogUtils
import com.velvovik.sdk.base.CASJob

internal class JobHandler(looper: Looper) : Handler(looper) {

    /**
     * handleMessage is bypassed, so a message with no callback is dropped.
     */
    override fun dispatchMessage(msg: Message) {
        val action = msg.callback
        if (action != null) {
            runJob(msg.arg1, action)
        }
    }

    fun scheduleJob(delayMillis: Int, action: Runnable): CASJob? {
        if (delayMillis < 50) {
            // A delay below 1 on this handler's own thread runs inline instead of going through
            // the queue.
            if (delayMillis < 1 && looper == Looper.myLooper()) {
                runJob(0, action)
            } else {
                post(action)
            }
            // Short delays give no CASJob back, so there is nothing to cancel.
            return null
        }
        val job: CASJob
        if (action is CASJob) {
            job = action
            job.jobHandler = this
        } else {
            job = JobWrapper(action, this)
        }
        // The message carries the original action, so runJob can check whether it is a CASJob.
        val msg = Message.obtain(this, action)
        msg.arg1 = delayMillis
        try {
            val isScheduled = sendMessageAtTime(msg, SystemClock.uptimeMillis() + delayMillis)
            if (!isScheduled) {
                Log.println(Log.ERROR, "CAS.AI", "Service: Send job failed. See warnings for information")
                return null
            }
        } catch (e: IllegalStateException) {
            LogUtils.log("Service: Send job failed", ": " + Log.getStackTraceString(e), Log.ERROR, "CAS.AI")
            return null
        }
        return job
    }

    fun runJob(delayMillis: Int, action: Runnable) {
        action.run()
        // Repeating jobs are rescheduled while they stay active
        if (delayMillis > 40 && action is CASJob && action.isJobActive) {
            scheduleJob(delayMillis, action)
        }
    }
}
