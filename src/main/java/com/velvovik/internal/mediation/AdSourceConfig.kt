/*
 * Tracks one adapter's init through three states under the waiting lock. The single result goes
 * out to every callback that asked in the meantime. A caller takes a builder from newInitBuilder
 * and calls buildAndInit, which reaches startInit. The adapter then ends the init through
 * onInitResult. Success leads to ready, so later requests succeed at once. Failure leads back to
 * none, so the next request starts a new init.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import org.json.JSONObject

/**
 * Settings and init state of one source's adapter. The adapter inits once; requests that come
 * while it inits wait for its result, and a failed init is tried again by the next request.
 */
open class AdSourceConfig(
    @JvmField val sourceId: Int,
    private val adapter: MediationAdapterBase
) {
    /** Data of the source that the last request brought, set before each init. */
    @Volatile
    @JvmField
    var adData: MediationAdData? = null

    /** Values of the source from the settings. */
    @Volatile
    @JvmField
    var values = JSONObject()

    private var state = STATE_NONE
    /** A set: a request that asks again while the adapter inits hears the result once. */
    private val waiting = LinkedHashSet<MediationInitAdCallback>()

    /** JSON values as parsed: booleans come back as Boolean. */
    fun getValue(key: String): Any? = values.opt(key)

    fun getIntParameter(key: String, defaultValue: Int): Int = values.optInt(key, defaultValue)

    /**
     * A key present in values wins in its string form, even a number. A missing key or a JSON null
     * falls back to adData.
     */
    fun getStrParameter(key: String): String? =
        (if (values.isNull(key)) null else values.opt(key).toString()) ?: adData?.getStrParameter(key)

    /**
     * Null while the adapter inits: the callback then hears the result of that init.
     */
    fun newInitBuilder(casId: String, callback: MediationInitAdCallback): AdapterInitBuilder? {
        synchronized(waiting) {
            // Only a running init queues the callback here. In the none or ready state a builder
            // is returned and startInit decides.
            if (state == STATE_INITIALIZING) {
                waiting.add(callback)
                return null
            }
        }
        return AdapterInitBuilder(this, callback)
    }

    internal fun startInit(init: AdapterInitBuilder, callback: MediationInitAdCallback) {
        val ready: Boolean
        synchronized(waiting) {
            ready = state == STATE_READY
            if (!ready) {
                waiting.add(callback)
                if (state == STATE_INITIALIZING) return
                state = STATE_INITIALIZING
            }
        }
        if (ready) {
            callback.onInitAdSuccess()
            return
        }
        // A throw from the adapter ends the init as a failure, so the queued callbacks still hear
        // a result.
        try {
            adapter.initAdapter(init)
        } catch (e: Throwable) {
            onInitResult(AdError(AdError.CODE_INTERNAL_ERROR, "Init failed: $e"))
        }
    }

    internal fun onInitResult(error: AdError?) {
        val callbacks: List<MediationInitAdCallback>
        synchronized(waiting) {
            // A result that comes with no init running, such as a second answer from the adapter,
            // is dropped.
            if (state != STATE_INITIALIZING) return
            state = if (error == null) STATE_READY else STATE_NONE
            callbacks = ArrayList(waiting)
            waiting.clear()
        }
        // Callbacks run after the lock is released, and each one sees the new state, ready or
        // none.
        for (callback in callbacks) {
            if (error == null) callback.onInitAdSuccess() else callback.onInitAdFailure(error)
        }
    }

    private companion object {
        const val STATE_NONE = 0
        const val STATE_INITIALIZING = 1
        const val STATE_READY = 2
    }
}
