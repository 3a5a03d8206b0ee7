/*
 * Turns one settings JSON into the casId's state. It sets its own values, the global test mode and
 * country, and the revenue settings, then rebuilds every format's slot. apply overwrites rather
 * than merges, so a format missing from the answer loses its slot.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.services.CASServices
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * The mediation settings of one casId: app values and the per-format slots of sources.
 */
class MediationConfig internal constructor(private val main: MainAdAdapter) : AdSourceConfig(AdNetwork.MAIN, main) {
    /** Unit id of the direct app-open path; it holds a '/'. */
    @JvmField
    var unitId: String? = null

    /** Slots by [AdFormat.value]; null when the format is not mediated. */
    @JvmField
    internal val slots = arrayOfNulls<MediationSlot>(7)

    /**
     * Reads the settings answer: {unitId, testMode, country, values{}, revenue{}, slots{"(format
     * value)": [{id, name, label, floor, bid, endpoint, params{}}]}}.
     */
    internal fun apply(json: JSONObject) {
        // An empty or missing string becomes null, so unitId is never an empty string.
        unitId = json.optString("unitId").ifEmpty { null }
        values = json.optJSONObject("values") ?: JSONObject()
        CASServices.isTestMode = json.optBoolean("testMode")
        CASServices.targeting.country = json.optString("country").ifEmpty { null }
        main.revenueSettings.apply(json.optJSONObject("revenue"))
        val slotsJson = json.optJSONObject("slots") ?: JSONObject()
        for (format in AdFormat.values()) {
            val list = slotsJson.optJSONArray(format.value.toString())
            if (list == null) {
                slots[format.value] = null
                continue
            }
            val sources = ArrayList<MediationAdData>(list.length())
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                // id is required: getInt throws on a missing or non-numeric id, which ends apply
                // part-way and fails the init in MainAdAdapter.
                val id = item.getInt("id")
                val data = MediationAdData(
                    id,
                    item.optString("name").ifEmpty { AdNetwork.getDisplayName(id) },
                    item.optString("label")
                )
                data.floor = item.optDouble("floor", 0.0)
                data.isBid = item.optBoolean("bid")
                data.endpoint = item.optString("endpoint").ifEmpty { null }
                item.optJSONObject("params")?.let { params ->
                    val adapter = CASServices.adapterLookup.lookup(id)
                    for (key in params.keys()) {
                        data.setParameter(key, params.get(key))
                        // The network's own values (init keys, in_ui_load, ...) go to its config.
                        if (adapter !== AdapterPlaceholders.unavailable) {
                            adapter?.config?.values?.put(key, params.get(key))
                        }
                    }
                }
                sources.add(data)
            }
            // Sources keep the order of the JSON array, and the slot tries them in that order.
            slots[format.value] = MediationSlot(main, format, sources)
        }
    }
}
