/*
 * Schedules SDK work on three lazily created executors: a handler on the main looper, a handler on
 * one dedicated worker thread, and a cached pool for blocking IO. Both handlers go through
 * JobHandler.scheduleJob. The delayed overloads return its result, so callers must handle null for
 * short delays. The undelayed ones pass 0 and return nothing.
 */
package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import com.velvovik.internal.threads.JobHandler
import java.util.concurrent.Executors

/**
 * Runs the SDK's jobs: on the main thread, on one worker thread, or on the IO pool.
 * A delay below 50 ms gives no [CASJob] back.
 */
object CASHandler {
    /**
     * Created on first use, so merely loading this object touches no looper.
     */
    private val mainHandler by lazy { JobHandler(Looper.getMainLooper()) }

    private val workHandler by lazy {
        // The worker thread is started on first use, and all post calls share its one queue, so
        // their jobs run one at a time.
        JobHandler(HandlerThread("CAS.AI").apply { start() }.looper)
    }

    /**
     * A cached pool creates a thread for each postIO call that finds none idle, so blocking jobs
     * do not wait behind each other.
     */
    private val ioExecutor by lazy { Executors.newCachedThreadPool() }

    /** Runs the action on the worker thread. */
    @JvmStatic
    fun post(action: Runnable) {
        workHandler.scheduleJob(0, action)
    }

    @JvmStatic
    fun post(delayMillis: Int, action: Runnable): CASJob? =
        workHandler.scheduleJob(delayMillis, action)

    /** Runs the action on the main thread, at once when called there. */
    @JvmStatic
    fun main(action: Runnable) {
        mainHandler.scheduleJob(0, action)
    }

    @JvmStatic
    fun main(delayMillis: Int, action: Runnable): CASJob? =
        mainHandler.scheduleJob(delayMillis, action)

    /** Runs blocking work (network, disk) on the IO pool. */
    @JvmStatic
    fun postIO(action: Runnable) {
        ioExecutor.execute(action)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
