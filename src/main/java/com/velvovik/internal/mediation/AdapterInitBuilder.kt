/*
 * Collects parameters for one init and sends both its start and the adapter's answer to the owning
 * AdSourceConfig, which holds the state. Every builder of the same config reports into the same
 * running init.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.api.MediationInitAdCallback

/**
 * One init call of a source's adapter; the adapter ends it with [onSuccess] or [onFailure].
 */
class AdapterInitBuilder internal constructor(
    private val config: AdSourceConfig,
    private val callback: MediationInitAdCallback
) {
    /** Parameters of the request that started the init. */
    @JvmField
    val params = HashMap<String, Any?>()

    fun addParameter(key: String, value: Any?): AdapterInitBuilder {
        params[key] = value
        return this
    }

    fun buildAndInit() {
        config.startInit(this, callback)
    }

    fun onSuccess() {
        config.onInitResult(null)
    }

    fun onFailure(error: AdError) {
        config.onInitResult(error)
    }
}
