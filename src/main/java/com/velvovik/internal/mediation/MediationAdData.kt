/*
 * Holds one source entry, filled by MediationConfig.apply. Its params carry the per-source keys
 * that AdSourceConfig falls back to.
 */
package com.velvovik.internal.mediation

import org.json.JSONObject

/**
 * One source of a format's slot in the settings: network, label, floor and its parameters (unit
 * ids under "(format field)_(key)").
 */
class MediationAdData(
    @JvmField val sourceId: Int,
    @JvmField val sourceName: String,
    @JvmField val label: String
) {
    @JvmField
    val params = JSONObject()

    @JvmField
    var floor = 0.0

    /** A bidding source: it bids before the waterfall, on the exchange [endpoint] when set. */
    @JvmField
    var isBid = false

    @JvmField
    var endpoint: String? = null

    /** A null value removes the key. */
    fun setParameter(key: String, value: Any?) {
        params.put(key, value)
    }

    /**
     * A missing key and a JSON null both give null; any other value gives its string form.
     */
    fun getStrParameter(key: String): String? = if (params.isNull(key)) null else params.opt(key).toString()
}
